/*
 * Wraps a payment result map. parse() copies the resultStatus, result and memo entries out of the
 * map, verify() turns the status into a success flag and a user-facing message, and getMessage()
 * reads that message. The calls must run in that order, because verify() reads only the fields
 * that parse() fills.
 */
package com.dratara.app.xgapp.pay.model;

import com.dratara.app.xgapp.common.StringUtils;

import java.util.Map;

/**
 * The result map of an Alipay payment (resultStatus, result, memo). Call parse(), then verify();
 * getMessage() is then the text to show, empty while the payment is still being processed.
 */
public class PayResult {

    private final Map<String, String> rawResult;
    private String resultStatus;
    private String result;
    private String memo;
    /**
     * Starts empty, so getMessage() returns "" rather than null when verify() has not run yet.
     */
    private String message = "";

    public PayResult(Map<String, String> rawResult) {
        this.rawResult = rawResult;
    }

    public void parse() {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    /**
     * Returns true when the payment succeeded (resultStatus 9000). 8000 and 6004 mean the
     * outcome is not known yet and leave the message empty; 6001 is a cancel by the user; any
     * other status is a failure, told with the memo when there is one.
     */
    public boolean verify() {
        if ("9000".equals(resultStatus)) {
            message = "支付成功";
            return true;
        }
        if ("8000".equals(resultStatus) || "6004".equals(resultStatus)) {
            message = "";
        } else if ("6001".equals(resultStatus)) {
            message = "支付已取消";
        } else {
            // For example, status 4000 with memo "no funds" gives 支付失败：no funds, and the same
            // status without a memo gives plain 支付失败.
            message = StringUtils.isEmpty(memo) ? "支付失败" : "支付失败：" + memo;
        }
        return false;
    }

    public String getMessage() {
        return message;
    }
}
