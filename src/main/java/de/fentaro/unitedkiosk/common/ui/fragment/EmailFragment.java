/*
 * First sign-in step: checks the typed address, then asks the shared email account to begin an
 * email change. The callback's isNew flag picks the next page, which replaces this one in a
 * BaseMainActivity. When the page resumes, the field takes focus and the soft keyboard opens.
 * While a request runs, the send button is disabled, and callback results are posted to the UI
 * thread before any view is touched.
 */
package de.fentaro.unitedkiosk.common.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.fentaro.unitedkiosk.common.R;
import de.fentaro.unitedkiosk.common.util.AppStoreHelper;
import de.fentaro.unitedkiosk.common.logic.KioskLogic;
import de.fentaro.unitedkiosk.common.ui.BaseMainActivity;
import de.fentaro.unitedkiosk.common.ui.TitledFragment;
import de.fentaro.unitedkiosk.commonlogic.session.EmailAccount;

public class EmailFragment extends TitledFragment {

    private EditText emailField;
    private TextView sendEmailButton;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_email, null);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus is requested first because the input method shows the keyboard only for the view
        // that holds focus.
        emailField.requestFocus();
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(emailField, 0);
    }

    private void bindViews(View rootView) {
        emailField = rootView.findViewById(R.id.etEmail);
        sendEmailButton = rootView.findViewById(R.id.btnEnterEmail);
        progressBar = rootView.findViewById(R.id.progressBar);

        sendEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden on every click, even when validation then fails and only
                // a snackbar appears.
                AppStoreHelper.hideKeyboard(getActivity());

                if (isEmailValid()) {
                    sendEmail();
                } else {
                    Snackbar.make(emailField, R.string.login_failed_invalid_email, Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    private boolean isEmailValid() {
        String email = emailField.getText().toString();
        // The empty check runs before the pattern. matches() must cover the whole text, so an
        // otherwise valid address with a trailing space is rejected.
        return !email.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private void sendEmail() {
        final EmailAccount emailAccount = KioskLogic.getInstance().getEmailAccount();

        showProgress();

        // The field is read again at send time. Validation ran on the same click, so the value
        // sent is the one that was just checked.
        emailAccount.beginEmailChange(emailField.getText().toString(), new EmailAccount.EmailChangeCallback() {
            @Override
            public void onResult(boolean isNew) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                        }
                    });
                }

                // Called outside the UI-thread post and even when the activity is gone;
                // showResultScreen checks the activity itself and posts only the page switch.
                showResultScreen(isNew);
            }

            @Override
            public void onError() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                            Snackbar.make(emailField, R.string.login_failed_sending_email, Snackbar.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * A new address leads to the password sign-in page, a known one to the code sign-in page; the
     * fragment is built on the calling thread and only shown on the UI thread.
     */
    private void showResultScreen(boolean isNewEmail) {
        final Activity activity = getActivity();

        if (activity != null && activity instanceof BaseMainActivity) {
            final TitledFragment fragment = isNewEmail ? ((BaseMainActivity) activity).createPasswordSignInFragment() : ((BaseMainActivity) activity).createCodeSignInFragment();

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((BaseMainActivity) activity).showPage(fragment);
                }
            });
        }
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        // Only the single button is locked; the email field stays editable while the request runs.
        sendEmailButton.setEnabled(false);
        sendEmailButton.setAlpha(.5f);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
        sendEmailButton.setEnabled(true);
        sendEmailButton.setAlpha(1f);
    }

    @Override
    public String getTitle() {
        // Shares the "drawer_header_sign_in" title key with the sign-in pages, so every step of
        // the flow carries the same title.
        return KioskLogic.getInstance().getConfiguration().getConfigReader().readString("drawer_header_sign_in");
    }
}
