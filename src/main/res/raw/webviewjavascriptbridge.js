;(function() {
    // The page side of jsbridge/WebViewJavascriptBridge.java. Java evaluates this text after
    // "javascript:", so it starts with an empty statement; a second injection leaves the bridge
    // that is already there alone.
    if (window.WebViewJavascriptBridge && window.WebViewJavascriptBridge._fetchQueue) {
        return;
    }

    var queue = [];          // page -> Java messages waiting for _fetchQueue
    var handlers = {};       // page handlers by name, called by Java
    var callbacks = {};      // page callbacks by callbackId, answered by Java's responseId
    var nextId = 1;
    var ringFrame = null;

    // Tells Java there are queued messages: UrlWebViewClient sees the load of this url and calls
    // _fetchQueue.
    function ring() {
        if (!ringFrame) {
            ringFrame = document.createElement('iframe');
            ringFrame.style.display = 'none';
            document.documentElement.appendChild(ringFrame);
        }
        ringFrame.src = 'wvjbscheme://__wvjb_queue_message__';
    }

    function post(message) {
        queue.push(message);
        ring();
    }

    function registerHandler(handlerName, handler) {
        handlers[handlerName] = handler;
    }

    function callHandler(handlerName, data, responseCallback) {
        var message = { handlerName: handlerName };
        if (data !== undefined) {
            message.data = data;
        }
        if (typeof responseCallback === 'function') {
            var callbackId = 'js_cb_' + (nextId++) + '_' + new Date().getTime();
            callbacks[callbackId] = responseCallback;
            message.callbackId = callbackId;
        }
        post(message);
    }

    // Java reads the result through evaluateJavascript: always a JSON array text, "[]" when empty.
    function _fetchQueue() {
        var text = JSON.stringify(queue);
        queue = [];
        return text;
    }

    // Java passes the message as JSON text inside a single-quoted string literal.
    function _handleMessageFromJava(messageJSON) {
        var message = typeof messageJSON === 'string' ? JSON.parse(messageJSON) : messageJSON;
        if (message.responseId) {
            var callback = callbacks[message.responseId];
            if (callback) {
                delete callbacks[message.responseId];
                callback(message.responseData);
            }
            return;
        }
        var responder;
        if (message.callbackId) {
            var responseId = message.callbackId;
            responder = function(responseData) {
                post({ responseId: responseId, responseData: responseData });
            };
        }
        var handler = handlers[message.handlerName];
        if (handler) {
            handler(message.data, responder);
        } else if (window.console) {
            console.log('WebViewJavascriptBridge: no handler for ' + message.handlerName);
        }
    }

    function _checkJSHandlerIsRegister(handlerName) {
        return handlers.hasOwnProperty(handlerName) ? 'YES' : 'NO';
    }

    window.WebViewJavascriptBridge = {
        registerHandler: registerHandler,
        callHandler: callHandler,
        _fetchQueue: _fetchQueue,
        _handleMessageFromJava: _handleMessageFromJava,
        _checkJSHandlerIsRegister: _checkJSHandlerIsRegister
    };
})();
