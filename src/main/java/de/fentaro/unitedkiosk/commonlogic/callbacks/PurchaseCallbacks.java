/*
 * Starts a purchase from a PurchaseItemData and answers either with onSuccess carrying the
 * CheckoutResponse or with a bare onFailure.
 */
package de.fentaro.unitedkiosk.commonlogic.callbacks;

import de.fentaro.unitedkiosk.commonlogic.entity.CheckoutResponse;
import de.fentaro.unitedkiosk.commonlogic.entity.PurchaseItemData;

public interface PurchaseCallbacks {
    interface PurchaseResultCallback {
        void onSuccess(CheckoutResponse response);
        void onFailure();
    }

    void purchaseItem(PurchaseItemData info, PurchaseResultCallback purchaseResultCallback);
}
