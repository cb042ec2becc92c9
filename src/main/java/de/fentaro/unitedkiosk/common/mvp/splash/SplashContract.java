/*
 * Callbacks a splash presenter uses to drive loading, sign-in and navigation on its screen.
 */
package de.fentaro.unitedkiosk.common.mvp.splash;

public interface SplashContract {

    interface SplashView {

        void showLogin();

        void showLoading();

        void hideLoading();

        void showLoginFailed();

        void openMainScreen();
    }
}
