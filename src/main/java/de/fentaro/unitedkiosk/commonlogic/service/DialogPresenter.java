/*
 * Shows several kinds of dialog on a caller-supplied object of the Activity type and reports the
 * user's choice through DialogAction callbacks. The liked and back dialogs take a third, neutral
 * action with its own label.
 */
package de.fentaro.unitedkiosk.commonlogic.service;

public interface DialogPresenter<Activity> {
    void showNotLikedDialog(Activity activity, DialogAction onPositive, DialogAction onNegative);
    void showLikedDialog(Activity activity, DialogAction onPositive, DialogAction onNegative, DialogAction onNeutral, String neutralLabel);
    void showCustomDialog(Activity activity, String title, String message, String defaultValue,
                         DialogAction onPositive, String fieldLabel, DialogAction onNegative);
    void showAppRatingDialog(Activity activity, DialogAction onPositive, DialogAction onNegative);
    void showBackDialog(Activity activity, DialogAction onPositive, DialogAction onNegative, DialogAction onNeutral, String neutralLabel);

    /**
     * Each button's reaction is a no-argument callback, so any result must be captured by the
     * implementation passed in.
     */
    interface DialogAction {
        void run();
    }
}
