// Part of the billing-service stand-in (see BillingClient): own code written from the callers, members they use only.
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
}
