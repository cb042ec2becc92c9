package com.zendesk.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zendesk.logger.Logger;
import com.zendesk.sdk.model.settings.MobileSettings;
import com.zendesk.sdk.network.impl.ZendeskGsonProvider;

import java.util.concurrent.TimeUnit;

/**
 * Class which handles storing and retrieving of the {@link MobileSettings} object.
 */
public class SdkSettingsStorage {

    private static final String LOG_TAG = "SdkSettingsStorage";

    private static final String PREFERENCES_FILE = "ZendeskConfigStorage";
    /**
     * Changing these keys or the file name orphans settings already saved on devices.
     */
    private static final String MOBILE_SETTINGS_KEY = "mobileconfiguration";
    private static final String MOBILE_SETTINGS_TIMESTAMP_KEY = "mobileconfigurationtimestamp";

    private final SharedPreferences mSharedPreferences;

    SdkSettingsStorage(Context context) {
        mSharedPreferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Returns true if there are settings stored.
     *
     * @return  true if there are settings stored
     */
    public boolean hasStoredSdkSettings() {
        return mSharedPreferences.contains(MOBILE_SETTINGS_KEY);
    }

    /**
     * Returns true if the settings are up to date. We consider settings to be up-to-date if the
     * time that has passed since storing it is smaller than the given duration and if the settings
     * are available. Otherwise returns false
     *
     * @param duration      maximum age of settings
     * @param timeUnit      time unit of age
     * @return              true if settings available and not expired
     */
    public boolean areSettingsUpToDate(long duration, TimeUnit timeUnit) {

        // The timestamp is written together with the settings, so -1 means nothing has been saved
        // yet or storage was cleared.
        final Long storedTimestamp = mSharedPreferences.getLong(MOBILE_SETTINGS_TIMESTAMP_KEY, -1L);

        if (storedTimestamp == -1) {
            return false;
        } else {
            // A negative duration always gives false, and a clock set back before the stored time
            // gives true.
            return System.currentTimeMillis() - storedTimestamp < TimeUnit.MILLISECONDS.convert
                    (duration, timeUnit);
        }
    }

    /**
     * Returns the stored {@link MobileSettings} if available or null in case there are no
     * settings stored or if the stored settings could not be deserialised.
     *
     * @return  stored settings or null if there are none stored
     */
    public MobileSettings getStoredSettings() {
        // A missing key yields null, which is how "no settings" is told apart from a bad payload.
        final String json = mSharedPreferences.getString(MOBILE_SETTINGS_KEY, null);

        if (json != null) {
            Logger.d(LOG_TAG, "Found stored settings");

            final Gson gson = ZendeskGsonProvider.INSTANCE.getZendeskGson();

            MobileSettings settings = null;
            try {
                settings = gson.fromJson(json, MobileSettings.class);
                Logger.d(LOG_TAG, "Successfully deserialised settings from storage");
            } catch (JsonSyntaxException jsonException) {
                Logger.e(LOG_TAG, "Error deserialising MobileSettings from storage, going to remove stored settings");
                deleteStoredSettings(); // Clean up storage
            }

            // This is null whenever deserialisation threw.
            return settings;
        } else {
            Logger.w(LOG_TAG, "No stored configuration was found, returning null settings");
            return null;
        }
    }

    /**
     * Store the {@link MobileSettings} object as serialised JSON. Ignores the call and logs an
     * error in case the given settings are null. If the given {@link MobileSettings} are null,
     * use deleteStoredSettings()
     *
     * @param settings  settings to be serialised and stored
     */
    public void setStoredSettings(MobileSettings settings) {

        if (settings == null) {
            Logger.e(LOG_TAG, "Not going to save null MobileSettings, use deleteStoredSettings()");
            return;
        }

        final Gson gson = ZendeskGsonProvider.INSTANCE.getZendeskGson();

        String json = gson.toJson(settings);

        // The JSON and its timestamp go in one edit, so the up-to-date check and the stored
        // settings stay in step. apply() writes asynchronously.
        mSharedPreferences.edit()
                .putString(MOBILE_SETTINGS_KEY, json)
                .putLong(MOBILE_SETTINGS_TIMESTAMP_KEY, System.currentTimeMillis())
                .apply();

        Logger.d(LOG_TAG, "Successfully saved settings to storage");
    }

    /**
     * Delete stored settings
     */
    public void deleteStoredSettings() {
        Logger.d(LOG_TAG, "Deleting stored settings");
        // clear() empties the whole preferences file, including the timestamp, not just the
        // settings key.
        mSharedPreferences.edit().clear().apply();
    }
}
