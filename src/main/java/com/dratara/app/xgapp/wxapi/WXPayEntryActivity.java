/*
 * Receives the WeChat SDK callback for a payment and reuses PayResult to produce the same toast
 * text as Alipay. The WeChat error code is mapped onto an Alipay status, errStr becomes the memo,
 * and parse() followed by verify() sets the message. The activity closes once the toast is shown.
 */
package com.dratara.app.xgapp.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.dratara.app.xgapp.common.UiUtils;
import com.dratara.app.xgapp.pay.model.PayResult;

import java.util.HashMap;
import java.util.Map;

/**
 * 微信支付的回调（common/PaymentHelper 发起），提示与支付宝相同的结果：成功 9000、取消 6001、其余失败 4000
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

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
        Map<String, String> result = new HashMap<>();
        // OK maps to 9000 (支付成功) and user cancel to 6001 (支付已取消). Anything else maps to 4000,
        // which verify() reports as 支付失败, followed by errStr when there is one.
        result.put("resultStatus", resp.errCode == BaseResp.ErrCode.ERR_OK ? "9000"
                : resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? "6001" : "4000");
        result.put("memo", resp.errStr);
        PayResult payResult = new PayResult(result);
        payResult.parse();
        payResult.verify();
        UiUtils.showToast(this, payResult.getMessage());
        finish();
    }
}
