/*
 * Issue list presenter that inherits both auth tasks from LoginTasksImpl and adds the reprovide
 * rules. isReprovidable delegates the decision to the issue action callbacks.
 * showReprovideConfirmation reads the dialog texts by key from ConfigReader and shows a custom
 * dialog on the stored activity. The controller uses this presenter to decide whether ordering
 * needs confirmation.
 */
package de.fentaro.unitedkiosk.common.mvp.issuelist;

import android.app.Activity;

import de.fentaro.unitedkiosk.common.mvp.LoginTasksImpl;
import de.fentaro.unitedkiosk.commonlogic.callbacks.IssueActionCallbacks;
import de.fentaro.unitedkiosk.commonlogic.callbacks.StoreCallbacks;
import de.fentaro.unitedkiosk.commonlogic.model.Issue;
import de.fentaro.unitedkiosk.commonlogic.service.ConfigReader;
import de.fentaro.unitedkiosk.commonlogic.service.ConnectionChecker;
import de.fentaro.unitedkiosk.commonlogic.service.CryptoKeyStore;
import de.fentaro.unitedkiosk.commonlogic.service.DialogPresenter;
import de.fentaro.unitedkiosk.commonlogic.service.PreferenceStore;
import de.fentaro.unitedkiosk.commonlogic.session.EmailAccount;

public class IssueListPresenterImpl extends LoginTasksImpl implements IssueListContract.IssueListPresenter {

    /**
     * The dialog host, kept from construction; it is the activity the fragment had during
     * onCreate.
     */
    private Activity activity;
    private DialogPresenter<Activity> dialogs;

    private ConfigReader strings;
    private IssueActionCallbacks issueOrders;


    public IssueListPresenterImpl(Activity activity, CryptoKeyStore cipher, StoreCallbacks remoteAuth,
                                  EmailAccount credentials, PreferenceStore preferences,
                                  ConnectionChecker connectivity,
                                  DialogPresenter<Activity> dialogs,
                                  ConfigReader strings,
                                  IssueActionCallbacks issueOrders) {
        // The auth dependencies go to LoginTasksImpl unchanged; only the dialog and ordering ones
        // stay here.
        super(cipher, remoteAuth, credentials, preferences, connectivity);

        this.activity = activity;
        this.dialogs = dialogs;
        this.strings = strings;
        this.issueOrders = issueOrders;
    }


    @Override
    public boolean isReprovidable(Issue issue) {
        // The answer comes wholly from IssueActionCallbacks; true lets the controller order
        // without a dialog.
        return issueOrders.isIssueAllowed(issue, false);
    }

    @Override
    public void showReprovideConfirmation(DialogPresenter.DialogAction yes, DialogPresenter.DialogAction no) {
        // The texts are looked up by key each time the dialog is shown, so configuration changes
        // apply on the next display.
        String title = strings.readString("reprovide_confirmation_dialog_title");
        String message = strings.readString("reprovide_confirmation_dialog_text");
        String okText = strings.readString("ok");
        String cancelText = strings.readString("cancel");

        // The yes action is tied to the ok button and no to the cancel button, in that argument
        // order.
        dialogs.showCustomDialog(activity, title, message, okText, yes, cancelText, no);
    }
}
