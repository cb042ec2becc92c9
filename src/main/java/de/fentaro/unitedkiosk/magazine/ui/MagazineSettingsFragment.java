/*
 * Describes disc space use by parsing the ebi_number string resource as an integer and formatting
 * that issue size through the ebi lookup; a non-numeric resource makes parseInt throw.
 */
package de.fentaro.unitedkiosk.magazine.ui;

import de.fentaro.unitedkiosk.common.logic.KioskLogic;
import de.fentaro.unitedkiosk.common.ui.fragment.SettingsFragment;
import de.unitedkiosk.gg.kutterundkueste.R;

public class MagazineSettingsFragment extends SettingsFragment {
	@Override
	protected String getDiscSpaceUsageDescription() {
		return KioskLogic.getInstance().getEbiLookup().formatIssueSize(
				Integer.parseInt(getString(R.string.ebi_number)));
	}
}
