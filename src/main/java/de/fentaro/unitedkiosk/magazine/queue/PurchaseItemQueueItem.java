package de.fentaro.unitedkiosk.magazine.queue;

import de.fentaro.unitedkiosk.magazine.billing.BillingStore;

/**
 * This class encapsulates an action to purchase an issue.
 * @see BillingStore.PurchaseCallback
 */
public class PurchaseItemQueueItem extends QueueItem<String, BillingStore.PurchaseCallback> {

    /**
     * @param ebi The EBI to purchase
     * @param listener The callback which receives the result.
     */
    public PurchaseItemQueueItem(String ebi, BillingStore.PurchaseCallback listener) {
        // The data for PURCHASE_ITEM is the EBI string alone, unlike PURCHASE_SUBSCRIPTION, which
        // carries a Subscription.
        super(ebi, listener, ItemType.PURCHASE_ITEM);
    }

}
