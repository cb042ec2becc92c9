package de.fentaro.unitedkiosk.commonlogic.service;

/**
 * Shows dialogs on a platform-specific activity type.
 */
public interface DialogPresenter<Activity> {
    void showDialog(Activity activity, DialogAction onPositive, DialogAction onNegative);
    void showDialogWithNeutral(Activity activity, DialogAction onPositive, DialogAction onNegative, DialogAction onNeutral, String neutralLabel);
    void showInputDialog(Activity activity, String title, String message, String defaultValue,
                         DialogAction onPositive, String fieldLabel, DialogAction onNegative);
    void showConfirmDialog(Activity activity, DialogAction onPositive, DialogAction onNegative);
    void showConfirmDialogWithNeutral(Activity activity, DialogAction onPositive, DialogAction onNegative, DialogAction onNeutral, String neutralLabel);

    /**
     * Code to run when a dialog button is chosen.
     */
    interface DialogAction {
        void run();
    }
}
