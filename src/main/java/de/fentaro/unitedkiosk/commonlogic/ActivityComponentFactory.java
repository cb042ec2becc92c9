/*
 * Builds the session components, such as the email account, issue manager, download manager, data
 * usage tracker, rating prompt and device registrar, each through its own LazyValue whose create
 * method calls a constructor. Constructor arguments come from two sources supplied by the
 * subclass: ComponentAccessors from createGateways and Providers from createServices, both reached
 * through getGateways and getServices. Asking for any component therefore first creates whichever
 * of the two sources it reads. Activity is a type parameter here, passed through to Providers and
 * AppRatingPrompt.
 */
package de.fentaro.unitedkiosk.commonlogic;

import de.fentaro.unitedkiosk.commonlogic.session.AppRatingPrompt;
import de.fentaro.unitedkiosk.commonlogic.session.AppSettings;
import de.fentaro.unitedkiosk.commonlogic.session.DataUsageTracker;
import de.fentaro.unitedkiosk.commonlogic.session.DeviceRegistrar;
import de.fentaro.unitedkiosk.commonlogic.session.EmailAccount;
import de.fentaro.unitedkiosk.commonlogic.session.HeadlinesCache;
import de.fentaro.unitedkiosk.commonlogic.session.IndexedDocumentCache;
import de.fentaro.unitedkiosk.commonlogic.session.IssueDownloadManager;
import de.fentaro.unitedkiosk.commonlogic.session.IssueManager;
import de.fentaro.unitedkiosk.commonlogic.session.StoreHolder;
import de.fentaro.unitedkiosk.commonlogic.util.LazyValue;

/**
 * Builds session objects on demand from two lazily created sources: component accessors and the
 * per-activity providers.
 */
public abstract class ActivityComponentFactory<Activity> {

	/**
	 * Every other lazy value reads this or services, so both abstract factories must work on
	 * first use without calling back into the objects built here.
	 */
	private LazyValue<ComponentAccessors> gateways = new LazyValue<ComponentAccessors>() {
		@Override
		protected ComponentAccessors create() {
			return createGateways();
		}
	};

	/**
	 * Wraps createServices the same way gateways wraps createGateways.
	 */
	private LazyValue<Providers<Activity>> services = new LazyValue<Providers<Activity>>() {
		@Override
		protected Providers<Activity> create() {
			return createServices();
		}
	};

	private LazyValue<EmailAccount> emailAccount = new LazyValue<EmailAccount>() {
		@Override
		protected EmailAccount create() {
			// Needs both sources, so the first getEmailAccount call also triggers createGateways
			// and then createServices if neither has run yet.
			return new EmailAccount(getGateways().getStoreCallbacks(), getGateways().getEmailCallbacks(),
					getServices().getSettings(), getServices().getConfigReader(), getServices().getAppIdentity(), getGateways().getIssueRepository(), getServices().getLocalStorage(),
					getServices().getCryptoKeyStore());
		}
	};

	/**
	 * Construction order follows the argument order, so gateways may be created
	 * before services.
	 */
	private LazyValue<IssueManager> issueManager = new LazyValue<IssueManager>() {
		@Override
		protected IssueManager create() {
			return new IssueManager(getGateways().getIssueCallbacks(), getServices().getLocalStorage(),
					getGateways().getIssueActions(), getGateways().getIssueRepository(), getServices().getIssueDownloader(),
					getGateways().getPurchaseCallbacks(), getServices().getConnectionChecker(),
					getServices().getConfigReader(), getServices().getSettings());
		}
	};

	private LazyValue<AppSettings> appState = new LazyValue<AppSettings>() {
		@Override
		protected AppSettings create() {
			// Reads only from services, so building it never triggers createGateways.
			return new AppSettings(getServices().getSettings(), getServices().getLocalStorage());
		}
	};

	private LazyValue<IssueDownloadManager> issueDownloadManager = new LazyValue<IssueDownloadManager>() {
		@Override
		protected IssueDownloadManager create() {
			// Shares the issue repository from gateways with EmailAccount and IssueManager.
			return new IssueDownloadManager(getGateways().getDownloadStateStore(), getGateways().getIssueRepository(),
					getServices().getContentObserver(), getServices().getLocalStorage());
		}
	};

	private LazyValue<DataUsageTracker> dataUsageTracker = new LazyValue<DataUsageTracker>() {
		@Override
		protected DataUsageTracker create() {
			// Built only from services: analytics, connection checker and settings.
			return new DataUsageTracker(getServices().getAnalyticsTracker(), getServices().getConnectionChecker(),
					getServices().getSettings());
		}
	};

	private LazyValue<AppRatingPrompt<Activity>> appRatingPrompt = new LazyValue<AppRatingPrompt<Activity>>() {
		@Override
		protected AppRatingPrompt<Activity> create() {
			// The Activity type parameter flows from Providers into this prompt, which takes its
			// dialog presenter and store and feedback launchers from services.
			return new AppRatingPrompt<>(getServices().getConnectionChecker(), getServices().getSettings(),
					getServices().getDialogPresenter(), getServices().getStoreLauncher(),
					getServices().getConfigReader(), getServices().getFeedbackLauncher());
		}
	};

    private LazyValue<IndexedDocumentCache> indexedDocumentCache = new LazyValue<IndexedDocumentCache>() {
        @Override
        protected IndexedDocumentCache create() {
            return new IndexedDocumentCache();
        }
    };

	private LazyValue<HeadlinesCache> headlinesCache = new LazyValue<HeadlinesCache>() {
		@Override
		protected HeadlinesCache create() {
			// Depends only on the marker from gateways.
			return new HeadlinesCache(getGateways().getMarker());
		}
	};

	private LazyValue<DeviceRegistrar> deviceRegistrar = new LazyValue<DeviceRegistrar>() {
		@Override
		protected DeviceRegistrar create() {
			// Combines device callbacks from gateways with app identity and config from services.
			return new DeviceRegistrar(getGateways().getDeviceCallbacks(), getServices().getAppIdentity(), getServices().getConfigReader());
		}
	};

    /**
     * Exposed through getPublisherService.
     */
    private LazyValue<StoreHolder> publisherService = new LazyValue<StoreHolder>() {
        @Override
        protected StoreHolder create() {
            return new StoreHolder(getServices().getSettings());
        }
    };

	/**
	 * The first call runs createGateways; later calls reuse the same instance.
	 */
	public ComponentAccessors getGateways() {
		return gateways.get();
	}

	/**
	 * The first call runs createServices, unless a component's creation already ran it.
	 */
	public Providers<Activity> getServices() {
		return services.get();
	}

	public AppSettings getAppState() {
		return appState.get();
	}

	public EmailAccount getEmailAccount() {
		return emailAccount.get();
	}

	public IssueManager getIssueManager() {
		return issueManager.get();
	}

	public IssueDownloadManager getIssueDownloadManager() {
		return issueDownloadManager.get();
	}

	public DataUsageTracker getDataUsageTracker() {
		return dataUsageTracker.get();
	}

	public AppRatingPrompt<Activity> getAppRatingPrompt() {
		return appRatingPrompt.get();
	}

	public DeviceRegistrar getDeviceRegistrar() {
		return deviceRegistrar.get();
	}

	public StoreHolder getPublisherService() {
		return publisherService.get();
	}

	/**
	 * The subclass returns the accessor set that every gateway-dependent component reads; it is
	 * called through the gateways field, not by callers directly.
	 */
	protected abstract ComponentAccessors createGateways();

	/**
	 * The subclass returns the providers (settings, storage, config, connection checker and so on)
	 * that nearly every component's constructor takes.
	 */
	protected abstract Providers<Activity> createServices();
}
