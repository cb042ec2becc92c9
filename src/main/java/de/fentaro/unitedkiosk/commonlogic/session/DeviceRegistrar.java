/*
 * Wraps the device service for two account actions: restoring purchased content and registering
 * this device. restoreContent relays the service's answer to the caller, but passes a negative
 * MessageResult on as a plain message. registerDevice builds its request from the app identity and
 * the stored partner id, then sends it without reporting any outcome to its caller.
 */
package de.fentaro.unitedkiosk.commonlogic.session;

import de.fentaro.unitedkiosk.commonlogic.callbacks.DeviceCallbacks;
import de.fentaro.unitedkiosk.commonlogic.service.AppIdentity;
import de.fentaro.unitedkiosk.commonlogic.service.ConfigReader;
import de.fentaro.unitedkiosk.commonlogic.entity.MessageResult;
import de.fentaro.unitedkiosk.commonlogic.entity.RegisterNewDeviceData;
import de.fentaro.unitedkiosk.commonlogic.entity.RestoreContentData;

public class DeviceRegistrar {

    private final DeviceCallbacks deviceService;
    private final AppIdentity deviceInfo;
    private final ConfigReader stringStore;

    public DeviceRegistrar(DeviceCallbacks deviceService, AppIdentity deviceInfo,
                           ConfigReader stringStore) {
        this.deviceService = deviceService;
        this.deviceInfo = deviceInfo;
        this.stringStore = stringStore;
    }

    public void restoreContent(RestoreContentData data, final DeviceCallbacks.RestoreCallback callback) {
        deviceService.restoreContent(data, new DeviceCallbacks.RestoreCallback() {
            @Override
            public void onResult(MessageResult result) {
                // A result whose isResult is false goes to onMessage with its text, so the
                // caller's onResult only receives successful results.
                if (result.isResult()) {
                    callback.onResult(result);
                } else {
                    callback.onMessage(result.getResultMsg());
                }
            }

            @Override
            public void onMessage(String message) {
                callback.onMessage(message);
            }
        });
    }

    public void registerDevice(final String email) {
        RegisterNewDeviceData.Builder registerDataBuilder = new RegisterNewDeviceData.Builder();
        registerDataBuilder.setAction("newDevice");
        registerDataBuilder.setDeviceId(deviceInfo.getUserId());
        registerDataBuilder.setDeviceType(deviceInfo.getDeviceId());
        registerDataBuilder.setRemoveDeviceId("auto");
        registerDataBuilder.setEmail(email);
        // The partner id is read from the configuration key user_id on each call, so a changed
        // value is used by the next registration.
        registerDataBuilder.setPartnerId(stringStore.readString("user_id"));
        RegisterNewDeviceData data = registerDataBuilder.build();
        // Both outcomes are ignored, so the caller of registerDevice learns nothing about success
        // or failure.
        deviceService.registerDevice(data, new DeviceCallbacks.RegisterCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError() {
            }
        });
    }
}
