/*
 * Stand-in for the native library "native_provider" that
 * de.fentaro.unitedkiosk.common.logic.plugin.DefaultNativeProviderPlugin loads with
 * System.loadLibrary. The real library returns the request-checksum salts; they are not part of
 * this project, so this stand-in holds no salt: both methods return an empty byte array (the
 * bytes of ""), which lets the plugin load and the gateways run.
 */
#include <jni.h>

JNIEXPORT jbyteArray JNICALL
Java_de_fentaro_unitedkiosk_common_logic_plugin_DefaultNativeProviderPlugin_getSHASaltForWebServiceNative(
        JNIEnv *env, jobject thiz) {
    (void) thiz;
    return (*env)->NewByteArray(env, 0);
}

JNIEXPORT jbyteArray JNICALL
Java_de_fentaro_unitedkiosk_common_logic_plugin_DefaultNativeProviderPlugin_getSHASaltForMailCodeNative(
        JNIEnv *env, jobject thiz) {
    (void) thiz;
    return (*env)->NewByteArray(env, 0);
}
