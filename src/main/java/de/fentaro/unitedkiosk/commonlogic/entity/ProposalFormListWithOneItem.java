/*
 * Holds a single ProposalForm in place of a list; getter only.
 */
package de.fentaro.unitedkiosk.commonlogic.entity;

public class ProposalFormListWithOneItem
{
    private ProposalForm proposalForm;

    public ProposalForm getProposalForm() {
        return proposalForm;
    }
}
