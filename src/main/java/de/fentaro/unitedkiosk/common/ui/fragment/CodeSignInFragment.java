/*
 * Lets a user sign in with an emailed code. One button asks the shared email account to mail a
 * code to the typed address, and the other submits the typed code. Results come back through
 * callbacks and are posted to the UI thread with runOnUiThread; a result is dropped if the
 * fragment has no activity by then. While either request runs, both buttons are disabled and
 * dimmed. A confirmed code clears the cached issues and may register the device; inside a
 * BaseMainActivity it then closes the sub-screen.
 */
package de.fentaro.unitedkiosk.common.ui.fragment;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.fentaro.unitedkiosk.common.R;
import de.fentaro.unitedkiosk.common.util.AppStoreHelper;
import de.fentaro.unitedkiosk.common.logic.KioskLogic;
import de.fentaro.unitedkiosk.common.ui.BaseMainActivity;
import de.fentaro.unitedkiosk.common.ui.TitledFragment;
import de.fentaro.unitedkiosk.commonlogic.session.EmailAccount;

public class CodeSignInFragment extends TitledFragment {

    private EditText emailField;
    private EditText codeField;
    private TextView requestCodeButton;
    private TextView enterCodeButton;
    private ProgressBar requestCodeProgress;
    private ProgressBar enterCodeProgress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout attributes on the XML root are not turned into
        // layout params here; the fragment host attaches the returned view.
        View rootView = inflater.inflate(R.layout.fragment_code_sign_in, null);
        bindViews(rootView);
        bindClickListeners();
        return rootView;
    }

    private void bindViews(View rootView) {
        emailField = rootView.findViewById(R.id.etEmail);
        codeField = rootView.findViewById(R.id.etCode);
        requestCodeButton = rootView.findViewById(R.id.btnRequestCode);
        enterCodeButton = rootView.findViewById(R.id.btnEnterActivationCode);
        requestCodeProgress = rootView.findViewById(R.id.progressBarRequestCode);
        enterCodeProgress = rootView.findViewById(R.id.progressBarEnterCode);

        // Prefills the email field with the address the shared account currently holds; the user
        // can still edit it before requesting a code.
        String email = KioskLogic.getInstance().getEmailAccount().getEmail();
        emailField.setText(email);
    }

    private void bindClickListeners() {
        requestCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestCode();
            }
        });

        enterCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enterActivationCode();
            }
        });
    }

    private void requestCode() {
        // Shown before the request, so both buttons stay locked until one of the callbacks calls
        // hideProgress.
        showProgress(requestCodeProgress);

        EmailAccount emailAccount = KioskLogic.getInstance().getEmailAccount();

        // The address is read from the field when the button is clicked, so an edited prefill is
        // the address that gets used.
        emailAccount.sendConfirmationMail(emailField.getText().toString(), new EmailAccount.ConfirmationCallback() {
            @Override
            public void onSuccess() {
                // getActivity() is null once the fragment is detached; the result is then dropped
                // and the views are left as they were.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress(requestCodeProgress);
                            Snackbar.make(emailField, R.string.login_success_email_sent, Snackbar.LENGTH_LONG).show();
                        }
                    });
                }
            }

            @Override
            public void onError() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress(requestCodeProgress);
                            Snackbar.make(emailField, R.string.login_failed_sending_email, Snackbar.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    private void enterActivationCode() {
        String code = codeField.getText().toString();
        EmailAccount emailAccount = KioskLogic.getInstance().getEmailAccount();

        // The code has already been read from the field above, so closing the keyboard after that
        // cannot lose any input.
        showProgress(enterCodeProgress);
        AppStoreHelper.hideKeyboard(getActivity());

        emailAccount.confirmEmailCode(code, new EmailAccount.CodeCallback() {
            @Override
            public void onSuccess() {
                // refresh issues
                KioskLogic.getInstance().getIssueManager().clearIssues();
                // Emptying both the issue list and the archive makes LibraryFragment.requestIssues
                // find an empty cache and load again for the newly confirmed account.
                KioskLogic.getInstance().getIssueManager().clearArchive();

                // register email with library
                if (!KioskLogic.getInstance().getConfiguration().getConfigReader().readString("ebi_number").equals("0")) {
                    String email = KioskLogic.getInstance().getEmailAccount().getPreferredEmail();
                    KioskLogic.getInstance().getLibraryRegistration().registerDevice(email);
                }

                // This check comes after the clearing and registration, so those still run for a
                // detached fragment; only the UI update is skipped.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress(enterCodeProgress);
                            onSignInSuccess();
                        }
                    });
                }
            }

            @Override
            public void onError() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress(enterCodeProgress);
                            Snackbar.make(emailField, R.string.login_failed_code_sign_in, Snackbar.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs on the UI thread in a fixed order: success snackbar, then the subclass hook, then
     * navigation. Navigation happens only when the host is a BaseMainActivity.
     */
    private void onSignInSuccess() {
        Snackbar.make(emailField, R.string.login_success, Snackbar.LENGTH_LONG).show();

        onSignInComplete();

        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof BaseMainActivity) {
            BaseMainActivity mainActivity = ((BaseMainActivity) activity);
            mainActivity.closeSubScreen();
            mainActivity.updateHeader();
        }
    }

    /**
     * Called after the success snackbar and before the host closes the sub-screen and updates the
     * header.
     */
    protected void onSignInComplete() {
        // hook for subclasses
    }

    /**
     * Both buttons are locked whichever bar is passed, so a code cannot be requested while another
     * is being confirmed, or the other way round; only the given bar becomes visible.
     */
    private void showProgress(ProgressBar progressBar) {
        progressBar.setVisibility(View.VISIBLE);
        requestCodeButton.setEnabled(false);
        enterCodeButton.setEnabled(false);
        requestCodeButton.setAlpha(.5f);
        enterCodeButton.setAlpha(.5f);
    }

    /**
     * Must receive the same bar that showProgress was given, or that bar stays visible while the
     * buttons come back.
     */
    private void hideProgress(ProgressBar progressBar) {
        progressBar.setVisibility(View.GONE);
        requestCodeButton.setEnabled(true);
        enterCodeButton.setEnabled(true);
        requestCodeButton.setAlpha(1f);
        enterCodeButton.setAlpha(1f);
    }

    @Override
    public String getTitle() {
        // Reads the title from the configuration key "drawer_header_sign_in", the same key the
        // other sign-in pages use.
        return KioskLogic.getInstance().getConfiguration().getConfigReader().readString("drawer_header_sign_in");
    }
}
