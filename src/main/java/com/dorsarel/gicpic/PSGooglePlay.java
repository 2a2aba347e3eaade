/*
 * Connects to the Play billing service and turns string pay requests into product queries,
 * purchase flows and reports sent through PSStoreAccessor.payCallback. pay() stores the request id
 * in payId, then queries ownership or purchase history asynchronously. Those callbacks either
 * report at once or call buyProduct, which fetches product details and launches the billing flow.
 * The finished purchase returns through the listener built in the constructor to processPurchase,
 * which consumes timed VIP items, acknowledges the permanent one and then reports state 1 with the
 * purchase date. Every report carries the payId from the latest pay() call, so overlapping
 * requests share that one field.
 */
package com.dorsarel.gicpic;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PSGooglePlay
{
    //================================================================================================
    // Variables
    //================================================================================================
    private Activity activity = null;
    /**
     * Receives every outcome as payCallback(payId, "GooglePlay", state, year, month, day,
     * message); state -1 marks a failure with zeroed date fields, and 1 marks an item owned or
     * bought, with its purchase date.
     */
    private PSStoreAccessor storeAccessor = null;
    private BillingClient billingClient = null;
    /**
     * Request id from the latest pay() call. Every later report uses this value, including
     * purchase updates from the constructor's listener, and it is null until pay() first runs.
     */
    private String payId = null;

    /**
     * Catalog product ids. The two timed VIP ids are consumed after purchase, so they can be
     * bought again, while permanentVipId is only acknowledged.
     */
    static private final String sevenDayVipId = "com.gicpic.vip.7day";
    static private final String thirtyDayVipId = "com.gicpic.vip.30day";
    static private final String permanentVipId = "com.gicpic.permanentvip";

    //================================================================================================
    // Constructor
    //================================================================================================
    public PSGooglePlay(Activity act, PSStoreAccessor requstStoreAccessor)
    {
        activity = act;
        storeAccessor = requstStoreAccessor;

        // Called by the library when a billing flow ends. Only an OK result with a non-null list
        // is processed, so cancellations and errors send no report from here.
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener()
        {
            @Override
            public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list)
            {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null)
                {
                    // Process the purchase
                    for (Purchase purchase : list)
                    {
                        processPurchase(purchase);
                    }
                }
            }
        };

        BillingClientStateListener billingClientStateListener = new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult)
            {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    // The Google Play Billing library is ready to use
                }
            }
            @Override
            public void onBillingServiceDisconnected()
            {
                // Reconnect to Google Play
                billingClient.startConnection(this);
            }
        };

        BillingClient.Builder builder = BillingClient.newBuilder(activity);
        builder.setListener(purchasesUpdatedListener);
        // The library requires pending purchases to be enabled before build(). A purchase that is
        // still pending reaches processPurchase but is skipped there, because that method acts
        // only on PURCHASED.
        builder.enablePendingPurchases();
        billingClient = builder.build();
        // The connection completes asynchronously, so a pay() issued right after construction can
        // find the client not yet ready.
        billingClient.startConnection(billingClientStateListener);
    }

    //================================================================================================
    // Interface Functions
    //================================================================================================
    public void pay(String qtPayId)
    {
        payId = qtPayId;

        // Checked first so that no query runs on a disconnected client; the failure is reported at
        // once with state -1 and zero date fields.
        if (!billingClient.isReady())
        {
            storeAccessor.payCallback(payId, "GooglePlay", -1, 0, 0, 0, "Google Billing " + "Payment service is currently unavailable.");
            return;
        }

        // The four ids are tested one by one rather than as an else-if chain. An id that matches
        // none of them starts no query and sends no callback.
        if (payId.equals("BuySevenDayVip"))
            checkBuyConsumableProduct(sevenDayVipId);

        if (payId.equals("BuyThirtyDayVip"))
            checkBuyConsumableProduct(thirtyDayVipId);

        if (payId.equals("BuyPermanentVip"))
            checkBuyNonConsumableProduct(permanentVipId);

        // Restore takes the same path as buying. If the permanent VIP is already owned, state 1 is
        // reported with its purchase date; otherwise the purchase screen opens.
        if (payId.equals("RestorePermanentVip"))
            checkBuyNonConsumableProduct(permanentVipId);
    }

    public void gotoRateReview()
    {
        // Opens the app's store page through the market scheme. The flags keep the store screen
        // out of this task's history and open it as a separate document task.
        Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try
        {
            activity.startActivity(intent);
        }
        catch (ActivityNotFoundException exception)
        {
            // Reached when no installed app handles the market scheme; the same page is then
            // opened as a web address in a browser.
            Uri uriUrl = Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName());
            Intent intentUrl = new Intent(Intent.ACTION_VIEW, uriUrl);
            activity.startActivity(intentUrl);
        }
    }

    //================================================================================================
    // Inner Functions
    //================================================================================================
    private void processCheckProduct(int state, int year, int month, int day, String errMsg)
    {
        // Reports an ownership that a query found, using the current payId.
        storeAccessor.payCallback(payId, "GooglePlay", state, year, month, day, errMsg);
    }

    private void processBuyProduct(int state, int year, int month, int day, String errMsg)
    {
        // Reports a purchase just finished, after it has been consumed or acknowledged; it has the
        // same signature as processCheckProduct and also forwards to payCallback.
        storeAccessor.payCallback(payId, "GooglePlay", state, year, month, day, errMsg);
    }

    /**
     * Queries the in-app purchases the account owns now. If any of them lists productId, state 1
     * is reported with that purchase's date; otherwise buyProduct starts a purchase. A failed
     * query is reported as -1 with the library's debug message.
     */
    private void checkBuyNonConsumableProduct(String productId)
    {
        PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener()
        {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases)
            {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    Purchase purchaseTemp = null;
                    if (purchases != null)
                    {
                        for (Purchase purchase : purchases)
                        {
                            // One purchase can list several products, and the last matching
                            // purchase in the list is the one kept.
                            for (String product : purchase.getProducts())
                            {
                                if (product.equals(productId))
                                    purchaseTemp = purchase;
                            }
                        }
                    }

                    if (purchaseTemp != null)
                    {
                        Purchase purchase = purchaseTemp;
                        long millis = purchase.getPurchaseTime();
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(millis);
                        int year = calendar.get(Calendar.YEAR);
                        // Calendar.MONTH is zero-based, so a purchase made in January yields 0 + 1
                        // = 1. The date is read in the device's default time zone.
                        int month = calendar.get(Calendar.MONTH) + 1;
                        int day = calendar.get(Calendar.DAY_OF_MONTH);
                        processCheckProduct(1, year, month, day, "");
                    }
                    else
                        buyProduct(productId);
                }
                else
                {
                    String errMsg = billingResult.getDebugMessage();
                    storeAccessor.payCallback(payId, "GooglePlay", -1, 0, 0, 0, errMsg);
                }
            }
        };

        QueryPurchasesParams.Builder builder = QueryPurchasesParams.newBuilder();
        builder.setProductType(BillingClient.ProductType.INAPP);
        QueryPurchasesParams queryPurchasesParams = builder.build();

        billingClient.queryPurchasesAsync(queryPurchasesParams, purchasesResponseListener);
    }

    /**
     * Queries the account's in-app purchase history before buying a timed VIP. An OK result always
     * leads on to buyProduct, and any other result reports -1 with the debug message instead of
     * buying.
     */
    private void checkBuyConsumableProduct(String procductId)
    {
        PurchaseHistoryResponseListener purchaseHistoryResponseListener = new PurchaseHistoryResponseListener()
        {
            @Override
            public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList)
            {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    PurchaseHistoryRecord recordTemp = null;
                    if (purchaseHistoryRecordList != null)
                    {
                        for (PurchaseHistoryRecord record : purchaseHistoryRecordList)
                        {
                            for (String product : record.getProducts())
                            {
                                if(product.equals(procductId))
                                    if (recordTemp == null || record.getPurchaseTime() > recordTemp.getPurchaseTime())
                                        recordTemp = record;
                            }
                        }
                    }

                    buyProduct(procductId);
                }
                else
                {
                    String errMsg = billingResult.getDebugMessage();
                    storeAccessor.payCallback(payId, "GooglePlay", -1, 0, 0, 0, errMsg);
                }
            }
        };

        QueryPurchaseHistoryParams.Builder builder = QueryPurchaseHistoryParams.newBuilder();
        builder.setProductType(BillingClient.ProductType.INAPP);
        QueryPurchaseHistoryParams queryPurchaseHistoryParams = builder.build();

        billingClient.queryPurchaseHistoryAsync(queryPurchaseHistoryParams, purchaseHistoryResponseListener);
    }

    /**
     * Looks up the catalog entry for productId and, when the response holds it, opens the purchase
     * screen on activity. The result of that purchase arrives later through the constructor's
     * listener, not through this method.
     */
    void buyProduct(String productId)
    {
        ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener()
        {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> productDetailsList)
            {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    ProductDetails productDetailsTemp = null;

                    if (productDetailsList != null)
                    {
                        for (ProductDetails details : productDetailsList)
                        {
                            // Stops at the first entry whose id equals the requested one.
                            if (details.getProductId().equals(productId))
                            {
                                productDetailsTemp = details;
                                break;
                            }
                        }
                    }

                    if (productDetailsTemp != null)
                    {
                        ProductDetails productDetails = productDetailsTemp;
                        BillingFlowParams.ProductDetailsParams.Builder priductDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();
                        priductDetailsParamsBuilder.setProductDetails(productDetails);
                        BillingFlowParams.ProductDetailsParams productDetailsParams = priductDetailsParamsBuilder.build();

                        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                        productDetailsParamsList.add(productDetailsParams);

                        BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder();
                        flowParamsBuilder.setProductDetailsParamsList(productDetailsParamsList);
                        BillingFlowParams billingFlowParams = flowParamsBuilder.build();

                        // The user's choice on this screen is delivered to onPurchasesUpdated,
                        // which passes each purchase to processPurchase.
                        billingClient.launchBillingFlow(activity, billingFlowParams);
                    }
                }
                else
                {
                    String errMsg = billingResult.getDebugMessage();
                    storeAccessor.payCallback(payId, "GooglePlay", -1, 0, 0, 0, errMsg);
                }
            }
        };

        // Product id and type must both match the catalog entry; the query uses INAPP, the same
        // type used for all three VIP ids.
        QueryProductDetailsParams.Product.Builder productBuilder = QueryProductDetailsParams.Product.newBuilder();
        productBuilder.setProductId(productId);
        productBuilder.setProductType(BillingClient.ProductType.INAPP);
        QueryProductDetailsParams.Product product = productBuilder.build();

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(product);
        QueryProductDetailsParams.Builder builder = QueryProductDetailsParams.newBuilder();
        builder.setProductList(productList);

        QueryProductDetailsParams queryProductDetailsParams = builder.build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);
    }

    /**
     * For each product in a purchase, a timed VIP is consumed and the permanent VIP is
     * acknowledged. State 1 with the purchase date is reported only after the library confirms
     * that step. A purchase not yet in PURCHASED state, a failed consume or acknowledge, and a
     * permanent VIP that is already acknowledged all produce no report.
     */
    void processPurchase(Purchase purchase)
    {
        List<String> productIds = purchase.getProducts();

        for (String productId : productIds)
        {
            // Consuming or acknowledging applies only once payment has completed, so a pending
            // purchase is left untouched.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
            {
                if (!productId.equals(permanentVipId))
                {
                    // Consumable VIP: consume so it can be bought again
                    ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener()
                    {
                        @Override
                        public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String s)
                        {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                            {
                                // The reported date is the time the purchase was made, not the
                                // time the consume call finished.
                                long millis = purchase.getPurchaseTime();
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTimeInMillis(millis);
                                int year = calendar.get(Calendar.YEAR);
                                int month = calendar.get(Calendar.MONTH) + 1;
                                int day = calendar.get(Calendar.DAY_OF_MONTH);
                                processBuyProduct(1, year, month, day, "");
                            }
                        }
                    };

                    ConsumeParams.Builder consumeParamsBuilder = ConsumeParams.newBuilder();
                    consumeParamsBuilder.setPurchaseToken(purchase.getPurchaseToken());
                    ConsumeParams consumeParams = consumeParamsBuilder.build();

                    billingClient.consumeAsync(consumeParams, consumeResponseListener);
                }
                else
                {
                    // Permanent VIP: acknowledge only, so it stays owned and can be restored
                    if (!purchase.isAcknowledged())
                    {
                        AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener()
                        {
                            @Override
                            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult)
                            {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                {
                                    long millis = purchase.getPurchaseTime();
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.setTimeInMillis(millis);
                                    int year = calendar.get(Calendar.YEAR);
                                    int month = calendar.get(Calendar.MONTH) + 1;
                                    int day = calendar.get(Calendar.DAY_OF_MONTH);
                                    processBuyProduct(1, year, month, day, "");
                                }
                            }
                        };

                        AcknowledgePurchaseParams.Builder acknowledgePurchaseParamsBuilder = AcknowledgePurchaseParams.newBuilder();
                        acknowledgePurchaseParamsBuilder.setPurchaseToken(purchase.getPurchaseToken());
                        AcknowledgePurchaseParams acknowledgePurchaseParams = acknowledgePurchaseParamsBuilder.build();

                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                    }
                }
            }
        }
    }

}
