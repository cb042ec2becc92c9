/*
 * After a password sign-in, registers for GCM push messages, but only when the com.android.vending
 * package is installed and GCM is available.
 */
package de.fentaro.unitedkiosk.magazine.ui;

import de.fentaro.unitedkiosk.common.ui.fragment.PasswordSignInFragment;
import de.fentaro.unitedkiosk.common.util.AppStoreHelper;
import de.fentaro.unitedkiosk.magazine.gcm.GCMRegistrar;

public class MagazinePasswordSignInFragment extends PasswordSignInFragment {
	@Override
	protected void onSignedIn() {
		if (AppStoreHelper.isPackageInstalled("com.android.vending", getActivity().getApplicationContext())) {
			GCMRegistrar reg = GCMRegistrar.getInstance();
			if (reg.isGcmAvailable(getActivity().getApplicationContext()))
				reg.register(getActivity().getApplicationContext());
		}
	}
}
