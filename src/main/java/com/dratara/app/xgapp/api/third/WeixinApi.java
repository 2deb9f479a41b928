/*
 * Starts a WeChat OAuth login. login creates and registers an IWXAPI for the app ID. If WeChat is
 * installed, it sends an authorization request with the snsapi_userinfo scope; otherwise it shows
 * a toast. The authorization reply is not handled in this class.
 */
package com.dratara.app.xgapp.api.third;

import android.content.Context;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.dratara.app.xgapp.common.UiUtils;

public class WeixinApi {

    private final String TAG = "ThirdWeixinApi";

    private IWXAPI api;
    private final Context context;

    public WeixinApi(Context context) {
        this.context = context;
    }

    // 授权登录
    public void login() {

        // A new API object is created on every call and replaces the one held in the field.
        api = WXAPIFactory.createWXAPI(context, "YOUR_WEIXIN_APP_ID", false);

        // 将应用的appID注册到微信
        api.registerApp("YOUR_WEIXIN_APP_ID");

        if (api != null && api.isWXAppInstalled()) {
            // send oauth request
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "wechat_android";
            api.sendReq(req);
        } else {
            // 提醒用户没有安装微信
            UiUtils.showToast(context, "当前手机未安装微信");
        }
    }
}
