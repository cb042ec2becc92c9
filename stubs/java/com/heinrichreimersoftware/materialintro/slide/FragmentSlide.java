// Stand-in for material-intro (com.heinrichreimersoftware.materialintro, 1.5/1.6 API), which can't be had
// here (published on JitPack only). A small working replacement with only the members the app calls.
package com.heinrichreimersoftware.materialintro.slide;

import android.support.v4.app.Fragment;

/** A slide that shows a given fragment. */
public class FragmentSlide implements Slide {

    private final Fragment fragment;
    private final int background;
    private final int backgroundDark;

    protected FragmentSlide(Builder builder) {
        fragment = builder.fragment;
        background = builder.background;
        backgroundDark = builder.backgroundDark;
    }

    @Override
    public Fragment getFragment() {
        return fragment;
    }

    @Override
    public int getBackground() {
        return background;
    }

    @Override
    public int getBackgroundDark() {
        return backgroundDark;
    }

    @Override
    public boolean canGoForward() {
        return true;
    }

    @Override
    public boolean canGoBackward() {
        return true;
    }

    public static class Builder {

        private Fragment fragment;
        private int background;
        private int backgroundDark;

        public Builder() {
        }

        /** Colour resource of the page background. */
        public Builder background(int background) {
            this.background = background;
            return this;
        }

        /** Colour resource of the status bar while the page is shown. */
        public Builder backgroundDark(int backgroundDark) {
            this.backgroundDark = backgroundDark;
            return this;
        }

        public Builder fragment(Fragment fragment) {
            this.fragment = fragment;
            return this;
        }

        public FragmentSlide build() {
            return new FragmentSlide(this);
        }
    }
}
