/*
 * Connects a SyncService to stored issue download states and to the listeners interested in them.
 * The constructor registers the manager as the service's sync listener. After each finished sync
 * it reads all states from the DownloadStateStore, keys them by issue id and passes that map to
 * every registered IssueDownloadListener. cleanUpStates and clearPdf clear the PDF file name on
 * issues whose download did not finish or whose file was deleted.
 */
package de.fentaro.unitedkiosk.commonlogic.session;

import de.fentaro.unitedkiosk.commonlogic.callbacks.DownloadStateStore;
import de.fentaro.unitedkiosk.commonlogic.callbacks.IssueRepository;
import de.fentaro.unitedkiosk.commonlogic.entity.IssueDownloadState;
import de.fentaro.unitedkiosk.commonlogic.model.Issue;
import de.fentaro.unitedkiosk.commonlogic.service.IssueStore;
import de.fentaro.unitedkiosk.commonlogic.service.SyncService;
import de.fentaro.unitedkiosk.commonlogic.service.SyncService.SyncListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IssueDownloadManager implements SyncListener {

    private final DownloadStateStore downloadRepository;
	private final IssueRepository issueRepository;
	private final SyncService downloadService;
    private final IssueStore pdfStorage;
	
	private List<IssueDownloadListener> listeners = new ArrayList<>();
	
	public IssueDownloadManager(final DownloadStateStore downloadRepository, final IssueRepository issueRepository,
			final SyncService downloadService, IssueStore pdfStorage) {
		this.downloadRepository = downloadRepository;
		this.issueRepository = issueRepository;
		this.downloadService = downloadService;
        this.pdfStorage = pdfStorage;
        // Registering here, before any startDownloads call on this manager, lets onSyncFinished
        // see the syncs that follow.
        downloadService.addSyncListener(this);
	}
	
	public void addListener(final IssueDownloadListener listener) {
		// Duplicate registrations are ignored, so a listener gets one callback per sync.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	public void removeListener(final IssueDownloadListener listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}
	
	public void startDownloads() {
		downloadService.start();
	}
	
	public void stopDownloads() {
		downloadService.stop();
	}
	
	public void saveDownloadState(final IssueDownloadState state) {
		downloadRepository.updateDownloadState(state);
	}
	
	public void cleanUpStates() {
		final List<IssueDownloadState> downloadStates = downloadRepository.getDownloadStates();
		final List<Issue> issues = issueRepository.getAllIssues();

        // Every stored state is deleted. Example: a state at progress 0.4 first sets its issue's
        // PDF file name to null and saves the issue; a state at 1.0 is only deleted.
        for (int i = 0, size = downloadStates.size(); i < size; i++) {
			final IssueDownloadState downloadState = downloadStates.get(i);
			
			// unfinished downloads lose their partial PDF reference
			if (downloadState.getProgress() < 1.0) {
				final Issue currentIssue = findIssue(issues, downloadState.getIssueId());
				
				// A state whose issue id matches no stored issue is still removed below.
				if (currentIssue != null) {
					currentIssue.setPdfFileName(null);
					issueRepository.saveIssue(currentIssue);
				}
			}
			
			removeDownloadState(downloadState);
		}
	}
	
	private Issue findIssue(final List<Issue> issues, final String issueId) {
        for (int i = 0, size = issues.size(); i < size; i++) {
            // The state's issue id is the receiver of equals, so an issue with a null id simply
            // does not match.
            if (issueId.equals(issues.get(i).getId())) {
                return issues.get(i);
            }
        }
		return null;
	}
	
	public List<IssueDownloadState> getDownloadStates() {
		return downloadRepository.getDownloadStates();
	}
	
	public int removeDownloadState(final IssueDownloadState state) {
		return downloadRepository.deleteDownloadState(state);
	}

	@Override
	public void onSyncFinished() {
		final Map<String, IssueDownloadState> statesMap = toStateMap(getDownloadStates());
		notifyListeners(statesMap);
	}
	
	public void notifyListeners(final Map<String, IssueDownloadState> downloadStates) {
		for (final IssueDownloadListener listener : listeners) {
			listener.onDownloadStatesChanged(downloadStates);
		}
	}
	
	public Map<String, IssueDownloadState> toStateMap(final List<IssueDownloadState> downloadStates) {
		// States that share an issue id collapse to the last one in list order.
		final Map<String, IssueDownloadState> map = new HashMap<>();
		for (int i = 0, size = downloadStates.size(); i < size; i++) {
			final IssueDownloadState downloadState = downloadStates.get(i);
			map.put(downloadState.getIssueId(), downloadState);
		}
		return map;
	}

	public void clearPdf(final Issue issue) {
        // The file is deleted while the issue still carries its PDF file name; the name is cleared
        // and saved only afterwards.
        pdfStorage.deletePdfFile(issue.getEbiNr(), issue.getPdfFileName());
		issue.setPdfFileName(null);
		issueRepository.saveIssue(issue);
	}

	public boolean isLibraryInstalled() {
        return issueRepository.isLibraryInstalled();
	}

	public interface IssueDownloadListener {
		void onDownloadStatesChanged(final Map<String, IssueDownloadState> downloadStates);
	}
}
