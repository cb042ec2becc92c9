package de.fentaro.unitedkiosk.common.ui.activity;

import de.fentaro.unitedkiosk.common.AppResources;
import de.fentaro.unitedkiosk.common.ui.BaseTutorialActivity;

/**
 * Tutorial with four image slides; the order of the addSlide calls is the order the pages are
 * shown.
 */
public class CommonTutorialActivity extends BaseTutorialActivity {

    @Override
    protected void addSlides() {
        addSlide(AppResources.DrawableRes.tutorial_email);
        addSlide(AppResources.DrawableRes.tutorial_full_text_search);
        addSlide(AppResources.DrawableRes.tutorial_reader_actions);
        addSlide(AppResources.DrawableRes.tutorial_support);
    }

}
