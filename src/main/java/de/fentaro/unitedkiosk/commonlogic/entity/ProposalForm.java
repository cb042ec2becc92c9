/*
 * Read-only description of one proposal form: type and title type, country, total amount and
 * currency as text, a purchasable flag and a number of issues. The amount stays a String and is
 * never parsed. Unless set reflectively, numissues reads 0 and ispurchasable reads false.
 */
package de.fentaro.unitedkiosk.commonlogic.entity;

public class ProposalForm
{

    private String proposaltype;
    private String proposaltitletype;
    private String country;
    private String totalamount;
    private String currency;
    private boolean ispurchasable;
    private int numissues;



    public String getProposaltype() {
        return proposaltype;
    }

    public String getProposaltitletype() {
        return proposaltitletype;
    }

    public String getCountry() {
        return country;
    }

    public String getTotalamount() {
        return totalamount;
    }

    public String getCurrency() {
        return currency;
    }

    public boolean ispurchasable() {
        return ispurchasable;
    }

    public int getNumissues() {
        return numissues;
    }
}
