/*
 * Stand-in for Google Play Billing (the Play Store is not here): see BillingClient.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    final String sku;
    final String skuType;
    private final String purchaseToken;
    private final String originalJson;
    boolean acknowledged = false;

    Purchase(String sku, String skuType, String purchaseToken, String packageName, String obfuscatedAccountId) {
        this.sku = sku;
        this.skuType = skuType;
        this.purchaseToken = purchaseToken;
        try {
            originalJson = new JSONObject()
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseToken", purchaseToken)
                    .put("obfuscatedAccountId", obfuscatedAccountId)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getOriginalJson() {
        return originalJson;
    }

    // The stand-in store signs nothing.
    public String getSignature() {
        return "";
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /**
     * Always PURCHASED here, while Play Billing can also report PENDING or UNSPECIFIED_STATE.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
