/*
 * Starts a target given its package, activity name, action and data.
 */
package de.fentaro.unitedkiosk.commonlogic.service;

public interface ActivityLauncher<Activity> {
    void launch(Activity activity, String packageName, String activityName, String action, String data);
}
