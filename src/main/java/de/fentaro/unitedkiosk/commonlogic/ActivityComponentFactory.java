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
	 * Every other lazy value reads this or activityHolder, so both abstract factories must work on
	 * first use without calling back into the objects built here.
	 */
	private LazyValue<ComponentAccessors> componentSource = new LazyValue<ComponentAccessors>() {
		@Override
		protected ComponentAccessors create() {
			return createComponentSource();
		}
	};

	private LazyValue<Providers<Activity>> activityHolder = new LazyValue<Providers<Activity>>() {
		@Override
		protected Providers<Activity> create() {
			return createActivityHolder();
		}
	};

	/**
	 * Creating the EmailAccount forces creation of both sources and, through them, of several
	 * components.
	 */
	private LazyValue<EmailAccount> emailAccount = new LazyValue<EmailAccount>() {
		@Override
		protected EmailAccount create() {
			return new EmailAccount(getComponentSource().getStoreCallbacks(), getComponentSource().getEmailService(),
					getActivityHolder().getSettings(), getActivityHolder().getAccountService(), getActivityHolder().getEmailService(), getComponentSource().getIssueRepository(), getActivityHolder().getRegistrationService(),
					getActivityHolder().getIssueStore());
		}
	};

	/**
	 * Construction order follows the argument order, so component-source members may be created
	 * before activity-holder ones.
	 */
	private LazyValue<IssueManager> issueManager = new LazyValue<IssueManager>() {
		@Override
		protected IssueManager create() {
			return new IssueManager(getComponentSource().getIssueStore(), getActivityHolder().getRegistrationService(),
					getComponentSource().getIssueActions(), getComponentSource().getIssueRepository(), getActivityHolder().getIssueDownloader(),
					getComponentSource().getPurchaseCallbacks(), getActivityHolder().getContentService(),
					getActivityHolder().getAccountService(), getActivityHolder().getSettings());
		}
	};

	private LazyValue<AppSettings> appState = new LazyValue<AppSettings>() {
		@Override
		protected AppSettings create() {
			return new AppSettings(getActivityHolder().getSettings(), getActivityHolder().getRegistrationService());
		}
	};

	private LazyValue<IssueDownloadManager> issueDownloadManager = new LazyValue<IssueDownloadManager>() {
		@Override
		protected IssueDownloadManager create() {
			return new IssueDownloadManager(getComponentSource().getNavigator(), getComponentSource().getIssueRepository(),
					getActivityHolder().getMessageService(), getActivityHolder().getRegistrationService());
		}
	};

	private LazyValue<DataUsageTracker> dataUsageTracker = new LazyValue<DataUsageTracker>() {
		@Override
		protected DataUsageTracker create() {
			return new DataUsageTracker(getActivityHolder().getPurchaseService(), getActivityHolder().getContentService(),
					getActivityHolder().getSettings());
		}
	};

	private LazyValue<AppRatingPrompt<Activity>> appRatingPrompt = new LazyValue<AppRatingPrompt<Activity>>() {
		@Override
		protected AppRatingPrompt<Activity> create() {
			return new AppRatingPrompt<>(getActivityHolder().getContentService(), getActivityHolder().getSettings(),
					getActivityHolder().getNavigator(), getActivityHolder().getDownloadService(),
					getActivityHolder().getAccountService(), getActivityHolder().getActivityHost());
		}
	};

    /**
     * No dependencies, and it has no getter in this class.
     */
    private LazyValue<IndexedDocumentCache> indexedDocumentCache = new LazyValue<IndexedDocumentCache>() {
        @Override
        protected IndexedDocumentCache create() {
            return new IndexedDocumentCache();
        }
    };

	/**
	 * Has no getter here; it is built only when something reads the field.
	 */
	private LazyValue<HeadlinesCache> headlinesCache = new LazyValue<HeadlinesCache>() {
		@Override
		protected HeadlinesCache create() {
			return new HeadlinesCache(getComponentSource().getMarker());
		}
	};

	private LazyValue<DeviceRegistrar> deviceRegistrar = new LazyValue<DeviceRegistrar>() {
		@Override
		protected DeviceRegistrar create() {
			return new DeviceRegistrar(getComponentSource().getDeviceCallbacks(), getActivityHolder().getEmailService(), getActivityHolder().getAccountService());
		}
	};

    /**
     * Exposed through getPublisherService.
     */
    private LazyValue<StoreHolder> publisherService = new LazyValue<StoreHolder>() {
        @Override
        protected StoreHolder create() {
            return new StoreHolder(getActivityHolder().getSettings());
        }
    };

	/**
	 * The first call runs createComponentSource; later calls reuse the same instance.
	 */
	public ComponentAccessors getComponentSource() {
		return componentSource.get();
	}

	public Providers<Activity> getActivityHolder() {
		return activityHolder.get();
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

	protected abstract ComponentAccessors createComponentSource();

	protected abstract Providers<Activity> createActivityHolder();
}
