/*
 * Stores simple settings in the app's default SharedPreferences. Reads go to the preferences
 * directly; writes go through one Editor created in the constructor and reused for every put and
 * remove.
 */
package de.fentaro.unitedkiosk.common.logic.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.fentaro.unitedkiosk.commonlogic.service.PreferenceStore;

public class SharedPreferencesStore implements PreferenceStore {

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public SharedPreferencesStore(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
    }

    @Override
    public void putString(String key, String value) {
        // commit writes to disk synchronously on the calling thread, and its boolean result is
        // dropped, so a failed write goes unreported. Any other edits pending on the shared editor
        // are committed along with this one.
        editor.putString(key, value).commit();
    }

    @Override
    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value).commit();
    }

    @Override
    public void putLong(String key, long value) {
        editor.putLong(key, value).commit();
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    @Override
    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    @Override
    public void removePreference(String key) {
        editor.remove(key).commit();
    }
}
