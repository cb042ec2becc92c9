/*
 * Polls the issue manager until every pending issue id appears with status PROVIDED in a loaded
 * issue list. For each matching id it merges the issue into the local list and notifies an
 * IssueSentListener. run() registers syncCallback and then repeats loadIssues rounds. The callback
 * clears requestPending, and on success hands the list to applySyncedIssues, which drains
 * pendingIds. The loop ends only when pendingIds is empty, either by matches or because ten errors
 * cleared it.
 */
package de.fentaro.unitedkiosk.common.android.service;

import de.fentaro.unitedkiosk.common.logic.KioskLogic;
import de.fentaro.unitedkiosk.commonlogic.callbacks.IssueCallbacks.IssueErrorReason;
import de.fentaro.unitedkiosk.commonlogic.session.IssueManager;
import de.fentaro.unitedkiosk.commonlogic.session.IssueManager.IssueListCallback;
import de.fentaro.unitedkiosk.commonlogic.model.Issue;

import java.util.ArrayList;
import java.util.List;

/**
 * Wait for the client to return an issues list which contains
 * one or more issues as PROVIDED. Stop waiting and
 * send that issues "back" to the issue manager.
 */
public class IssueSyncThread extends Thread {
	
	public interface IssueSentListener {
		public void onIssueSent(String id);
	}

	private boolean fromStore;
	private IssueSentListener sentListener;
	private List<String> pendingIds = new ArrayList<String>();
	private boolean requestPending;
	/**
	 * Only error responses use up retries; successful lists that never show an id as PROVIDED keep
	 * the loop polling.
	 */
	private int retriesLeft = 10;

	public IssueSyncThread(String id, boolean fromStore, IssueSentListener sentListener) {
		this.sentListener = sentListener;
		this.fromStore = fromStore;
		addPendingId(id);
	}
	
	public void addPendingId(String id) {
		// Duplicate ids are ignored, so an id is matched and reported at most once.
		if(!pendingIds.contains(id)) {
			pendingIds.add(id);
		}
	}
	
	@Override
	public void run() {

		final IssueManager issueManager = KioskLogic.getInstance().getIssueManager();
		issueManager.addListener(syncCallback);
		
		while (!pendingIds.isEmpty()) {

			int checks = 2;
			this.requestPending = true;
			issueManager.loadIssues(KioskLogic.getInstance().getEmailAccount().getEmailAddresses(), syncCallback);
			
			// Sleeps in 2-second steps while the request is pending, then once more after it
			// clears (checks drops 2 to 1, sleep, 1 to 0, exit). Each round therefore waits at
			// least 2 seconds.
			while (requestPending || --checks > 0) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		issueManager.removeListener(syncCallback);
	}
	
	/**
	 * Check if the issue has been sent as provided and
	 * the status has been resolved in the issue manager.
	 */
	public boolean isDone() {
		return pendingIds.isEmpty();
	}
	
	private final IssueListCallback syncCallback = new IssueListCallback() {
		
		@Override
		public void onIssues(List<Issue> issues, boolean first) {
			applySyncedIssues(issues);
			requestPending = false;
		}
		
		@Override
		public void onError(IssueErrorReason reason) {
			requestPending = false;
			retriesLeft--;
			// Running out of retries empties the pending list, which ends run() without notifying
			// the listener for the dropped ids.
			if(retriesLeft <= 0) {
				pendingIds.clear();
			}
		}
	};
	
	private void applySyncedIssues(List<Issue> fromClient) {

		int count = fromClient.size();
		// Walks pending ids from the end and handles only the first PROVIDED match before
		// recursing over the whole list. With pending [a, b] both provided, b is handled and
		// removed, then the recursive call handles a and the list is empty.
		for (int j = pendingIds.size() - 1; j >= 0; j--) {
			for (int i = 0; i < count; i++) {
				
				Issue fromClientIssue = fromClient.get(i);
				String id = fromClientIssue.getId();
				if(id.equals(pendingIds.get(j)) && fromClientIssue.getStatus().equals(Issue.Status.PROVIDED)) {

					List<Issue> localIssues = 
							(fromStore ? KioskLogic.getInstance().getIssueManager().getArchiveIssues():
								KioskLogic.getInstance().getIssueManager().getIssues());
					
					// indexOf relies on Issue.equals to locate the local copy in the archive list
					// (store) or the current list.
					int found = localIssues.indexOf(fromClientIssue);
					if(found != -1) {	// Only merge and resolve if it is part of the control clients issues
						
						Issue localIssue = localIssues.get(found);
						
						if(fromStore) {
							// Store issues keep the locally known currency and localized price,
							// because the incoming issue replaces the local entry.
							fromClientIssue.setPriceCurrency(localIssue.getPriceCurrency());
							fromClientIssue.setLocalizedPrice(localIssue.getLocalizedPrice());
						}
						
						localIssues.set(found, fromClientIssue);
						KioskLogic.getInstance().getIssueManager().resolveIssue(fromClientIssue);
					}
					
					// The listener is told even when the issue is absent from the local list, so
					// nothing is merged in that case.
					sentListener.onIssueSent(id);
					
					if(j < pendingIds.size()) {
						pendingIds.remove(j);
					}

					if(!pendingIds.isEmpty()) {
						applySyncedIssues(fromClient);
					}
					return;
				}
			}
		}
	}
}
