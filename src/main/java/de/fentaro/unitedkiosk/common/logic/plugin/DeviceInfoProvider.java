/*
 * Gives the app's identity values from the device: the user id is the Settings.Secure ANDROID_ID
 * and the device id is the Build.MODEL model name.
 */
package de.fentaro.unitedkiosk.common.logic.plugin;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import de.fentaro.unitedkiosk.commonlogic.service.AppIdentity;

public class DeviceInfoProvider implements AppIdentity {

    private Context context;

    public DeviceInfoProvider(Context context) {
        this.context = context;
    }

    @Override
    public String getUserId() {
        // Read through the stored Context's ContentResolver on every call, with no value cached.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public String getDeviceId() {
        // This is the model name only, so devices of the same model return the same string.
        return Build.MODEL;
    }
}
