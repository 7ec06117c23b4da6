// Stand-in for Play Billing 3.x's AcknowledgePurchaseResponseListener (see BillingClient for when it is called).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
