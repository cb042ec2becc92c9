/*
 * Conversion tracking modes, each carrying the one-letter code sent with a target.
 */
package de.evtelin.client;

public enum TrackingMode {
    USE_MONITOR_DEFAULT_SETTINGS("d"),
    USE_ONLY_FIRST_FROM_SESSION("s"),
    ALL("a");

    public final String code;

    TrackingMode(String code) {
        this.code = code;
    }
}
