// Stand-in for material-intro (com.heinrichreimersoftware.materialintro, 1.5/1.6 API), which can't be had
// here (published on JitPack only). A small working replacement with only the members the app calls.
package com.heinrichreimersoftware.materialintro.slide;

import android.support.v4.app.Fragment;

/** One page of an intro: its fragment, its colours and whether the user may leave it. */
public interface Slide {

    Fragment getFragment();

    /** Colour resource of the page background. */
    int getBackground();

    /** Colour resource of the status bar while the page is shown; 0 for none. */
    int getBackgroundDark();

    boolean canGoForward();

    boolean canGoBackward();
}
