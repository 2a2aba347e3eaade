/*
 * Routes a purchase to one of two payment helpers by method name, opens a rating page for the app,
 * and hands payment results back to native code on the main thread. Each helper gets this accessor
 * at construction so it can report through payCallback. Rating requests are posted to a
 * main-thread handler before they run. storeName is never changed within this class, so rating
 * always takes the web page branch.
 */
package com.dorsarel.gicpic;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Locale;

public class PSStoreAccessor {

    /**
     * Returned by getStoreName and compared in gotoRateReviewPrivate; only the exact value
     * "GooglePlay" selects the Play rating flow.
     */
    private String storeName = "Website";
    private PSGooglePlay googlePlay = null;
    private PSAliPay aliPay = null;

    private Activity activity = null;
    private Handler handler = null;

    private String payId = null;
    private String payMethod = null;

    public PSStoreAccessor(Activity activ) {
        activity = activ;
        googlePlay = new PSGooglePlay(activ, this);
        aliPay = new PSAliPay(activ, this);

        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.obj != null) {
                    if (msg.obj.equals("gotoRateReview"))
                        gotoRateReviewPrivate();
                }

            }
        };
    }

    public void pay(String inPayId, String inPayMethod) {
        payId = inPayId;
        payMethod = inPayMethod;
        // Matching is exact and case-sensitive; a null or unknown method starts no payment and
        // reports no callback.
        if (payMethod != null && payMethod.equals("GooglePlay"))
            googlePlay.pay(payId);
        if (payMethod != null && payMethod.equals("AliPay"))
            aliPay.pay(payId);
    }

    /**
     * Posts the request so the rating flow starts on the main thread whatever thread calls this.
     */
    public void gotoRateReview() {
        Message msg = Message.obtain();
        msg.obj = "gotoRateReview";
        handler.sendMessage(msg);
    }

    public void gotoRateReviewPrivate() {
        if (storeName.equals("GooglePlay")) {
            googlePlay.gotoRateReview();
        }
        else {
            Locale locale = Locale.getDefault();
            // Both language and country must match simplified Chinese, so a Chinese locale for
            // another region opens the other site.
            boolean useChinese = (locale.getLanguage().equals(Locale.SIMPLIFIED_CHINESE.getLanguage()) &&
                    locale.getCountry().equals(Locale.SIMPLIFIED_CHINESE.getCountry()));
            Uri uri = Uri.parse(useChinese ? "http://www.photo-studio-cn.example" : "https://www.photo-studio.example");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Without an activity able to view the URI nothing starts and no error is reported,
            // which avoids an ActivityNotFoundException.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            }
        }
    }

    private void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper() )
            runnable.run();
        else  {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(runnable);
        }
    }

    public String getStoreName() {
        return storeName;
    }

    /**
     * The payment helpers may call this from any thread; the arguments are passed to native code
     * unchanged on the main thread.
     */
    public void payCallback(String payMethod, String commodity, int startTimeInSeconds, int osType, int userId, int result, String notes) {
        runOnUiThread(() -> androidCallQt_PayCallback(payMethod, commodity, startTimeInSeconds, osType, userId, result, notes));
    }

    //android call qt function
    public native void androidCallQt_PayCallback(String payMethod, String commodity, int startTimeInSeconds, int osType, int userId, int result, String notes);

}
