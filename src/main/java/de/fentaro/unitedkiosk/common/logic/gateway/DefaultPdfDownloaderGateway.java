/*
 * Connects issue actions to Android services and broadcasts. It starts the URL waiting service,
 * starts the download service for a full or preview PDF, and judges whether a stored PDF is
 * complete by comparing its length with the expected size. As a BroadcastReceiver, it relays
 * ACTION_PDF_AVAILABLE intents to the registered handlers.
 */
package de.fentaro.unitedkiosk.common.logic.gateway;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.fentaro.unitedkiosk.common.android.service.PdfDownloaderService;
import de.fentaro.unitedkiosk.common.android.service.PdfUrlWaitingService;
import de.fentaro.unitedkiosk.commonlogic.callbacks.IssueActionCallbacks;
import de.fentaro.unitedkiosk.commonlogic.model.Issue;
import de.fentaro.unitedkiosk.commonlogic.service.IssueStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class DefaultPdfDownloaderGateway extends BroadcastReceiver implements IssueActionCallbacks {

    /**
     * Handlers receive the issue id from onReceive. Duplicates are rejected by equals, so a
     * handler is called at most once for each broadcast.
     */
    private final List<ErrorMessageCallback> listeners = new ArrayList<>();
    private IssueStore fileStorage;
    private Context context;

    public DefaultPdfDownloaderGateway(Context context, IssueStore fileStorage) {
        this.context = context;
        this.fileStorage = fileStorage;
    }

    @Override
    public void setErrorHandler(ErrorMessageCallback listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeErrorHandler(ErrorMessageCallback listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    @Override
    public void notifyResult(boolean isPreview, String issueId) {
        // Only starts PdfUrlWaitingService; the outcome arrives later as a broadcast through
        // onReceive.
        context.startService(PdfUrlWaitingService.createWaitingIntent(context, issueId, isPreview));
    }

    @Override
    public void applyIssueChange(Issue issueContentResolver, String issuePath, boolean isPreview) {
        // A preview download always starts, using the teaser URL and file name. A full download
        // starts only when a PDF URL is known. The title reads "<year>/<number>", with " preview"
        // appended for previews.
        if (isPreview || issueContentResolver.getPdfUrl() != null) {
            context.startService(PdfDownloaderService.createDownloadIntent(context,
                    issueContentResolver.getId(),
                    isPreview ? issueContentResolver.getTeaserPdf() : issueContentResolver.getPdfUrl(),
                    issuePath,
                    issueContentResolver.getYear()
                            + "/"
                            + issueContentResolver.valueOfNumber()
                            + (isPreview ? " preview" : ""),
                    isPreview,
                    isPreview ? issueContentResolver.getTeaserPdfFileName() : issueContentResolver.createDefaultFileName()));
        }
    }

    @Override
    public boolean isIssueAllowed(Issue issueData, boolean isPreview) {
        String issuePath = fileStorage.getIssuePath(issueData);
        String fileName = isPreview
                ? issueData.getTeaserPdfFileName()
                : issueData.getPdfFileName();
        String fullPath = issuePath
                + File.separator
                + fileName;
        // The file name must be non-null and non-empty, and the file must exist; otherwise the
        // issue is not allowed.
        if (fileName != null && !fileName.isEmpty() && fileStorage.fileExists(fullPath)) {
            File issue = new File(fullPath);
            long issueSize = issueData.getPdfSize();
            // A size of -1 means it is unknown. It is then taken from the first line of a
            // "<path>_size" stamp file and stored back on the issue for later calls.
            if (issueSize == -1) {
                // Is this file complete yet?
                File stamp = new File(fullPath + "_size");
                if (stamp.exists()) {
                    String issueSizeStr;
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(stamp)))) {
                        issueSizeStr = reader.readLine();
                        if (issueSizeStr != null && !issueSizeStr.isEmpty()) {
                            // Only IOException is caught here; a non-numeric line propagates as
                            // NumberFormatException.
                            issueSize = Long.parseLong(issueSizeStr);
                            issueData.setPdfSize(issueSize);
                        }
                    } catch (IOException ex) {
                        // Ignored
                    }
                }
            }
            // If the size is still -1 because there is no stamp, this is false, since a file
            // length is never negative. Example: a stamp of "1048576" and a file of 1048576 bytes
            // give true.
            return issueSize == issue.length();
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents with other actions are ignored. Each registered handler receives the "issue_id"
        // extra, which may be null.
        if (intent.getAction().equals("ACTION_PDF_AVAILABLE")) {
            String issueId = intent.getStringExtra("issue_id");
            for (ErrorMessageCallback listener : listeners) {
                listener.onMessage(issueId);
            }
        }
    }
}
