/*
 * Runs an Alipay payment for the Qt side and reports how it ended to the store accessor. pay
 * stores the string it is given in payId and starts a worker thread. That thread hands the string
 * to the SDK and passes the returned map to processPayResult. processPayResult calls
 * storeAccessor.payCallback with the pay id, the method name "AliPay", and one of two outcomes: 1
 * with today's date, or -1 with zeros and the SDK's memo. The callback therefore runs on the
 * worker thread, not on the main thread.
 */
package com.dorsarel.gicpic;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;

import java.util.Calendar;
import java.util.Map;

public class PSAliPay
{
    //================================================================================================
    // Variables
    //================================================================================================
    private Activity activity = null;
    /**
     * Receives the outcome of every payment through payCallback.
     */
    private PSStoreAccessor storeAccessor = null;
    /**
     * Written by pay and read again by the worker thread, so it holds whatever the latest pay call
     * stored.
     */
    private String payId = null;

    //================================================================================================
    // Constructor
    //================================================================================================
    public PSAliPay(Activity act, PSStoreAccessor requstStoreAccessor)
    {
        activity = act;
        storeAccessor = requstStoreAccessor;
    }

    //================================================================================================
    // Interface Functions
    //================================================================================================
    public void pay(String qtPayId)
    {
        // The same string is the order handed to payV2 and the id reported back in payCallback.
        payId = qtPayId;

        // The SDK's payV2 blocks until the payment ends, so it must not run on the main thread
        Thread payThread = new Thread(() ->
        {
            PayTask payTask = new PayTask(activity);
            Map<String, String> result = payTask.payV2(payId, true);
            processPayResult(result);
        });
        // pay returns at once; the outcome arrives later, when processPayResult runs on this
        // thread.
        payThread.start();
    }

    //================================================================================================
    // Inner Functions
    //================================================================================================
    private void processPayResult(Map<String, String> result)
    {
        // "9000" is the SDK's resultStatus for a payment that went through
        if ("9000".equals(result.get("resultStatus")))
        {
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            // Calendar months count from zero, so adding 1 gives 1 to 12; a payment in March
            // reports 3.
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // Success reports status 1, the local date and an empty message; any other status
            // reports -1, zeros and the memo.
            storeAccessor.payCallback(payId, "AliPay", 1, year, month, day, "");
        }
        else
            storeAccessor.payCallback(payId, "AliPay", -1, 0, 0, 0, result.get("memo"));
    }
}
