package de.fentaro.unitedkiosk.commonlogic.session;

import de.fentaro.unitedkiosk.commonlogic.service.PreferenceStore;

/**
 * Keeps a PreferenceStore reference and exposes nothing else.
 */
public class StoreHolder {

    private final PreferenceStore store;

    public StoreHolder(PreferenceStore store) {
        this.store = store;
    }
}
