/*
 * Holds the application's single component factory and provides it with a GatewayFactory and a
 * PluginFactory, both built from the stored context. start() and stop() begin or halt issue
 * downloads, but only while the library reports it is installed. Many alias getters delegate to
 * the same base accessors, so callers using different names reach the same managers.
 */
package de.fentaro.unitedkiosk.common.logic;

import android.app.Activity;
import android.content.Context;

import de.fentaro.unitedkiosk.commonlogic.ActivityComponentFactory;
import de.fentaro.unitedkiosk.commonlogic.ComponentAccessors;
import de.fentaro.unitedkiosk.commonlogic.Providers;
import de.fentaro.unitedkiosk.commonlogic.service.IssueDownloader;
import de.fentaro.unitedkiosk.commonlogic.session.AppRatingPrompt;
import de.fentaro.unitedkiosk.commonlogic.session.AppSettings;
import de.fentaro.unitedkiosk.commonlogic.session.DataUsageTracker;
import de.fentaro.unitedkiosk.commonlogic.session.DeviceRegistrar;
import de.fentaro.unitedkiosk.commonlogic.session.EmailAccount;
import de.fentaro.unitedkiosk.commonlogic.session.IssueDownloadManager;

public class KioskLogic extends ActivityComponentFactory<Activity> {
	
	/**
	 * Created eagerly when the class loads; the private constructor keeps this the only instance.
	 */
	private static KioskLogic instance = new KioskLogic();
	
	public static KioskLogic getInstance() {
		return instance;
	}
	
	private Context context;
	private KioskLogic() {
	}

	/**
	 * Must be called before the gateways and services are created, because both
	 * factories capture this context.
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	public void start() {
		// When the library is not installed, start() and stop() do nothing.
		if (getIssueDownloadManager().isLibraryInstalled()) {
			getIssueDownloadManager().startDownloads();
		}
	}

	public void stop() {
		if (getIssueDownloadManager().isLibraryInstalled()) {
			getIssueDownloadManager().stopDownloads();
		}
	}

	/**
	 * Each alias below forwards to one base accessor, so for example getAccount and getUserInfo
	 * both give the result of getEmailAccount.
	 */
	public IssueDownloadManager getFileManager() { return getIssueDownloadManager(); }
	public EmailAccount getAccount() { return getEmailAccount(); }
	public EmailAccount getUserInfo() { return getEmailAccount(); }
	public DataUsageTracker getTracker() { return getDataUsageTracker(); }
	public DataUsageTracker getTracking() { return getDataUsageTracker(); }
	public DataUsageTracker getTrackingService() { return getDataUsageTracker(); }
	public AppSettings getUsageTracking() { return getAppState(); }
	public AppSettings getEbiLookup() { return getAppState(); }
	public DeviceRegistrar getLibraryRegistration() { return getDeviceRegistrar(); }
	public DeviceRegistrar getAccountSync() { return getDeviceRegistrar(); }
	public DeviceRegistrar getDeviceCallbacks() { return getDeviceRegistrar(); }
	public AppRatingPrompt<Activity> getDialogManager() { return getAppRatingPrompt(); }
	/**
	 * Reaches into the services object rather than a manager, so it triggers service creation.
	 */
	public IssueDownloader getReaderSupport() { return getServices().getIssueDownloader(); }
	public Providers<Activity> getConfiguration() { return getServices(); }
	public Providers<Activity> getConfig() { return getServices(); }
	public Providers<Activity> getEnvironment() { return getServices(); }
	public Providers<Activity> getAppSettings() { return getServices(); }
	public Providers<Activity> getPlugins() { return getServices(); }
	public ComponentAccessors getCallbacks() { return getGateways(); }
	public ComponentAccessors getStorage() { return getGateways(); }

	@Override
	protected ComponentAccessors createGateways() {
		// Reads the context field at call time, so a null context here passes null into the
		// gateway factory.
		return new GatewayFactory(context);
	}

	@Override
	protected Providers<Activity> createServices() {
		return new PluginFactory(context);
	}
}
