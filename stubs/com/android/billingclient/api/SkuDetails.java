// Stand-in for Play Billing 3.x's SkuDetails (see BillingClient): a product that a test added
// through BillingClient.addProduct.
package com.android.billingclient.api;

public final class SkuDetails {
    /**
     * Play Billing exposes this as getType(); here it is package-only.
     */
    final String type;
    private final String sku;
    private final String price;

    SkuDetails(String sku, String type, String price) {
        this.sku = sku;
        this.type = type;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
