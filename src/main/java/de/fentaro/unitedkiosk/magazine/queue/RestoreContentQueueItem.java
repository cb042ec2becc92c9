package de.fentaro.unitedkiosk.magazine.queue;

import de.fentaro.unitedkiosk.magazine.billing.BillingStore;

/**
 * This class encapsulates an action to do a content restore request
 * @see BillingStore.RestoreCallback
 */
public class RestoreContentQueueItem extends QueueItem<Void, BillingStore.RestoreCallback> {

    /**
     * @param listener The callback which receives the result.
     */
    public RestoreContentQueueItem(BillingStore.RestoreCallback listener) {
        // A restore needs no input, so the data is always null; code handling RESTORE_CONTENT must
        // not read getData().
        super(null, listener, ItemType.RESTORE_CONTENT);
    }

}
