/*
 * After a code sign-in completes, registers for GCM push messages, but only when the
 * com.android.vending package is installed and GCM is available.
 */
package de.fentaro.unitedkiosk.magazine.ui;

import de.fentaro.unitedkiosk.common.ui.fragment.CodeSignInFragment;
import de.fentaro.unitedkiosk.common.util.AppStoreHelper;
import de.fentaro.unitedkiosk.magazine.gcm.GCMRegistrar;

public class MagazineCodeSignInFragment extends CodeSignInFragment {
	@Override
	protected void onSignInComplete() {
		if (AppStoreHelper.isPackageInstalled("com.android.vending", getActivity().getApplicationContext())) {
			GCMRegistrar reg = GCMRegistrar.getInstance();
			if (reg.isGcmAvailable(getActivity().getApplicationContext()))
				reg.register(getActivity().getApplicationContext());
		}
	}
}
