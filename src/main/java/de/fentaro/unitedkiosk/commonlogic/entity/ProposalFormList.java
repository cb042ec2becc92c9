/*
 * Wraps a list of ProposalForm; the setter stores the given list reference itself, without
 * copying.
 */
package de.fentaro.unitedkiosk.commonlogic.entity;

import java.util.List;

public class ProposalFormList
{
	private List<ProposalForm> proposalform;

	public List<ProposalForm> getProposalform()
	{
		return proposalform;
	}
	public void setProposalform(List<ProposalForm> proposalform)
	{
		this.proposalform = proposalform;
	}

}
