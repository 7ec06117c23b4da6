// Stand-in for Play Billing 3.x's BillingClient (served versions 4.0+ lack Purchase.getSku() and
// the synchronous queryPurchases). It talks to no store and answers unpaid: setup finishes OK;
// it knows only the products and purchases that a test's own call adds through the test hooks
// below (none otherwise), so queries answer OK with those (empty lists by default);
// launchBillingFlow never charges and ends in onPurchasesUpdated with ITEM_UNAVAILABLE;
// acknowledgePurchase marks the purchase acknowledged and answers OK. Listener callbacks are
// posted to the main looper, as the real library calls them on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    private static final List<SkuDetails> products = new ArrayList<>();
    private static final List<Purchase> purchases = new ArrayList<>();

    /** Test hook: the store now offers this product (type SkuType.SUBS or SkuType.INAPP). */
    public static void addProduct(String sku, String type, String price) {
        products.add(new SkuDetails(sku, type, price));
    }

    /** Test hook: the user now owns this purchase, unacknowledged; state is a Purchase.PurchaseState. */
    public static Purchase addPurchase(String type, String sku, String purchaseToken, int purchaseState) {
        Purchase purchase = new Purchase(type, sku, purchaseToken, purchaseState);
        purchases.add(purchase);
        return purchase;
    }

    /** Test hook: forgets all products and purchases. */
    public static void reset() {
        products.clear();
        purchases.clear();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * Does nothing here, and build() makes no checks, whereas Play Billing 3.x's build()
         * throws when this was not called or no listener was set.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * The context is ignored, and no store service is bound.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> listener.onBillingSetupFinished(ok()));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> owned = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (purchase.type.equals(skuType)) owned.add(purchase);
        }
        return new Purchase.PurchasesResult(ok(), owned);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails product : products) {
            if (product.type.equals(params.getSkuType()) && params.getSkusList().contains(product.getSku())) {
                found.add(product);
            }
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(ok(), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE,
                "Billing stand-in: nothing can be bought");
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result, null));
        return result;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) purchase.acknowledged = true;
        }
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(ok()));
    }

    /**
     * Built from the purchases owned now, whereas Play Billing's history also lists consumed and
     * expired purchases.
     */
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Purchase purchase : queryPurchases(skuType).getPurchasesList()) {
            records.add(new PurchaseHistoryRecord(purchase.getSku(), purchase.getPurchaseToken()));
        }
        mainHandler.post(() -> listener.onPurchaseHistoryResponse(ok(), records));
    }
}
