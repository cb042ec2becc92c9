package de.fentaro.unitedkiosk.magazine.queue;

import de.fentaro.unitedkiosk.commonlogic.entity.Subscription;
import de.fentaro.unitedkiosk.magazine.billing.BillingStore;

import java.util.List;

/**
 * This class encapsulates an action for loading details for subscriptions.
 * @see BillingStore.SubscriptionCallback
 */
public class SubscriptionQueueItem extends QueueItem<List<Subscription>, BillingStore.SubscriptionCallback> {

    /**
     * @param subscriptions The list of subscriptions to load details for
     * @param listener The callback which receives the result.
     */
    public SubscriptionQueueItem(List<Subscription> subscriptions, BillingStore.SubscriptionCallback listener) {
        // DETAILS_FOR_SUBSCRIPTIONS pairs a List of Subscription with a SubscriptionCallback.
        super(subscriptions, listener, ItemType.DETAILS_FOR_SUBSCRIPTIONS);
    }
    
}
