// Stand-in for Play Billing 3.x's PurchasesUpdatedListener (see BillingClient for when it is called).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
