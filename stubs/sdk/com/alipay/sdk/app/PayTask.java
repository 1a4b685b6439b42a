// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app): no payment is made; pay() answers "not paid".
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static String resultStatus = "4000";

    /** For tests only: the resultStatus pay() answers with ("9000" = paid, "6001" = cancelled); the default "4000" is a failed payment. */
    public static void setResultStatus(String status) {
        resultStatus = status;
    }

    public PayTask(Activity activity) {
    }

    /** Answers in the SDK's format: resultStatus={…};memo={…};result={…}. */
    public String pay(String orderInfo) {
        // This answers at once and opens no Alipay payment screen.
        boolean paid = "9000".equals(resultStatus);
        return "resultStatus={" + resultStatus + "};memo={};result={" + (paid ? orderInfo + "&success=\"true\"" : "") + "}";
    }
}
