// Stand-in for the QQ SDK's UiError (the QQ SDK is not served here): why a call failed.
package com.tencent.tauth;

public class UiError {

    public String errorMessage;

    public UiError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
