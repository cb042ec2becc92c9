/*
 * Turns bytes into a cipher string and back, and can discard its key.
 */
package de.fentaro.unitedkiosk.commonlogic.service;

public interface CryptoKeyStore {
    String encryptToString(byte[] plain);
    byte[] decryptFromString(String cipherBase64);
    void clearKey();
}
