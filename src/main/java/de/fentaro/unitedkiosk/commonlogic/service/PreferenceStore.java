/*
 * Key-value preference storage for strings, booleans and longs, with getters that take a
 * caller-supplied default and removal by key.
 */
package de.fentaro.unitedkiosk.commonlogic.service;

public interface PreferenceStore {
    void removePreference(String name);
    void putString(String key, String value);
    void putBoolean(String key, boolean value);
    void putLong(String key, long value);
    long getLong(String key, long defaultValue);
    String getString(String key, String defaultValue);
    boolean getBoolean(String key, boolean defaultValue);
}
