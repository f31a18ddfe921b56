package com.ralnoro.shop;

import java.util.Map;

/**
 * The result map Alipay's PayTask.payV2 returns: "resultStatus" ("9000" means paid) and "result".
 */
public class PayResult {
    private String resultStatus;
    private String result;

    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
