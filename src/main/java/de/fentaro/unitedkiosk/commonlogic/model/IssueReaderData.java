/*
 * Pairs an Issue with a SubscriptionList. The one-argument constructor passes null for the list,
 * so getSubscriptions returns null until a list is supplied.
 */
package de.fentaro.unitedkiosk.commonlogic.model;

import de.fentaro.unitedkiosk.commonlogic.entity.SubscriptionList;

/**
 * POJO holding an issue together with details about its subscriptions.
 */
public class IssueReaderData {

    private Issue issue;
    private SubscriptionList subscriptions;

    public IssueReaderData(Issue issue) {
        this(issue, null);
    }

    /**
     * Stores both references as given, without copying or null checks.
     */
    public IssueReaderData(Issue issue, SubscriptionList subscriptions) {
        this.issue = issue;
        this.subscriptions = subscriptions;
    }

    public void setIssue(Issue issue) {
        this.issue = issue;
    }

    public void setSubscriptions(SubscriptionList subscriptions) {
        this.subscriptions = subscriptions;
    }

    public Issue getIssue() {
        return issue;
    }

    public SubscriptionList getSubscriptions() {
        return subscriptions;
    }
}
