/*
 * Supplies two byte arrays through getFirstKey and getSecondKey.
 */
package de.fentaro.unitedkiosk.commonlogic.service;

public interface KeyMaterial {
    byte[] getFirstKey();
    byte[] getSecondKey();
}
