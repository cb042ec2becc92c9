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
    /**
     * Several names here repeat names in Providers but return callback types instead of services,
     * so a class implementing both interfaces cannot do so without a return type clash.
     */
    IssueCallbacks getIssueStore();

    EmailCallbacks getEmailService();

    IssueActionCallbacks getIssueActions();

    StoreCallbacks getStoreCallbacks();

    /**
     * Returns the DownloadStateStore, not a navigator; the name is shared with
     * Providers.getNavigator but the type differs.
     */
    DownloadStateStore getNavigator();

    IssueRepository getIssueRepository();

    PurchaseCallbacks getPurchaseCallbacks();

    /**
     * Marker has no methods, so callers can only use this result by its type.
     */
    Marker getMarker();

    DeviceCallbacks getDeviceCallbacks();
}
