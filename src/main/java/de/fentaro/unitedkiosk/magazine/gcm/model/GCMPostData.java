package de.fentaro.unitedkiosk.magazine.gcm.model;

import android.content.Context;

/**
 * This class represents the data which needs to be posted to our server to register
 * the client with the Google Services API for push notifications.
 */
public class GCMPostData extends PushNotificationPostData {
    public GCMPostData(Context context, String deviceId) {
        super(context, deviceId, "gcm");
    }
}
