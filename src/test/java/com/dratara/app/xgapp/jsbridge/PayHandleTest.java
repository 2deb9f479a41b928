/*
 * Checks the pay.* bridge calls: Google billing purchase and restore, Alipay results, the WeChat
 * pay answer screen, and the offline guard. The shadows Client, Flow and Product intercept
 * BillingClient and two flow builders and append one entry per call to the static billing list.
 * Client then forwards each call to the class's own code through a @Direct reflector.
 * instrumentedPackages makes Robolectric instrument the billing package so that these shadows
 * apply. Results that arrive later are waited for with awaitToast.
 */
package com.dratara.app.xgapp.jsbridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.net.ConnectivityManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.android.billingclient.api.*;
import com.dratara.app.xgapp.R;
import com.dratara.app.xgapp.testing.*;
import com.dratara.app.xgapp.ui.WorkActivity;
import com.dratara.app.xgapp.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.*;

/** pay.* calls through PaymentHelper to the billing and Alipay stand-ins, and offline. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, PayHandleTest.Client.class, PayHandleTest.Flow.class, PayHandleTest.Product.class},
        instrumentedPackages = "com.android.billingclient.api")
public class PayHandleTest {
    /** What the app hands to the billing library, in order. */
    static final List<String> billing = new ArrayList<>();
    // Rebuilt for every test by openHome, along with a fresh WorkActivity.
    private Page page;

    /** Records the client's calls, then runs the stand-in's own code. */
    @Implements(BillingClient.class)
    public static class Client {
        /**
         * The BillingClient being shadowed, which the reflector needs in order to forward calls to
         * it.
         */
        @RealObject BillingClient real;

        @Implementation
        protected void startConnection(BillingClientStateListener listener) {
            billing.add("connect");
            // reflector with Original runs BillingClient's own startConnection; calling
            // real.startConnection would come back into this shadow and recurse.
            reflector(Original.class, real).startConnection(listener);
        }

        @Implementation
        protected void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
            billing.add("history");
            reflector(Original.class, real).queryPurchaseHistoryAsync(params, listener);
        }

        @Implementation
        protected void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
            // The listener is wrapped so that "consume:" and the token are recorded only when the
            // result comes back. The result is then passed on to the app's own listener unchanged.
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

    /** Record the account and product a purchase flow is for (the stand-in keeps neither). */
    @Implements(BillingFlowParams.Builder.class)
    public static class Flow {
        @RealObject BillingFlowParams.Builder real;

        @Implementation
        protected BillingFlowParams.Builder setObfuscatedAccountId(String accountId) {
            // The real setter is never called and the builder itself is returned, so the app's
            // chained calls continue, but the builder never holds the account id; only the list
            // does.
            billing.add("account:" + accountId);
            return real;
        }
    }

    @Implements(BillingFlowParams.ProductDetailsParams.Builder.class)
    public static class Product {
        @RealObject BillingFlowParams.ProductDetailsParams.Builder real;

        @Implementation
        protected BillingFlowParams.ProductDetailsParams.Builder setProductDetails(ProductDetails details) {
            // The product id is read from the ProductDetails the app passes in and recorded.
            billing.add("product:" + details.getProductId());
            return real;
        }
    }

    @Before
    public void openHome() {
        // Cleared before the activity is built, so anything its startup hands to BillingClient is
        // counted by the test that follows.
        billing.clear();
        WorkActivity activity = Robolectric.buildActivity(WorkActivity.class).setup().get();
        page = new Page(activity.findViewById(R.id.webview));
    }

    // Polls up to 200 times at 50 ms, about 10 seconds, idling the main looper each round. The
    // final assertEquals then fails showing the last toast seen.
    private static void awaitToast(String text) throws InterruptedException {
        for (int i = 0; i < 200 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            Page.idle();
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    // Reads data.status from a reply the call waits for; 1 means the handler accepted the request.
    private int status(String name, JSONObject data) {
        return page.callForObject(name, data).getJSONObject("data").getIntValue("status");
    }

    @Test
    public void googlePayAndRestoreReachTheBillingClientWithThePageOrder() throws Exception {
        // orderSN becomes the account id and priceCode the product id, as the expected list shows.
        JSONObject order = JSON.parseObject("{\"orderSN\":\"SN-7\",\"orderType\":\"inapp\",\"priceCode\":\"coins_60\"}");
        assertEquals(1, status("pay.googlepaySubmit", order));
        // unpaid: the flow ends without a purchase, so nothing is consumed
        assertEquals(Arrays.asList("connect", "history", "history", "product:coins_60", "account:SN-7"), billing);

        billing.clear();
        // A purchase with token tok-1 and purchaseState 1 makes the flow end with a purchase,
        // which the app then consumes and acknowledges in that order.
        BillingClient.setTestPurchase(new Purchase("{\"purchaseToken\":\"tok-1\",\"purchaseState\":1}", "sig"));
        page.call("pay.googlepaySubmit", order);
        assertEquals(Arrays.asList("connect", "history", "history", "product:coins_60", "account:SN-7",
                "consume:tok-1", "acknowledge"), billing);

        billing.clear();
        // Restore only connects and queries history twice; no purchase flow is built.
        assertEquals(1, status("pay.googleRestore", null));
        assertEquals(Arrays.asList("connect", "history", "history"), billing);
    }

    @Test
    public void alipayResultIsToldByMessage889() throws Exception {
        JSONObject order = JSON.parseObject("{\"orderSN\":\"order-string\",\"money\":\"6.00\"}");
        // Acceptance is answered at once; the outcome arrives later as a toast. With no test
        // result set, PayTask's answer leads to "支付已取消".
        assertEquals(1, status("pay.alipaySubmit", order));
        awaitToast("支付已取消");
        Map<String, String> paid = new HashMap<>();
        paid.put("resultStatus", "9000");
        // A result map whose resultStatus is "9000" makes the next submit toast "支付成功".
        PayTask.setTestResult(paid);
        page.send("pay.alipaySubmit", order);
        awaitToast("支付成功");
    }

    @Test
    public void weixinPayAnswerToastsLikeAlipay() {
        // Each answer code gets its own fresh WXPayEntryActivity.
        for (int errCode : new int[]{BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL}) {
            PayResp resp = new PayResp();
            resp.errCode = errCode;
            WXPayEntryActivity screen = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
            screen.onResp(resp);
            // onResp finishes the screen whatever the answer code.
            assertTrue(screen.isFinishing());
            Page.idle();
            assertEquals(errCode == BaseResp.ErrCode.ERR_OK ? "支付成功" : "支付已取消", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void offlineEveryPayCallToastsAndSendsNothing() throws Exception {
        // A null active network is what makes the app treat itself as offline.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        JSONObject order = JSON.parseObject("{\"orderSN\":\"SN-7\",\"orderType\":\"inapp\",\"priceCode\":\"coins_60\",\"money\":\"6.00\"}");
        // All four pay calls are sent with the same order body, which has the fields each of them
        // needs.
        for (String name : new String[]{"pay.googlepaySubmit", "pay.googleRestore", "pay.alipaySubmit", "pay.wxpaySubmit"}) {
            page.send(name, order);
        }
        // The sleep and idle let any background work post its toast before the count is taken.
        Thread.sleep(300);
        Page.idle();
        // Exactly four toasts, one per call, and the latest is the offline text.
        assertEquals(4, ShadowToast.shownToastCount());
        assertEquals("网络已掉线，请先连接网络", ShadowToast.getTextOfLatestToast());
        // No call reached BillingClient, so the offline check runs before any billing work.
        assertTrue(billing.isEmpty());
    }
}
