package de.fentaro.unitedkiosk.commonlogic.session;

import de.fentaro.unitedkiosk.commonlogic.service.PreferenceStore;

/**
 * The publisher service: keeps the publisher id of the title, persisted in the PreferenceStore.
 */
public class StoreHolder {

    private final PreferenceStore store;
    private String publisherId;

    public StoreHolder(PreferenceStore store) {
        this.store = store;
    }

    /**
     * Loads the publisher id stored by an earlier run (null until one was set).
     */
    public void initialize() {
        publisherId = store.getString("settings_publisher_id", null);
    }

    public void setPublisherId(String publisherId) {
        this.publisherId = publisherId;
        store.putString("settings_publisher_id", publisherId);
    }
}
