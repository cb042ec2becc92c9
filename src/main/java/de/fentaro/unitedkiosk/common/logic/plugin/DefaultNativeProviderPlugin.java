/*
 * Supplies two byte arrays from the native library "native_provider", which is loaded once when
 * the class initialises. getFirstKey returns the mail-code value and getSecondKey the web-service
 * value.
 */
package de.fentaro.unitedkiosk.common.logic.plugin;

import de.fentaro.unitedkiosk.commonlogic.service.KeyMaterial;

public class DefaultNativeProviderPlugin implements KeyMaterial {

    static {
        // If the library can't be loaded, class initialisation fails and no instance can be
        // created.
        System.loadLibrary("native_provider");
    }

    private native byte[] getSHASaltForWebServiceNative();

    private native byte[] getSHASaltForMailCodeNative();

    @Override
    public byte[] getFirstKey() {
        return getSHASaltForMailCodeNative();
    }

    @Override
    public byte[] getSecondKey() {
        return getSHASaltForWebServiceNative();
    }
}
