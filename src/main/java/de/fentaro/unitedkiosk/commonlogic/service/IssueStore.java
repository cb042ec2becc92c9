package de.fentaro.unitedkiosk.commonlogic.service;

import de.fentaro.unitedkiosk.commonlogic.model.Issue;

/**
 * Local storage of issues, keyed by issue id.
 */
public interface IssueStore {
    long getIssueSize(int issueId);
    String getIssuePath(Issue data);
    void clearAll();
    void storeIssue(int issueId, String reference);
    void storeEntry(String reference, String libraryIdProvider);
    boolean hasEntry(String libraryIdProvider);
    void deleteIssue(int issueId);
}
