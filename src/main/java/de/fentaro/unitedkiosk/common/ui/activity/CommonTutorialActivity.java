/*
 * Overrides the slide hook of the base tutorial activity and adds four drawable slides one after
 * another: email, full-text search, reader actions and support.
 */
package de.fentaro.unitedkiosk.common.ui.activity;

import de.fentaro.unitedkiosk.common.R;
import de.fentaro.unitedkiosk.common.ui.BaseTutorialActivity;

public class CommonTutorialActivity extends BaseTutorialActivity {

    @Override
    protected void addSlides() {
        addSlide(R.drawable.tutorial_email);
        addSlide(R.drawable.tutorial_full_text_search);
        addSlide(R.drawable.tutorial_reader_actions);
        addSlide(R.drawable.tutorial_support);
    }

}
