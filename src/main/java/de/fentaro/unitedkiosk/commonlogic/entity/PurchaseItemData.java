/*
 * Holds the details of one purchase in a mutable bean: the ordered issue, the amount and currency,
 * the buyer's name and mail address, the payment provider, method and status, and identifiers from
 * an external store such as receipt data, purchase token and package name. A caller either fills
 * it through the no-argument constructor and the setters or passes almost everything at once to
 * the long constructor. Nothing is validated or derived, so each getter returns exactly what was
 * last stored, including null.
 */
package de.fentaro.unitedkiosk.commonlogic.entity;

import java.util.Date;

public class PurchaseItemData {
    private String orderNumber;
    /**
     * An int, so a bean made by the no-argument constructor reports 0 until setEbinr is called.
     * The same holds for issuenumber and issueyear.
     */
    private int ebinr;
    private String titlename;
    private int  issuenumber;
    private int  issueyear;
    /**
     * The amount is kept as text with no parsing or rounding, so its format and decimal separator
     * are whatever the caller supplied. The currency is stored separately in its own field.
     */
    private String totalamount;
    private String nameprefix;
    private String firstname;
    private String lastname;
    private String customerMailaddress;
    /**
     * A plain String, not a ProposalForm object, so none of ProposalForm's fields travel with the
     * purchase.
     */
    private String proposalform;
    private String currency;
    private String client;
    private String paymentProvider;
    private String paymentMethod;
    private String paymentStatus;
    private String partnerId;
    private String notes;
    private String extkenn;
    /**
     * A mutable java.util.Date. The constructor and setOrdertime both store the reference they
     * receive without copying it, so changing that Date object later also changes what
     * getOrdertime returns.
     */
    private Date ordertime;
    private String receiptdata;
    private String customerid;
    /**
     * PurchaseToken, UserIdExternalProvider and PackageName are the only fields whose names start
     * with a capital letter. Their setters and the constructor assign them without this. because
     * the lower-case parameter names do not shadow them.
     */
    private String PurchaseToken;
    private String UserIdExternalProvider;
    private String purchasenumber;
    private String PackageName;
    /**
     * sku is the only field that is not a parameter of the long constructor, so after either
     * constructor it stays null until setSku is called.
     */
    private String sku;

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public int getEbinr() {
        return ebinr;
    }

    public void setEbinr(int ebinr) {
        this.ebinr = ebinr;
    }

    public String getTitlename() {
        return titlename;
    }

    public void setTitlename(String titlename) {
        this.titlename = titlename;
    }

    public int getIssuenumber() {
        return issuenumber;
    }

    public void setIssuenumber(int issuenumber) {
        this.issuenumber = issuenumber;
    }

    public int getIssueyear() {
        return issueyear;
    }

    public void setIssueyear(int issueyear) {
        this.issueyear = issueyear;
    }

    public String getTotalamount() {
        return totalamount;
    }

    public void setTotalamount(String totalamount) {
        this.totalamount = totalamount;
    }

    public String getNameprefix() {
        return nameprefix;
    }

    public void setNameprefix(String nameprefix) {
        this.nameprefix = nameprefix;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getCustomerMailaddress() {
        return customerMailaddress;
    }

    public void setCustomerMailaddress(String customerMailaddress) {
        this.customerMailaddress = customerMailaddress;
    }

    public String getProposalform() {
        return proposalform;
    }

    public void setProposalform(String proposalform) {
        this.proposalform = proposalform;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getPaymentProvider() {
        return paymentProvider;
    }

    public void setPaymentProvider(String paymentProvider) {
        this.paymentProvider = paymentProvider;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getPaymentStatus() {
        return paymentStatus;
    }

    public void setPaymentStatus(String paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getExtkenn() {
        return extkenn;
    }

    public void setExtkenn(String extkenn) {
        this.extkenn = extkenn;
    }

    /**
     * Returns the stored Date itself, or null if neither the long constructor nor setOrdertime
     * supplied one.
     */
    public Date getOrdertime() {

        return ordertime;
    }

    public void setOrdertime(Date ordertime) {
        this.ordertime = ordertime;
    }

    public String getReceiptdata() {
        return receiptdata;
    }

    public void setReceiptdata(String receiptdata) {
        this.receiptdata = receiptdata;
    }

    public String getCustomerid() {
        return customerid;
    }

    public void setCustomerid(String customerid) {
        this.customerid = customerid;
    }

    public String getPurchaseToken() {
        return PurchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        PurchaseToken = purchaseToken;
    }

    public String getUserIdExternalProvider() {
        return UserIdExternalProvider;
    }

    public void setUserIdExternalProvider(String userIdExternalProvider) {
        UserIdExternalProvider = userIdExternalProvider;
    }

    public String getPurchasenumber() {
        return purchasenumber;
    }

    public void setPurchasenumber(String purchasenumber) {
        this.purchasenumber = purchasenumber;
    }

    public String getPackageName() {
        return PackageName;
    }

    public void setPackageName(String packageName) {
        PackageName = packageName;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    /**
     * Leaves every reference field null and the three int fields at 0, ready to be filled one
     * setter at a time.
     */
    public PurchaseItemData() {
    }

    /**
     * The parameters follow the field declaration order, so positional arguments must match that
     * order exactly. The three ints ebinr, issuenumber and issueyear sit together, as do long runs
     * of Strings, and the compiler catches no swap among them. Each value is assigned directly
     * with no null or range check.
     */
    public PurchaseItemData(String orderNumber, int ebinr, String titlename, int issuenumber, int issueyear, String totalamount, String nameprefix, String firstname, String lastname, String customerMailaddress, String proposalform, String currency, String client, String paymentProvider, String paymentMethod, String paymentStatus, String partnerId, String notes, String extkenn, Date ordertime, String receiptdata, String customerid, String purchaseToken, String userIdExternalProvider, String purchasenumber, String packageName) {
        this.orderNumber = orderNumber;
        this.ebinr = ebinr;
        this.titlename = titlename;
        this.issuenumber = issuenumber;
        this.issueyear = issueyear;
        this.totalamount = totalamount;
        this.nameprefix = nameprefix;
        this.firstname = firstname;
        this.lastname = lastname;
        this.customerMailaddress = customerMailaddress;
        this.proposalform = proposalform;
        this.currency = currency;
        this.client = client;
        this.paymentProvider = paymentProvider;
        this.paymentMethod = paymentMethod;
        this.paymentStatus = paymentStatus;
        this.partnerId = partnerId;
        this.notes = notes;
        this.extkenn = extkenn;
        this.ordertime = ordertime;
        this.receiptdata = receiptdata;
        this.customerid = customerid;
        PurchaseToken = purchaseToken;
        UserIdExternalProvider = userIdExternalProvider;
        this.purchasenumber = purchasenumber;
        PackageName = packageName;
    }
}
