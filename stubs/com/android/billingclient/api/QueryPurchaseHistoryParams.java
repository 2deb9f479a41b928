// Stand-in for Google Play Billing's QueryPurchaseHistoryParams: the product type whose history is
// asked for. The stand-in BillingClient's history is empty for every type.
package com.android.billingclient.api;

public final class QueryPurchaseHistoryParams {

    private QueryPurchaseHistoryParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * The type is dropped; the real query returns only that type's history, this one always
         * none.
         */
        public Builder setProductType(String productType) {
            return this;
        }

        public QueryPurchaseHistoryParams build() {
            return new QueryPurchaseHistoryParams();
        }
    }
}
