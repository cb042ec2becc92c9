/*
 * Holds the body of a restore-content request, built once through the nested Builder and then read
 * through getters. Gson's SerializedName annotations map the Java fields to lower-case JSON keys.
 * Callers set the seven request values on a Builder and call build(), and may then assign a
 * checksum through setChecksum. The checksum is the only field that can change after construction.
 * The builder does no checks, so any value left unset stays null in the body.
 */
package de.fentaro.unitedkiosk.commonlogic.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * POJO for body of restorecontent request
 */
public class RestoreContentData implements RequestPostBody {

    /**
     * Has no SerializedName, so Gson uses the field name itself as the JSON key; the same holds
     * for purchases.
     */
    private final String action;

    @SerializedName(value = "deviceid")
    private final String deviceId;

    @SerializedName(value = "devicetype")
    private final String deviceType;

    @SerializedName(value = "email")
    private final List<String> emails;

    @SerializedName(value = "id")
    private final String partnerId;

    private final List<RestoreContentPurchaseData> purchases;

    @SerializedName(value = "userid")
    private final String userId;

    /**
     * Not final and not taken by the constructor, so it stays null until setChecksum is called;
     * this lets the checksum be set after the rest of the body already exists.
     */
    @SerializedName(value = "checksum")
    private String checksum;

    /**
     * Private, so instances come only from Builder.build(); the lists are stored by reference, so
     * later changes to a caller's list show up in this body.
     */
    private RestoreContentData(String action, String deviceId, String deviceType, List<String> emails, String partnerId, List<RestoreContentPurchaseData> purchases, String userId) {
        this.action = action;
        this.deviceId = deviceId;
        this.deviceType = deviceType;
        this.emails = emails;
        this.partnerId = partnerId;
        this.purchases = purchases;
        this.userId = userId;
    }

    public String getAction() {
        return action;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public List<String> getEmails() {
        return emails;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public List<RestoreContentPurchaseData> getPurchases() {
        return purchases;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    /**
     * Collects values through chained setters that each return this; every field starts null, and
     * build() passes them unchanged to a new body.
     */
    public static class Builder {
        private String action = null;
        private String deviceId = null;
        private String deviceType = null;
        private List<String> emails = null;
        private String partnerId = null;
        private List<RestoreContentPurchaseData> purchases = null;
        private String userId = null;
        public Builder() {

        }

        public Builder setAction(String action) {
            this.action = action;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setDeviceType(String deviceType) {
            this.deviceType = deviceType;
            return this;
        }

        public Builder setEmails(List<String> emails) {
            this.emails = emails;
            return this;
        }

        public Builder setPartnerId(String partnerId) {
            this.partnerId = partnerId;
            return this;
        }

        public Builder setPurchases(List<RestoreContentPurchaseData> purchases) {
            this.purchases = purchases;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public RestoreContentData build() {
            return new RestoreContentData(
                    this.action,
                    this.deviceId,
                    this.deviceType,
                    this.emails,
                    this.partnerId,
                    this.purchases,
                    this.userId

            );
        }
    }
}
