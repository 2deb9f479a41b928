/*
 * A Robolectric shadow for WebView that appends each evaluated script to a public list, then hands
 * the call to the usual ShadowWebView handling, so Page can read every bridge message Java has
 * sent.
 */
package com.dratara.app.xgapp.testing;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Keeps every script a WebView evaluates (Robolectric's own shadow keeps only the last). */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * Page reads this list directly; the shown code only ever appends to it.
     */
    public final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        // The super call still records the callback that Page and the tests answer through
        // getLastEvaluatedJavascriptCallback.
        super.evaluateJavascript(script, callback);
    }
}
