// Stand-in for Play Billing 3.x's Purchase (see BillingClient): a purchase a test added through
// BillingClient.addPurchase; acknowledgePurchase sets isAcknowledged.
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public static final class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }

    final String type;
    private final String sku;
    private final String purchaseToken;
    private final int purchaseState;
    /**
     * Unlike Play Billing, where a Purchase object never changes, acknowledging updates this one.
     */
    boolean acknowledged;

    /**
     * Takes fields, where Play Billing's public constructor parses purchase JSON and a signature.
     */
    Purchase(String type, String sku, String purchaseToken, int purchaseState) {
        this.type = type;
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
