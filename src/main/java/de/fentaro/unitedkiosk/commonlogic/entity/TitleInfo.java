/*
 * Holds the data of one title: its number, name, price text, publisher, issue frequency, detail
 * page, and nested proposal form and product link lists. Setters take the wrapper objects, while
 * the two list getters unwrap them, so reading and writing those fields use different types.
 */
package de.fentaro.unitedkiosk.commonlogic.entity;

import java.util.List;

public class TitleInfo {
    private int ebinr;
    private String title;
    private String subtitle;
    private int number;
    private int year;
    private String pdfissueprice;
    private int publisherid;
    private ProposalFormList proposalformlist;
    private int issuesperyear;
    private ProductLinkList productlinklist;
    private String groups;
    /**
     * Only this class, not TitleInfoWithOneProposalForm, carries a detail page, and here every
     * field has a setter.
     */
    private String detailPage;

    public int getEbinr()
    {
        return ebinr;
    }

    public String getTitle()
    {
        return title;
    }

    public String getSubtitle()
    {
        return subtitle;
    }

    public int getNumber()
    {
        return number;
    }

    public int getYear()
    {
        return year;
    }

    public String getPdfissueprice()
    {
        return pdfissueprice;
    }

    public int getPublisherid()
    {
        return publisherid;
    }

    /**
     * Dereferences the wrapper, so this throws NullPointerException until setProposalformlist has
     * been given a non-null ProposalFormList.
     */
    public List<ProposalForm> getProposalformlist()
    {
        return proposalformlist.getProposalform();
    }

    public int getIssuesperyear()
    {
        return issuesperyear;
    }

    /**
     * Same rule as getProposalformlist: a ProductLinkList must be set first, or this throws
     * NullPointerException.
     */
    public List<ProductLink> getProductlinklist()
    {
        return productlinklist.getProductlink();
    }

    public String getGroups()
    {
        return groups;
    }

    public String getDetailPage() {
        return detailPage;
    }

    public void setEbinr(int ebinr) {
        this.ebinr = ebinr;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setPdfissueprice(String pdfissueprice) {
        this.pdfissueprice = pdfissueprice;
    }

    public void setPublisherid(int publisherid) {
        this.publisherid = publisherid;
    }

    /**
     * Stores the wrapper itself; callers later read only its inner list through
     * getProposalformlist.
     */
    public void setProposalformlist(ProposalFormList proposalformlist) {
        this.proposalformlist = proposalformlist;
    }

    public void setIssuesperyear(int issuesperyear) {
        this.issuesperyear = issuesperyear;
    }

    public void setProductlinklist(ProductLinkList productlinklist) {
        this.productlinklist = productlinklist;
    }

    public void setGroups(String groups) {
        this.groups = groups;
    }

    public void setDetailPage(String detailPage) {
        this.detailPage = detailPage;
    }
}
