/*
 * Starts payments requested by page JavaScript through Alipay, WeChat Pay or Google Play, each
 * delegated to a new PaymentHelper built with this context and handler. Each submit method first
 * rejects null data and a missing network with a toast and no reply, then reads its fields and
 * hands them on. Success replies have one shape: code 200, an empty msg and data {status: 1}. They
 * are sent as soon as the payment flow starts, so they report that the flow began, not how it
 * ended. The Apple Pay name only shows an unsupported toast.
 */
package com.dratara.app.xgapp.jsbridge.handlers;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dratara.app.xgapp.AppContext;
import com.dratara.app.xgapp.common.PaymentHelper;
import com.dratara.app.xgapp.common.StringUtils;
import com.dratara.app.xgapp.common.UiUtils;
import com.dratara.app.xgapp.jsbridge.WebViewJavascriptBridge;

public class PayHandle {

    private final AppContext appContext;
    private final Context context;
    public String logTag;
    private final Handler handler;
    private final WebViewJavascriptBridge bridge;

    public PayHandle(Context context, Handler handler, WebViewJavascriptBridge bridge) {
        appContext = AppContext.getInstance();
        logTag = "JSBridgeApi_PayHandle";
        this.context = context;
        this.handler = handler;
        this.bridge = bridge;
    }

    private void alipaySubmit(Object data, WebViewJavascriptBridge.JsResponseCallback callback) {
        // The null check runs before the network check; both return with a toast and leave the
        // callback unanswered.
        if (data == null) {
            UiUtils.showToast(context, "充值数据错误，请重试");
            return;
        }
        if (!appContext.isNetworkConnected()) {
            UiUtils.showToast(context, "网络已掉线，请先连接网络");
            return;
        }

        try {
            JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(data));
            String orderSN = jsonObject.getString("orderSN");
            String money = jsonObject.getString("money");
            // Both orderSN and money must be non-empty. Each failure has its own toast and sends
            // no reply.
            if (TextUtils.isEmpty(orderSN)) {
                UiUtils.showToast(context, "订单号不能为空");
                return;
            }
            if (TextUtils.isEmpty(money)) {
                UiUtils.showToast(context, "金额不能为空");
                return;
            }

            PaymentHelper paymentHelper = new PaymentHelper(context, handler);
            // money arrives as a string and is converted by StringUtils.parseAmount before the
            // payment call.
            paymentHelper.payWithAlipay(orderSN, StringUtils.parseAmount(money));

            if (callback != null) {
                JSONObject dataJson = new JSONObject();
                dataJson.put("status", 1);

                JSONObject json = new JSONObject();
                json.put("code", 200);
                json.put("msg", "");
                json.put("data", dataJson);
                callback.respond(json);
            }
        } catch (Exception e) {
            // Any exception, including one from parsing, is printed and no reply is sent.
            e.printStackTrace();
        }
    }

    private void wxpaySubmit(Object data, WebViewJavascriptBridge.JsResponseCallback callback) {
        if (data == null) {
            UiUtils.showToast(context, "充值数据错误，请重试");
            return;
        }
        if (!appContext.isNetworkConnected()) {
            UiUtils.showToast(context, "网络已掉线，请先连接网络");
            return;
        }

        try {
            JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(data));

            // Renames the page's camelCase keys to the lower-case names passed to payWithWechat;
            // for example, prepayId becomes prepayid and nonceStr becomes noncestr. Missing fields
            // are stored as null and are not checked here.
            JSONObject params = new JSONObject();
            params.put("partnerid", jsonObject.getString("partnerId"));
            params.put("prepayid", jsonObject.getString("prepayId"));
            params.put("noncestr", jsonObject.getString("nonceStr"));
            params.put("timestamp", jsonObject.getString("timestamp"));
            params.put("package", jsonObject.getString("package"));
            params.put("sign", jsonObject.getString("sign"));

            PaymentHelper paymentHelper = new PaymentHelper(context, handler);
            paymentHelper.payWithWechat(params);

            if (callback != null) {
                JSONObject dataJson = new JSONObject();
                dataJson.put("status", 1);

                JSONObject json = new JSONObject();
                json.put("code", 200);
                json.put("msg", "");
                json.put("data", dataJson);
                callback.respond(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void googlepaySubmit(Object data, WebViewJavascriptBridge.JsResponseCallback callback) {
        if (data == null) {
            UiUtils.showToast(context, "充值数据错误，请重试");
            return;
        }
        if (!appContext.isNetworkConnected()) {
            UiUtils.showToast(context, "网络已掉线，请先连接网络");
            return;
        }

        try {
            JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(data));
            String orderSN = jsonObject.getString("orderSN");
            String orderType = jsonObject.getString("orderType");
            // Unlike the Alipay path, these three values are not checked for emptiness before
            // being passed on.
            String priceCode = jsonObject.getString("priceCode");

            PaymentHelper paymentHelper = new PaymentHelper(context, handler);
            paymentHelper.startPlayStoreFlowWithArgs(orderSN, orderType, priceCode);

            if (callback != null) {
                JSONObject dataJson = new JSONObject();
                dataJson.put("status", 1);

                JSONObject json = new JSONObject();
                json.put("code", 200);
                json.put("msg", "");
                json.put("data", dataJson);
                callback.respond(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void googleRestore(Object data, WebViewJavascriptBridge.JsResponseCallback callback) {
        // data is ignored. Only the network is checked before the Play Store flow is started
        // without order arguments.
        if (!appContext.isNetworkConnected()) {
            UiUtils.showToast(context, "网络已掉线，请先连接网络");
            return;
        }

        try {
            PaymentHelper paymentHelper = new PaymentHelper(context, handler);
            paymentHelper.startPlayStoreFlow();

            if (callback != null) {
                JSONObject dataJson = new JSONObject();
                dataJson.put("status", 1);

                JSONObject json = new JSONObject();
                json.put("code", 200);
                json.put("msg", "");
                json.put("data", dataJson);
                callback.respond(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void applepaySubmit(Object data, WebViewJavascriptBridge.JsResponseCallback callback) {
        // Always shows the unsupported-method toast and sends no reply.
        UiUtils.showToast(context, "不支持的充值方式");
    }

    /**
     * These bridge names are what page JavaScript calls, so they must match the page's payment
     * code.
     */
    public void registerHandlers() {
        bridge.registerHandler("pay.alipaySubmit", (data, callback) -> alipaySubmit(data, callback));
        bridge.registerHandler("pay.wxpaySubmit", (data, callback) -> wxpaySubmit(data, callback));
        bridge.registerHandler("pay.googlepaySubmit", (data, callback) -> googlepaySubmit(data, callback));
        bridge.registerHandler("pay.googleRestore", (data, callback) -> googleRestore(data, callback));
        bridge.registerHandler("pay.applepaySubmit", (data, callback) -> applepaySubmit(data, callback));
    }
}
