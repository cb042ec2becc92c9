/*
 * Models one subscription offer derived from a proposal form, with its issue count, period type,
 * price strings and a generated sku and id. The ProposalForm constructor maps the proposal's title
 * type to a SubscriptionType and then builds the sku from the given number and that type, so the
 * type must be assigned first. getProposalForm maps the type back to a proposal form id. The
 * nested enum turns free text into a type and falls back to OTHER.
 */
package de.fentaro.unitedkiosk.commonlogic.entity;

public class Subscription {

    private int numIssues;
    private SubscriptionType subscriptionType;
    private String totalAmmount;
    private String currency;

    //sku, product id
    private String sku;

    //ebi number plus _abo extension
    private String id;

    private String localizedPrice;

    public Subscription(){

    }

    /**
     * Sets subscriptionType before the two createSkuFromEbiNumber calls because that method
     * switches on it. sku and id end up equal: for example, "1234" with a YEAR proposal gives
     * "1234_abo_012" for both.
     */
    public Subscription(ProposalForm proposal, String ebiNumber) {
        this.numIssues = proposal.getNumissues();
        this.subscriptionType = SubscriptionType.createType(proposal.getProposaltitletype());
        this.totalAmmount = proposal.getTotalamount();
        this.currency = proposal.getCurrency();
        this.sku = createSkuFromEbiNumber(ebiNumber);
        this.id = createSkuFromEbiNumber(ebiNumber);
    }

    public int getNumIssues() {
        return numIssues;
    }

    public void setNumIssues(int numIssues) {
        this.numIssues = numIssues;
    }

    public SubscriptionType getSubscriptionType() {
        return subscriptionType;
    }

    public void setSubscriptionType(SubscriptionType subscriptionType) {
        this.subscriptionType = subscriptionType;
    }

    public String getTotalAmmount() {
        return totalAmmount;
    }

    public void setTotalAmmount(String totalAmmount) {
        this.totalAmmount = totalAmmount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getLocalizedPrice() {
        return localizedPrice;
    }

    public void setLocalizedPrice(String localizedPrice) {
        this.localizedPrice = localizedPrice;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Appends the period in months as three digits after "_abo_"; for OTHER it returns an empty
     * string instead of a partial sku. A null subscriptionType makes the switch throw
     * NullPointerException, so call this only after the type is set.
     */
    private String createSkuFromEbiNumber(String ebiNumber) {
        String appendix = "";
        switch (subscriptionType) {
            case YEAR:
                appendix = "012";
                break;
            case HALF_YEAR:
                appendix = "006";
                break;
            case QUARTER_YEAR:
                appendix = "003";
                break;
            case MONTH:
                appendix = "001";
                break;
            default:
                return "";
        }
        return ebiNumber + "_abo_" + appendix;
    }

    /**
     * Maps the subscription type to its proposal form id.
     * @return proposal form id for this subscription, or an empty string for other types
     */
    public String getProposalForm() {
        // Switching on a null type throws NullPointerException, so a Subscription made with the
        // no-argument constructor needs setSubscriptionType first.
        switch (subscriptionType) {
            case YEAR:
                return "e_abo_12";
            case HALF_YEAR:
                return "e_abo_6";
            case QUARTER_YEAR:
                return "e_abo_3";
            case MONTH:
                return "e_abo_1";
            default:
                return "";
        }
    }

    @Override
    public String toString() {
        return "Subscription{" +
                "numIssues=" + numIssues +
                ", subscriptionType=" + subscriptionType +
                ", totalAmmount=" + totalAmmount +
                ", currency='" + currency + '\'' +
                ", sku='" + sku + '\'' +
                ", id='" + id + '\'' +
                ", localizedPrice='" + localizedPrice + '\'' +
                '}';
    }

    public enum SubscriptionType {
        MONTH, QUARTER_YEAR, HALF_YEAR, YEAR, OTHER;

        /**
         * Matches case-insensitively, so "year" and "Year" both give YEAR; null and any unknown
         * text give OTHER, so this never returns null.
         */
        public static SubscriptionType createType(String type) {
            if(type == null) {
                return OTHER;
            }
            switch (type.toUpperCase()) {
                case "MONTH":
                    return MONTH;
                case "QUARTER_YEAR":
                    return QUARTER_YEAR;
                case "HALF_YEAR":
                    return HALF_YEAR;
                case "YEAR":
                    return YEAR;
                default:
                    return OTHER;
            }
        }
    }
}
