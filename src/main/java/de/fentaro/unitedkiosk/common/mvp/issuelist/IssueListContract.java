/*
 * Contract between the issue list screen and its presenter. The view is told about auth and
 * ordering outcomes. The presenter adds a reprovide check and a confirmation dialog to the two
 * auth tasks.
 */
package de.fentaro.unitedkiosk.common.mvp.issuelist;

import de.fentaro.unitedkiosk.common.mvp.AuthTasks;
import de.fentaro.unitedkiosk.commonlogic.model.Issue;
import de.fentaro.unitedkiosk.commonlogic.service.DialogPresenter;

public interface IssueListContract {


    interface IssueListView {

        void showAuthRequired();

        void orderIssue(Issue issue);

        void showLoginFailed();

        void onReprovideCancelled();
    }

    interface IssueListPresenter extends AuthTasks {

        boolean isReprovidable(Issue issue);

        void showReprovideConfirmation(DialogPresenter.DialogAction yes, DialogPresenter.DialogAction no);
    }

}
