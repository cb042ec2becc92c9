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
 * per-activity providers. Field and getter names differ from the types they hold.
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
	private LazyValue<EmailAccount> requestFactory = new LazyValue<EmailAccount>() {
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
	private LazyValue<IssueManager> screenController = new LazyValue<IssueManager>() {
		@Override
		protected IssueManager create() {
			return new IssueManager(getComponentSource().getIssueStore(), getActivityHolder().getRegistrationService(),
					getComponentSource().getIssueActions(), getComponentSource().getIssueRepository(), getActivityHolder().getIssueDownloader(),
					getComponentSource().getPurchaseCallbacks(), getActivityHolder().getContentService(),
					getActivityHolder().getAccountService(), getActivityHolder().getSettings());
		}
	};

	private LazyValue<AppSettings> loggingHelper = new LazyValue<AppSettings>() {
		@Override
		protected AppSettings create() {
			return new AppSettings(getActivityHolder().getSettings(), getActivityHolder().getRegistrationService());
		}
	};

	private LazyValue<IssueDownloadManager> reportBuilder = new LazyValue<IssueDownloadManager>() {
		@Override
		protected IssueDownloadManager create() {
			return new IssueDownloadManager(getComponentSource().getNavigator(), getComponentSource().getIssueRepository(),
					getActivityHolder().getMessageService(), getActivityHolder().getRegistrationService());
		}
	};

	private LazyValue<DataUsageTracker> mailSender = new LazyValue<DataUsageTracker>() {
		@Override
		protected DataUsageTracker create() {
			return new DataUsageTracker(getActivityHolder().getPurchaseService(), getActivityHolder().getContentService(),
					getActivityHolder().getSettings());
		}
	};

	private LazyValue<AppRatingPrompt<Activity>> activityNavigator = new LazyValue<AppRatingPrompt<Activity>>() {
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
    private LazyValue<IndexedDocumentCache> initializer = new LazyValue<IndexedDocumentCache>() {
        @Override
        protected IndexedDocumentCache create() {
            return new IndexedDocumentCache();
        }
    };

	/**
	 * Has no getter here; it is built only when something reads the field.
	 */
	private LazyValue<HeadlinesCache> updateChecker = new LazyValue<HeadlinesCache>() {
		@Override
		protected HeadlinesCache create() {
			return new HeadlinesCache(getComponentSource().getMarker());
		}
	};

	private LazyValue<DeviceRegistrar> syncManager = new LazyValue<DeviceRegistrar>() {
		@Override
		protected DeviceRegistrar create() {
			return new DeviceRegistrar(getComponentSource().getDeviceCallbacks(), getActivityHolder().getEmailService(), getActivityHolder().getAccountService());
		}
	};

    /**
     * Exposed through getPublisherService.
     */
    private LazyValue<StoreHolder> localeManager = new LazyValue<StoreHolder>() {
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

	public AppSettings getLoggingHelper() {
		return loggingHelper.get();
	}

	public EmailAccount getRequestFactory() {
		return requestFactory.get();
	}

	public IssueManager getScreenController() {
		return screenController.get();
	}

	public IssueDownloadManager getReportBuilder() {
		return reportBuilder.get();
	}

	public DataUsageTracker getMailSender() {
		return mailSender.get();
	}

	public AppRatingPrompt<Activity> getActivityNavigator() {
		return activityNavigator.get();
	}

	public DeviceRegistrar getSyncManager() {
		return syncManager.get();
	}

	public StoreHolder getPublisherService() {
		return localeManager.get();
	}

	protected abstract ComponentAccessors createComponentSource();

	protected abstract Providers<Activity> createActivityHolder();
}
