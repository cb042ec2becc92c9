/*
 * Manages issue files on storage: size, path and existence lookups, deletion by issue id or by
 * number and file name, and moving library downloads.
 */
package de.fentaro.unitedkiosk.commonlogic.service;

import de.fentaro.unitedkiosk.commonlogic.model.Issue;

public interface IssueStore {
    long getIssueSize(int issueId);
    String getIssuePath(Issue data);
    void moveAllLibraryDownloads();
    void deletePdfFile(int ebiNr, String fileName);
    void moveLibraryDownloads(String downloadFolder, String issueFolder);
    boolean fileExists(String path);
    void deleteIssue(int issueId);
}
