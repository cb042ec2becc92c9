/*
 * Registers a device and restores content, each request taking its data object and answering
 * through its own callback interface.
 */
package de.fentaro.unitedkiosk.commonlogic.callbacks;

import de.fentaro.unitedkiosk.commonlogic.entity.MessageResult;
import de.fentaro.unitedkiosk.commonlogic.entity.RegisterNewDeviceData;
import de.fentaro.unitedkiosk.commonlogic.entity.RestoreContentData;

public interface DeviceCallbacks {

    void registerDevice(RegisterNewDeviceData info, RegisterCallback registerCallback);

    void restoreContent(RestoreContentData info, RestoreCallback restoreCallback);

    interface RegisterCallback {
        void onSuccess();

        void onError();
    }
    /**
     * A restore can answer in two ways: onResult with a MessageResult, or onMessage with a plain
     * string.
     */
    interface RestoreCallback {
        void onResult(MessageResult result);
        void onMessage(String issue);
    }
}
