// Stand-in for the AliPay SDK's PayTask, which runs a payment (the SDK is not served here and its
// service is not rebuilt). It answers unpaid, resultStatus "6001" (cancelled by the user), unless a
// test has called letNextPaymentPay(); then the next payment answers "9000".
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask
{
    private static boolean nextPaymentPays = false;

    public PayTask(Activity activity)
    {
    }

    // Only tests call this: the next payment goes through
    public static synchronized void letNextPaymentPay() { nextPaymentPays = true; }

    /**
     * Ignores both arguments, whereas the SDK pays the order in orderInfo.
     */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading)
    {
        boolean pays;
        synchronized (PayTask.class)
        {
            pays = nextPaymentPays;
            nextPaymentPays = false;
        }
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", pays ? "9000" : "6001");
        result.put("memo", pays ? "" : "The user cancelled the payment.");
        return result;
    }
}
