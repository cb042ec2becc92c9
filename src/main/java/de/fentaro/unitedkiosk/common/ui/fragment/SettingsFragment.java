/*
 * Abstract settings page that shows disk usage text supplied by a subclass, plus a usage data
 * toggle. The toggle lives in a field: it is read from the usage tracking when the view is built
 * and flipped by tapping its row. Nothing is saved until onDestroy, which writes the value both to
 * the usage tracking setting and to the tracking service.
 */
package de.fentaro.unitedkiosk.common.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.fentaro.unitedkiosk.common.R;
import de.fentaro.unitedkiosk.common.logic.KioskLogic;
import de.fentaro.unitedkiosk.common.ui.TitledFragment;

public abstract class SettingsFragment extends TitledFragment {

    private boolean usageDataEnabled;
    private TextView discSpaceUsageText;
    private LinearLayout usageDataLayout;
    private CheckBox usageDataCheckBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, null);
        bindViews(rootView);
        bindClickListeners();
        return rootView;
    }

    private void bindViews(View rootView) {
        // Read each time the view is created, so a toggle made before the view was rebuilt, and
        // not yet saved by onDestroy, is replaced by the stored value.
        usageDataEnabled = KioskLogic.getInstance().getUsageTracking().isDataUsageTracked();

        discSpaceUsageText = rootView.findViewById(R.id.tvDiscSpaceUsage);
        usageDataLayout = rootView.findViewById(R.id.usageDataLayout);
        usageDataCheckBox = rootView.findViewById(R.id.cbUsageDataTracking);

        usageDataCheckBox.setChecked(usageDataEnabled);

        String discSpaceUsageDescription = getDiscSpaceUsageDescription();
        // The subclass text is passed as the format argument of
        // settings_disc_space_usage_description.
        discSpaceUsageText.setText(getString(R.string.settings_disc_space_usage_description, discSpaceUsageDescription));
    }

    /**
     * Called once for each view creation; the returned text is inserted into the description
     * string.
     */
    protected abstract String getDiscSpaceUsageDescription();

    private void bindClickListeners() {
        usageDataLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                usageDataEnabled = !usageDataEnabled;
                // the whole row toggles the setting; the checkbox only mirrors it
                usageDataCheckBox.setChecked(usageDataEnabled);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy. The stored setting and the service's enabled state get the
        // same value, so the two stay in step.
        KioskLogic.getInstance().getUsageTracking().setDataUsageTracked(usageDataEnabled);

        KioskLogic.getInstance().getTrackingService().setEnabled(usageDataEnabled);
    }

    @Override
    public String getTitle() {
        return KioskLogic.getInstance().getConfiguration().getConfigReader().readString("menu_settings");
    }
}
