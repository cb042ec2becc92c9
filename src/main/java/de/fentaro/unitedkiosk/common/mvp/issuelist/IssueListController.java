package de.fentaro.unitedkiosk.common.mvp.issuelist;

import a.a.g;

import de.fentaro.unitedkiosk.commonlogic.model.Issue;
import de.fentaro.unitedkiosk.commonlogic.service.DialogPresenter;

import java.io.IOException;

/**
 * Chains credential verification into stored-password login and keeps the subscriptions so they
 * can be disposed together.
 */
public class IssueListController {

    private IssueListContract.IssueListView view;
    private IssueListContract.IssueListPresenter presenter;

    /**
     * Set when a subscription starts; only the latest one is kept, so an earlier one is replaced
     * and can no longer be disposed here.
     */
    private a.a.b.a_2 verifyDisposable;
    private a.a.b.a_2 loginDisposable;

    IssueListController(IssueListContract.IssueListView view, IssueListContract.IssueListPresenter presenter) {
        this.view = view;
        this.presenter = presenter;
    }

    public void startCredentialCheck() {
        presenter.verifyCredentials()
                .a(a.a.a.b.a_2.a())
                .b(a.a.a.b.a_2.a())
                .a(verifySubscriber);
    }

    /**
     * Must be called when the screen stops, or callbacks may reach a view that is gone.
     */
    public void disposeSubscriptions() {
        if (verifyDisposable != null && !verifyDisposable.b()) {
            verifyDisposable.a();
        }

        if (loginDisposable != null && !loginDisposable.b()) {
            loginDisposable.a();
        }
    }


    private g<Boolean> verifySubscriber = new g<Boolean>() {

        @Override
        public void a_(Boolean verified) {
            handleResult(verified);
        }

        @Override
        public void a(a.a.b.a_2 disposable) {
            verifyDisposable = disposable;
        }

        // Verification errors, including being offline, are ignored on purpose and leave the
        // screen unchanged.
        @Override
        public void a(Throwable err) {
            // nothing
        }

        @Override
        public void e_() {
            // nothing
        }

        public void handleResult(Boolean verified) {
            // Only a true verification starts login; false does nothing.
            if (verified) {
                login();
            }
        }
    };

    private g<Boolean> loginSubscriber = new g<Boolean>() {

        @Override
        public void a_(Boolean verified) {
            handleResult(verified);
        }

        @Override
        public void a(a.a.b.a_2 disposable) {
            loginDisposable = disposable;
        }

        // Being offline is not reported as a failed login, since the connection listener already
        // tells the user.
        @Override
        public void a(Throwable err) {
            if(!(err instanceof IOException)) {
                view.showAuthRequired();
                view.showLoginFailed();
            }
        }

        @Override
        public void e_() {
            // nothing
        }

        public void handleResult(Boolean successful) {
            // nothing
        }
    };

    /**
     * Same chain as the first check; used after a retry or a reload.
     */
    void retryCredentialCheck() {
        presenter.verifyCredentials()
                .a(a.a.a.b.a_2.a())
                .b(a.a.a.b.a_2.a())
                .a(verifySubscriber);
    }

    void tryOrderIssue(final Issue issue) {
        // Orders at once when allowed; otherwise the user must confirm in a dialog first.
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

    private void login() {
        presenter.loginWithStoredPassword()
                .a(a.a.a.b.a_2.a())
                .b(a.a.a.b.a_2.a())
                .a(loginSubscriber);
    }
}
