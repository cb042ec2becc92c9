/*
 * Holds a Marker and a String-keyed map of Headlines; with only a constructor declared, the map
 * starts empty and nothing here fills it.
 */
package de.fentaro.unitedkiosk.commonlogic.session;

import de.fentaro.unitedkiosk.commonlogic.callbacks.Marker;
import de.fentaro.unitedkiosk.commonlogic.entity.Headlines;

import java.util.HashMap;
import java.util.Map;

public class HeadlinesCache {

    private Marker api;
    private Map<String, Headlines> headlinesByKey = new HashMap<String, Headlines>();

    public HeadlinesCache(Marker api) {
        this.api = api;
    }
}
