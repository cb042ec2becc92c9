/*
 * Implements ComponentAccessors by routing each of the nine accessors through a LazyValue to a
 * matching abstract create method that a subclass supplies. Nothing here calls one create method
 * from another, so objects come into being in the order their getters are first called.
 * ActivityComponentFactory reads these accessors to build its session components, so the first use
 * of a component triggers the creation of the callbacks it needs.
 */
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

public abstract class BaseComponentProvider implements ComponentAccessors {

    /**
     * Read by IssueManager through getGateways().getIssueCallbacks().
     */
    private LazyValue<IssueCallbacks> issueCallbacks = new LazyValue<IssueCallbacks>() {
        @Override
        protected IssueCallbacks create() {
            return createIssueCallbacks();
        }
    };

    /**
     * Consumed by EmailAccount together with storeCallbacks.
     */
    private LazyValue<EmailCallbacks> emailCallbacks = new LazyValue<EmailCallbacks>() {
        @Override
        protected EmailCallbacks create() {
            return createEmailCallbacks();
        }
    };

    /**
     * Its create method drops the Callbacks suffix that the type carries.
     */
    private LazyValue<IssueActionCallbacks> issueActions = new LazyValue<IssueActionCallbacks>() {
        @Override
        protected IssueActionCallbacks create() {
            return createIssueActions();
        }
    };

    /**
     * Read by EmailAccount through getGateways().getStoreCallbacks().
     */
    private LazyValue<StoreCallbacks> storeCallbacks = new LazyValue<StoreCallbacks>() {
        @Override
        protected StoreCallbacks create() {
            return createStoreCallbacks();
        }
    };

    /**
     * Read only by IssueDownloadManager among the components built in ActivityComponentFactory.
     */
    private LazyValue<DownloadStateStore> downloadStateStore = new LazyValue<DownloadStateStore>() {
        @Override
        protected DownloadStateStore create() {
            return createDownloadStateStore();
        }
    };

    /**
     * One repository serves EmailAccount, IssueManager and IssueDownloadManager, since each reads
     * it through getIssueRepository.
     */
    private LazyValue<IssueRepository> issueRepository = new LazyValue<IssueRepository>() {
        @Override
        protected IssueRepository create() {
            return createIssueRepository();
        }
    };

    /**
     * Read by IssueManager alongside the issue callbacks and actions.
     */
    private LazyValue<PurchaseCallbacks> purchaseCallbacks = new LazyValue<PurchaseCallbacks>() {
        @Override
        protected PurchaseCallbacks create() {
            return createPurchaseCallbacks();
        }
    };

    /**
     * The only gateway that HeadlinesCache takes.
     */
    private LazyValue<Marker> marker = new LazyValue<Marker>() {
        @Override
        protected Marker create() {
            return createMarker();
        }
    };

    /**
     * Read by DeviceRegistrar.
     */
    private LazyValue<DeviceCallbacks> deviceCallbacks = new LazyValue<DeviceCallbacks>() {
        @Override
        protected DeviceCallbacks create() {
            return createDeviceCallbacks();
        }
    };


    /**
     * The first call runs createIssueCallbacks; later calls reuse its result.
     */
    @Override
    public IssueCallbacks getIssueCallbacks() {
        return issueCallbacks.get();
    }

    @Override
    public EmailCallbacks getEmailCallbacks() {
        return emailCallbacks.get();
    }

    /**
     * Returns the object built by createIssueActions.
     */
    @Override
    public IssueActionCallbacks getIssueActions() {
        return issueActions.get();
    }

    @Override
    public StoreCallbacks getStoreCallbacks() {
        return storeCallbacks.get();
    }

    /**
     * Returns the DownloadStateStore from createDownloadStateStore.
     */
    @Override
    public DownloadStateStore getDownloadStateStore() {
        return downloadStateStore.get();
    }

    @Override
    public IssueRepository getIssueRepository() {
        return issueRepository.get();
    }

    @Override
    public PurchaseCallbacks getPurchaseCallbacks() {
        return purchaseCallbacks.get();
    }

    @Override
    public Marker getMarker() {
        return marker.get();
    }

    @Override
    public DeviceCallbacks getDeviceCallbacks() {
        return deviceCallbacks.get();
    }

    /**
     * Implementations run only through the lazy field, on the first getIssueCallbacks call.
     */
    protected abstract IssueCallbacks createIssueCallbacks();

    protected abstract EmailCallbacks createEmailCallbacks();

    protected abstract IssueActionCallbacks createIssueActions();

    protected abstract StoreCallbacks createStoreCallbacks();

    /**
     * Implementations run on the first getDownloadStateStore call, which IssueDownloadManager
     * triggers when it is built.
     */
    protected abstract DownloadStateStore createDownloadStateStore();

    protected abstract IssueRepository createIssueRepository();

    protected abstract PurchaseCallbacks createPurchaseCallbacks();

    protected abstract Marker createMarker();

    /**
     * Implementations run when DeviceRegistrar is first built, or when getDeviceCallbacks is
     * called directly.
     */
    protected abstract DeviceCallbacks createDeviceCallbacks();
}
