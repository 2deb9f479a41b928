/*
 * One bridge message: a call carries handlerName, a reply carries responseId.
 */
package com.dratara.app.xgapp.jsbridge;

public class JsMessage {
  public String callbackId;
  public Object data;
  public String handlerName;
  public String responseId;
  public Object responseData;
}
