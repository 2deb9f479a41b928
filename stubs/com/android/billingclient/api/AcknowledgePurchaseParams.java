// Stand-in for Google Play Billing's AcknowledgePurchaseParams: the purchase token to acknowledge.
// The stand-in BillingClient answers OK without reading it.
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {

    private AcknowledgePurchaseParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder setPurchaseToken(String purchaseToken) {
            // Token dropped; Play Billing's build throws when none is set.
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams();
        }
    }
}
