/*
 * Checks whether an issue is allowed, applies changes to it and reports results, with an
 * ErrorMessageCallback that is set and later removed by the same instance.
 */
package de.fentaro.unitedkiosk.commonlogic.callbacks;

import de.fentaro.unitedkiosk.commonlogic.model.Issue;

public interface IssueActionCallbacks {
    interface ErrorMessageCallback {
        void onMessage(String issue);
    }

    boolean isIssueAllowed(Issue issue, boolean intentFilterDisabled);

    void setErrorHandler(ErrorMessageCallback issueMessageHandler);

    void applyIssueChange(Issue content, String card, boolean lock);

    void notifyResult(boolean test, String leaf);

    void removeErrorHandler(ErrorMessageCallback update);
}
