package de.fentaro.unitedkiosk.commonlogic.service;

import de.fentaro.unitedkiosk.commonlogic.entity.SubscriptionList;
import de.fentaro.unitedkiosk.commonlogic.model.Issue;

import java.io.File;

/**
 * Hands issues to the reader app or to an external PDF app.
 */
public interface IssueDownloader {
    void showOpenIssueNotification(Issue issue, String fileUri);
    void openInReader(Issue issue, String fileUri, SubscriptionList subscriptions);
    void openWithExternalApp(File file, String applicationId);
    boolean isReaderInstalled();
}
