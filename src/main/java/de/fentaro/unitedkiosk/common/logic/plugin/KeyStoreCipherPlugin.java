/*
 * Encrypts and decrypts small byte arrays with an RSA key pair held in the Android keystore under
 * the alias "master_string". clearKey creates that pair when it is absent, and it must have run
 * before encryptToString or decryptFromString can succeed. Encryption uses the certificate's
 * public key and decryption the private key, and ciphertext travels as Base64 text. One Cipher and
 * one KeyStore, set up in the constructor, are shared by all calls.
 */
package de.fentaro.unitedkiosk.common.logic.plugin;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

import de.fentaro.unitedkiosk.commonlogic.service.CryptoKeyStore;

public class KeyStoreCipherPlugin implements CryptoKeyStore {

    private KeyStore keyStore;
    private Cipher cipher;
    private Context context;

    public KeyStoreCipherPlugin(Context context) {
        this.context = context;
        initKeyStore();
        initCipher();
    }

    /**
     * If the transformation is unavailable, cipher stays null and every later encrypt or decrypt
     * ends in its catch.
     */
    private void initCipher() {
        try {
            this.cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        } catch (Exception e) {}
    }

    private void initKeyStore() {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore provider is opened by loading with null parameters; no file or
            // password is involved.
            ks.load(null);
            this.keyStore = ks;
        } catch (Exception e) {}
    }

    @Override
    public byte[] decryptFromString(String encrypted) {
        try {
            // A missing alias or a failed init, decode or decryption makes the method return null.
            Key key = keyStore.getKey("master_string", null);
            cipher.init(Cipher.DECRYPT_MODE, key);

            // Base64.DEFAULT output may contain line breaks, which decode accepts, so
            // encryptToString's output round-trips.
            byte[] bytes = Base64.decode(encrypted, Base64.DEFAULT);

            // Each call re-initialises the shared cipher, so its mode is whatever the latest call
            // set.
            byte[] doFinal = cipher.doFinal(bytes);
            return doFinal;
        } catch (Exception e) {}
        return null;
    }

    @Override
    public String encryptToString(byte[] salt) {
        try {
            Certificate certificate = keyStore.getCertificate("master_string");
            cipher.init(Cipher.ENCRYPT_MODE, certificate.getPublicKey());
            // PKCS#1 padding limits the input to the key's modulus length in bytes minus 11.
            // Longer input throws, and the method returns an empty string.
            byte[] finalBytes = cipher.doFinal(salt);
            String encodedString = Base64.encodeToString(finalBytes, Base64.DEFAULT);
            return encodedString;
        } catch (Exception e) {}
        return "";
    }

    // creates the RSA key pair for "master_string" unless it already exists
    @Override
    public void clearKey() {
        try {
            // An existing pair is kept, so repeated calls never replace the key and earlier
            // ciphertexts stay decryptable.
            if (keyStore.containsAlias("master_string"))
                return;

            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");

            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            // The self-signed certificate is valid for 20 years from the moment of generation.
            end.add(Calendar.YEAR, 20);

            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias("master_string")
                .setSerialNumber(BigInteger.ONE)
                .setSubject(new X500Principal("CN=${alias} CA Certificate"))
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();

            kpg.initialize(spec);
            kpg.generateKeyPair();
        } catch (Exception e) {}
    }
}
