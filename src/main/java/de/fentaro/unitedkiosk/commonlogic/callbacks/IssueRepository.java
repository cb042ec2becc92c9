package de.fentaro.unitedkiosk.commonlogic.callbacks;

import de.fentaro.unitedkiosk.commonlogic.model.Issue;

import java.util.List;

public interface IssueRepository {
    /**
     * The encryption key is supplied when the issue is created, so it travels with the Issue.
     */
    Issue createIssue(String id, int year, int month, String encryptionKey);

    List<Issue> getAllIssues();

    void saveIssue(Issue issue);

    List<Issue> getIssuesByIds(List<String> offlineIssues);

    void deleteIssue(String issue);

    /**
     * Paging is by page index; getIssueCount takes the same index for the size of that page.
     */
    List<Issue> getIssuesPage(int page);

    boolean isEmpty();

    int getIssueCount(int page);

    /**
     * Files are issue ids used to filter the page, in the same way as getIssuesByIds.
     */
    List<Issue> getIssuesPageFiltered(int page, List<String> Files);

}
