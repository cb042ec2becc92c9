/*
 * Starts the app process by pointing the shared KioskLogic singleton at the application context,
 * then preparing settings, keys, email, broadcast receivers, publisher data, fonts, device and
 * push registration, usage tracking and the notification channel, in that order. Title info is
 * loaded once at start. When that load fails, connectivityListener is attached to the connection
 * checker so a regained connection retries it. A later success stores the publisher id and
 * detaches the listener again. onTerminate unregisters the connectivity and PDF receivers
 * registered in onCreate.
 */
package de.fentaro.unitedkiosk.magazine;

import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import de.fentaro.unitedkiosk.common.util.AppStoreHelper;
import de.fentaro.unitedkiosk.common.util.CoverImageCache;
import de.fentaro.unitedkiosk.common.logic.KioskLogic;
import de.fentaro.unitedkiosk.common.logic.gateway.DefaultPdfDownloaderGateway;
import de.fentaro.unitedkiosk.common.logic.plugin.DefaultConnectionPlugin;
import de.fentaro.unitedkiosk.commonlogic.service.ConnectionChecker;
import de.fentaro.unitedkiosk.commonlogic.session.IssueManager;
import de.fentaro.unitedkiosk.commonlogic.entity.TitleInfo;
import de.fentaro.unitedkiosk.magazine.gcm.GCMRegistrar;
import de.fentaro.unitedkiosk.magazine.receiver.PurchaseReceiver;
import de.unitedkiosk.gg.kutterundkueste.R;

import net.danlew.android.joda.JodaTimeAndroid;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class MagazineApplication extends Application {

    // Retries loading the title info once the connection is back.
    private ConnectionChecker.ConnectionListener connectivityListener = new ConnectionChecker.ConnectionListener() {
        @Override
        public void onConnectionChanged(boolean isConnected) {
            if (isConnected) {
                loadTitleInfo();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Errors RxJava cannot deliver to a subscriber are only printed here, rather than going to
        // the thread's uncaught exception handler, which would end the process.
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                throwable.printStackTrace();
            }
        });

        JodaTimeAndroid.init(this);

        // The context is set first, ahead of the settings write and the service, email and
        // receiver calls that follow.
        KioskLogic.getInstance().setContext(this);
        KioskLogic.getInstance().getPlugins().getSettings().putString("settings_application_id", "de.unitedkiosk.gg.kutterundkueste");

        CoverImageCache.getInstance().setContext(this);

        KioskLogic.getInstance().getServices().getCryptoKeyStore().clearKey();
        KioskLogic.getInstance().getEmailAccount().migrateLegacyEmail();
        KioskLogic.getInstance().getEmailAccount().notifyEmailChanged();

        // Both objects are cast to their default implementations because registerReceiver needs a
        // BroadcastReceiver, so a different configured implementation would throw
        // ClassCastException here. The connectivity receiver uses the plain overload on every API
        // level, while the PDF receiver goes through registerAppReceiver.
        registerReceiver((DefaultConnectionPlugin) KioskLogic.getInstance().getPlugins().getConnectionChecker(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerAppReceiver((DefaultPdfDownloaderGateway) KioskLogic.getInstance().getGateways().getIssueActions(), new IntentFilter("ACTION_PDF_AVAILABLE"));

        KioskLogic.getInstance().getPublisherService().initialize();

        loadTitleInfo();

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Roboto-Medium.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        KioskLogic.getInstance().getDeviceRegistrar().registerDevice(KioskLogic.getInstance().getEmailAccount().getPreferredEmail());
        // Push registration runs only if the Play Store package is installed and GCM also reports
        // itself available.
        if (AppStoreHelper.isPackageInstalled("com.android.vending", this)) {
            GCMRegistrar gcmRegistrar = GCMRegistrar.getInstance();
            if (gcmRegistrar.isGcmAvailable(getApplicationContext())) {
                gcmRegistrar.register(getApplicationContext());
            }
        }

        KioskLogic.getInstance().getDataUsageTracker().trackStart();

        createNotificationChannel();

        // PurchaseReceiver is registered in code only from Android O on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerAppReceiver(new PurchaseReceiver(),
                    new IntentFilter("de.fentaro.unitedkiosk.magazine.receiver.ACTION_PURCHASE"));
        }
    }

    /**
     * From API 33 on, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from the
     * receiver. Older levels use the two-argument overload, which has no such flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // Android does not call onTerminate on production devices, so these unregistrations take
        // effect only in emulated processes.
        unregisterReceiver((DefaultPdfDownloaderGateway) KioskLogic.getInstance().getGateways().getIssueActions());
        unregisterReceiver((DefaultConnectionPlugin) KioskLogic.getInstance().getPlugins().getConnectionChecker());
    }

    private void loadTitleInfo() {
        // The title is looked up by the ebi_number string resource. The result arrives through the
        // callback, not as a return value.
        KioskLogic.getInstance().getIssueManager().loadTitleInfo(getString(R.string.ebi_number), new IssueManager.TitleCallback() {
            @Override
            public void onSuccess(TitleInfo titleInfo) {
                KioskLogic.getInstance().getPublisherService().setPublisherId(String.valueOf(titleInfo.getPublisherid()));
                // Detaching after success stops later reconnects from loading the title again.
                KioskLogic.getInstance().getPlugins().getConnectionChecker().removeListener(connectivityListener);
            }

            @Override
            public void onFailure() {
                // On failure the listener stays attached, so each reconnect calls loadTitleInfo
                // again until one load succeeds.
                KioskLogic.getInstance().getPlugins().getConnectionChecker().addListener(connectivityListener);
            }
        });
    }

    private void createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows notifications without sound. Creating a channel that already
            // exists with this id does not reset the importance a user has changed.
            NotificationChannel channel = new NotificationChannel("de.unitedkiosk.notifications.default",
                    getString(R.string.default_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // getSystemService can return null, so the channel is created only when a manager is
            // returned.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
}
