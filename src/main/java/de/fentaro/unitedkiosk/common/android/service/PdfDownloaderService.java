/*
 * Runs PDF downloads for issues as a started foreground service. Each start request gets one
 * FileDownloader, keyed by its start ID. The static factories build the intents, and
 * onStartCommand either cancels every running download or starts a new one on a background thread.
 * Each download's DownloadCallback keeps activeDownloads and downloadStates current, passes
 * progress to the IssueDownloadManager and calls refreshServiceState. That method either refreshes
 * the shared foreground notification or stops the service once no download is left. When a
 * download completes, the full issue or its preview is opened.
 */
package de.fentaro.unitedkiosk.common.android.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import de.fentaro.unitedkiosk.common.R;
import de.fentaro.unitedkiosk.common.logic.KioskLogic;
import de.fentaro.unitedkiosk.commonlogic.entity.IssueDownloadState;
import de.fentaro.unitedkiosk.commonlogic.model.Issue;
import de.fentaro.unitedkiosk.commonlogic.session.IssueDownloadManager;
import de.fentaro.unitedkiosk.commonlogic.session.IssueManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.Period;

public class PdfDownloaderService extends Service {

	/**
	 * Same as createDownloadIntentWithNotification with -1 as notification ID, which
	 * onStartCommand treats as no notification to dismiss.
	 */
	public static Intent createDownloadIntent(Context ctx, String issueId,
			String sourceFileUrl, String targetDir, String displayName, boolean preview, String fileName) {
		return createDownloadIntentWithNotification(ctx, issueId, sourceFileUrl, targetDir, displayName, preview, -1, fileName);
	}

	public static Intent createDownloadIntentWithNotification(Context ctx, String issueId, 
			String sourceFileUrl, String targetDir, String displayName, boolean preview,
			int notificationId, String fileName) {
		// The extra keys set here are the ones onStartCommand and startDownload read back, so a
		// key renamed on one side breaks the hand-over.
		Intent out = new Intent(ctx, PdfDownloaderService.class);
		out.putExtra("issue_id", issueId);
		out.putExtra("file_url", sourceFileUrl);
		out.putExtra("file_path", targetDir);
		out.putExtra("notification_id", notificationId);
		out.putExtra("preview", preview);
		out.putExtra("file_name", fileName);
		out.putExtra("display_name", displayName);
		return out;
	}

	/**
	 * This is the target of the notification's cancel action, and an intent carrying this flag
	 * never starts a download.
	 */
	public static Intent createCancelAllIntent(Context ctx) {
		Intent out = new Intent(ctx, PdfDownloaderService.class);
		out.putExtra("cancel_all_download", true);
		return out;
	}

	/**
	 * Holds the downloads that are started and not yet finished, keyed by start ID. Its size
	 * chooses between the single-issue and the multi-issue notification text, and once it is empty
	 * the service stops.
	 */
	private Map<Integer, FileDownloader> activeDownloads = new ConcurrentHashMap<>();
	/**
	 * Holds progress per download, keyed by the ID passed to DownloadCallback.onStart. An entry
	 * exists only after onStart, and these entries feed the notification's text, progress bar and
	 * remaining time.
	 */
	private Map<Integer, DownloadEntry> downloadStates = new ConcurrentHashMap<>();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		
		// Reset on every start command, so the next notification built alerts once with high
		// priority and vibration.
		firstNotification = true;

		// An intent without extras changes nothing.
		final Bundle extras = intent.getExtras();
		if (extras != null) {
			int notificationId = extras.getInt("notification_id", -1);
			if (notificationId != -1) {
				// if a notification ID is supplied, dismiss that notification
				NotificationManagerCompat notifManager = NotificationManagerCompat.from(getApplicationContext());
				notifManager.cancel(notificationId);
			}

			if (extras.getBoolean("cancel_all_download", false)) {
				// cancel all running downloads
				for (Integer sid : activeDownloads.keySet()) {
					FileDownloader toStop = activeDownloads.get(sid);
					// Only asks each downloader to cancel; the maps are not touched here, since
					// entries leave them in the DownloadCallback handlers.
					toStop.cancel();
				}
			} else {
				// start the download in the background
				Thread starter = new Thread(new Runnable() {
					@Override
					public void run() {
						startDownload(startId, extras);
					}
				});
				// onStartCommand returns at once, and startId becomes the download's key in
				// activeDownloads.
				starter.start();
			}
		}

		// If the system kills the service, it is not recreated without a new start intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		KioskLogic.getInstance().getIssueDownloadManager().cleanUpStates();
	}

	private void startDownload(int startId, Bundle params) {
		// A missing target directory or URL ends the request silently, with nothing registered and
		// no notification.
		String targetDir = params.getString("file_path", null);
		if (targetDir == null) {
			return;
		}
		String srcUrl = params.getString("file_url", null);
		if (srcUrl == null) {
			return;
		}

		String issueId = params.getString("issue_id");

		DownloadCallback cb = new DownloadCallback(
				issueId, params.getBoolean("preview")
		);

		// file_name may be null here, while display_name falls back to a placeholder label.
		FileDownloader downloader = new FileDownloader(startId, srcUrl,
				targetDir, params.getString("file_name", null),
				params.getString("display_name", "[Unknown]"), cb);

		// Must come before refreshServiceState below, which would otherwise find the map empty and
		// stop the service.
		activeDownloads.put(startId, downloader);

		downloader.start();

		refreshServiceState();
	}

	private void updateForegroundNotification() {
		// One active download that already has a recorded state shows its issue's title, number
		// and year, and more than one shows the count. One download whose onStart has not run yet
		// leaves the notification unchanged.
		int activeCount = activeDownloads.size();
		if (activeCount == 1 && downloadStates.values().iterator().hasNext()) {
			DownloadEntry e = downloadStates.values().iterator().next();

			String issueId = e.issueId;
			Issue issue = KioskLogic.getInstance().getIssueManager().findIssueById(issueId);
			final String title;
			// Besides aborting, this cancels the single active download, so no notification is
			// shown for an issue the IssueManager no longer knows.
			if (issue == null) {
				// could not find issue - abort
				activeDownloads.values().iterator().next().cancel();
				return;
			} else if (issue.getTitle() != null) {
				title = issue.getTitle();
			} else {
				title = "";
			}

			String issueShort = getString(R.string.issue_being_downloaded, title,
					String.valueOf(issue.valueOfNumber()), String.valueOf(issue.getYear()));

			// The fixed ID 5656 makes every call replace the same foreground notification instead
			// of adding one.
			startForeground(5656, buildNotification(issueShort, averageProgress()));

		} else if (activeCount > 1) {
			startForeground(5656, buildNotification(
					getString(R.string.more_issues_being_downloaded, String.valueOf(activeCount)), averageProgress()
			));
		}
	}

	private void sendDownloadCompleted(String pdfFilePath) {
		Intent i = new Intent("de.unitedkiosk.DOWNLOAD_COMPLETED");
		i.putExtra("filePath", pdfFilePath);
		sendBroadcast(i);
	}

	private void refreshServiceState() {
		// Called after every state change, so the service stops itself as soon as the last
		// download has been removed.
		if (activeDownloads.isEmpty()) {
			stopDownloadService();
		} else {
			updateForegroundNotification();
		}
	}

	private void stopDownloadService() {
		stopForeground(true);
		stopSelf();
	}

	private Notification buildNotification(String text, int progress) {
		// Request code 5656 with FLAG_UPDATE_CURRENT reuses one PendingIntent for the cancel-all
		// action across rebuilds.
		Intent cancelAll = createCancelAllIntent(this.getApplicationContext());
		PendingIntent cancelPending = PendingIntent.getService(this.getApplicationContext(), 5656, cancelAll, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "de.unitedkiosk.notifications.default")
				.setContentTitle(text)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(buildProgressText()))
				.setSmallIcon(R.drawable.ic_download)
				.addAction(R.drawable.ic_cancel_gray_24dp, getString(R.string.notification_cancel_all), cancelPending);
		
		// Only the first notification after a start command alerts, and later progress rebuilds
		// stay silent.
		if (firstNotification) {
			builder.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setVibrate(new long[] {200, 100, 200} )
				.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
			firstNotification = false;
		}
		
		builder.setContentText(formatRemainingTime());
		
		// With -1, an indeterminate bar is drawn at 0. Values from 0 to 100 give a determinate
		// bar, and anything below -1 sets no bar.
		if (progress >= -1) {
			// no progress known yet: show an indeterminate bar
			boolean indefinite = progress == -1;
			if (progress == -1) {
				progress = 0;
			}
			builder.setProgress(100, progress, indefinite);
		}
		
		Notification fgNotif = builder.build();
		// Marks the notification as ongoing, so the user cannot swipe it away while downloads run.
		fgNotif.flags = Notification.FLAG_ONGOING_EVENT;
		
		return fgNotif;
	}

	/**
	 * Singular unit labels, largest first, matching the order of timeVals in formatRemainingTime;
	 * an "s" is appended for values above one.
	 */
	private static final String[] UNIT_NAMES = { " year", " month", " day", " hour", " minute", " second" };

	/**
	 * Shows at most the two largest non-zero units of the longest remaining time and skips zero
	 * units. For example, 5,400,000 ms becomes "1 hour 30 minutes" and 3,605,000 ms becomes "1
	 * hour 5 seconds". Zero, meaning no estimate, yields an empty text.
	 */
	private String formatRemainingTime() {
		long maxRemainingMillis = maxRemainingMillis();
		if (maxRemainingMillis != 0) {
			Period d = new Period(System.currentTimeMillis(), System.currentTimeMillis() + maxRemainingMillis);
			int[] timeVals = new int[] { d.getYears(), d.getMonths(), d.getDays(), d.getHours(), d.getMinutes(), d.getSeconds() };
			StringBuilder out = new StringBuilder(20);
			int segments = 0;
			for (int i = 0; i < UNIT_NAMES.length; i++) {
				if (timeVals[i] > 0 && segments < 2) {
					segments++;
					out.append(out.length() > 0 ? " " + timeVals[i] : timeVals[i]);
					out.append(timeVals[i] > 1 ? UNIT_NAMES[i] + "s" : UNIT_NAMES[i]);
				}
			}
			return out.toString();
		} else {
			return "";
		}
	}

	/**
	 * Integer mean of all recorded percents, where entries still at -1 count as -1: 50 and -1 give
	 * 49 / 2 = 24. When nothing is recorded it returns -1, which buildNotification shows as an
	 * indeterminate bar.
	 */
	private int averageProgress() {
		int size = downloadStates.size();
		if (size == 0) {
			return -1;
		}
		int percentSum = 0;
		for (DownloadEntry de : downloadStates.values()) {
			percentSum += de.percent;
		}
		return percentSum / size;
	}

	/**
	 * Returns the largest estimate over all downloads, or 0 when there are none; -1 only marks
	 * "not yet set" during the loop.
	 */
	private long maxRemainingMillis() {
		long largestTimeToWait = -1;
		for (DownloadEntry de : downloadStates.values()) {
			long timeToWait = de.estimateRemainingMillis();
			if (largestTimeToWait == -1 || timeToWait > largestTimeToWait) {
				largestTimeToWait = timeToWait;
			}
		}
		return largestTimeToWait == -1 ? 0 : largestTimeToWait;
	}

	/**
	 * One line per download, such as "42 % - Title", joined with newlines for the notification's
	 * expanded text.
	 */
	private String buildProgressText() {
		StringBuilder sb = new StringBuilder();
		for (DownloadEntry de : downloadStates.values()) {
			if (!sb.toString().equals("")) {
				sb.append('\n');
			}
			sb.append(String.format(Locale.getDefault(), "%d %% - %s", de.percent, de.title));
		}
		return sb.toString();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Set by onStartCommand and cleared by buildNotification after the first alerting
	 * notification.
	 */
	boolean firstNotification;

	/**
	 * Progress record of one download; percent stays -1 until the first onProgress.
	 */
	private class DownloadEntry {
		String fileName, title;
		int percent = -1;
		private long startTime;
		String issueId;
		boolean preview;

		public DownloadEntry(String fileName, String title, long startTime, int percent, String issueId, boolean preview) {
			this.fileName = fileName;
			this.title = title;
			this.percent = percent;
			this.startTime = startTime;
			this.issueId = issueId;
			this.preview = preview;
		}

		public DownloadEntry(String fileName, String title, long startTime, String issueId, 
				boolean preview) {
			this(fileName, title, startTime, -1, issueId, preview);
		}

		/**
		 * Extrapolates linearly from elapsed time: 25 % after 10,000 ms gives 10,000 × 75 / 25 =
		 * 30,000 ms. It returns 0 while no progress is known, which also avoids dividing by zero.
		 */
		public long estimateRemainingMillis() {
			if (percent <= 0) {
				return 0;
			}
			long elapsedTime = System.currentTimeMillis() - startTime;
			return elapsedTime * (100 - percent) / percent;
		}
	}

	/**
	 * One instance is created per download in startDownload. The downloadId recorded in onStart is
	 * what onProgress, onCancelled and onComplete use to find this download in both maps.
	 */
	private class DownloadCallback implements FileDownloader.DownloadListener {

		private String issueId;
		private String fileName;
		private String displayName;
		private int downloadId;
		private boolean preview;
		private int lastPercent = -1;

		public DownloadCallback(String issueId, boolean preview) {
			this.issueId = issueId;
			this.preview = preview;
		}

		@Override
		public void onStart(int downloadId, String fileName, String displayName) {
			this.downloadId = downloadId;

			this.fileName = fileName;
			this.displayName = displayName;

			downloadStates.put(downloadId, new DownloadEntry(fileName, displayName,
					System.currentTimeMillis(), issueId, preview));

			notifyState(IssueDownloadState.create(issueId, 0, preview));

			refreshServiceState();
		}

		@Override
		public void onProgress(int totalBytes, int downloadedBytes) {
			// Truncated to whole percent, so 512 of 2048 bytes gives 25. Work is done only when
			// that whole percent changes, not for every chunk, and it relies on onStart having
			// created the entry.
			int percent = (int) ( ((float) downloadedBytes / (float) totalBytes) * 100 );
			if (lastPercent != percent) {
				DownloadEntry downloadEntry = downloadStates.get(downloadId);
				
				downloadEntry.percent = percent;
				
				lastPercent = percent;

				// The manager receives a fraction, so 25 becomes 0.25.
				notifyState(IssueDownloadState.create(issueId, percent / 100D, preview));

				refreshServiceState();
			}
		}

		@Override
		public void onError(int downloadId, String url, String targetDir) {
			this.downloadId = downloadId;

			activeDownloads.remove(downloadId);
			downloadStates.remove(downloadId);

			// A failed full download clears the issue's PDF file name, while a failed preview
			// leaves it as it was.
			if (!preview) {
				// reset issue PDF file to none
				KioskLogic.getInstance().getIssueManager().setIssuePdfFileName(issueId, null);
			}

			// Goes through notifyState, so this state is saved or broadcast rather than removed.
			notifyState(IssueDownloadState.create(issueId, 0, preview, true));

			refreshServiceState();
		}

		@Override
		public void onCancelled() {
			activeDownloads.remove(downloadId);
			downloadStates.remove(downloadId);

			if (!preview) {
				// reset issue PDF file to none
				KioskLogic.getInstance().getIssueManager().setIssuePdfFileName(issueId, null);
			}

			// With isCancel true, a saved state is removed instead of a zero-progress one being
			// stored.
			dispatchState(IssueDownloadState.create(issueId, 0, preview), true);

			refreshServiceState();
		}

		@Override
		public void onComplete() {
			KioskLogic kiosk = KioskLogic.getInstance();
			IssueManager im = kiosk.getIssueManager();
			Issue targetIssue = im.findIssueById(issueId);
			if (targetIssue != null) {
				String issueDir = kiosk.getEnvironment().getLocalStorage().getIssuePath(targetIssue);
				if (!preview) {
					im.openIssueFile(targetIssue, "file://" + issueDir + File.separator + targetIssue.getPdfFileName());
					sendDownloadCompleted(issueDir + File.separator + targetIssue.getPdfFileName());
				} else {
					String pdfFile = "file://" + issueDir + File.separator + targetIssue.getTeaserPdfFileName();
					List<Issue> allIssues = im.getArchiveIssues();
					// indexOf compares with equals, so the archive's own instance of the same
					// issue is opened when present, and otherwise the looked-up one.
					int indexOfIssue = allIssues.indexOf(targetIssue);
					Issue realIssue = indexOfIssue >= 0 ? allIssues.get(indexOfIssue) : null;
					Issue issueToOpen = realIssue != null ? realIssue : targetIssue;
					im.openIssueFromPath(issueToOpen, pdfFile, KioskLogic.getInstance().getIssueManager().getSubscriptionList());
				}
			}

			// Removed after opening whether or not the issue was found; refreshServiceState then
			// stops the service if this was the last download.
			activeDownloads.remove(downloadId);
			downloadStates.remove(downloadId);

			dispatchState(IssueDownloadState.create(issueId, 0, preview), true);

			refreshServiceState();
		}

		/**
		 * Keyed by issue ID, so two downloads of the same issue, full and preview, collapse into
		 * one entry.
		 */
		private Map<String, IssueDownloadState> buildStateMap() {
			Map<String, IssueDownloadState> out = new HashMap<>();
			for (DownloadEntry e : downloadStates.values()) {
				out.put(e.issueId, IssueDownloadState.create(e.issueId, (double) e.percent / 100, e.preview));
			}
			return out;
		}

		private boolean notifyState(IssueDownloadState state) {
			return dispatchState(state, false);
		}

		/**
		 * With the library app installed, each state is saved or removed on its own and true is
		 * returned. Otherwise the given state is not used, and listeners receive the states of all
		 * downloads still in downloadStates, so a finished or cancelled download simply drops out.
		 */
		private boolean dispatchState(IssueDownloadState state, boolean isCancel) {
			final IssueDownloadManager downloadManager = KioskLogic.getInstance().getIssueDownloadManager();
			if (downloadManager.isLibraryInstalled()) {
				if (isCancel) {
					downloadManager.removeDownloadState(state);
				} else {
					downloadManager.saveDownloadState(state);
				}
				return true;
			} else {
				// otherwise hand over the states of all running downloads at once
				final Map<String, IssueDownloadState> notificationMap = buildStateMap();
				downloadManager.notifyListeners(notificationMap);
				return false;
			}
		}
	}

}
