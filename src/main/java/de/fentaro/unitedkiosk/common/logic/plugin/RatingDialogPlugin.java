/*
 * Shows the app-rating dialogs as AlertDialogs. Each interface method casts its untyped context to
 * an Activity and forwards to a public helper. The helpers fill title, message and button labels
 * from string resources and all end in showDialogWithButtons, which wires each button to its
 * DialogAction and passes the builder to AppStoreHelper.applyDialogFont. The positive button runs
 * the first action and the negative button the second. A neutral third button is added only for
 * the liked and back dialogs.
 */
package de.fentaro.unitedkiosk.common.logic.plugin;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import de.fentaro.unitedkiosk.common.R;
import de.fentaro.unitedkiosk.common.util.AppStoreHelper;
import de.fentaro.unitedkiosk.commonlogic.service.DialogPresenter;

public class RatingDialogPlugin implements DialogPresenter {

    @Override
    public void showCustomDialog(Object context, String title, String message, String okbtn, final DialogAction action, String noBtn, final DialogAction action2) {
        // A context that is not an Activity throws ClassCastException here, as in the other
        // interface methods.
        showInputDialog((Activity) context, title, message, okbtn, action, noBtn, action2);
    }

    @Override
    public void showNotLikedDialog(Object context, final DialogAction action, final DialogAction action2) {
        // Two-button dialog with the not-liked texts and yes/no labels.
        showConfirmDialog((Activity) context, action, action2);
    }

    @Override
    public void showLikedDialog(Object context, final DialogAction action, final DialogAction action2,  final DialogAction action3, String appName) {
        // Three-button liked dialog, with appName formatted into its message.
        showConfirmDialogWithNeutral((Activity) context, action, action2, action3, appName);
    }

    @Override
    public void showAppRatingDialog(Object context, final DialogAction action, final DialogAction action2) {
        // Two-button dialog with the app-rating texts.
        showDialog((Activity) context, action, action2);
    }

    @Override
    public void showBackDialog(Object context, final DialogAction action, final DialogAction action2,  final DialogAction action3, String appName) {
        // Same button layout as showLikedDialog, with the back texts.
        showDialogWithNeutral((Activity) context, action, action2, action3, appName);
    }

    /**
     * Uses caller-supplied texts for two buttons and adds no neutral one.
     */
    public void showInputDialog(Activity context, String title, String message, String yesButton, final DialogAction action, String noButton, final DialogAction action2) {
        showDialogWithButtons(context, title, message, yesButton, action, noButton, action2, null, null);
    }

    /**
     * This method never calls create or show itself; the finished builder goes to
     * AppStoreHelper.applyDialogFont as the last step.
     */
    private void showDialogWithButtons(Activity context, String title, String message, String posBtnTxt, final DialogAction onPosAction, String negBtnTxt, final DialogAction onNegAction, String neutBtnTxt, final DialogAction onNeutAction) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(posBtnTxt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each action runs only when its button is clicked.
                onPosAction.run();
            }
        });
        alertDialog.setNegativeButton(negBtnTxt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onNegAction.run();
            }
        });
        // A null neutral text means two buttons, and the neutral action is only used when a text
        // is given.
        if(neutBtnTxt != null) {
            alertDialog.setNeutralButton(neutBtnTxt, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onNeutAction.run();
                }
            });
        }
        AppStoreHelper.applyDialogFont(context, alertDialog);
    }

    public void showDialog(Activity context, final DialogAction action, final DialogAction action2) {
        // Positive runs action and negative runs action2, with labels from the app_rating positive
        // and negative strings.
        showInputDialog(context, context.getString(R.string.app_rating_title),
            context.getString(R.string.app_rating_message), context.getString(R.string.app_rating_positive_text), action, context.getString(R.string.app_rating_negative_text),
            action2);
    }

    /**
     * Back dialog: yes, no and maybe-later buttons, with the store name filled into the message.
     */
    public void showDialogWithNeutral(Activity context, final DialogAction action, final DialogAction action2,  final DialogAction action3, String appName) {
        showDialogWithButtons(context, context.getString(R.string.app_rating_back_title),
            context.getString(R.string.app_rating_back_message, appName), context.getString(R.string.yes), action, context.getString(R.string.no),
            action2, context.getString(R.string.app_rating_liked_maybe_later_text), action3);
    }

    /**
     * Liked variant of showDialogWithNeutral, with the same yes, no and maybe-later buttons but
     * the liked title and message.
     */
    public void showConfirmDialogWithNeutral(Activity context, final DialogAction action, final DialogAction action2,  final DialogAction action3, String appName) {
        showDialogWithButtons(context, context.getString(R.string.app_rating_liked_title),
            context.getString(R.string.app_rating_liked_message, appName), context.getString(R.string.yes), action, context.getString(R.string.no),
            action2, context.getString(R.string.app_rating_liked_maybe_later_text), action3);
    }

    public void showConfirmDialog(Activity context, final DialogAction action, final DialogAction action2) {
        // Not-liked texts with yes and no labels and no neutral button.
        showInputDialog(context, context.getString(R.string.app_rating_not_liked_title),
            context.getString(R.string.app_rating_not_liked_message),
            context.getString(R.string.yes), action, context.getString(R.string.no), action2);
    }
}
