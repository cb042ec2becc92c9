package de.fentaro.unitedkiosk.magazine.queue;

import de.fentaro.unitedkiosk.commonlogic.entity.Subscription;
import de.fentaro.unitedkiosk.magazine.billing.BillingStore;

/**
 * This class encapsulates an action to purchase a subscription.
 * @see BillingStore.PurchaseCallback
 */
public class PurchaseSubscriptionQueueItem extends QueueItem<Subscription, BillingStore.PurchaseCallback> {

    /**
     * @param subscription The subscription to purchase
     * @param listener The callback which receives the result.
     */
    public PurchaseSubscriptionQueueItem(Subscription subscription, BillingStore.PurchaseCallback listener) {
        // This shares PurchaseCallback with PurchaseItemQueueItem, so the type is the only way to
        // tell the two purchases apart.
        super(subscription, listener, ItemType.PURCHASE_SUBSCRIPTION);
    }

}
