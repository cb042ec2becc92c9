/*
 * Supplies two identifying strings: a user id and a device id.
 */
package de.fentaro.unitedkiosk.commonlogic.service;

public interface AppIdentity {
    String getUserId();
    String getDeviceId();
}
