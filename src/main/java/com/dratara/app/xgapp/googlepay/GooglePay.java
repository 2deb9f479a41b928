/*
 * Drives Google Play Billing purchases. startPurchase makes sure the client is connected, queries
 * the product's details, and then launches the billing flow. Results come back through the
 * purchase listener, which consumes each purchased item, acknowledges any that are not yet
 * acknowledged and, on success, posts the purchase JSON and signature to the payment server.
 * queryPurchases replays the purchase history for both subscriptions and in-app products through
 * the same consume and acknowledge path. When the shared BillingClient is not ready,
 * ensureConnected starts a connection whose listener repeats the request after setup, so a false
 * return means the request was deferred, not that it failed.
 */
package com.dratara.app.xgapp.googlepay;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.google.common.collect.ImmutableList;
import com.dratara.app.xgapp.AppContext;
import com.dratara.app.xgapp.api.HttpClient;
import com.dratara.app.xgapp.api.ResponseCallback;
import com.dratara.app.xgapp.common.DeviceUtils;
import com.dratara.app.xgapp.common.LogUtils;
import com.dratara.app.xgapp.common.StringUtils;
import com.dratara.app.xgapp.common.UiUtils;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;

public class GooglePay {

    /**
     * Used here only to read the stored user token for the server notification.
     */
    private final AppContext appContext = AppContext.getInstance();

    /**
     * Built once by initBillingClient. Every query, consume, acknowledge and launch goes through
     * it, so it must be ready before those calls.
     */
    private BillingClient billingClient;
    /**
     * Used to build the client, read device parameters and show toasts. launchBillingFlow casts it
     * to Activity, so purchases need an Activity here.
     */
    private final Context context;

    public GooglePay(Context context) {
        this.context = context;
        initBillingClient();
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when
     * initBillingClient passes it to the builder.
     */
    private final PurchasesUpdatedListener purchaseListener = (billingResult, list) -> {
        onPurchasesUpdated(billingResult, list);
    };

    /**
     * 确认交易
     */
    public void acknowledgePurchase(String purchaseToken, String originalJson, String signature) {
        LogUtils.logWithTag("MGooglePay", "acknowledgePurchase \u786e\u8ba4\u4ea4\u6613");
        // Acknowledgement needs only the token. The JSON and signature are captured by the
        // callback so they can be posted to the server afterwards.
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = billingResult ->
                onAcknowledgeResult(originalJson, signature, billingResult);

        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
    }

    private void onAcknowledgeResult(String originalJson, String signature, BillingResult billingResult) {
        // Only ERROR counts as a failure. Every other response code, not just OK, posts the
        // purchase to the server.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
            LogUtils.logWithTag("MGooglePay", "acknowledgePurchase \u6d88\u8d39\u5931\u8d25");
        } else { // 消费成功
            LogUtils.logWithTag("MGooglePay", "acknowledgePurchase \u6d88\u8d39\u6210\u529f");
            paySuccessToServer(originalJson, signature);
        }
    }

    /**
     * 消耗商品
     */
    public void consumePurchase(String purchaseToken, String originalJson, String signature) {
        LogUtils.logWithTag("MGooglePay", "consumePurchase \u6d88\u8017\u5546\u54c1:" + "purchaseToken\uff1a" + purchaseToken + "   originalJson:" + originalJson);
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
        ConsumeResponseListener consumeListener = (billingResult, purchaseToken1) -> {
            onConsumeResult(originalJson, signature, billingResult, purchaseToken1);
        };
        // The result arrives asynchronously in onConsumeResult, which posts to the server
        // independently of any acknowledge callback for the same purchase.
        billingClient.consumeAsync(consumeParams, consumeListener);
    }

    private void onConsumeResult(String originalJson,
                                 String signature,
                                 BillingResult billingResult,
                                 String purchaseToken) {
        // As with acknowledgement, only ERROR is treated as a failure; any other code posts the
        // purchase.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
            LogUtils.logWithTag("MGooglePay", "consumePurchase \u6d88\u8d39\u5931\u8d25");
        } else { // 消费成功
            LogUtils.logWithTag("MGooglePay", "consumePurchase \u6d88\u8d39\u6210\u529f");
            paySuccessToServer(originalJson, signature);
        }
    }

    void launchBillingFlow(String accountId, String payType,
                           ProductDetails skuDetails) {
        LogUtils.logWithTag("MGooglePay", "----launchBillingFlow---");
        LogUtils.logWithTag("MGooglePay","----launchBillingFlow---  \u5f00\u59cb\u8d2d\u4e70"  );
        BillingResult billingResult;
        try {

            if (payType.equalsIgnoreCase("subscribe")) {
                // Takes the first subscription offer. If the product has no offers, this line
                // throws, the catch below prints the trace, and no flow is launched.
                String offerToken = skuDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
                ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                        ImmutableList.of(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(skuDetails)
                                        .setOfferToken(offerToken)
                                        .build());

// Launch the billing flow
                billingResult = billingClient.launchBillingFlow(
                        (Activity) context,
                        BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .setObfuscatedAccountId(accountId)
                                .build());
            } else {
                ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                        ImmutableList.of(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(skuDetails)
                                        .build());

// Launch the billing flow
                billingResult = billingClient.launchBillingFlow(
                        (Activity) context,
                        BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .setObfuscatedAccountId(accountId)
                                .build());
            }

            // Code 0 (OK) here only means the purchase screen opened. The actual purchase outcome
            // arrives later in onPurchasesUpdated.
            if (billingResult.getResponseCode() == 0) {
                LogUtils.logWithTag("MGooglePay","launchBillingFlow \u8d2d\u4e70\u6210\u529f");
            }else {
                LogUtils.logWithTag("MGooglePay","launchBillingFlow \u8d2d\u4e70\u5931\u8d25");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles results for flows started by launchBillingFlow. With a non-empty list and OK, each
     * entry in state 1 (purchased) is consumed and, if needed, acknowledged; any other code shows
     * a toast, with its own message for USER_CANCELED. With a null or empty list, only
     * ITEM_ALREADY_OWNED acts, by replaying history; other codes are only logged, so a cancel with
     * no list shows no toast.
     */
    private void onPurchasesUpdated(BillingResult billingResult,
                                    List<Purchase> list) {
        boolean isUserCancel = false;
        String debugMessage = billingResult.getDebugMessage();
        LogUtils.logWithTag("MGooglePay", "---onPurchasesUpdated---debugMessage:" + debugMessage);
        if (list != null && list.size() > 0) {
            int responseCode = billingResult.getResponseCode();
            LogUtils.logWithTag("MGooglePay", "---onPurchasesUpdated---list.size():" + list.size());
            LogUtils.logWithTag("MGooglePay", "---onPurchasesUpdated---billingResult.getResponseCode():" + responseCode);
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                for (Purchase purchase : list) {
                    // Entries in any other state, such as pending, are skipped here.
                    if (null != purchase && purchase.getPurchaseState() == 1
                    ) {
                        //已购买的订单：消耗商品，未确认的再确认交易
                        consumePurchase(purchase.getPurchaseToken(), purchase.getOriginalJson(),
                                purchase.getSignature());
                        // Acknowledge starts right after consume without waiting for it. Both
                        // calls run asynchronously and each posts to the server on its own
                        // success.
                        if (!purchase.isAcknowledged()) {
                            LogUtils.logWithTag("MGooglePay", "---onPurchasesUpdated--- isAcknowledged: \u786e\u8ba4\u4ea4\u6613");
                            acknowledgePurchase(purchase.getPurchaseToken(), purchase.getOriginalJson(),
                                    purchase.getSignature());

                        }
                    }
                }
            } else {
                if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                    isUserCancel = true;
                }
                String errorTips = "\u652f\u4ed8\u5931\u8d25-" + debugMessage;
                if (isUserCancel) {
                    errorTips = "\u7528\u6237\u53d6\u6d88\u5145\u503c";
                }
                showToast(errorTips);
            }
        } else {
            LogUtils.logWithTag("MGooglePay", "---onPurchasesUpdated---billingResult.getResponseCode():" + billingResult.getResponseCode());
            // Already owning the item means an earlier purchase was not consumed, so history is
            // replayed to finish it.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                // 补单
               queryPurchases();
            }
        }

    }

    /**
     * Builds the notify request from the user token, the device common parameters, and then the
     * purchase JSON and signature, so later keys with the same name overwrite earlier ones. Values
     * are URL-encoded, the encoded map is signed, and the result is added as "sign" before
     * posting. Failures and exceptions are only logged.
     */
    public void postDataToServer(
                                 String dataString,
                                 String dataSignature) {
        try {
            JSONObject reqParams = new JSONObject();

            //用户信息和设备信息
            //token
            String userToken = appContext.getStoredValue("cn_msxf_app_user_token");
            // A missing token is sent as an empty string rather than omitted.
            reqParams.put("token", StringUtils.isEmpty(userToken) ? "" : userToken);
            DeviceUtils deviceInfoUtil = DeviceUtils.getInstance(context);
            JSONObject commonParams = deviceInfoUtil.getCommonParams();
            for (String key : commonParams.keySet()) {
                String val = commonParams.getString(key);
                if (StringUtils.isEmpty(val)) {
                    val = "";
                }
                reqParams.put(key, val);
            }
            commonParams.clear();

            reqParams.put("dataString", dataString);
            reqParams.put("dataSignature", dataSignature);

            //url编码
            JSONObject urlencodeReqParams = new JSONObject();
            for (String key : reqParams.keySet()) {
                String val = reqParams.getString(key);
                if (!StringUtils.isEmpty(val)) {
                    // Turns URLEncoder's form encoding into percent-encoding. For example, "a b*~"
                    // encodes to "a+b*%7E" and then becomes "a%20b%2A~". A literal plus sign is
                    // already %2B, so the replacement does not touch it.
                    val = URLEncoder.encode(val, "UTF-8");
                    val = val.replace("*", "%2A").replace("+", "%20").replace(
                            "%7E", "~");
                }else {
                    val="";
                }
                urlencodeReqParams.put(key, val);
            }


            HttpClient httpClient = new HttpClient();
            // The signature is computed from the already-encoded values, so the encoding loop must
            // finish before this call.
            urlencodeReqParams.put("sign", httpClient.signUrl("https://payments.example/googlepay/notify", urlencodeReqParams));
            httpClient.doPost("https://payments.example/googlepay/notify", urlencodeReqParams, new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    LogUtils.logWithTag("MGooglePay", "httpPostDataToServer onResultSuccess: " + response);
                }

                @Override
                public void onFailure(JSONObject response) {
                    LogUtils.logWithTag("MGooglePay", "httpPostDataToServer onResultFailure: " + response);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void initBillingClient() {
        billingClient = BillingClient.newBuilder(context)
                .setListener(purchaseListener)
                .enablePendingPurchases()//必须调用否则报错
                .build();
    }

    /**
     * If the client is ready, the product query starts now. Otherwise the ConnectionListener built
     * in ensureConnected carries the same arguments and runs querySkuDetails after setup, so
     * callers should not call again.
     */
    public void startPurchase(String aid, String payType, String productId) {
        //校验连接状态
        if (ensureConnected(aid, payType, productId)) {
            querySkuDetails(aid, payType, productId);
        }
    }

    public void paySuccessToServer(String originalJson, String signature) {
        LogUtils.logWithTag("MGooglePay", "paySuccessToServer");
        //google返回成功信息后，订单同步服务器
        postDataToServer(originalJson, signature);
    }

    /**
     * 查询商品详情，找到后发起购买
     */
    void querySkuDetails(String accountId, String payType, String productId) {
        // Any payType other than "subscribe" (case ignored) is queried as an in-app product.
        // payType must be non-null, because equalsIgnoreCase is called on it.
        String productType;
        if (payType.equalsIgnoreCase("subscribe")) {
            productType = BillingClient.ProductType.SUBS;
        } else {
            productType = BillingClient.ProductType.INAPP;
        }
        LogUtils.logWithTag("MGooglePay", "querySkuDetailsAsync.productId\uff1a" + productId + " productType: " + productType);
        ImmutableList<QueryProductDetailsParams.Product> productList =
                ImmutableList.of(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId)
                                .setProductType(productType)
                                .build());
        QueryProductDetailsParams params =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        // The request arguments are captured so the asynchronous response can launch the flow for
        // the same account and payType.
        ProductDetailsResponseListener listener = (billingResult, productDetailsList) -> {
            onSkuDetailsResponse(productId, accountId, payType, billingResult, productDetailsList);
        };
        billingClient.queryProductDetailsAsync(params, listener);
    }

    private void onSkuDetailsResponse(String productId, String accountId, String payType,
                                      BillingResult billingResult,
                                      List<ProductDetails> productDetailsList) {
        LogUtils.logWithTag("MGooglePay", "querySkuDetailsAsync billingResult.getResponseCode\uff1a" + billingResult.getResponseCode());
        String tipStr = "";

        // Only a product whose id equals the requested one launches a flow. An OK result with an
        // empty list ends with nothing shown.
        if (productDetailsList != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            LogUtils.logWithTag("MGooglePay", "queryProductDetailsAsync productDetailsList.length\uff1a" + productDetailsList.size());
            for (ProductDetails skuDetails : productDetailsList) {
                LogUtils.logWithTag("MGooglePay", "queryProductDetailsAsync skuDetails.getProductId\uff1a" + skuDetails.getProductId());
                if (productId.equals(skuDetails.getProductId())) {
                    launchBillingFlow(accountId, payType, skuDetails);
                }
            }
        } else {
            // Codes not listed, including OK with a null list, leave tipStr empty, so no toast is
            // shown.
            switch (billingResult.getResponseCode()) {
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    tipStr = "\u7528\u6237\u53d6\u6d88\u5145\u503c";
                    break;
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                    tipStr = "\u670d\u52a1\u4e0d\u53ef\u7528";
                    break;
                case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                    tipStr = "\u670d\u52a1\u8fde\u63a5\u8d85\u65f6";
                    break;
                case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                    tipStr = "\u4e0d\u652f\u6301\u529f\u80fd";
                    break;
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    tipStr = "\u8d2d\u4e70\u529f\u80fd\u4e0d\u53ef\u7528";
                    break;
                // Starts a history replay to finish the owned purchase and also tells the user.
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    queryPurchases();
                    tipStr = "\u5b58\u5728\u672a\u6d88\u8017";
                    break;
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    tipStr = "\u670d\u52a1\u8fde\u63a5\u5931\u8d25";
                    break;
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    tipStr = "\u5546\u54c1\u4e0d\u5b58\u5728";
                    break;
                case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                    tipStr = "\u4e0d\u53ef\u8d2d\u4e70";
                    break;
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                    tipStr = "API\u65e0\u6548\u53c2\u6570";
                    break;
                case BillingClient.BillingResponseCode.ERROR:
                    tipStr = "\u529f\u80fd\u9519\u8bef";
                    break;

            }
            if (!TextUtils.isEmpty(tipStr)) {
                LogUtils.logWithTag("MGooglePay", "querySkuDetailsAsync \u63d0\u4ea4\u5931\u8d25 :" + tipStr);
                showToast(tipStr);
            }
        }

    }

    /**
     * Restore path. It rebuilds a Purchase from each history record's JSON and signature and
     * handles state-1 records the same way onPurchasesUpdated does. The same listener serves both
     * history queries, and its results may arrive in either order.
     */
    final void queryPurchases() {
        LogUtils.logWithTag("TAG", "queryPurchases \u8865\u5355\u5f00\u59cb-----");
        PurchaseHistoryResponseListener responseListener = (billingResult, purchasesHistoryList) -> {
            LogUtils.logWithTag("MGooglePay", "queryPurchases \u8865\u5355\u72b6\u6001: " + billingResult.getResponseCode());
            LogUtils.logWithTag("MGooglePay", "queryPurchases \u8865\u5355\u72b6\u6001 purchasesHistoryList: " + purchasesHistoryList);
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchasesHistoryList != null) {
                for (PurchaseHistoryRecord record : purchasesHistoryList) {
                    try {
                        // The Purchase constructor parses the JSON. A JSONException skips only
                        // that record, and the loop continues with the next one.
                        Purchase purchase = new Purchase(record.getOriginalJson(), record.getSignature());
                        LogUtils.logWithTag("MGooglePay", "queryPurchases orderId: " + purchase.getPurchaseState());
                        if (purchase.getPurchaseState() == 1) {
                            LogUtils.logWithTag("MGooglePay", "queryPurchases \u8865\u5355\u6210\u529f");
                            consumePurchase(record.getPurchaseToken(), record.getOriginalJson(),
                                    record.getSignature());
                            if (!purchase.isAcknowledged()) {
                                acknowledgePurchase(record.getPurchaseToken(), record.getOriginalJson(), record.getSignature());
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        // History is queried separately per product type, so subscriptions and in-app products
        // each make their own call.
        QueryPurchaseHistoryParams params = QueryPurchaseHistoryParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
        billingClient.queryPurchaseHistoryAsync(params, responseListener);
        params = QueryPurchaseHistoryParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        billingClient.queryPurchaseHistoryAsync(params, responseListener);
    }

    /**
     * With the client ready, history is queried now. Otherwise ConnectionListener receives null
     * product arguments, queries purchases after setup, and skips the product query because
     * productId is null.
     */
    public void resumeHistory() {
        LogUtils.logWithTag("TAG", "resumeHistoryOrder-----");
        //补单：未连接时先连接，连上后 ConnectionListener 查询历史
        if (ensureConnected(null, null, null)) {
            queryPurchases();
        }
    }

    private void showToast(String msg) {
        UiUtils.showToast(context, msg);
    }

    /**
     * Returns true only when the client is ready. Otherwise it starts a connection and returns
     * false; the listener replays the request after setup, and on a disconnect it schedules
     * ReconnectTask, which calls this method again after 1000 ms.
     */
    public boolean ensureConnected(String aid, String payType, String productId) {

        if (billingClient == null || !billingClient.isReady()) {
            LogUtils.logWithTag("MGooglePay", "---startConnection---");
            //连接GooglePlay
            billingClient.startConnection(new ConnectionListener(this, aid, payType, productId));
            return false;
        } else {
            return true;
        }
    }

}
