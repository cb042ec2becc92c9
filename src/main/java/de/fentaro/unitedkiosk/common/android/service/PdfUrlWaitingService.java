/*
 * Tracks issues through a single IssueSyncThread. A start request that arrives while that thread
 * is still running adds its issue ID to it; otherwise a new thread is started with the request's
 * shop flag. When an issue is reported as sent, the service broadcasts ACTION_PDF_AVAILABLE with
 * its ID and has the IssueManager resolve it.
 */
package de.fentaro.unitedkiosk.common.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import de.fentaro.unitedkiosk.common.logic.KioskLogic;
import de.fentaro.unitedkiosk.commonlogic.model.Issue;
import de.fentaro.unitedkiosk.commonlogic.session.IssueManager;

public class PdfUrlWaitingService extends Service implements IssueSyncThread.IssueSentListener {
	
	public static Intent createWaitingIntent(Context ctx, String issueId, boolean shop) {
		Intent out = new Intent(ctx, PdfUrlWaitingService.class);
		out.putExtra("issue_id", issueId);
		out.putExtra("shop", shop);
		return out;
	}

	private IssueSyncThread waitingTask;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// Extras are read without a null check, so every start intent must carry them.
		handleStart(intent.getExtras());

		return START_NOT_STICKY;
	}

	private void handleStart(Bundle extras) {
		String requestedIssueId = extras.getString("issue_id");
		
		if (waitingTask != null && !waitingTask.isDone()) {
			// This request's shop flag is not used, since the running thread keeps the one it
			// started with.
			waitingTask.addPendingId(requestedIssueId);
		} else {
			// start new thread
			boolean fromStore = extras.getBoolean("shop");
			waitingTask = new IssueSyncThread(requestedIssueId, fromStore, this);
			waitingTask.start();
		}
	}

	@Override
	public void onIssueSent(String issueId) {
		Intent broadcastIntent = new Intent("ACTION_PDF_AVAILABLE");
		broadcastIntent.putExtra("issue_id", issueId);
		sendBroadcast(broadcastIntent);

		KioskLogic kiosk = KioskLogic.getInstance();
		IssueManager issueManager = kiosk.getIssueManager();
		Issue justSentIssue = issueManager.findIssueById(issueId);
		// An issue unknown to the IssueManager is only broadcast, not resolved.
		if (justSentIssue != null) {
			issueManager.resolveIssue(justSentIssue);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
