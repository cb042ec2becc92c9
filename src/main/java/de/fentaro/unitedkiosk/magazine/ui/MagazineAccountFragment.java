/*
 * On logout, registers the app for GCM push messages again, but only when the package named
 * com.android.vending is installed and GCM reports itself available.
 */
package de.fentaro.unitedkiosk.magazine.ui;

import de.fentaro.unitedkiosk.common.ui.fragment.MyAccountFragment;
import de.fentaro.unitedkiosk.common.util.AppStoreHelper;
import de.fentaro.unitedkiosk.magazine.gcm.GCMRegistrar;

public class MagazineAccountFragment extends MyAccountFragment {

	@Override
	protected void onLoggedOut() {
		if (AppStoreHelper.isPackageInstalled("com.android.vending", getActivity().getApplicationContext())) {
			GCMRegistrar reg = GCMRegistrar.getInstance();
			if (reg.isGcmAvailable(getActivity().getApplicationContext()))
				reg.register(getActivity().getApplicationContext());
		}
	}
}
