/*
 * Creates each platform service that LazyProviders asks for, from plugin classes built here. Most
 * plugins take the stored Android context; the remote client, database, XML parser, local storage,
 * dialog presenter, JSON parser and device service take none. Each create method returns a new
 * instance per call. The two feature switches, by contrast, are built once per factory and always
 * returned as the same objects.
 */
package de.fentaro.unitedkiosk.common.logic;

import android.app.Activity;
import android.content.Context;

import de.fentaro.unitedkiosk.common.logic.plugin.AndroidResourceLookup;
import de.fentaro.unitedkiosk.common.logic.plugin.AppStoreLauncher;
import de.fentaro.unitedkiosk.common.logic.plugin.ContentChangeObserver;
import de.fentaro.unitedkiosk.common.logic.plugin.DefaultConnectionPlugin;
import de.fentaro.unitedkiosk.common.logic.plugin.DefaultNativeProviderPlugin;
import de.fentaro.unitedkiosk.common.logic.plugin.DeviceInfoProvider;
import de.fentaro.unitedkiosk.common.logic.plugin.EbiAnalyticsTracker;
import de.fentaro.unitedkiosk.common.logic.plugin.JsonParserPlugin;
import de.fentaro.unitedkiosk.common.logic.plugin.JsonPathReader;
import de.fentaro.unitedkiosk.common.logic.plugin.KeyStoreCipherPlugin;
import de.fentaro.unitedkiosk.common.logic.plugin.LocalStoragePlugin;
import de.fentaro.unitedkiosk.common.logic.plugin.OkHttpRequester;
import de.fentaro.unitedkiosk.common.logic.plugin.RatingDialogPlugin;
import de.fentaro.unitedkiosk.common.logic.plugin.ReaderLauncher;
import de.fentaro.unitedkiosk.common.logic.plugin.Sha256Hasher;
import de.fentaro.unitedkiosk.common.logic.plugin.SharedPreferencesStore;
import de.fentaro.unitedkiosk.common.logic.plugin.ZendeskFeedbackPlugin;
import de.fentaro.unitedkiosk.commonlogic.LazyProviders;
import de.fentaro.unitedkiosk.commonlogic.service.ActivityLauncher;
import de.fentaro.unitedkiosk.commonlogic.service.AppIdentity;
import de.fentaro.unitedkiosk.commonlogic.service.ByteEncoder;
import de.fentaro.unitedkiosk.commonlogic.service.ConfigReader;
import de.fentaro.unitedkiosk.commonlogic.service.ConnectionChecker;
import de.fentaro.unitedkiosk.commonlogic.service.ContentListener;
import de.fentaro.unitedkiosk.commonlogic.service.CryptoKeyStore;
import de.fentaro.unitedkiosk.commonlogic.service.DialogPresenter;
import de.fentaro.unitedkiosk.commonlogic.service.EventReporter;
import de.fentaro.unitedkiosk.commonlogic.service.IssueDownloader;
import de.fentaro.unitedkiosk.commonlogic.service.IssueStore;
import de.fentaro.unitedkiosk.commonlogic.service.KeyMaterial;
import de.fentaro.unitedkiosk.commonlogic.service.LibraryApi;
import de.fentaro.unitedkiosk.commonlogic.service.PreferenceStore;
import de.fentaro.unitedkiosk.commonlogic.service.RemoteClient;
import de.fentaro.unitedkiosk.commonlogic.service.ResourceLookup;
import de.fentaro.unitedkiosk.commonlogic.service.SyncService;
import de.fentaro.unitedkiosk.commonlogic.util.FeatureSwitch;

/**
 * Supplies the platform services; as with the gateways, each plugin is
 * tied to the override it is in, whatever that override is named.
 */
public class PluginFactory extends LazyProviders<Activity> {
	
	/**
	 * Set once by the constructor from KioskLogic's field, so it is null if setContext ran after
	 * the services were created.
	 */
	private Context context;

	// The shop sells issues and offers previews, so both features are on.
	private final FeatureSwitch purchaseFeature = new FeatureSwitch(true);
	private final FeatureSwitch previewFeature = new FeatureSwitch(true);

	public PluginFactory(Context context) {
		this.context = context;
	}

	@Override
	public FeatureSwitch getPurchaseFeature() {
		// Returns the same switch object every time, so a change made through it is seen by all
		// callers of this factory.
		return purchaseFeature;
	}

	@Override
	public FeatureSwitch getPreviewFeature() {
		return previewFeature;
	}

	@Override
	protected RemoteClient createRemoteClient() {
		// Context-free: the HTTP requester is constructed with no arguments.
		return new OkHttpRequester();
	}

	@Override
	protected ByteEncoder createDatabase() {
		// The ByteEncoder for createDatabase is produced by the hasher plugin.
		return new Sha256Hasher();
	}

	@Override
	protected PreferenceStore createSettings() {
		// Settings are backed by the context passed in, so they need a non-null context at
		// creation.
		return new SharedPreferencesStore(context);
	}

	@Override
	protected ResourceLookup createXmlParser() {
		// createXmlParser yields a ResourceLookup built by the JSON path reader.
		return new JsonPathReader();
	}

	@Override
	protected IssueStore createLocalStorage() {
		return new LocalStoragePlugin();
	}
	
	@Override
	protected ConnectionChecker createConnectionChecker() {
		return new DefaultConnectionPlugin(context);
	}
	
	@Override
	protected IssueDownloader createIssueDownloader() {
		// The issue downloader is the reader launcher, and it needs the context to start it.
		return new ReaderLauncher(context);
	}

	@Override
	protected SyncService createContentObserver() {
		return new ContentChangeObserver(context);
	}

	@Override
	protected ContentListener createAnalyticsTracker() {
		// createAnalyticsTracker returns a ContentListener that is created with the context.
		return new EbiAnalyticsTracker(context);
	}

	@Override
	protected ConfigReader createConfigReader() {
		return new AndroidResourceLookup(context);
	}

	@Override
	protected AppIdentity createAppIdentity() {
		// The app identity that GatewayFactory passes to the issue gateway comes from this
		// context-based provider.
		return new DeviceInfoProvider(context);
	}

	@Override
	protected DialogPresenter<Activity> createDialogPresenter() {
		// The dialog presenter needs no context at creation; its Activity type comes from the
		// generic parameter.
		return new RatingDialogPlugin();
	}
	
	@Override
	protected ActivityLauncher createFeedbackLauncher() {
		return new ZendeskFeedbackPlugin(context);
	}

	@Override
	protected LibraryApi createJsonParser() {
		return new JsonParserPlugin();
	}
	
	@Override
	protected KeyMaterial createDeviceService() {
		// createDeviceService returns KeyMaterial from a plugin built with no arguments.
		return new DefaultNativeProviderPlugin();
	}

	@Override
	protected EventReporter createStoreLauncher() {
		return new AppStoreLauncher(context);
	}

	@Override
	protected CryptoKeyStore createCryptoKeyStore() {
		// The crypto key store is one of the context-bound plugins, so it has the same
		// null-context caveat as the others.
		return new KeyStoreCipherPlugin(context);
	}
}
