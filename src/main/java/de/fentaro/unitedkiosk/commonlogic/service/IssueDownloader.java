package de.fentaro.unitedkiosk.commonlogic.service;

import de.fentaro.unitedkiosk.commonlogic.entity.SubscriptionList;
import de.fentaro.unitedkiosk.commonlogic.model.Issue;

import java.io.File;

/**
 * Starts issue downloads and imports local files.
 */
public interface IssueDownloader {
    void startDownload(Issue issue, String outputName);
    void startSubscriptionDownload(Issue issue, String outputName, SubscriptionList subscriptions);
    void importFile(File source, String targetName);
    boolean isDownloading();
}
