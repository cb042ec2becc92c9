package de.fentaro.unitedkiosk.commonlogic;

import de.fentaro.unitedkiosk.commonlogic.service.AppIdentity;
import de.fentaro.unitedkiosk.commonlogic.service.ByteEncoder;
import de.fentaro.unitedkiosk.commonlogic.service.ConfigReader;
import de.fentaro.unitedkiosk.commonlogic.service.ConnectionChecker;
import de.fentaro.unitedkiosk.commonlogic.service.ContentListener;
import de.fentaro.unitedkiosk.commonlogic.service.CryptoKeyStore;
import de.fentaro.unitedkiosk.commonlogic.service.ActivityLauncher;
import de.fentaro.unitedkiosk.commonlogic.service.IssueStore;
import de.fentaro.unitedkiosk.commonlogic.service.SyncService;
import de.fentaro.unitedkiosk.commonlogic.service.LibraryApi;
import de.fentaro.unitedkiosk.commonlogic.service.KeyMaterial;
import de.fentaro.unitedkiosk.commonlogic.service.IssueDownloader;
import de.fentaro.unitedkiosk.commonlogic.service.RemoteClient;
import de.fentaro.unitedkiosk.commonlogic.service.PreferenceStore;
import de.fentaro.unitedkiosk.commonlogic.service.EventReporter;
import de.fentaro.unitedkiosk.commonlogic.service.ResourceLookup;
import de.fentaro.unitedkiosk.commonlogic.service.DialogPresenter;
import de.fentaro.unitedkiosk.commonlogic.util.LazyValue;

/**
 * Creates each service on first access and returns the cached instance afterwards.
 */
public abstract class LazyProviders<Activity> implements Providers<Activity> {
    /**
     * Each field wraps one abstract factory; the field names follow the getters, not always the
     * service types they hold, so go by the factory each one calls.
     */
    private LazyValue<EventReporter> storeLauncherCache;
    private LazyValue<RemoteClient> remoteClientCache;
    private LazyValue<ByteEncoder> databaseCache;
    private LazyValue<PreferenceStore> settingsCache;
    private LazyValue<ResourceLookup> xmlParserCache;
    private LazyValue<IssueStore> localStorageCache;
    private LazyValue<ConnectionChecker> connectionCheckerCache;
    private LazyValue<IssueDownloader> issueDownloaderCache;
    private LazyValue<SyncService> contentObserverCache;
    private LazyValue<ContentListener> analyticsTrackerCache;
    private LazyValue<ConfigReader> configReaderCache;
    private LazyValue<AppIdentity> appIdentityCache;
    private LazyValue<DialogPresenter<Activity>> dialogPresenterCache;
    private LazyValue<LibraryApi> jsonParserCache;
    private LazyValue<KeyMaterial> deviceServiceCache;
    private LazyValue<CryptoKeyStore> cryptoKeyStoreCache;
    private LazyValue<ActivityLauncher<Activity>> feedbackLauncherCache;

    /**
     * All caches are built here, but no factory runs until the matching getter is first called, so
     * subclass state a factory reads must be set before that first call, not necessarily before
     * this constructor ends.
     */
    public LazyProviders() {
        // The factory runs inside LazyValue.create, so whether it runs once under concurrent first
        // calls depends on LazyValue, not on this class.
        remoteClientCache = new LazyValue<RemoteClient>() {
            @Override
            protected RemoteClient create() {
                return createRemoteClient();
            }
        };

        databaseCache = new LazyValue<ByteEncoder>() {
            @Override
            protected ByteEncoder create() {
                return createDatabase();
            }
        };

        settingsCache = new LazyValue<PreferenceStore>() {
            @Override
            protected PreferenceStore create() {
                return createSettings();
            }
        };

        xmlParserCache = new LazyValue<ResourceLookup>() {
            @Override
            protected ResourceLookup create() {
                return createXmlParser();
            }
        };

        localStorageCache = new LazyValue<IssueStore>() {
            @Override
            protected IssueStore create() {
                return createLocalStorage();
            }
        };

        connectionCheckerCache = new LazyValue<ConnectionChecker>() {
            @Override
            protected ConnectionChecker create() {
                return createConnectionChecker();
            }
        };

        issueDownloaderCache = new LazyValue<IssueDownloader>() {
            @Override
            protected IssueDownloader create() {
                return createIssueDownloader();
            }
        };

        contentObserverCache = new LazyValue<SyncService>() {
            @Override
            protected SyncService create() {
                return createContentObserver();
            }
        };

        analyticsTrackerCache = new LazyValue<ContentListener>() {
            @Override
            protected ContentListener create() {
                return createAnalyticsTracker();
            }
        };

        configReaderCache = new LazyValue<ConfigReader>() {
            @Override
            protected ConfigReader create() {
                return createConfigReader();
            }
        };

        appIdentityCache = new LazyValue<AppIdentity>() {
            @Override
            protected AppIdentity create() {
                return createAppIdentity();
            }
        };

        dialogPresenterCache = new LazyValue<DialogPresenter<Activity>>() {
            @Override
            protected DialogPresenter<Activity> create() {
                return createDialogPresenter();
            }
        };

        // This cache is built after the dialog presenter cache although its field is declared first; the
        // order here does not matter because nothing is created yet.
        storeLauncherCache = new LazyValue<EventReporter>() {
            @Override
            protected EventReporter create() {
                return createStoreLauncher();
            }
        };

        jsonParserCache = new LazyValue<LibraryApi>() {
            @Override
            protected LibraryApi create() {
                return createJsonParser();
            }
        };

        deviceServiceCache = new LazyValue<KeyMaterial>() {
            @Override
            protected KeyMaterial create() {
                return createDeviceService();
            }
        };

        cryptoKeyStoreCache = new LazyValue<CryptoKeyStore>() {
            @Override
            protected CryptoKeyStore create() {
                return createCryptoKeyStore();
            }
        };

        // The feedback launcher and dialog presenter caches are the only ones typed by Activity, so a
        // subclass fixes that type once for both.
        feedbackLauncherCache = new LazyValue<ActivityLauncher<Activity>>() {
            @Override
            protected ActivityLauncher<Activity> create() {
                return createFeedbackLauncher();
            }
        };
    }

    /**
     * Each getter returns whatever its cache created first; later calls never invoke the factory
     * again while LazyValue keeps its value.
     */
    @Override
    public EventReporter getStoreLauncher() {
        return storeLauncherCache.get();
    }

    @Override
    public RemoteClient getRemoteClient() {
        return remoteClientCache.get();
    }

    @Override
    public ByteEncoder getDatabase() {
        return databaseCache.get();
    }

    @Override
    public PreferenceStore getSettings() {
        return settingsCache.get();
    }

    @Override
    public ResourceLookup getXmlParser() {
        return xmlParserCache.get();
    }

    @Override
    public IssueStore getLocalStorage() {
        return localStorageCache.get();
    }

    @Override
    public ConnectionChecker getConnectionChecker() {
        return connectionCheckerCache.get();
    }

    @Override
    public IssueDownloader getIssueDownloader() {
        return issueDownloaderCache.get();
    }

    @Override
    public SyncService getContentObserver() {
        return contentObserverCache.get();
    }

    @Override
    public ContentListener getAnalyticsTracker() {
        return analyticsTrackerCache.get();
    }

    @Override
    public ConfigReader getConfigReader() {
        return configReaderCache.get();
    }

    @Override
    public AppIdentity getAppIdentity() {
        return appIdentityCache.get();
    }

    @Override
    public DialogPresenter<Activity> getDialogPresenter() {
        return dialogPresenterCache.get();
    }

    @Override
    public ActivityLauncher<Activity> getFeedbackLauncher() {
        return feedbackLauncherCache.get();
    }

    @Override
    public LibraryApi getJsonParser() {
        return jsonParserCache.get();
    }

    @Override
    public KeyMaterial getDeviceService() {
        return deviceServiceCache.get();
    }

    @Override
    public CryptoKeyStore getCryptoKeyStore() {
        return cryptoKeyStoreCache.get();
    }

    /**
     * A {@link RemoteClient} implementation specific to this interface.
     */
    protected abstract RemoteClient createRemoteClient();

    /**
     * A {@link ByteEncoder} implementation specific to this interface.
     */
    protected abstract ByteEncoder createDatabase();

    /**
     * A {@link PreferenceStore} implementation specific to this interface.
     */
    protected abstract PreferenceStore createSettings();

    /**
     * A {@link ResourceLookup} implementation specific to this interface.
     */
    protected abstract ResourceLookup createXmlParser();

    /**
     * A {@link IssueStore} implementation specific to this interface.
     */
    protected abstract IssueStore createLocalStorage();

    /**
     * A {@link ConnectionChecker} implementation specific to this interface.
     */
    protected abstract ConnectionChecker createConnectionChecker();

    /**
     * A {@link IssueDownloader} implementation specific to this interface.
     */
    protected abstract IssueDownloader createIssueDownloader();

    /**
     * A {@link SyncService} implementation specific to this interface.
     */
    protected abstract SyncService createContentObserver();

    /**
     * A {@link ContentListener} implementation specific to this interface.
     */
    protected abstract ContentListener createAnalyticsTracker();

    /**
     * A {@link ConfigReader} implementation specific to this interface.
     */
    protected abstract ConfigReader createConfigReader();

    /**
     * A {@link AppIdentity} implementation specific to this interface.
     */
    protected abstract AppIdentity createAppIdentity();

    /**
     * A {@link DialogPresenter} implementation specific to this interface.
     */
    protected abstract DialogPresenter<Activity> createDialogPresenter();

    /**
     * A {@link ActivityLauncher} implementation specific to this interface.
     */
    protected abstract ActivityLauncher<Activity> createFeedbackLauncher();

    /**
     * A {@link LibraryApi} implementation specific to this interface.
     */
    protected abstract LibraryApi createJsonParser();

    /**
     * A {@link KeyMaterial} implementation specific to this interface.
     */
    protected abstract KeyMaterial createDeviceService();

    /**
     * A {@link EventReporter} implementation specific to this interface.
     */
    protected abstract EventReporter createStoreLauncher();

    /**
     * A {@link CryptoKeyStore} implementation specific to this interface.
     */
    protected abstract CryptoKeyStore createCryptoKeyStore();
}
