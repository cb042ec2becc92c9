/*
 * Mirrors the fields of TitleInfo but holds its proposal forms as a ProposalFormListWithOneItem.
 * It has no detail page and no setters, so nothing in this class assigns its fields.
 */
package de.fentaro.unitedkiosk.commonlogic.entity;

import java.util.List;

public class TitleInfoWithOneProposalForm {
    private int ebinr;
    private String title;
    private String subtitle;
    private int number;
    private int year;
    private String pdfissueprice;
    private int publisherid;
    private ProposalFormListWithOneItem proposalformlist;
    private int issuesperyear;
    private ProductLinkList productlinklist;
    private String groups;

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
     * Returns the wrapper as is, unlike TitleInfo, which unwraps its proposal form list.
     */
    public ProposalFormListWithOneItem getProposalformlist()
    {
        return proposalformlist;
    }

    public int getIssuesperyear()
    {
        return issuesperyear;
    }

    /**
     * Calls through the wrapper, so this throws NullPointerException while productlinklist is
     * null.
     */
    public List<ProductLink> getProductlinklist()
    {
        return productlinklist.getProductlink();
    }

    public String getGroups()
    {
        return groups;
    }
}
