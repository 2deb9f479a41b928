/*
 * Receives a script result string after its surrounding JSON quotes are stripped.
 */
package com.dratara.app.xgapp.jsbridge;

public interface JsCallback {
  void onResult(final String resultForJs);
}
