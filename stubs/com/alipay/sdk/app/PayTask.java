// Stand-in for Alipay SDK's PayTask (the SDK is not served here): takes the order string and
// answers unpaid (resultStatus "6001", the user cancelled), unless a test's own call to
// setTestResult has set the answer for the next payment.
package com.alipay.sdk.app;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static Map<String, String> testResult;

    public PayTask(Context context) {
    }

    /** For tests only: the next payV2 call answers this result. */
    public static void setTestResult(Map<String, String> result) {
        testResult = result;
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        // No payment screen opens; the SDK's payV2 waits while the user pays.
        Map<String, String> result = testResult;
        testResult = null;
        if (result != null) {
            return result;
        }
        result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("memo", "No Alipay service here");
        result.put("result", "");
        return result;
    }
}
