/*
 * Stand-in for Google Play Billing (the Play Store is not here): see BillingClient.
 */
package com.android.billingclient.api;

import catalog.Catalog;

public class SkuDetails {
    final Catalog.Product product;

    SkuDetails(Catalog.Product product) {
        this.product = product;
    }

    public String getSku() {
        return product.sku;
    }

    public String getPriceCurrencyCode() {
        return product.currency;
    }

    public long getPriceAmountMicros() {
        return product.priceMicros;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + product.sku + " " + product.skuType + " " + product.priceMicros + " " + product.currency;
    }
}
