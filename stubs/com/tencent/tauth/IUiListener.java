// Stand-in for the QQ SDK's IUiListener (the QQ SDK is not served here): the answer to a call.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    void onWarning(int code);
}
