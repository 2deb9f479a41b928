/*
 * Entry point for three payment paths that share one context and handler. Google Play purchases
 * and unfinished-order recovery go through GooglePay. Alipay runs on a background thread and
 * reports back through the handler. WeChat sends a pay request built from server-signed fields,
 * and no result comes back through this class.
 */
package com.dratara.app.xgapp.common;

import android.content.Context;
import android.os.Handler;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.dratara.app.xgapp.googlepay.GooglePay;

import java.util.Map;

/**
 * Starts a payment through Google Play, Alipay or WeChat. The Alipay result is sent to the
 * handler as message 889 with the result map (ui/activity/ActivityHandler turns it into a toast).
 */
public class PaymentHelper {

    private final String tag = "PaymentHelper";
    private final Context context;
    private final Handler handler;

    public PaymentHelper(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * context must be an Activity: GooglePay launches the billing flow on it.
     */
    public void startPlayStoreFlowWithArgs(String orderSN, String orderType, String priceCode) {
        // Each call builds a new GooglePay from the stored context.
        new GooglePay(context).startPurchase(orderSN, orderType, priceCode);
    }

    // 补单
    public void startPlayStoreFlow() {
        new GooglePay(context).resumeHistory();
    }

    /**
     * order is the signed order string from the server; amount is only logged.
     */
    public void payWithAlipay(final String order, float amount) {
        LogUtils.logWithTag(tag, "payWithAlipay amount: " + amount);
        // payV2 blocks until the payment ends, so it must not run on the main thread
        new Thread(new Runnable() {
            public void run() {
                PayTask payTask = new PayTask(context);
                // The true argument asks the SDK to show its loading UI; the result map holds the
                // SDK's status fields as strings.
                Map<String, String> result = payTask.payV2(order, true);
                // obtainMessage puts 889 in what and the map in obj; the handler's own looper
                // thread handles it, so the receiver can update UI when that looper is the main
                // one.
                handler.sendMessage(handler.obtainMessage(889, result));
            }
        }).start();
    }

    /**
     * params holds partnerid, prepayid, noncestr, timestamp, package and sign.
     */
    public void payWithWechat(JSONObject params) {
        // The third argument is the SDK's signature-check flag; registerApp runs before any
        // request is sent.
        IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WEIXIN_APP_ID", false);
        api.registerApp("YOUR_WEIXIN_APP_ID");

        // Checked first, so a phone without the app gets a toast and no request is built.
        if (api.isWXAppInstalled()) {
            PayReq req = new PayReq();
            req.appId = "YOUR_WEIXIN_APP_ID";
            // The server's lower-case keys map onto PayReq fields; a missing key leaves that field
            // null.
            req.partnerId = params.getString("partnerid");
            req.prepayId = params.getString("prepayid");
            req.nonceStr = params.getString("noncestr");
            req.timeStamp = params.getString("timestamp");
            req.packageValue = params.getString("package");
            req.sign = params.getString("sign");
            api.sendReq(req);
        } else {
            // 提醒用户没有安装微信
            UiUtils.showToast(context, "当前手机未安装微信");
        }
    }
}
