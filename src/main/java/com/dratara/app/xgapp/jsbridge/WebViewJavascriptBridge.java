/*
 * Two-way message bridge between native code and a page in a WebView, built on a bridge script
 * read from a raw resource. Native calls become JsMessage objects that are held until
 * injectJavascriptFile injects the script; after that they are sent as escaped JSON through
 * evaluateJavascript. Page messages are pulled with flushMessageQueue and parsed. Each one either
 * resolves a stored native response callback or runs a registered JsMessageHandler on the UI
 * thread, whose reply goes back tagged with the page's callback id.
 */
package com.dratara.app.xgapp.jsbridge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dratara.app.xgapp.AppException;
import com.dratara.app.xgapp.R;
import com.dratara.app.xgapp.common.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class WebViewJavascriptBridge implements Serializable {

    /**
     * Native handler for a named page call; response is null when the page sent no callbackId, so
     * a handler must check it before replying.
     */
    public interface JsMessageHandler {
        void handle(Object data, JsResponseCallback response);
    }

    public interface JsResponseCallback {
        void respond(Object data);
    }

    private static class JsResultReceiver {
        Map<String, JsCallback> callbacks;

        private JsResultReceiver() {
            callbacks = new HashMap<>();
        }

        @JavascriptInterface
        public void onResultForScript(String id, String resultForJs) {
            JsCallback callback = callbacks.remove(id);
            if (callback != null) callback.onResult(resultForJs);
        }
    }

    /**
     * Bridge script text, read once from the raw resource and reused on later injections.
     */
    private String script;
    /**
     * Holds outgoing messages until injectJavascriptFile runs; after that it is null and
     * dispatchMessage sends straight away.
     */
    private ArrayList<JsMessage> messageQueue;
    /**
     * Counter behind native callback ids: the first is java_cb_1, the next java_cb_2.
     */
    private long _uniqueId;
    private WebView mWebView;
    /**
     * Native callbacks awaiting a page reply, keyed by callback id; each one is removed when its
     * reply arrives, so it fires at most once.
     */
    private Map<String, JsResponseCallback> responseCallbacks;
    private Map<String, JsMessageHandler> messageHandlers;
    private Activity mContext;

    /**
     * JavaScript is enabled on the given WebView here, and a receiver object is exposed to the
     * page under the name WebViewJavascriptBridgeInterface.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public WebViewJavascriptBridge(Activity mContext, WebView web) {
        messageQueue = new ArrayList<>();
        messageHandlers = new HashMap<>();
        responseCallbacks = new HashMap<>();
        _uniqueId = 0;

        this.mContext = mContext;
        this.mWebView = web;

        JsResultReceiver jsInterface = new JsResultReceiver();
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(jsInterface, "WebViewJavascriptBridgeInterface");
    }

    private static String readStream(InputStream inputStream) {
        String content = "";
        try {
            // The \A delimiter matches only the start of input, so the whole stream is read as one
            // token; an empty stream yields an empty string.
            Scanner s = new Scanner(inputStream, "UTF-8").useDelimiter("\\A");
            content = s.hasNext() ? s.next() : "";
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return content;
    }

    private void sendMessageToJs(JsMessage message) {
        String messageJSON = toJson(message).toString();
        messageJSON = escapeForJs(messageJSON);

        // The JSON is placed inside a single-quoted string literal, which is why escapeForJs must
        // run first.
        String javascriptCommand = "WebViewJavascriptBridge._handleMessageFromJava('" + messageJSON + "');";

        evaluateJs(javascriptCommand);
    }

    private String escapeForJs(String messageJSON) {
        // Backslashes are doubled first so the escapes added below are not doubled again; for
        // example it's becomes it\'s, and a single backslash becomes two.
        messageJSON = messageJSON.replace("\\", "\\\\");
        messageJSON = messageJSON.replace("\"", "\\\"");
        messageJSON = messageJSON.replace("'", "\\'");
        messageJSON = messageJSON.replace("\n", "\\n");
        messageJSON = messageJSON.replace("\r", "\\r");
        messageJSON = messageJSON.replace("\f", "\\f");
        // U+2028 and U+2029 can end a string literal in older JavaScript engines, so they are
        // written as escapes.
        messageJSON = messageJSON.replace("\u2028", "\\u2028");
        messageJSON = messageJSON.replace("\u2029", "\\u2029");

        return messageJSON;
    }

    private void evaluateJs(String js) {
        evaluate(js, null);
    }

    private void evaluate(final String js, final JsCallback resultCallback) {

        // The WebView is driven from its UI thread, so every evaluation is posted there, whatever
        // thread the caller is on.
        mContext.runOnUiThread(() -> evaluateWithCallback(js, resultCallback));
    }

    private JsMessage parseMessage(JSONObject messageJSON) {
        JsMessage message = new JsMessage();
        try {
            if (messageJSON.containsKey("callbackId"))
                message.callbackId = messageJSON.getString("callbackId");
            if (messageJSON.containsKey("data"))
                message.data = messageJSON.get("data");
            if (messageJSON.containsKey("handlerName"))
                message.handlerName = messageJSON.getString("handlerName");
            if (messageJSON.containsKey("responseId"))
                message.responseId = messageJSON.getString("responseId");
            if (messageJSON.containsKey("responseData"))
                message.responseData = messageJSON.get("responseData");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }

    private void evaluateWithCallback(String js, final JsCallback callback) {
        mWebView.evaluateJavascript(js, result -> {
            if (null != callback) {
                // evaluateJavascript returns a JSON-encoded value, so a string result arrives
                // quoted; the quotes are stripped and escaped backslashes and quotes are restored,
                // so a returned "YES" in quotes becomes YES.
                if (null != result && result.startsWith("\"") && result.endsWith("\"")) {
                    result = result.substring(1, result.length() - 1)
                            .replace("\\\\", "\\")
                            .replace("\\\"", "\"");
                }
                callback.onResult(result);
            }
        });
    }

    private void injectScript() {
        // Any exception here is printed and swallowed, so injectJavascriptFile goes on to send
        // queued messages regardless.
        try {
            if (TextUtils.isEmpty(script))
                script = readStream(mContext.getResources().openRawResource(R.raw.webviewjavascriptbridge));
            evaluateJs("javascript:" + script);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null fields are left out, so a call has no responseId and a reply has no handlerName in its
     * JSON.
     */
    private JSONObject toJson(JsMessage message) {
        JSONObject json = new JSONObject();
        try {
            if (null != message.callbackId)
                json.put("callbackId", message.callbackId);
            if (null != message.data)
                json.put("data", message.data);
            if (null != message.handlerName)
                json.put("handlerName", message.handlerName);
            if (null != message.responseId)
                json.put("responseId", message.responseId);
            if (null != message.responseData)
                json.put("responseData", message.responseData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private void handleMessagesFromJs(String jsonMessage) {
        if (TextUtils.isEmpty(jsonMessage)) return;
        try {
            JSONArray jsonMessages = JSON.parseArray(jsonMessage);
            for (int i = 0; i < jsonMessages.size(); i++) {
                JSONObject messageJSON = jsonMessages.getJSONObject(i);
                final JsMessage message = parseMessage(messageJSON);

                JsResponseCallback response = null;

                String responseId = message.responseId;
                // A responseId marks the page's reply to an earlier native call: its callback is
                // taken out of the map and run, and a reply with an unknown id is dropped.
                if (null != responseId) {
                    JsResponseCallback responseCallback = responseCallbacks.remove(responseId);
                    if (responseCallback != null) {
                        responseCallback.respond(message.responseData);
                    }
                } else {
                    final String callbackId = message.callbackId;
                    if (callbackId != null) {
                        // When the page wants an answer, the handler's reply goes back as a new
                        // message whose responseId is the page's callbackId.
                        response = new JsResponseCallback() {
                            @Override
                            public void respond(Object data) {
                                JsMessage msg = new JsMessage();
                                msg.responseId = callbackId;
                                msg.responseData = data;
                                dispatchMessage(msg);
                            }
                        };
                    }
                    final JsMessageHandler handler;
                    // A missing handlerName looks up null, which registerHandler never stores, so
                    // such a message is logged as unhandled.
                    handler = messageHandlers.get(message.handlerName);
                    if (null != handler) {
                        final Object data = message.data;
                        final JsResponseCallback responseToSend = response;
                        // Handlers run on the UI thread; data is the raw parsed value, which may
                        // be a JSON object, an array, a string or a number.
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handler.handle(data, responseToSend);
                            }
                        });
                    } else {
                        LogUtils.logWithTag("WebViewJavascriptBridge",
                                "No handler for message from JS:" + message.handlerName);
                    }
                }
            }
        } catch (JSONException e) {
            // A parse failure stops the loop; messages earlier in the array have already been
            // handled, and the error is reported through AppException.json.
            e.printStackTrace();
            AppException.json(e);
        }
    }

    private void dispatchMessage(JsMessage message) {
        // Before injection, messages wait in the queue so they are not sent to a page that lacks
        // the bridge script.
        if(messageQueue != null) {
            messageQueue.add(message);
        } else {
            sendMessageToJs(message);
        }
    }

    private void doSend(String data, JsResponseCallback responseCallback, String handlerName) {
        // Nothing is sent when there is neither data nor a handler name, so send(null) does
        // nothing.
        if (data == null && TextUtils.isEmpty(handlerName)) return;

        JsMessage message = new JsMessage();
        if (null != data) {
            message.data = data;
        }
        if (null != responseCallback) {
            String callbackId = "java_cb_" + (++_uniqueId);
            responseCallbacks.put(callbackId, responseCallback);
            message.callbackId = callbackId;
        }
        if (null != handlerName) {
            message.handlerName = handlerName;
        }
        dispatchMessage(message);
    }

    /**
     * 向js发送一个事件
     *
     * @param jsHandlerName js处理从js的回调事件处理
     */
    public void callHandler(String jsHandlerName) {
        callHandler(jsHandlerName, null, null);
    }

    /**
     * 向js发送一个事件
     *
     * @param jsHandlerName js处理从js的回调事件处理
     * @param data          发给js的数据
     */
    public void callHandler(String jsHandlerName, String data) {
        callHandler(jsHandlerName, data, null);
    }

    /**
     * 向js发送一个事件
     *
     * @param jsHandlerName js处理从js的回调事件处理
     * @param data          发给js的数据
     */
    public void callHandler(String jsHandlerName, String data, JsResponseCallback responseCallback) {
        doSend(data, responseCallback, jsHandlerName);
    }

    /**
     * 检测在js端是否注册了某个处理函数
     *
     * @param jsHandlerName 处理函数的名称
     * @param callback      稍后收到结果：若js端注册了这个处理函数，则为true
     */
    public void checkJSHandlerIsRegister(String jsHandlerName, final JsResponseCallback callback) {
        // The page answers YES when the handler is registered, and the answer arrives later through
        // the evaluate callback, so the flag is handed on from there.
        final boolean[] flag = {false};
        evaluate("WebViewJavascriptBridge._checkJSHandlerIsRegister('" + escapeForJs(jsHandlerName) + "')", result -> {
            if (!TextUtils.isEmpty(result) && result.equals("YES")) {
                flag[0] = true;
            }
            callback.respond(flag[0]);
        });
    }

    public boolean checkNavtiveHandlerIsRegister(String handerName) {
        return messageHandlers.containsKey(handerName);
    }

    public WebView getWebView() {
        return mWebView;
    }

    public void clearHandler() {
        messageHandlers.clear();
    }

    public void flushMessageQueue() {
        // Pulls the page's pending messages; evaluateWithCallback unquotes the returned text
        // before it is parsed, and an empty result means nothing was waiting.
        evaluate("WebViewJavascriptBridge._fetchQueue()", result -> {
            if (!TextUtils.isEmpty(result)) {
                handleMessagesFromJs(result);
            }
        });
    }

    /*
     * 注入内部js文件
     */
    public void injectJavascriptFile() {
            injectScript();
            // Queued messages are sent in the order they were dispatched, and the queue is then
            // set to null so later messages skip it; a second call only injects the script again.
            if (messageQueue != null) {
                for (JsMessage m : messageQueue) {
                    sendMessageToJs(m);
                }
                messageQueue = null;
            }

    }

    public void registerHandler(String handerName, JsMessageHandler handler) {
        // Empty names and null handlers are ignored; a repeated name replaces the earlier handler.
        if (!TextUtils.isEmpty(handerName) && null != handler) {
            messageHandlers.put(handerName, handler);
        }
    }

    public void removeHandler(String handerName) {
        messageHandlers.remove(handerName);
    }

    public void send(String data) {
        send(data, null);
    }

    public void send(String data, JsResponseCallback responseCallback) {
        doSend(data, responseCallback, null);
    }
}
