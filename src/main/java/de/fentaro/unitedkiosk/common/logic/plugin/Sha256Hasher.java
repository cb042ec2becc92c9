/*
 * Hashes a byte array with SHA-256 and returns the digest as upper-case hex, zeroing the caller's
 * array afterwards.
 */
package de.fentaro.unitedkiosk.common.logic.plugin;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import de.fentaro.unitedkiosk.commonlogic.service.ByteEncoder;

public class Sha256Hasher implements ByteEncoder {

    @Override
    public String encodeBytes(byte[] salt) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // An empty string signals that SHA-256 is unavailable.
            return "";
        }

        md.reset();
        byte[] shaDigest = md.digest(salt);

        // A 32-byte digest gives the pattern "%064X". Signum 1 keeps the number positive and the
        // zero padding keeps leading zero bytes, so a hash always comes out as 64 characters.
        String hexValue = String.format("%0" + (shaDigest.length * 2) + "X", new BigInteger(1, shaDigest));

        // wipe the input bytes once they are hashed
        for (int i = 0; i < salt.length; i++) {
            // The caller's array is changed in place, so its contents can't be reused after this
            // call.
            salt[i] = 0;
        }

        return hexValue;
    }
}
