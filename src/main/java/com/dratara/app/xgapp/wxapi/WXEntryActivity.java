/*
 * Receives the WeChat SDK callback for a login request: onCreate hands its intent to the SDK,
 * which then calls onResp. A successful login stores code, state and type as JSON under
 * thirdLoginInfo in CacheDao, with a lifetime of 5 * 60. Any other result shows a toast that tells
 * a cancel apart from other failures. Either way the activity then closes, since it shows no
 * screen of its own.
 */
package com.dratara.app.xgapp.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.dratara.app.xgapp.common.UiUtils;
import com.dratara.app.xgapp.storage.CacheDao;

/**
 * 微信登录的回调（api/third/WeixinApi 发起），登录信息同QQ登录存到 thirdLoginInfo
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", false).handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            SendAuth.Resp auth = (SendAuth.Resp) resp;
            // The true flag keeps insertion order, so the stored JSON lists code, state and type
            // in that order.
            JSONObject loginInfo = new JSONObject(true);
            loginInfo.put("code", auth.code);
            loginInfo.put("state", auth.state);
            loginInfo.put("type", auth.getType());
            CacheDao.getInstance(this).setItem("thirdLoginInfo", loginInfo.toJSONString(), 5 * 60);
        } else {
            UiUtils.showToast(this, resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? "用户取消登陆" : "登陆失败，请重试");
        }
        finish();
    }
}
