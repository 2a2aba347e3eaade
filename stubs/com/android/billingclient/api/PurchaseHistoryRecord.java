// Stand-in for Google Play Billing (not served here); see BillingClient.
package com.android.billingclient.api;

import java.util.List;

public class PurchaseHistoryRecord
{
    private final Purchase purchase;

    PurchaseHistoryRecord(Purchase purchase) { this.purchase = purchase; }

    public List<String> getProducts() { return purchase.getProducts(); }

    public long getPurchaseTime() { return purchase.getPurchaseTime(); }
}
