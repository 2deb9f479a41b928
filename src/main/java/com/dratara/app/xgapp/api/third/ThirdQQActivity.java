/*
 * Runs a QQ login and then a profile fetch in two asynchronous stages, and closes itself on every
 * outcome. onCreate creates the Tencent instance with a file-provider authority, checks that QQ is
 * installed and starts login with LoginListener. onActivityResult forwards the returned intent to
 * the SDK, which calls that listener. On completion LoginListener copies the openid and access
 * token into the shared tencent field, and requestUserInfo asks for the profile. The profile reply
 * reaches UserInfoListener, which passes it to saveLoginInfo to cache the combined result under
 * thirdLoginInfo. Every cancel, error or warning shows a toast and calls finish.
 */
package com.dratara.app.xgapp.api.third;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.dratara.app.xgapp.AppContext;
import com.dratara.app.xgapp.common.DateUtils;
import com.dratara.app.xgapp.common.UiUtils;
import com.dratara.app.xgapp.storage.CacheDao;

import java.util.Date;

import org.json.JSONObject;

public class ThirdQQActivity extends Activity {

    private final String TAG = "ThirdQQActivity";

    private Tencent tencent;
    private IUiListener loginListener;
    private UserInfoListener userInfoListener;

    private final AppContext appContext;

    /**
     * The AppContext singleton is fetched at construction so that onCreate can read the stored
     * package name.
     */
    public ThirdQQActivity() {
        appContext = AppContext.getInstance();
    }

    /** 设置tencent的token数据 */
    private void setTokenInfo(Object response) {
        JSONObject jsonResponse = (JSONObject) response;
        // A missing key or bad value is only printed; requestUserInfo still runs afterwards with
        // whatever token the tencent instance already holds.
        try {
            String openid = jsonResponse.getString("openid");
            String access_token = jsonResponse.getString("access_token");
            String expires_in = jsonResponse.getString("expires_in");

            tencent.setOpenId(openid);
            // The openid and token must be set before requestUserInfo, which reads them back
            // through getQQToken.
            tencent.setAccessToken(access_token, expires_in);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 保存登陆信息 */
    private void saveLoginInfo(Object jsonObject, String unionid) {
        JSONObject jsonResponse = (JSONObject) jsonObject;
        try {
            String name = jsonResponse.getString("nickname");
            String gender = jsonResponse.getString("gender");
            String iconurl = jsonResponse.getString("figureurl_qq_2");
            // The avatar falls back from figureurl_qq_2 to figureurl_qq_1 to figureurl_qq, each
            // tried only when the one before is empty; a missing key throws and lands in the
            // catch.
            if (TextUtils.isEmpty(iconurl)) {
                iconurl = jsonResponse.getString("figureurl_qq_1");
                if (TextUtils.isEmpty(iconurl)) {
                    iconurl = jsonResponse.getString("figureurl_qq");
                }
            }
            String openid = tencent.getOpenId();
            String accessToken = tencent.getAccessToken();


            // An empty unionid falls back to the openid; UserInfoListener always passes an empty
            // string, so unionId and uid both equal openid.
            String unionId = TextUtils.isEmpty(unionid) ? openid : unionid;
            String expiration = DateUtils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
            // The whole profile reply is kept as originalResponse, whereas the Google flow stores
            // an empty string here.
            String originalResponse = jsonResponse.toString();

            String uid = openid;

            com.alibaba.fastjson.JSONObject loginInfo = new com.alibaba.fastjson.JSONObject(true);
            loginInfo.put("uid", uid);
            loginInfo.put("openid", openid);
            loginInfo.put("unionId", unionId);
            loginInfo.put("accessToken", accessToken);
            loginInfo.put("expiration", expiration);

            loginInfo.put("name", name);
            loginInfo.put("iconurl", iconurl);
            loginInfo.put("gender", gender);
            loginInfo.put("originalResponse", originalResponse);

            CacheDao cacheDao = CacheDao.getInstance(this);
            // Cached with the same key, field order and 5 * 60 argument as the Google flow.
            cacheDao.setItem("thirdLoginInfo", loginInfo.toJSONString(), 5 * 60);

            closeActivity();
        } catch (Exception e) {
            e.printStackTrace();
            UiUtils.showToast(this, "信息获取失败");
            closeActivity();
        }
    }

    /** 请求用户信息 */
    private void requestUserInfo() {
        QQToken qqToken = tencent.getQQToken();
        UserInfo info = new UserInfo(this, qqToken);
        // The listener is created once and reused for later requests on this activity.
        if (null == userInfoListener) {
            userInfoListener = new UserInfoListener(this, "get_user_info");
        }
        info.getUserInfo(userInfoListener);
    }

    public void closeActivity() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The SDK parses the login result from the intent and invokes loginListener before the
        // base class handles the result.
        Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 获取fileprovider安全授权
        String fileprovider = appContext.getStoredValue("appPackageName") + ".fileprovider";
        Tencent.setIsPermissionGranted(true);//设置已授权fileProvider
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", this, fileprovider);
        // createInstance can return null; the activity then closes before any listener is created.
        if (tencent == null) {
            UiUtils.showToast(this, "QQ登陆初始化失败，请重试");
            closeActivity();
            return;
        }
        if (null == loginListener) {
            loginListener = new LoginListener();
        }
        // Without QQ installed the activity closes and login never starts; otherwise login is
        // requested with the all scope.
        if (!tencent.isQQInstalled(this)) {
            UiUtils.showToast(this, "当前手机没有安装QQ");

            closeActivity();
        } else {
            this.tencent.login(this, "all", loginListener);
        }
    }

    private class LoginListener implements IUiListener {

        public void onCancel() {
            UiUtils.showToast(ThirdQQActivity.this, "用户取消登陆");

            closeActivity();
        }

        public void onComplete(Object response) {
            // A null reply ends the flow here, so setTokenInfo never receives null.
            if (null == response) {
                UiUtils.showToast(ThirdQQActivity.this, "返回数据为空，登陆失败");

                closeActivity();
                return;
            }
            // 设置tencent的token数据
            setTokenInfo(response);

            // 请求用户信息
            requestUserInfo();
        }

        public void onError(UiError e) {
            // The SDK's error message is shown to the user unchanged.
            String errorMessage = e.errorMessage;

            UiUtils.showToast(ThirdQQActivity.this, errorMessage);
            closeActivity();
        }

        public void onWarning(int code) {
            UiUtils.showToast(ThirdQQActivity.this, "登陆失败，请重试");

            closeActivity();
        }
    }

    private class UserInfoListener implements IUiListener {
        /**
         * Both arguments are ignored; the listener holds no state.
         */
        public UserInfoListener(Activity activity, String host) {
        }

        public void onCancel() {
            UiUtils.showToast(ThirdQQActivity.this, "用户取消");

            closeActivity();
        }

        public void onComplete(Object response) {
            // No union ID is obtained, so an empty string is passed and saveLoginInfo substitutes
            // the openid.
            String unionid = "";

            saveLoginInfo(response, unionid);
        }

        public void onError(UiError e) {
            UiUtils.showToast(ThirdQQActivity.this, "信息获取失败");
            closeActivity();
        }

        public void onWarning(int code) {
            UiUtils.showToast(ThirdQQActivity.this, "信息获取错误");

            closeActivity();
        }
    }
}
