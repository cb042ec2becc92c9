/*
 * Runs the startup authentication flow: it first verifies stored credentials and, if they are
 * valid, logs in with the stored password, reporting each outcome to the view. Both steps are
 * RxJava streams observed on the Android main thread. Each observer saves its Disposable in
 * onSubscribe so that stop can cancel whichever step is still running.
 */
package de.fentaro.unitedkiosk.common.mvp.splash;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import de.fentaro.unitedkiosk.common.mvp.AuthTasks;

public class SplashPresenter {

    private SplashContract.SplashView view;
    private AuthTasks interactor;

    private Disposable verifyDisposable;
    private Disposable loginDisposable;

    private Observer<Boolean> verifyObserver = new Observer<Boolean>() {
        @Override
        public void onNext(Boolean verified) {
            handleResult(verified);
        }

        @Override
        public void onSubscribe(Disposable d) {
            verifyDisposable = d;
        }

        public void handleResult(Boolean valid) {
            // A true result chains into the stored-password login; false goes straight to the main
            // screen.
            if (valid) {
                login();
            } else {
                view.openMainScreen();
            }
        }

        // A failed verification is not fatal: loading is hidden and the main screen opens anyway.
        @Override
        public void onError(Throwable e) {
            view.hideLoading();
            view.openMainScreen();
        }

        @Override
        public void onComplete() {

        }
    };

    private Observer<Boolean> loginObserver = new Observer<Boolean>() {
        @Override
        public void onNext(Boolean success) {
            handleResult(success);
        }

        @Override
        public void onSubscribe(Disposable d) {
            loginDisposable = d;
        }

        // A failed login falls back to the sign-in form and tells the user that it failed.
        @Override
        public void onError(Throwable e) {
            view.hideLoading();
            view.showLogin();
            view.showLoginFailed();
        }

        // Success is signalled by completion, not by the emitted value, which handleResult
        // ignores.
        @Override
        public void onComplete() {
            view.openMainScreen();
        }

        public void handleResult(Boolean success) {
        }
    };

    SplashPresenter(SplashContract.SplashView view, AuthTasks authTasks) {
        this.view = view;
        this.interactor = authTasks;
    }

    public void startAuthCheck() {
        interactor.verifyCredentials()
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(verifyObserver);
    }

    /**
     * Either disposable may still be null if its step never subscribed, for example when stop runs
     * before startAuthCheck or when verification never led to login.
     */
    public void stop() {
        if (verifyDisposable != null && !verifyDisposable.isDisposed()) {
            verifyDisposable.dispose();
        }
        if (loginDisposable != null && !loginDisposable.isDisposed()) {
            loginDisposable.dispose();
        }
    }

    void displayLoading() {
        view.showLoading();
    }

    private void login() {
        interactor.loginWithStoredPassword()
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loginObserver);
    }
}
