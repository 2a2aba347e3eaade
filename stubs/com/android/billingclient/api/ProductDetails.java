// Stand-in for Google Play Billing (not served here); see BillingClient.
package com.android.billingclient.api;

public class ProductDetails
{
    private final String productId;

    ProductDetails(String productId) { this.productId = productId; }

    public String getProductId() { return productId; }
}
