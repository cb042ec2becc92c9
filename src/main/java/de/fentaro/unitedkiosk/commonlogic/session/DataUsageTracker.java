/*
 * Forwards session and usage events to a ContentListener, but only while the device is connected
 * and tracking is enabled. The enabled flag starts from the stored settings_data_usage_tracked
 * preference, which defaults to true. setEnabled changes only the in-memory value. Session length
 * is measured by trackStart storing a start time in seconds and reportDuration sending the elapsed
 * seconds.
 */
package de.fentaro.unitedkiosk.commonlogic.session;

import de.fentaro.unitedkiosk.commonlogic.entity.TitleInfo;
import de.fentaro.unitedkiosk.commonlogic.service.ConnectionChecker;
import de.fentaro.unitedkiosk.commonlogic.service.ContentListener;
import de.fentaro.unitedkiosk.commonlogic.service.PreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DataUsageTracker {

	private ContentListener analyticsTracking;
	private ConnectionChecker networkStatus;
	private PreferenceStore settings;

	private boolean enabled;
	/**
	 * Seconds since the epoch at the last tracked start, or -1 when no session is open.
	 */
	private long sessionStart = -1;
	private Map<Integer, Long> pageOpenTimes = new HashMap<Integer, Long>();
	private List<Integer> openedIssueIds = new ArrayList<Integer>();
	
	public DataUsageTracker(ContentListener analyticsTracking, ConnectionChecker networkStatus, PreferenceStore settings) {
        this.analyticsTracking = analyticsTracking;
        this.networkStatus = networkStatus;
		this.settings = settings;
		this.enabled = settings.getBoolean("settings_data_usage_tracked", true);
	}

	public void trackStart() {
		if (isTrackingEnabled()) {
            // If tracking is off or the device is offline at start, sessionStart keeps its old
            // value. When that value was -1, a later reportDuration has nothing to send.
            sessionStart = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            analyticsTracking.trackStart();
        }
	}

	public void trackResume() {
		if (isTrackingEnabled()) {
            analyticsTracking.trackResume();
        }
	}

	public void trackScreenView(String screenName) {
		if (isTrackingEnabled()) {
            analyticsTracking.trackScreenView(screenName);
        }
	}

	public void trackScreenExit(String screenName) {
		if (isTrackingEnabled()) {
            analyticsTracking.trackScreenExit(screenName);
        }
	}

	public void trackEvent(String category, String action) {
		if (isTrackingEnabled()) {
            analyticsTracking.trackEvent(category, action);
        }
	}

	public void trackDownload(String category, String name) {
		if (isTrackingEnabled()) {
            analyticsTracking.trackDownload(category, name);
        }
	}

	public void trackOrder(final String orderType, final String orderNumber, final String sku, final TitleInfo info) {
		// A null TitleInfo drops the order without forwarding it.
		if (isTrackingEnabled() && info != null) {
            analyticsTracking.trackOrder(orderType, orderNumber, sku, info);
        }
	}

	/**
	 * sessionStart is set by a tracked start, and -1 means no open session; the value is reset
	 * after reporting, so each session's length is sent at most once.
	 */
	public void reportDuration() {
		if (isTrackingEnabled() && sessionStart != -1) {
            // Example: a start at 1000 s and a report at 1090 s sends 90. A report made offline
            // leaves sessionStart in place, so a later online report also counts the offline time.
            analyticsTracking.trackResidenceTime(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - sessionStart);
			sessionStart = -1;
		}
	}
	
	private boolean isTrackingEnabled() {
		// Events raised while disconnected are dropped here, not queued.
		return (networkStatus.isConnected() && enabled);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void flush() {
		if (isTrackingEnabled()) {
            analyticsTracking.flush();
        }
	}
}
