// Stand-in for Play Billing 3.x's PurchaseHistoryResponseListener (see BillingClient for when it is called).
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList);
}
