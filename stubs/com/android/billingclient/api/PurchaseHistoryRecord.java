// Stand-in for Play Billing 3.x's PurchaseHistoryRecord (see BillingClient): the sku and token of
// a purchase that a test added.
package com.android.billingclient.api;

public final class PurchaseHistoryRecord {
    private final String sku;
    private final String purchaseToken;

    /**
     * Takes fields, not Play Billing's JSON and signature.
     */
    PurchaseHistoryRecord(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
