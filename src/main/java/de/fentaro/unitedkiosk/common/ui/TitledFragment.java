/*
 * Fragment that supplies its own title, which showPage puts in the toolbar.
 */
package de.fentaro.unitedkiosk.common.ui;

import android.support.v4.app.Fragment;

public abstract class TitledFragment extends Fragment {

    public abstract String getTitle();

}
