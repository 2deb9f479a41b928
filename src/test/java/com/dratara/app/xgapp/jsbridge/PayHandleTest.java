package com.dratara.app.xgapp.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.dratara.app.xgapp.R;
import com.dratara.app.xgapp.testing.Page;
import com.dratara.app.xgapp.testing.RecordingWebView;
import com.dratara.app.xgapp.ui.WorkActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** J27: pay.* calls through PaymentHelper to the billing and Alipay stand-ins, and offline. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, PayHandleTest.Client.class, PayHandleTest.Flow.class, PayHandleTest.Product.class},
        instrumentedPackages = "com.android.billingclient.api")
public class PayHandleTest {
    /** What the app hands to the billing library, in order. */
    static final List<String> billing = new ArrayList<>();
    private Page page;

    /** Records the billing client's calls, then runs the stand-in's own code. */
    @Implements(BillingClient.class)
    public static class Client {
        @RealObject BillingClient real;

        @Implementation
        protected void startConnection(BillingClientStateListener listener) {
            billing.add("connect");
            reflector(Original.class, real).startConnection(listener);
        }

        @Implementation
        protected void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
            billing.add("history");
            reflector(Original.class, real).queryPurchaseHistoryAsync(params, listener);
        }

        @Implementation
        protected void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
            reflector(Original.class, real).consumeAsync(params, (result, token) -> {
                billing.add("consume:" + token);
                listener.onConsumeResponse(result, token);
            });
        }

        @Implementation
        protected void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            billing.add("acknowledge");
            reflector(Original.class, real).acknowledgePurchase(params, listener);
        }

        @ForType(BillingClient.class)
        interface Original {
            @Direct void startConnection(BillingClientStateListener listener);
            @Direct void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener);
            @Direct void consumeAsync(ConsumeParams params, ConsumeResponseListener listener);
            @Direct void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener);
        }
    }

    /** Records the account a purchase flow is started for. */
    @Implements(BillingFlowParams.Builder.class)
    public static class Flow {
        @RealObject BillingFlowParams.Builder real;

        @Implementation
        protected BillingFlowParams.Builder setObfuscatedAccountId(String accountId) {
            billing.add("account:" + accountId);
            return reflector(Original.class, real).setObfuscatedAccountId(accountId);
        }

        @ForType(BillingFlowParams.Builder.class)
        interface Original {
            @Direct BillingFlowParams.Builder setObfuscatedAccountId(String accountId);
        }
    }

    /** Records the product a purchase flow is started for. */
    @Implements(BillingFlowParams.ProductDetailsParams.Builder.class)
    public static class Product {
        @RealObject BillingFlowParams.ProductDetailsParams.Builder real;

        @Implementation
        protected BillingFlowParams.ProductDetailsParams.Builder setProductDetails(ProductDetails details) {
            billing.add("product:" + details.getProductId());
            return reflector(Original.class, real).setProductDetails(details);
        }

        @ForType(BillingFlowParams.ProductDetailsParams.Builder.class)
        interface Original {
            @Direct BillingFlowParams.ProductDetailsParams.Builder setProductDetails(ProductDetails details);
        }
    }

    @Before
    public void openHome() {
        billing.clear();
        WorkActivity activity = Robolectric.buildActivity(WorkActivity.class).setup().get();
        page = new Page((WebView) activity.findViewById(R.id.webview));
    }

    private static void awaitToast(String text) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Page.idle();
            if (text.equals(ShadowToast.getTextOfLatestToast())) return;
            Thread.sleep(50);
        }
        fail("no toast: " + text + " (last: " + ShadowToast.getTextOfLatestToast() + ")");
    }

    private static int status(JSONObject reply) {
        return reply.getJSONObject("data").getIntValue("status");
    }

    @Test
    public void googlePayAndRestoreReachTheBillingClientWithThePageOrder() throws Exception {
        JSONObject order = JSON.parseObject("{\"orderSN\":\"SN-7\",\"orderType\":\"inapp\",\"priceCode\":\"coins_60\"}");
        assertEquals(1, status(page.callForObject("pay.googlepaySubmit", order)));
        // unpaid: the flow ends without a purchase, so nothing is consumed
        assertEquals(Arrays.asList("connect", "history", "history", "product:coins_60", "account:SN-7"), billing);

        // a purchase set by the test is consumed and acknowledged
        billing.clear();
        BillingClient.setTestPurchase(new Purchase("{\"purchaseToken\":\"tok-1\",\"purchaseState\":1}", "sig"));
        page.call("pay.googlepaySubmit", order);
        assertEquals(Arrays.asList("connect", "history", "history", "product:coins_60", "account:SN-7",
                "consume:tok-1", "acknowledge"), billing);

        billing.clear();
        assertEquals(1, status(page.callForObject("pay.googleRestore", null)));
        assertEquals(Arrays.asList("connect", "history", "history"), billing);
    }

    @Test
    public void alipayResultIsToldByMessage889() throws Exception {
        JSONObject order = JSON.parseObject("{\"orderSN\":\"order-string\",\"money\":\"6.00\"}");
        assertEquals(1, status(page.callForObject("pay.alipaySubmit", order)));
        awaitToast("支付已取消");

        String[][] results = {{"9000", "", "支付成功"}, {"8000", "", "正在处理中..."}, {"4000", "系统繁忙", "支付失败：系统繁忙"}};
        for (String[] r : results) {
            Map<String, String> result = new HashMap<>();
            result.put("resultStatus", r[0]);
            result.put("memo", r[1]);
            PayTask.setTestResult(result);
            page.send("pay.alipaySubmit", order);
            awaitToast(r[2]);
        }

        page.send("pay.alipaySubmit", JSON.parseObject("{\"money\":\"6.00\"}"));
        awaitToast("订单号不能为空");
        page.send("pay.alipaySubmit", JSON.parseObject("{\"orderSN\":\"order-string\"}"));
        awaitToast("金额不能为空");
        page.send("pay.wxpaySubmit", JSON.parseObject("{\"prepayId\":\"p1\"}"));
        awaitToast("当前手机未安装微信");
    }

    @Test
    public void offlineEveryPayCallToastsAndSendsNothing() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        JSONObject order = JSON.parseObject("{\"orderSN\":\"SN-7\",\"orderType\":\"inapp\",\"priceCode\":\"coins_60\",\"money\":\"6.00\"}");
        for (String name : new String[]{"pay.googlepaySubmit", "pay.googleRestore", "pay.alipaySubmit", "pay.wxpaySubmit"}) {
            page.send(name, order);
        }
        Thread.sleep(300);
        Page.idle();
        assertEquals(4, ShadowToast.shownToastCount());
        assertEquals("网络已掉线，请先连接网络", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowToast.showedToast("支付已取消") || ShadowToast.showedToast("当前手机未安装微信"));
        assertTrue(billing.isEmpty());
    }
}
