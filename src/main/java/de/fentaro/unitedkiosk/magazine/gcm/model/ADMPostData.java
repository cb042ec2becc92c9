package de.fentaro.unitedkiosk.magazine.gcm.model;

import android.content.Context;

/**
 * This class represents the data which needs to be posted to our server to register
 * the client with the Amazon Device Messaging API for push notifications.
 */
public class ADMPostData extends PushNotificationPostData {


    public ADMPostData(Context context, String deviceId) {
        super(context, deviceId, "adm");
    }
}
