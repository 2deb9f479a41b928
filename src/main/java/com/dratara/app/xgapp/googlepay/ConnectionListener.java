package com.dratara.app.xgapp.googlepay;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.dratara.app.xgapp.common.LogUtils;

import java.util.Timer;

/**
 * Carries one purchase request across an async connect. productType holds the payType string and
 * is passed on as payType. A restore carries no product (null) and only replays the history.
 */
class ConnectionListener implements BillingClientStateListener {
    final GooglePay googlePay;
    final String accountId;
    final String productType;
    final String productId;

    ConnectionListener(GooglePay googlePay, String accountId, String productType, String productId) {
        this.googlePay = googlePay;
        this.accountId = accountId;
        this.productType = productType;
        this.productId = productId;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        LogUtils.logWithTag("MGooglePay", "---onBillingSetupFinished---getResponseCode:" + billingResult.getResponseCode() + " - debugMsg: " + billingResult.getDebugMessage());
        // Only OK proceeds, and pending history is replayed before the new product query. Other
        // codes stop here with no retry.
        if (billingResult.getResponseCode() == 0) {
            // The billing client is ready. You can query purchases here.
            googlePay.queryPurchases();
            //连接成功后查询商品
            if (productId != null) googlePay.querySkuDetails(accountId, productType, productId);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        //重连
        LogUtils.logWithTag("MGooglePay", "---onBillingServiceDisconnected---");
        ReconnectTask reconnectTask = new ReconnectTask(this);
        // Retries ensureConnected after 1000 ms on a new Timer.
        new Timer().schedule(reconnectTask, 1000);
    }
}
