/*
 * Account page that shows the signed-in address and offers logout and a shortcut to the library.
 * Logout resets the shared email state, clears the cached issues and archive, and runs a subclass
 * hook. Inside a BaseMainActivity it then returns to the email entry page and refreshes the
 * header. All of this is called directly from the click handlers.
 */
package de.fentaro.unitedkiosk.common.ui.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.fentaro.unitedkiosk.common.R;
import de.fentaro.unitedkiosk.common.logic.KioskLogic;
import de.fentaro.unitedkiosk.common.ui.BaseMainActivity;
import de.fentaro.unitedkiosk.common.ui.TitledFragment;

public class MyAccountFragment extends TitledFragment {

    private TextView emailText;
    private TextView logoutButton;
    private TextView myIssuesButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_account, null);
        bindViews(rootView);
        return rootView;
    }

    private void bindViews(View rootView) {
        emailText = rootView.findViewById(R.id.tvEmail);
        logoutButton = rootView.findViewById(R.id.btnLogout);
        myIssuesButton = rootView.findViewById(R.id.btnToMyIssues);

        // The address is read once, when the view is built; it is not refreshed while the page
        // stays open.
        String email = KioskLogic.getInstance().getEmailAccount().getEmail();
        emailText.setText(email);

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logout();
            }
        });

        myIssuesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a BaseMainActivity can show the library; in any other host the button
                // does nothing.
                if (getActivity() != null && getActivity() instanceof BaseMainActivity) {
                    ((BaseMainActivity) getActivity()).showLibrary();
                }
            }
        });
    }

    private void logout() {
        // The account is reset before the issues are cleared. The library reload that an empty
        // cache triggers therefore asks the reset account for its addresses.
        KioskLogic.getInstance().getEmailAccount().resetEmailState();

        // refresh issues
        KioskLogic.getInstance().getIssueManager().clearIssues();
        KioskLogic.getInstance().getIssueManager().clearArchive();

        // Called after the state and issues are cleared and before the host navigates away.
        onLoggedOut();

        FragmentActivity activity = getActivity();
        // instanceof is false for null, so a detached fragment skips navigation without a separate
        // null check.
        if (activity instanceof BaseMainActivity) {
            BaseMainActivity mainActivity = (BaseMainActivity) activity;
            // A new EmailFragment is shown, so the next sign-in starts from entering an address.
            mainActivity.showPage(new EmailFragment());
            mainActivity.updateHeader();
        }
    }

    protected void onLoggedOut() {
        // hook for subclasses
    }

    @Override
    public String getTitle() {
        return KioskLogic.getInstance().getConfiguration().getConfigReader().readString("menu_my_account");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
