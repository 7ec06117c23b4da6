// Stand-in for Play Billing 3.x's SkuDetailsResponseListener (see BillingClient for when it is called).
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
