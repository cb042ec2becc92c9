package de.fentaro.unitedkiosk.commonlogic;

import de.fentaro.unitedkiosk.commonlogic.callbacks.DeviceCallbacks;
import de.fentaro.unitedkiosk.commonlogic.callbacks.DownloadStateStore;
import de.fentaro.unitedkiosk.commonlogic.callbacks.EmailCallbacks;
import de.fentaro.unitedkiosk.commonlogic.callbacks.IssueActionCallbacks;
import de.fentaro.unitedkiosk.commonlogic.callbacks.IssueCallbacks;
import de.fentaro.unitedkiosk.commonlogic.callbacks.IssueRepository;
import de.fentaro.unitedkiosk.commonlogic.callbacks.Marker;
import de.fentaro.unitedkiosk.commonlogic.callbacks.PurchaseCallbacks;
import de.fentaro.unitedkiosk.commonlogic.callbacks.StoreCallbacks;
import de.fentaro.unitedkiosk.commonlogic.util.LazyValue;

/**
 * Lazily creates each component on first access via the abstract factory methods, then returns the
 * same instance; subclasses supply the concrete objects.
 */
public abstract class BaseComponentProvider implements ComponentAccessors {

    /**
     * Field names do not match their types or getters; each getter below shows which holder it
     * reads.
     */
    private LazyValue<IssueCallbacks> userProvider = new LazyValue<IssueCallbacks>() {
        @Override
        protected IssueCallbacks create() {
            return createUserProvider();
        }
    };

    private LazyValue<EmailCallbacks> configProvider = new LazyValue<EmailCallbacks>() {
        @Override
        protected EmailCallbacks create() {
            return createConfigProvider();
        }
    };

    private LazyValue<IssueActionCallbacks> storageProvider = new LazyValue<IssueActionCallbacks>() {
        @Override
        protected IssueActionCallbacks create() {
            return createStorageProvider();
        }
    };

    private LazyValue<StoreCallbacks> deviceProvider = new LazyValue<StoreCallbacks>() {
        @Override
        protected StoreCallbacks create() {
            return createDeviceProvider();
        }
    };

    private LazyValue<DownloadStateStore> networkProvider = new LazyValue<DownloadStateStore>() {
        @Override
        protected DownloadStateStore create() {
            return createNetworkProvider();
        }
    };

    private LazyValue<IssueRepository> taskProvider = new LazyValue<IssueRepository>() {
        @Override
        protected IssueRepository create() {
            return createTaskProvider();
        }
    };

    private LazyValue<PurchaseCallbacks> appProvider = new LazyValue<PurchaseCallbacks>() {
        @Override
        protected PurchaseCallbacks create() {
            return createAppProvider();
        }
    };

    private LazyValue<Marker> screenProvider = new LazyValue<Marker>() {
        @Override
        protected Marker create() {
            return createScreenProvider();
        }
    };

    private LazyValue<DeviceCallbacks> printProvider = new LazyValue<DeviceCallbacks>() {
        @Override
        protected DeviceCallbacks create() {
            return createPrintProvider();
        }
    };


    /**
     * The first call runs createUserProvider; later calls reuse its result.
     */
    @Override
    public IssueCallbacks getIssueCallbacks() {
        return userProvider.get();
    }

    @Override
    public EmailCallbacks getEmailCallbacks() {
        return configProvider.get();
    }

    @Override
    public IssueActionCallbacks getIssueActions() {
        return storageProvider.get();
    }

    @Override
    public StoreCallbacks getStoreCallbacks() {
        return deviceProvider.get();
    }

    /**
     * Returns the DownloadStateStore from createNetworkProvider.
     */
    @Override
    public DownloadStateStore getDownloadStateStore() {
        return networkProvider.get();
    }

    @Override
    public IssueRepository getIssueRepository() {
        return taskProvider.get();
    }

    @Override
    public PurchaseCallbacks getPurchaseCallbacks() {
        return appProvider.get();
    }

    @Override
    public Marker getMarker() {
        return screenProvider.get();
    }

    @Override
    public DeviceCallbacks getDeviceCallbacks() {
        return printProvider.get();
    }

    /**
     * Called at most once per LazyValue, assuming LazyValue caches; implementations may rely on
     * other getters, but cycles between them would recurse.
     */
    protected abstract IssueCallbacks createUserProvider();

    protected abstract EmailCallbacks createConfigProvider();

    protected abstract IssueActionCallbacks createStorageProvider();

    protected abstract StoreCallbacks createDeviceProvider();

    protected abstract DownloadStateStore createNetworkProvider();

    protected abstract IssueRepository createTaskProvider();

    protected abstract PurchaseCallbacks createAppProvider();

    protected abstract Marker createScreenProvider();

    protected abstract DeviceCallbacks createPrintProvider();
}
