// Stand-in for Google Play Billing's client: the billing library and its service are not served
// here and are not rebuilt. It keeps in memory what the store keeps for this device (one
// application): the purchases owned and the purchase history. Listeners are answered later, on the
// main thread, as the service answers. It answers unpaid: a billing flow ends with USER_CANCELED
// and no purchase, unless a test has called letNextFlowPay().
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public class BillingClient
{
    public static final class BillingResponseCode
    {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    public static final class ProductType
    {
        public static final String INAPP = "inapp";
    }

    public static class Builder
    {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) { this.context = context; }

        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }

        /**
         * It is ignored here, whereas the library's build refuses a client on which it was not
         * called.
         */
        public Builder enablePendingPurchases() { return this; }

        public BillingClient build() { return new BillingClient(context, listener); }
    }

    private static class Store
    {
        final List<Purchase> owned = new ArrayList<>();
        final List<Purchase> history = new ArrayList<>();
    }

    private static final Map<Context, Store> stores = new WeakHashMap<>();
    private static boolean nextFlowPays = false;

    private final Store store;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    private BillingClient(Context context, PurchasesUpdatedListener listener)
    {
        synchronized (stores)
        {
            store = stores.computeIfAbsent(context.getApplicationContext(), key -> new Store());
        }
        purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) { return new Builder(context); }

    // Only tests call this: the next billing flow pays instead of being cancelled
    public static synchronized void letNextFlowPay() { nextFlowPays = true; }

    private static synchronized boolean takeNextFlowPays()
    {
        boolean pays = nextFlowPays;
        nextFlowPays = false;
        return pays;
    }

    private static BillingResult ok() { return new BillingResult(BillingResponseCode.OK, ""); }

    /**
     * Setup always succeeds here, and onBillingServiceDisconnected is never called.
     */
    public void startConnection(BillingClientStateListener listener)
    {
        handler.post(() ->
        {
            ready = true;
            listener.onBillingSetupFinished(ok());
        });
    }

    public boolean isReady() { return ready; }

    /**
     * The product type in params is ignored, and every owned purchase comes back, unlike the
     * library, which filters by type.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener)
    {
        List<Purchase> owned = new ArrayList<>(store.owned);
        handler.post(() -> listener.onQueryPurchasesResponse(ok(), owned));
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener)
    {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Purchase purchase : store.history)
            records.add(new PurchaseHistoryRecord(purchase));
        handler.post(() -> listener.onPurchaseHistoryResponse(ok(), records));
    }

    /**
     * Every requested id gets details here, even one the store does not sell, whereas the library
     * answers only for products it knows.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener)
    {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList)
            details.add(new ProductDetails(product.productId));
        handler.post(() -> listener.onProductDetailsResponse(ok(), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        if (!takeNextFlowPays())
        {
            BillingResult canceled = new BillingResult(BillingResponseCode.USER_CANCELED, "The user canceled the purchase.");
            handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(canceled, null));
            return ok();
        }

        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        Purchase purchase = new Purchase(productId, System.currentTimeMillis(), UUID.randomUUID().toString());
        store.owned.add(purchase);
        store.history.add(purchase);
        List<Purchase> purchases = new ArrayList<>();
        purchases.add(purchase);
        handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(ok(), purchases));
        return ok();
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener)
    {
        store.owned.removeIf(purchase -> purchase.getPurchaseToken().equals(params.purchaseToken));
        handler.post(() -> listener.onConsumeResponse(ok(), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener)
    {
        for (Purchase purchase : store.owned)
        {
            if (purchase.getPurchaseToken().equals(params.purchaseToken))
                purchase.acknowledged = true;
        }
        handler.post(() -> listener.onAcknowledgePurchaseResponse(ok()));
    }
}
