// Stand-in for Play Billing 3.x's BillingClientStateListener (see BillingClient: setup always
// finishes OK; the stand-in never disconnects).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
