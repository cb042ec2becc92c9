/*
 * Describes one purchase inside a restore-content request body; instances go into the purchases
 * list of RestoreContentData. Its four values are fixed at construction: the nested Builder
 * gathers them through chained setters, and build() passes them to the private constructor. Gson's
 * SerializedName annotations give each field a lower-case JSON key.
 */
package de.fentaro.unitedkiosk.commonlogic.entity;

import com.google.gson.annotations.SerializedName;

/**
 * POJO for post body restore content function
 */
public class RestoreContentPurchaseData {

    @SerializedName(value = "orderid")
    private final String orderId;

    @SerializedName(value = "packagename")
    private final String packageName;

    @SerializedName(value = "productid")
    private final String productId;

    @SerializedName(value = "purchasetoken")
    private final String purchaseToken;

    /**
     * Private, so the Builder is the only way to create an instance; every argument may be null.
     */
    private RestoreContentPurchaseData(String orderId, String packageName, String productId, String purchaseToken) {
        this.orderId = orderId;
        this.packageName = packageName;
        this.productId = productId;
        this.purchaseToken = purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getProductId() {
        return productId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static class Builder {

        private String orderId = null;
        private String packageName = null;
        private String productId = null;
        private String purchaseToken = null;

        public Builder() {
        }

        public Builder setOrderId(String orderId) {
            this.orderId = orderId;
            return this;
        }

        public Builder setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public Builder setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * Does no validation: a value that was never set is passed on as null, and each call
         * yields a new, independent object.
         */
        public RestoreContentPurchaseData build() {
            return new RestoreContentPurchaseData(
                    orderId,
                    packageName,
                    productId,
                    purchaseToken
            );
        }
    }
}
