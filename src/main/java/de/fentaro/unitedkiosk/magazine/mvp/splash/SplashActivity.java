package de.fentaro.unitedkiosk.magazine.mvp.splash;

import android.content.Intent;

import de.fentaro.unitedkiosk.common.logic.KioskLogic;
import de.fentaro.unitedkiosk.common.mvp.splash.BaseSplashActivity;
import de.fentaro.unitedkiosk.magazine.MainActivity;
import de.fentaro.unitedkiosk.magazine.TutorialActivity;

/**
 * Launcher screen of the magazine app: the base class checks the stored credentials and then calls
 * openMainScreen, which hands over to MainActivity.
 */
public class SplashActivity extends BaseSplashActivity {

	@Override
	public void openMainScreen() {
		// An explicit intent to MainActivity; only the extras of the launch intent are carried
		// over.
		Intent mainIntent = new Intent(this, MainActivity.class);
		// Any extras of the start intent (e.g. purchaseType/purchaseData) go on to the main screen.
		mainIntent.putExtras(getIntent());
		startActivity(mainIntent);

		// On the very first start the tutorial is shown above the main screen; MainActivity clears
		// the first-start flag itself.
		if (KioskLogic.getInstance().getAppState().isFirstStart()) {
			startActivity(new Intent(this, TutorialActivity.class));
		}
		// Removes the splash screen from the back stack, so Back on the main screen leaves the app
		// instead of returning here.
		finish();
	}

	/**
	 * Called by the password sign-in fragment hosted on the splash screen once the sign-in worked.
	 */
	@Override
	public void onSignInSuccess() {
		// Same hand-over as after the credential check, so the extras and the tutorial rule apply
		// here too.
		openMainScreen();
	}
}
