/*
 * Groups the module's callback and store interfaces behind nine getters, so one object gives
 * access to issue loading, email pincodes, purchases, store login, device registration, download
 * state and the issue repository. Nothing here creates an instance; how each is made and shared is
 * up to the implementing class.
 */
package de.fentaro.unitedkiosk.commonlogic;

import de.fentaro.unitedkiosk.commonlogic.callbacks.DeviceCallbacks;
import de.fentaro.unitedkiosk.commonlogic.callbacks.DownloadStateStore;
import de.fentaro.unitedkiosk.commonlogic.callbacks.EmailCallbacks;
import de.fentaro.unitedkiosk.commonlogic.callbacks.IssueActionCallbacks;
import de.fentaro.unitedkiosk.commonlogic.callbacks.IssueCallbacks;
import de.fentaro.unitedkiosk.commonlogic.callbacks.IssueRepository;
import de.fentaro.unitedkiosk.commonlogic.callbacks.Marker;
import de.fentaro.unitedkiosk.commonlogic.callbacks.PurchaseCallbacks;
import de.fentaro.unitedkiosk.commonlogic.callbacks.StoreCallbacks;

/**
 * Accessors for the logic module's components.
 */
public interface ComponentAccessors {
    IssueCallbacks getIssueCallbacks();

    EmailCallbacks getEmailCallbacks();

    IssueActionCallbacks getIssueActions();

    StoreCallbacks getStoreCallbacks();

    DownloadStateStore getDownloadStateStore();

    IssueRepository getIssueRepository();

    PurchaseCallbacks getPurchaseCallbacks();

    /**
     * Marker declares no methods, so the returned object offers no calls of its own.
     */
    Marker getMarker();

    DeviceCallbacks getDeviceCallbacks();
}
