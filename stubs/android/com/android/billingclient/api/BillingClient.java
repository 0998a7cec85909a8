// Stand-in for the billing service's BillingClient (Play Billing 8 API shape), written from its callers. It answers
// unpaid: details at a fixed price, no purchase, launchBillingFlow ERROR, unless a test hook set an outcome.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BillingClient {

    public interface BillingResponseCode {
        int OK = 0;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    /**
     * One price for every product, where the real store quotes each product's own price.
     */
    private static final String PRICE = "4,99 €";

    // Store state shared by all clients; only the test hooks below change it.
    private static final Set<String> TEST_PURCHASES = new HashSet<>();
    private static final Map<String, Purchase> OWNED = new LinkedHashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean connected;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds even with no listener set and without enablePendingPurchases, whereas the real
         * builder throws IllegalArgumentException in those cases.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** Test hook: the next launchBillingFlow for productId buys it, and it stays owned. */
    public static synchronized void setTestPurchase(String productId) {
        TEST_PURCHASES.add(productId);
    }

    /** Test hook: the store owns productId: its details query and launchBillingFlow answer ITEM_ALREADY_OWNED. */
    public static synchronized void setTestAlreadyOwned(String productId) {
        OWNED.put(productId, new Purchase(productId));
    }

    /** Test hook: forgets every outcome set and every purchase made. */
    public static synchronized void resetTestState() {
        TEST_PURCHASES.clear();
        OWNED.clear();
    }

    public void startConnection(BillingClientStateListener listener) {
        connected = true;
        post(() -> listener.onBillingSetupFinished(ok()));
    }

    /** Listener calls still pending are dropped. */
    public void endConnection() {
        connected = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            if (isOwned(product.productId)) {
                post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned"),
                        new QueryProductDetailsResult(new ArrayList<>())));
                return;
            }
            details.add(new ProductDetails(product.productId, ProductType.INAPP.equals(product.productType)
                    ? new ProductDetails.OneTimePurchaseOfferDetails(PRICE) : null));
        }
        post(() -> listener.onProductDetailsResponse(ok(), new QueryProductDetailsResult(details)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases;
        synchronized (BillingClient.class) {
            purchases = ProductType.INAPP.equals(params.productType) ? new ArrayList<>(OWNED.values()) : new ArrayList<>();
        }
        post(() -> listener.onQueryPurchasesResponse(ok(), purchases));
    }

    /**
     * Ignores the activity and shows no purchase screen, unlike the real client. Only the first
     * product in the params is looked at.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        Purchase purchase;
        synchronized (BillingClient.class) {
            if (OWNED.containsKey(productId)) {
                return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned");
            }
            if (!TEST_PURCHASES.remove(productId)) {
                return new BillingResult(BillingResponseCode.ERROR, "No store available");
            }
            purchase = new Purchase(productId);
            OWNED.put(productId, purchase);
        }
        List<Purchase> purchases = new ArrayList<>();
        purchases.add(purchase);
        post(() -> purchasesUpdatedListener.onPurchasesUpdated(ok(), purchases));
        return ok();
    }

    private static synchronized boolean isOwned(String productId) {
        return OWNED.containsKey(productId);
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private void post(Runnable callback) {
        handler.post(() -> {
            if (connected) {
                callback.run();
            }
        });
    }
}
