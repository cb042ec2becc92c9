/*
 * When authentication is required, restarts the app at the splash screen in a new task and
 * finishes the current activity; does nothing once the fragment is detached.
 */
package de.fentaro.unitedkiosk.magazine.ui;

import android.app.Activity;
import android.content.Intent;

import de.fentaro.unitedkiosk.common.ui.fragment.LibraryFragment;
import de.fentaro.unitedkiosk.magazine.mvp.splash.SplashActivity;

public class MagazineLibraryFragment extends LibraryFragment {

	@Override
	public void showAuthRequired() {
		Activity currentActivity = getActivity();
		if (currentActivity != null) {
			Intent restartIntent = new Intent(getContext(), SplashActivity.class);
			restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			currentActivity.startActivity(restartIntent);
			currentActivity.finish();
		}
	}
}
