/*
 * Wraps a list of subscriptions with a flag named hasDetails. The no-argument constructor starts
 * with false and a new empty ArrayList, while the other constructor stores the list it is given as
 * is, even null.
 */
package de.fentaro.unitedkiosk.commonlogic.entity;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionList {
    private boolean hasDetails;
    private List<Subscription> subscriptions;

    public SubscriptionList() {
        hasDetails = false;
        subscriptions = new ArrayList<>();
    }

    public SubscriptionList(boolean hasDetails, List<Subscription> subscriptions) {
        this.hasDetails = hasDetails;
        this.subscriptions = subscriptions;
    }

    public boolean isHasDetails() {
        return hasDetails;
    }

    public void setHasDetails(boolean hasDetails) {
        this.hasDetails = hasDetails;
    }

    public List<Subscription> getSubscriptions() {
        return subscriptions;
    }

    public void setSubscriptions(List<Subscription> subscriptions) {
        this.subscriptions = subscriptions;
    }
}
