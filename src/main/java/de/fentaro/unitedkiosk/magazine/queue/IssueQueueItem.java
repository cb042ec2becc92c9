package de.fentaro.unitedkiosk.magazine.queue;

import de.fentaro.unitedkiosk.commonlogic.model.Issue;
import de.fentaro.unitedkiosk.magazine.billing.BillingStore;

import java.util.List;

/**
 * This class encapsulates an action for loading details for issues.
 * @see BillingStore.IssueCallback
 */
public class IssueQueueItem extends QueueItem<List<Issue>, BillingStore.IssueCallback> {

    /**
     * @param ebis The list of issues to load details for
     * @param listener The callback which receives the result.
     */
    public IssueQueueItem(List<Issue> ebis, BillingStore.IssueCallback listener) {
        // DETAILS_FOR_ISSUES pairs a List of Issue with an IssueCallback; code that switches on
        // the type can cast the data and listener by that pairing.
        super(ebis, listener, ItemType.DETAILS_FOR_ISSUES);
    }
    
}
