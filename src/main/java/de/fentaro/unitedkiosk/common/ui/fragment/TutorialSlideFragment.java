/*
 * Shows one tutorial image whose drawable resource id arrives through the fragment arguments:
 * newInstance stores it under "drawableResId", and onCreateView reads it back and sets it on the
 * image view.
 */
package de.fentaro.unitedkiosk.common.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.fentaro.unitedkiosk.common.R;

public class TutorialSlideFragment extends Fragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial_slide, null);

        Bundle b = getArguments();
        if(b != null) {
            // A Bundle without this key yields 0 here.
            int drawableResId = b.getInt("drawableResId");
            ImageView img = view.findViewById(R.id.image_view);
            img.setImageResource(drawableResId);
        }

        return view;
    }

    /**
     * Passes the id through arguments rather than a field, so the id comes back whenever the
     * fragment is recreated from its arguments.
     */
    public static TutorialSlideFragment newInstance(final int drawableResId) {

        TutorialSlideFragment tf = new TutorialSlideFragment();

        Bundle b = new Bundle();
        b.putInt("drawableResId", drawableResId);
        tf.setArguments(b);

        return tf;
    }
}
