// Stand-in for Google Play Billing (not served here); see BillingClient.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase
{
    public static final class PurchaseState
    {
        public static final int PURCHASED = 1;
    }

    private final String productId;
    private final long purchaseTime;
    private final String purchaseToken;
    boolean acknowledged = false;

    Purchase(String productId, long purchaseTime, String purchaseToken)
    {
        this.productId = productId;
        this.purchaseTime = purchaseTime;
        this.purchaseToken = purchaseToken;
    }

    public List<String> getProducts() { return Collections.singletonList(productId); }

    public long getPurchaseTime() { return purchaseTime; }

    public String getPurchaseToken() { return purchaseToken; }

    // A flow of this stand-in ends paid or cancelled, never pending
    public int getPurchaseState() { return PurchaseState.PURCHASED; }

    public boolean isAcknowledged() { return acknowledged; }
}
