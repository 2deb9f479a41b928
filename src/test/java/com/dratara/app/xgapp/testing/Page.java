/*
 * Plays the page side of the bridge for tests, with each step made synchronous by idling the main
 * looper. Calls go out through post: the queue-message ring makes the screen evaluate its fetch
 * script, and the recorded callback of that evaluation is answered with the queue. Replies and
 * events are never consumed. messages reparses every script the RecordingWebView shadow has kept,
 * so call and events scan the whole history each time, and ids must differ to tell replies apart.
 */
package com.dratara.app.xgapp.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

/**
 * The page side of the bridge, as a page would drive it: rings the wvjbscheme URLs through the
 * screen's own WebViewClient, answers _fetchQueue with the page's messages and reads what Java
 * sends back through _handleMessageFromJava. Test classes using it need
 * {@code @Config(shadows = RecordingWebView.class)}.
 */
public class Page {
    /**
     * Prefix of every script Java sends to the page; messages cuts each message body out right
     * after it.
     */
    private static final String FROM_JAVA = "WebViewJavascriptBridge._handleMessageFromJava('";
    private final WebView webView;
    private final RecordingWebView shadow;
    /**
     * Counter for callback ids ("cb_1", "cb_2", …), kept separately by each Page instance.
     */
    private int nextId;

    public Page(WebView webView) {
        this.webView = webView;
        this.shadow = Shadow.extract(webView);
        // Ringing the loaded URL first lets the screen set up its side of the bridge before any
        // message is posted.
        ring("wvjbscheme://__bridge_loaded__");
    }

    public void ring(String url) {
        // The URL goes through the screen's own WebViewClient, just as a page navigation would.
        shadow.getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /** Sends a page call without a callback. */
    public void send(String handlerName, Object data) {
        post(handlerName, data, null);
    }

    /** Sends a page call and waits (up to 5 s) for the reply; null when none came. */
    public Object call(String handlerName, Object data) {
        // Ids come from this instance's counter, so an earlier reply can never match a new call.
        String callbackId = "cb_" + (++nextId);
        post(handlerName, data, callbackId);
        // Up to 100 rounds of 50 ms, about 5 s; it looks before idling, so a reply already present
        // returns at once.
        for (int i = 0; i < 100; i++) {
            for (JSONObject message : messages()) {
                if (callbackId.equals(message.getString("responseId"))) return message.get("responseData");
            }
            idle();
            // An interrupt ends the wait early, and the call then returns null.
            try { Thread.sleep(50); } catch (InterruptedException e) { break; }
        }
        return null;
    }

    /** The reply of a call as a JSON object. */
    public JSONObject callForObject(String handlerName, Object data) {
        Object reply = call(handlerName, data);
        // A reply that is not already an object, such as a JSON string, is parsed as JSON text.
        return reply instanceof JSONObject ? (JSONObject) reply : JSON.parseObject(String.valueOf(reply));
    }

    /** The data of every event Java has sent to the page handler of this name, oldest first. */
    public List<Object> events(String handlerName) {
        // Events are messages that carry handlerName instead of responseId; their data is returned
        // as Java sent it, string or object.
        idle();
        List<Object> list = new ArrayList<>();
        for (JSONObject message : messages()) {
            if (handlerName.equals(message.getString("handlerName"))) list.add(message.get("data"));
        }
        return list;
    }

    public List<String> scripts() {
        // The shadow's live list, so scripts evaluated later appear in it too.
        return shadow.scripts;
    }

    private void post(String handlerName, Object data, String callbackId) {
        JSONObject message = new JSONObject();
        message.put("handlerName", handlerName);
        // A missing data or callbackId is left out of the message rather than sent as null.
        if (data != null) message.put("data", data);
        if (callbackId != null) message.put("callbackId", callbackId);
        JSONArray queue = new JSONArray();
        queue.add(message);
        // This ring makes the client evaluate the fetch script, whose callback is then the last
        // one the shadow recorded.
        ring("wvjbscheme://__wvjb_queue_message__");
        // evaluateJavascript hands back a string result JSON-encoded, quotes included.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue(JSON.toJSONString(queue.toJSONString()));
        // Runs the handler's main-looper work before post returns.
        idle();
    }

    private List<JSONObject> messages() {
        List<JSONObject> list = new ArrayList<>();
        // Iterates over a snapshot of the recorded scripts.
        for (String script : new ArrayList<>(shadow.scripts)) {
            if (script.startsWith(FROM_JAVA)) {
                // length() - 3 drops the three characters that close the call, leaving the
                // literal's body.
                list.add(JSON.parseObject(unescape(script.substring(FROM_JAVA.length(), script.length() - 3))));
            }
        }
        return list;
    }

    /** Reads a single-quoted JS string literal's body. */
    private static String unescape(String literal) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < literal.length(); i++) {
            char c = literal.charAt(i);
            if (c == '\\' && i + 1 < literal.length()) {
                char escaped = literal.charAt(++i);
                out.append(escaped == 'n' ? '\n' : escaped == 'r' ? '\r' : escaped == 'f' ? '\f' : escaped);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Runs every task already due on the main looper; delayed tasks wait until the clock is
     * advanced, as the toast test does with idleFor.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
