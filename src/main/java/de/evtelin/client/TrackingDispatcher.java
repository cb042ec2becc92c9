package de.evtelin.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;

import de.evtelin.client.internal.EventUploader;
import de.evtelin.client.internal.IdGenerator;
import de.evtelin.client.internal.SubmitRecord;

import java.util.ArrayList;
import java.util.List;

public class TrackingDispatcher
{
    private final String endpointPath;
    private final String baseUrl;
    private final String siteId;
	private final Context appContext;
	private List<SubmitRecord> pending   ;
	private int delaySeconds;
	private Thread flushThread;
	private boolean enabled;
	private static TrackingDispatcher instance;

	private String sessionId;
	private String visitorId;
	private String eventId; // last event

	public static TrackingDispatcher getInstance(Context context, String endpoint, boolean useSSL) {
        // A delay of -1 means each event is sent as soon as it is tracked.
        return getInstance(context, endpoint, useSSL, -1, getAppLabel(context));
    }

    public static TrackingDispatcher getInstance(Context context, String endpoint, boolean useSSL,
												 int delaySeconds, String siteId) {
    	// There is no lock here, so concurrent first calls could build two instances. Later calls
    	// ignore their arguments and return the first instance.
    	if (instance == null) {
    		instance = new TrackingDispatcher(context, endpoint, useSSL, delaySeconds, siteId);
		}
		return instance;
	}

    /**
	 * The base constructor of this class.
     *
     * The path is appended to the base url with either https:// or http:// scheme,
	 * with useSSL parameter.
     *
     * The tracking url is passed to EventUploader.
	 *
	 * @param endpoint - The path appended to the base url.
	 * @param useSSL   - Use https:// .
	 * @param delaySeconds	  - Time interval between the events to be sent in a batch. -1 = immediately.
     * @param siteId - SiteId of this application
     */
    private TrackingDispatcher(Context context, String endpoint, boolean useSSL, int delaySeconds, String siteId)
    {
        this.endpointPath = endpoint;
        // The app's backend setting (see OkHttpRequester) points the uploads at the same server.
        this.baseUrl = System.getProperty("unitedkiosk.backend") != null ? System.getProperty("unitedkiosk.backend") + "/els/m/"
                : useSSL ? "https://www.econda-monitor.de/els/m/" : "http://www.econda-monitor.de/els/m/";
		this.siteId = siteId;
		this.pending = new ArrayList<SubmitRecord>();
		this.delaySeconds = delaySeconds;
		this.flushThread = null;
		// The application context is kept so that the singleton does not hold on to an Activity.
		this.appContext = context.getApplicationContext();
        this.enabled = true;

		sessionId = IdGenerator.generateId();
		// On first run the new session id also becomes the stored visitor id; after that the
		// stored value wins.
		visitorId = getVisitorId(appContext, sessionId);
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("econda-tracking", Context.MODE_PRIVATE);
	}

	private static String getVisitorId(Context context, String visitorId) {
        final SharedPreferences prefs = getPreferences(context);
        if (prefs.contains("visitor-id")) {
        	// The default "NULL" is only reached if the stored value is null.
        	return prefs.getString("visitor-id", "NULL");
		}
		else {
        	final SharedPreferences.Editor editor = prefs.edit();
	        editor.putString("visitor-id", visitorId);
	        editor.apply();
	        return visitorId;
		}
    }

    public void renewSessionId() {
        sessionId = IdGenerator.generateId();
    }

    private static String getAppLabel(Context context) {
		final CharSequence name = context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
		if (name==null)
			return "Android/" + context.getPackageName();
		else
			return "Android/" + name.toString();
	}

    /**
	 * Sends the tracking data with or without the given delay.
	 *
	 */
	public synchronized void track(EventTracker event) {
        if (!enabled)
            return;

		// Every event gets a fresh id and the current session id. siteid, content and source are
		// filled in only when the caller did not set them; content defaults to the site id.
		eventId = IdGenerator.generateId();
		event.addParam("emrid", eventId);
		event.addParam("emsid", sessionId);
		if (!event.getData().has("siteid"))
			event.addSiteId(siteId);
		if (!event.getData().has("content"))
			event.addContent(siteId);
		if (!event.getData().has("source"))
			event.addSource("mobile");

		queueEvent(event);
	}

	private void queueEvent(EventTracker event) {
		final SubmitRecord record = new SubmitRecord(event.getData(), System.currentTimeMillis());
		pending.add(record);
		// With a positive delay, events build up until the single flush thread wakes up. Otherwise
		// each event starts an upload at once.
		if (delaySeconds > 0) {
			if (flushThread == null) {
				flushThread = new FlushThread();
				flushThread.start();
			}
		} else {
			sendPending(false);
		}
	}

	public void flush() {
		sendPending(false);
	}

	/**
	 * sync is true only when called from the flush thread. Other callers interrupt any waiting
	 * flush thread so the batch is not sent twice. The upload always runs on a thread of its own,
	 * so track and flush are not held up by it.
	 */
	private synchronized void sendPending(boolean sync) {
		if (!enabled)
		    return;

		if (!sync && flushThread != null)
			flushThread.interrupt();
		flushThread = null;
		if (!pending.isEmpty()) {
			final EventUploader uploader = new EventUploader(pending, visitorId, siteId,
					endpointPath, baseUrl, appContext);
			final Thread thread = new Thread(uploader);
			thread.start();
			// The uploader keeps the old list, so a new list is needed to keep events added later
			// out of an upload already in progress.
			pending = new ArrayList<SubmitRecord>();
		}
	}

	private class FlushThread extends Thread {
		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			try {
				// The delay is in seconds. An interrupt means someone else already flushed, so the
				// thread exits without sending.
				Thread.sleep(delaySeconds * 1000);
			} catch (InterruptedException e) {
				return;
			}
			sendPending(true);
		}
	}
}
