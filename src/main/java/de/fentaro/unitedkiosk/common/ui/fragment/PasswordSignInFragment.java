/*
 * Password sign-in page with a request-new-password action. Sign-in sends the typed address and
 * the password bytes to the shared email account. Success clears the cached issues and may
 * register the device, then leaves the page: a BaseMainActivity closes the sub-screen, while a
 * BaseSplashActivity is notified and finished. Failure clears the password and shows a snackbar.
 * Both requests lock both buttons until their callback posts a result to the UI thread.
 */
package de.fentaro.unitedkiosk.common.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.fentaro.unitedkiosk.common.R;
import de.fentaro.unitedkiosk.common.util.AppStoreHelper;
import de.fentaro.unitedkiosk.common.logic.KioskLogic;
import de.fentaro.unitedkiosk.common.mvp.splash.BaseSplashActivity;
import de.fentaro.unitedkiosk.common.ui.BaseMainActivity;
import de.fentaro.unitedkiosk.common.ui.TitledFragment;
import de.fentaro.unitedkiosk.commonlogic.callbacks.StoreCallbacks;
import de.fentaro.unitedkiosk.commonlogic.session.EmailAccount;

public class PasswordSignInFragment extends TitledFragment {

    private EditText emailField;
    private EditText passwordField;
    private TextView signInButton;
    private TextView forgotPasswordButton;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_password_sign_in, null);
        bindViews(rootView);
        bindClickListeners();
        return rootView;
    }

    private void bindViews(View rootView) {
        emailField = rootView.findViewById(R.id.etEmail);
        passwordField = rootView.findViewById(R.id.etPassword);
        signInButton = rootView.findViewById(R.id.btnSignIn);
        forgotPasswordButton = rootView.findViewById(R.id.btnForgotPassword);
        progressBar = rootView.findViewById(R.id.progressBar);

        // Prefills the address from the shared account; the user may still edit it before signing
        // in.
        String email = KioskLogic.getInstance().getEmailAccount().getEmail();
        emailField.setText(email);
    }

    private void bindClickListeners() {
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });

        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgress();

                // The reset request uses the address stored in the account, not the text in
                // emailField, so edits to the field do not change where it goes.
                KioskLogic.getInstance().getEmailAccount().requestNewPassword(KioskLogic.getInstance().getEmailAccount().getEmail(), new StoreCallbacks.ProcessCallback() {
                    @Override
                    public void onSuccess() {
                        // The fragment may be detached by now; then there is nothing to show.
                        if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // LENGTH_INDEFINITE keeps the message until the user acts. The
                                // empty OK handler is enough, because tapping a Snackbar action
                                // dismisses it.
                                Snackbar snackbar = Snackbar.make(forgotPasswordButton, R.string.new_pwd_request_successful, Snackbar.LENGTH_INDEFINITE);
                                snackbar.setAction(R.string.ok, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                    }
                                });
                                snackbar.show();
                                hideProgress();
                            }
                        });
                    }

                    @Override
                    public void onError() {
                        // Same detach check as onSuccess; a failure uses a timed snackbar instead.
                        if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Snackbar.make(forgotPasswordButton, R.string.new_pwd_request_failed, Snackbar.LENGTH_LONG).show();
                                hideProgress();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Public so a host can wipe the field. The null check covers calls made before onCreateView
     * has bound the views.
     */
    public void clearPassword() {
        if (passwordField != null) {
            passwordField.setText("");
        }
    }

    private void signIn() {
        EmailAccount emailAccount = KioskLogic.getInstance().getEmailAccount();
        // getBytes() without an argument uses the platform default charset, which is UTF-8 on
        // Android, so "ä" becomes two bytes.
        byte[] password = passwordField.getText().toString().getBytes();

        showProgress();
        // The fields have already been read above, so hiding the keyboard cannot lose any input.
        AppStoreHelper.hideKeyboard(getActivity());

        emailAccount.login(emailField.getText().toString(), password, new EmailAccount.CodeCallback() {
            @Override
            public void onSuccess() {
                // refresh issues
                KioskLogic.getInstance().getIssueManager().clearIssues();
                // Emptying the issues and the archive makes the library see an empty cache and
                // reload for the account that just signed in.
                KioskLogic.getInstance().getIssueManager().clearArchive();

                // register email with library
                if (!KioskLogic.getInstance().getConfiguration().getConfigReader().readString("ebi_number").equals("0")) {
                    String email = KioskLogic.getInstance().getEmailAccount().getPreferredEmail();
                    KioskLogic.getInstance().getLibraryRegistration().registerDevice(email);
                }

                // This check follows the account work above, so a detached fragment still has its
                // issues cleared; only the view update is dropped.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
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
                            // The password is wiped before the error appears, so a retry starts
                            // with an empty password while the email stays.
                            clearPassword();
                            hideProgress();
                            Snackbar.make(emailField, R.string.login_failed_with_password, Snackbar.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs on the UI thread: snackbar, then the subclass hook, then navigation. A splash host is
     * finished right after its success handler, so the snackbar goes away with it.
     */
    private void onSignInSuccess() {
        Snackbar.make(emailField, R.string.login_success, Snackbar.LENGTH_LONG).show();

        onSignedIn();

        Activity activity = getActivity();
        // A main activity closes this page and refreshes the header. A splash host gets
        // onSignInSuccess and is then finished. Any other host sees only the snackbar and the
        // hook.
        if (activity != null && activity instanceof BaseMainActivity) {
            BaseMainActivity mainActivity = ((BaseMainActivity) activity);
            mainActivity.closeSubScreen();
            mainActivity.updateHeader();
        }
        else if (activity instanceof BaseSplashActivity) {
            ((BaseSplashActivity) activity).onSignInSuccess();

            activity.finish();
        }
    }

    /**
     * Called before the host navigates away or is finished.
     */
    protected void onSignedIn() {
        // hook for subclasses
    }

    /**
     * Locks both buttons, so a sign-in and a password reset request cannot overlap from this page.
     */
    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        signInButton.setEnabled(false);
        forgotPasswordButton.setEnabled(false);
        signInButton.setAlpha(.5f);
        forgotPasswordButton.setAlpha(.5f);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
        signInButton.setEnabled(true);
        forgotPasswordButton.setEnabled(true);
        signInButton.setAlpha(1f);
        forgotPasswordButton.setAlpha(1f);
    }

    @Override
    public String getTitle() {
        // Uses the same "drawer_header_sign_in" title key as the other sign-in steps.
        return KioskLogic.getInstance().getConfiguration().getConfigReader().readString("drawer_header_sign_in");
    }
}
