package de.fentaro.unitedkiosk.commonlogic;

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
 * Accessors for the logic module's services.
 */
public interface Providers<Activity> {

    /**
     * Returns the ContentListener from createAnalyticsTracker in LazyProviders.
     */
    ContentListener getAnalyticsTracker();

    /**
     * A {@link ConfigReader} implementation specific to this interface.
     */
    ConfigReader getConfigReader();

    /**
     * A {@link AppIdentity} implementation specific to this interface.
     */
    AppIdentity getAppIdentity();

    /**
     * A {@link DialogPresenter} implementation specific to this interface.
     */
    DialogPresenter<Activity> getDialogPresenter();

    /**
     * A {@link ActivityLauncher} implementation specific to this interface.
     */
    ActivityLauncher<Activity> getFeedbackLauncher();

    /**
     * A {@link LibraryApi} implementation specific to this interface.
     */
    LibraryApi getJsonParser();

    /**
     * A {@link KeyMaterial} implementation specific to this interface.
     */
    KeyMaterial getDeviceService();

    /**
     * A {@link CryptoKeyStore} implementation specific to this interface.
     */
    CryptoKeyStore getCryptoKeyStore();

    /**
     * A {@link EventReporter} implementation specific to this interface.
     */
    EventReporter getStoreLauncher();

    /**
     * A {@link RemoteClient} implementation specific to this interface.
     */
    RemoteClient getRemoteClient();

    /**
     * A {@link ByteEncoder} implementation specific to this interface.
     */
    ByteEncoder getDatabase();

    /**
     * A {@link PreferenceStore} implementation specific to this interface.
     */
    PreferenceStore getSettings();

    /**
     * A {@link ResourceLookup} implementation specific to this interface.
     */
    ResourceLookup getXmlParser();

    /**
     * A {@link IssueStore} implementation specific to this interface.
     */
    IssueStore getLocalStorage();

    /**
     * A {@link ConnectionChecker} implementation specific to this interface.
     */
    ConnectionChecker getConnectionChecker();

    /**
     * A {@link IssueDownloader} implementation specific to this interface.
     */
    IssueDownloader getIssueDownloader();

    /**
     * A {@link SyncService} implementation specific to this interface.
     */
    SyncService getContentObserver();

    /**
     * Whether issues and subscriptions can be bought in the app.
     */
    FeatureSwitch getPurchaseFeature();

    /**
     * Whether teaser PDFs of purchasable issues can be opened as previews.
     */
    FeatureSwitch getPreviewFeature();
}
