// Stand-in for the Alipay SDK (com.alipay.sdk.app.PayTask), not the real one. No payment can be
// made here, so payV2 answers unpaid: resultStatus "6001" (the user left the payment), or "4000"
// (order payment failed) for an empty order string. Only a test's own call may make it answer paid,
// by setting answerPaidForTest; nothing in the app sets it.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    /** Test hook: when true, payV2 answers "9000" (paid). */
    public static volatile boolean answerPaidForTest = false;

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** Runs the payment of orderInfo and blocks until it ends; call it off the main thread. */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        if (orderInfo == null || orderInfo.trim().isEmpty()) {
            result.put("resultStatus", "4000");
            result.put("memo", "订单支付失败");
            result.put("result", "");
        } else if (answerPaidForTest) {
            result.put("resultStatus", "9000");
            result.put("memo", "处理成功");
            result.put("result", orderInfo);
        } else {
            result.put("resultStatus", "6001");
            result.put("memo", "用户中途取消");
            result.put("result", "");
        }
        return result;
    }
}
