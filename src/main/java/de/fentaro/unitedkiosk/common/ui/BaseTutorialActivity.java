/*
 * Base intro screen that shows a sequence of image slides with the skip and finish buttons
 * enabled. Subclasses implement addSlides by calling addSlide with drawable ids; each call builds
 * a fragment slide and also records it in the slides list. The first_start flag written to saved
 * state lets onCreate tell a recreation from a fresh launch.
 */
package de.fentaro.unitedkiosk.common.ui;

import android.os.Bundle;

import com.heinrichreimersoftware.materialintro.app.IntroActivity;
import com.heinrichreimersoftware.materialintro.slide.FragmentSlide;
import com.heinrichreimersoftware.materialintro.slide.Slide;

import de.fentaro.unitedkiosk.common.R;
import de.fentaro.unitedkiosk.common.ui.fragment.TutorialSlideFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseTutorialActivity extends IntroActivity {

    private List<Slide> slides = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSkipEnabled(true);
        setFinishEnabled(true);

        // It counts as a first run when there is no saved state or the state lacks the flag, since
        // the default is true; only a recreation removes the recorded slides before adding them
        // again.
        boolean firstRun = (savedInstanceState == null || savedInstanceState.getBoolean("first_start", true));
        if (!firstRun) {
            for(Slide slide : slides) {
                removeSlide(slide);
            }
        }

        addSlides();
    }

    protected void addSlide(int drawableResId) {
        FragmentSlide slide = new FragmentSlide.Builder()
                .background(R.color.screen_background)
                .backgroundDark(R.color.light_blue)
                .fragment(TutorialSlideFragment.newInstance(drawableResId))
                .build();
        addSlide(slide);
        slides.add(slide);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("first_start", false);
    }

    protected abstract void addSlides();


}
