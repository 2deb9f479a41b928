// Stand-in for the QQ SDK's UserInfo (the QQ SDK is not served here): there is no QQ service to
// ask, so the request ends in the listener's onError.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {

    public UserInfo(Context context, QQToken token) {
    }

    public void getUserInfo(IUiListener listener) {
        // Always fails here; the real SDK fetches the profile.
        listener.onError(new UiError("No QQ service here"));
    }
}
