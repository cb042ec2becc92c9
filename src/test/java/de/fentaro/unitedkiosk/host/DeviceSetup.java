package de.fentaro.unitedkiosk.host;

import android.provider.Settings;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import keystore.AndroidKeyStoreProvider;

/**
 * Host setup, before each test's application is created: what every Android device has and
 * Robolectric's does not. The "AndroidKeyStore" provider that Android installs in each app process
 * (its stand-in, empty), and the device's ANDROID_ID, which Android sets on the first boot.
 */
public class DeviceSetup implements TestEnvironmentLifecyclePlugin {

	@Override
	public void onSetupApplicationState() {
		// Runs before the application is created, so the app's first key store lookup and
		// ANDROID_ID read at start-up already find both.
		AndroidKeyStoreProvider.install();
		Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "3f1a6c0e9b2d4a57");
	}
}
