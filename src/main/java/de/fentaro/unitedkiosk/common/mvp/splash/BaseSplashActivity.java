/*
 * Shows the splash screen while a presenter checks stored credentials, then either hands off to
 * the main screen or hosts a password sign-in form. onCreate builds a LoginTasksImpl from the
 * KioskLogic singleton's key store, storage callbacks, account, settings and connection checker,
 * wraps it in a SplashPresenter and shows the loading layer. The check starts in onStart and its
 * subscriptions are disposed in onStop, so it runs again each time the activity becomes visible.
 * Subclasses supply openMainScreen and onSignInSuccess.
 */
package de.fentaro.unitedkiosk.common.mvp.splash;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import de.fentaro.unitedkiosk.common.R;
import de.fentaro.unitedkiosk.common.logic.KioskLogic;
import de.fentaro.unitedkiosk.common.mvp.LoginTasksImpl;
import de.fentaro.unitedkiosk.common.ui.fragment.PasswordSignInFragment;

public abstract class BaseSplashActivity extends AppCompatActivity implements SplashContract.SplashView {

    private View loadingLayout;

    private SplashPresenter presenter;
    private PasswordSignInFragment signInFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        loadingLayout = findViewById(R.id.layoutLoading);
        final LoginTasksImpl auth = new LoginTasksImpl(KioskLogic.getInstance().getServices().getCryptoKeyStore(),
                KioskLogic.getInstance().getStorage().getStoreCallbacks(), KioskLogic.getInstance().getAccount(),
                KioskLogic.getInstance().getServices().getSettings(),
                KioskLogic.getInstance().getServices().getConnectionChecker());
        presenter = new SplashPresenter(this, auth);
        presenter.displayLoading();
    }

    @Override
    protected void onStart() {
        super.onStart();
        presenter.startAuthCheck();
    }

    @Override
    protected void onStop() {
        super.onStop();
        presenter.stop();
    }

    @Override
    public void showLogin() {
        // The sign-in fragment is created and placed in the container only on the first call;
        // later calls, such as after a failed login, reuse it and just empty its password field.
        if (signInFragment == null) {
            // add fragment
            signInFragment = new PasswordSignInFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.layoutContainer, signInFragment)
                    .commit();
        }
        signInFragment.clearPassword();
    }

    @Override
    public void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
    }

    @Override
    public void showLoginFailed() {
        // The snackbar anchors on the loading layout, which stays in the view hierarchy even while
        // hidden.
        Snackbar.make(loadingLayout, R.string.login_failed_with_password, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Called by the hosted password sign-in fragment after a successful sign-in.
     */
    public abstract void onSignInSuccess();
}
