/*
 * Shows the shared tutorial with an extra subscription slide added before the base slides.
 */
package de.fentaro.unitedkiosk.magazine;

import de.fentaro.unitedkiosk.common.ui.activity.CommonTutorialActivity;
import de.unitedkiosk.gg.kutterundkueste.R;

public class TutorialActivity extends CommonTutorialActivity {

	@Override
	protected void addSlides() {

		addSlide( R.drawable.tutorial_subscription );

		super.addSlides();
	}
}
