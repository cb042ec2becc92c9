/*
 * Stores and queries issues, looking them up by email, by ebiNr or by both, and deleting the
 * issues of one ebiNr.
 */
package de.fentaro.unitedkiosk.commonlogic.callbacks;

import de.fentaro.unitedkiosk.commonlogic.model.Issue;

import java.util.List;

public interface IssueRepository {
    Issue findIssue(String email, int ebiNr, int year, String number);

    List<Issue> getAllIssues();

    void saveIssue(Issue issue);

    List<Issue> getIssuesByEmails(List<String> emails);

    void setUserEmail(String email);

    List<Issue> getIssuesByEbiNr(int ebiNr);

    boolean isLibraryInstalled();

    int deleteIssues(int ebiNr);

    List<Issue> getIssuesByEbiNr(int ebiNr, List<String> emails);

}
