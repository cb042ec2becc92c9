/*
 * Declares asynchronous issue operations: downloading one issue, fetching an issue list, fetching
 * title info, and loading issues from a list of strings. Each operation answers through its own
 * callback interface.
 */
package de.fentaro.unitedkiosk.commonlogic.callbacks;

import de.fentaro.unitedkiosk.commonlogic.entity.MessageResult;
import de.fentaro.unitedkiosk.commonlogic.entity.TitleInfo;
import de.fentaro.unitedkiosk.commonlogic.model.Issue;

import java.util.List;

public interface IssueCallbacks {
    interface IssueSyncCallback {
        void onIssues(List<Issue> result);
        void onError(IssueErrorReason error);
    }

    interface MessageResultCallback {
        void onResult(MessageResult result);
        void onError();
    }

    interface TitleInfoCallback {
        void onTitle(TitleInfo titleInfo);

        void onError();
    }

    interface IssueListCallback {
        void onIssues(List<Issue> issues, boolean completed);
        void onError();
    }

    /**
     * Only IssueSyncCallback passes a reason to onError; onError in the other callbacks takes no
     * argument.
     */
    enum IssueErrorReason {
        NO_EMAIL,
        NO_INTERNET,
        PARSE,
        UNKNOWN
    }

    /**
     * The parameter named issueId takes a whole Issue, not an identifier.
     */
    void downloadIssue(Issue issueId, MessageResultCallback messageResultCallback);

    void fetchIssueList(String id, int i, IssueSyncCallback issueSyncCallback);

    void fetchTitleInfo(String titleId, TitleInfoCallback titleInfoCallback);

    void loadIssues(List<String> path, int i, int i1, IssueListCallback issueListCallback);

    void loadIssuesBy(List<String> bookmarked, String title, IssueListCallback issueListCallback);
}
