/*
 * Coordinates the credential check, the stored-password login and how an issue order proceeds for
 * the issue list. startCredentialCheck and retryCredentialCheck subscribe verifySubscriber to the
 * presenter's verification. A true result chains into login(), which subscribes loginSubscriber.
 * Both observers save their Disposable in onSubscribe, so disposeSubscriptions can cancel whatever
 * is still running; the fragment calls it from onStop. Verification errors are ignored, while
 * login errors other than IOException are reported to the view.
 */
package de.fentaro.unitedkiosk.common.mvp.issuelist;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import de.fentaro.unitedkiosk.commonlogic.model.Issue;
import de.fentaro.unitedkiosk.commonlogic.service.DialogPresenter;

import java.io.IOException;

public class IssueListController {

    private IssueListContract.IssueListView view;
    private IssueListContract.IssueListPresenter presenter;

    /**
     * Set in the observers' onSubscribe and overwritten by each new subscription, so only the
     * latest one is disposed.
     */
    private Disposable verifyDisposable;
    private Disposable loginDisposable;

    IssueListController(IssueListContract.IssueListView view, IssueListContract.IssueListPresenter presenter) {
        this.view = view;
        this.presenter = presenter;
    }

    public void startCredentialCheck() {
        // subscribeOn starts the connectivity check and service call on the main thread. observeOn
        // brings callback results back to it, so view methods can be called directly.
        presenter.verifyCredentials()
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(verifySubscriber);
    }

    public void disposeSubscriptions() {
        if (verifyDisposable != null && !verifyDisposable.isDisposed()) {
            verifyDisposable.dispose();
        }

        if (loginDisposable != null && !loginDisposable.isDisposed()) {
            loginDisposable.dispose();
        }
    }


    /**
     * A single observer instance reused by every check. Its onSubscribe replaces verifyDisposable
     * each time.
     */
    private Observer<Boolean> verifySubscriber = new Observer<Boolean>() {

        @Override
        public void onNext(Boolean verified) {
            handleResult(verified);
        }

        @Override
        public void onSubscribe(Disposable disposable) {
            verifyDisposable = disposable;
        }

        @Override
        public void onError(Throwable err) {
            // nothing
        }

        @Override
        public void onComplete() {
            // nothing
        }

        public void handleResult(Boolean verified) {
            // The value comes from a boxed primitive, so it is never null here. A false result
            // ends the flow with no login and no view change.
            if (verified) {
                login();
            }
        }
    };

    private Observer<Boolean> loginSubscriber = new Observer<Boolean>() {

        @Override
        public void onNext(Boolean verified) {
            handleResult(verified);
        }

        @Override
        public void onSubscribe(Disposable disposable) {
            loginDisposable = disposable;
        }

        @Override
        public void onError(Throwable err) {
            // An IOException marks the offline case from LoginTasksImpl and shows nothing. Any
            // other error tells the view both that authentication is needed and that the password
            // login failed.
            if(!(err instanceof IOException)) {
                view.showAuthRequired();
                view.showLoginFailed();
            }
        }

        @Override
        public void onComplete() {
            // nothing
        }

        public void handleResult(Boolean successful) {
            // nothing
        }
    };

    void retryCredentialCheck() {
        // Same chain as startCredentialCheck; called from the fragment's retry button and from
        // reloadIssues.
        presenter.verifyCredentials()
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(verifySubscriber);
    }

    void tryOrderIssue(final Issue issue) {
        // When the presenter allows the issue outright, it is ordered at once. Otherwise the user
        // confirms first: yes orders the issue, no reports the cancellation to the view.
        if (presenter.isReprovidable(issue)) {
            view.orderIssue(issue);
        } else {
            presenter.showReprovideConfirmation(
                    new DialogPresenter.DialogAction() {
                        @Override
                        public void run() {
                            view.orderIssue(issue);
                        }
                    },
                    new DialogPresenter.DialogAction() {
                        @Override
                        public void run() {
                            view.onReprovideCancelled();
                        }
                    });
        }
    }

    /**
     * Reached only from a true verification result, so a login is attempted only for an account
     * the store has confirmed.
     */
    private void login() {
        presenter.loginWithStoredPassword()
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loginSubscriber);
    }
}
