/*
 * Checks the store accessor's payment and review jobs, the Google Play helper on its own, and the
 * app-settings shortcut, reading the lines that reached the Qt side and the Intents that were
 * started. A Google Play purchase reports nothing unless BillingClient.letNextFlowPay came first.
 * An Alipay payment reports a cancel unless PayTask.letNextPaymentPay came first. Alipay results
 * come from a thread of their own and are awaited; Google Play results arrive after the main
 * looper idles.
 */
package com.dorsarel.gicpic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.Settings;

import com.alipay.sdk.app.PayTask;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.dorsarel.gicpic.qt.QtSide;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PaymentAndReviewJobsTest extends AppTestBase
{
    /**
     * Builds the line a successful payment should send to Qt: status 1, today's year, a one-based
     * month, the day and an empty message.
     */
    private static String paid(String payId, String payMethod)
    {
        Calendar today = Calendar.getInstance();
        return "androidCallQt_PayCallback(" + payId + ", " + payMethod + ", 1, " + today.get(Calendar.YEAR) + ", "
                + (today.get(Calendar.MONTH) + 1) + ", " + today.get(Calendar.DAY_OF_MONTH) + ", )";
    }

    @Test
    public void googlePlayPaysOnlyWhenTheStoreLetsItAndKeepsThePermanentVip()
    {
        PSStoreAccessor storeAccessor = activity.getStoreAccessor();
        storeAccessor.pay("BuySevenDayVip", "GooglePlay");
        idle();
        // Without letNextFlowPay the purchase flow does not pay, and nothing reaches Qt.
        assertEquals(List.of(), record());

        for (String payId : new String[] { "BuySevenDayVip", "BuyThirtyDayVip", "BuyPermanentVip" })
        {
            // Set again before each purchase, so each of the three purchases goes through.
            BillingClient.letNextFlowPay();
            storeAccessor.pay(payId, "GooglePlay");
            idle();
        }
        // Restoring reports success after the permanent VIP has been bought, without
        // letNextFlowPay.
        storeAccessor.pay("RestorePermanentVip", "GooglePlay");
        idle();
        assertEquals(List.of(paid("BuySevenDayVip", "GooglePlay"), paid("BuyThirtyDayVip", "GooglePlay"),
                paid("BuyPermanentVip", "GooglePlay"), paid("RestorePermanentVip", "GooglePlay")), record());

        // The VIP days were consumed; the permanent VIP is owned and acknowledged
        BillingClient store = BillingClient.newBuilder(activity).setListener((result, purchases) -> {}).build();
        // A separate client lists the in-app purchases the store still holds as owned.
        List<Purchase> owned = new ArrayList<>();
        store.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (result, purchases) -> owned.addAll(purchases));
        idle();
        assertEquals(1, owned.size());
        // Only the permanent product remains, under the product id com.gicpic.permanentvip, and it
        // must be acknowledged.
        assertEquals(List.of("com.gicpic.permanentvip"), owned.get(0).getProducts());
        assertTrue(owned.get(0).isAcknowledged());
    }

    @Test
    public void googlePlayBeforeItsConnectionIsUnavailable()
    {
        // A fresh PSGooglePlay whose billing connection has not been made yet reports -1 with the
        // unavailable message at once, without idling.
        new PSGooglePlay(activity, activity.getStoreAccessor()).pay("BuySevenDayVip");
        assertEquals(List.of("androidCallQt_PayCallback(BuySevenDayVip, GooglePlay, -1, 0, 0, 0, "
                + "Google Billing Payment service is currently unavailable.)"), record());
    }

    @Test
    public void aliPayReportsTheCancelThenThePayment() throws Exception
    {
        activity.getStoreAccessor().pay("BuySevenDayVip", "AliPay");
        // awaitRecord polls because Alipay reports from its own thread.
        assertEquals(List.of("androidCallQt_PayCallback(BuySevenDayVip, AliPay, -1, 0, 0, 0, The user cancelled the payment.)"), awaitRecord());

        // Cleared so that the second payment's line is the only one awaited.
        QtSide.clearRecord();
        PayTask.letNextPaymentPay();
        activity.getStoreAccessor().pay("BuySevenDayVip", "AliPay");
        assertEquals(List.of(paid("BuySevenDayVip", "AliPay")), awaitRecord());
    }

    @Test
    public void anotherPayMethodReportsNothing() throws Exception
    {
        // Neither an unknown method nor null may report anything.
        activity.getStoreAccessor().pay("BuySevenDayVip", "WeChat");
        activity.getStoreAccessor().pay("BuySevenDayVip", null);
        // The sleep and idle give any stray thread or posted message time to show up before the
        // record is checked.
        Thread.sleep(100);
        idle();
        assertEquals(List.of(), record());
    }

    /**
     * Registers an activity for http and https VIEW Intents, so the website Intent can resolve.
     */
    private void addBrowser()
    {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        packageManager.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        packageManager.addIntentFilterForActivity(browser, filter);
    }

    @Test
    public void rateReviewOpensTheWebsiteOnlyWhenABrowserResolvesIt()
    {
        activity.getStoreAccessor().gotoRateReview();
        idle();
        // With no browser registered, nothing is started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        addBrowser();
        activity.getStoreAccessor().gotoRateReview();
        idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The default locale opens the https site.
        assertEquals(Uri.parse("https://www.photo-studio.example"), started.getData());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void rateReviewUnderSimplifiedChineseOpensTheChineseSite()
    {
        addBrowser();
        activity.getStoreAccessor().gotoRateReview();
        idle();
        // Under zh-CN the Chinese site is opened, over http.
        assertEquals(Uri.parse("http://www.photo-studio-cn.example"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void appSettingsPageOpensTheAppsDetails()
    {
        // Checked without idling, so the settings page is expected to be started directly and
        // aimed at this package's details page.
        activity.getUtilities().gotoAppSettingsPage();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals(Uri.parse("package:com.dorsarel.gicpic"), started.getData());
    }
}
