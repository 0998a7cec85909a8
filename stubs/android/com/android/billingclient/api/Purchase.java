// Part of the billing-service stand-in (see BillingClient).
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class Purchase {

    public interface PurchaseState {
        int PURCHASED = 1;
    }

    private final String productId;
    private final String orderId;
    private final String purchaseToken;

    Purchase(String productId) {
        this.productId = productId;
        this.orderId = "ORDER-" + UUID.randomUUID();
        this.purchaseToken = UUID.randomUUID().toString();
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    /**
     * Always PURCHASED here, whereas a real Purchase can also be PENDING.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOriginalJson() {
        return String.format("{\"orderId\":\"%s\",\"productId\":\"%s\",\"purchaseToken\":\"%s\",\"purchaseState\":%d}",
                orderId, productId, purchaseToken, getPurchaseState());
    }
}
