/*
 * Stand-in for Google Play Billing (the Play Store is not here): see BillingClient.
 */
package com.android.billingclient.api;

public class BillingFlowParams {
    final String obfuscatedAccountId;
    final SkuDetails skuDetails;

    private BillingFlowParams(String obfuscatedAccountId, SkuDetails skuDetails) {
        this.obfuscatedAccountId = obfuscatedAccountId;
        this.skuDetails = skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String obfuscatedAccountId;
        private SkuDetails skuDetails;

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            // Builds without SkuDetails, unlike Play Billing, whose build() throws
            // IllegalArgumentException when none were set.
            return new BillingFlowParams(obfuscatedAccountId, skuDetails);
        }
    }
}
