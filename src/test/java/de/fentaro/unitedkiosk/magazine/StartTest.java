/*
 * Robolectric tests that start the app against a local backend server and check what start-up
 * sends to it, which screens the launcher path opens, and how the main screen handles drawer
 * items, web links, connectivity broadcasts, settings, search and its own start and stop. The
 * Application subclasses chosen by @Config set device state before the app's own onCreate runs, so
 * the start-up work sees that state. The app works in the background, so the tests wait with
 * AppRun.waitFor on a condition or give it time with AppRun.settle before they assert. The private
 * helpers at the end read the default preferences, the started-activity queue, the latest dialog
 * and MainActivity's views.
 */
package de.fentaro.unitedkiosk.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import backend.BackendServer;
import de.fentaro.unitedkiosk.AppRun;
import de.fentaro.unitedkiosk.common.util.ProviderUris;
import de.fentaro.unitedkiosk.magazine.mvp.splash.SplashActivity;
import de.unitedkiosk.gg.kutterundkueste.R;

/**
 * The app's start (process start, launcher to main screen, first screens) and the main screen's own
 * jobs: web pages, settings, search, version, start/stop and connectivity changes.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Started once for the whole class and shared by every test, so its recorded devices, push ids
	 * and uploads pile up from test to test.
	 */
	private static BackendServer backend;
	/**
	 * Count of analytics uploads taken just before the app's onCreate, so a test can tell this
	 * start's uploads from earlier ones; get(uploadsBefore) is then the first upload of this
	 * start.
	 */
	private static int uploadsBefore;
	private static int pushIdsBefore;

	/**
	 * Must run before any Phone application is created, because Phone.onCreate reads the backend
	 * field.
	 */
	@BeforeClass
	public static void startBackend() {
		backend = AppRun.startBackend();
	}

	/** A phone as the app finds it at process start: a device id and the Play Store installed. */
	public static class Phone extends TestMagazineApplication {
		@Override
		public void onCreate() {
			// Set before super.onCreate so the start-up reads this device id, which the test then
			// looks for among the backend's devices.
			Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "phone-s1");
			// No provider is passed, so the package is installed with no providers.
			install(this, "com.android.vending", null);
			// Both counts are taken before super.onCreate, so anything the start-up sends counts
			// as new.
			uploadsBefore = backend.analyticsUploads().size();
			pushIdsBefore = backend.pushIds().size();
			super.onCreate();
		}
	}

	/** The app started while the device has no connection. */
	public static class OfflinePhone extends TestMagazineApplication {
		@Override
		public void onCreate() {
			// No active network before super.onCreate, so the start-up sees the device as offline.
			online(this, false);
			super.onCreate();
		}
	}

	@Test
	@Config(application = Phone.class)
	public void startUpRunsEveryStepAgainstRealParts() {
		Application app = RuntimeEnvironment.getApplication();
		// Waits for all four start-up results together: the device registration, a new push id, a
		// new analytics upload and the stored publisher id.
		AppRun.waitFor(() -> backend.devices().containsKey("phone-s1") && backend.pushIds().size() > pushIdsBefore
				&& backend.analyticsUploads().size() > uploadsBefore && prefs().contains("settings_publisher_id"));

		// The backend stores each device as "email devicetype", so this checks the address and the
		// following space and leaves the device type open.
		assertTrue(backend.devices().get("phone-s1").startsWith("phone-s1@kutterundkueste.example "));
		// The Java literal is 12345\/Start, which matches the text with its slash escaped by a
		// backslash as it stands in the upload body.
		assertTrue(backend.analyticsUploads().get(uploadsBefore).contains("12345\\/Start"));
		assertEquals("77", prefs().getString("settings_publisher_id", null));
		// The action is passed as the assertion message, so a failure names the receiver that is
		// missing.
		for (String action : new String[] {ConnectivityManager.CONNECTIVITY_ACTION, "ACTION_PDF_AVAILABLE",
				"de.fentaro.unitedkiosk.magazine.receiver.ACTION_PURCHASE"}) {
			assertTrue(action, shadowOf(app).hasReceiverForIntent(new Intent(action)));
		}
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// getNotificationChannel gives null for a channel that was never created, so a missing
		// channel fails this line with an exception.
		assertEquals(NotificationManager.IMPORTANCE_LOW,
				notifications.getNotificationChannel("de.unitedkiosk.notifications.default").getImportance());
	}

	@Test
	public void signedOutUserGoesFromSplashToTheShop() {
		MainActivity main = AppRun.launch();
		// "Ausgabe 5/2025" is the issue title the backend builds as "Ausgabe number/year", so its
		// appearance shows that the shop list has loaded.
		AppRun.waitFor(() -> AppRun.texts(main).contains("Ausgabe 5/2025"));

		assertEquals("Kutter & Küste", toolbar(main).getTitle());
		// Header view 0 is the drawer header; signed out, it offers sign-in and greets a guest.
		assertTrue(AppRun.texts(nav(main).getHeaderView(0)).containsAll(List.of("Anmelden", "Willkommen, Gast")));
		assertTrue(nav(main).getMenu().findItem(R.id.drawer_menu_shop).isChecked());
	}

	@Test
	public void firstStartAsksToSignInThenTellsOfUsageDataOnceAndOffersConsent() {
		// This id is set after the process has started, and no other test uses it.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "first-start");
		List<String> opened = new ArrayList<>();
		// The helper drains the started-activity queue, so the list holds the screens that the
		// splash path opened.
		MainActivity main = launch(opened);
		assertEquals(List.of(MainActivity.class.getName(), TutorialActivity.class.getName()), opened);
		// The device id was not there when the process started, so only the first-start task can send it.
		AppRun.waitFor(() -> backend.devices().containsKey("first-start"));

		// The welcome dialog comes first; its positive button leads to sign-in, then the
		// usage-data dialog, and that dialog's negative button leads to the terms screen.
		assertEquals("Willkommen bei Kutter & Küste", AppRun.dialogTexts().get(0));
		button(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.settle(200);
		assertEquals("Anmelden", toolbar(main).getTitle());
		assertEquals("Nutzungsdaten", AppRun.dialogTexts().get(0));
		button(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppRun.settle(200);
		assertEquals("Nutzungsbedingungen", toolbar(main).getTitle());

		// The consent layer stays up until btnClose is pressed; the privacy link inside it loads
		// the privacy page into the web view.
		View consent = main.findViewById(R.id.layoutConsentLayer);
		assertEquals(View.VISIBLE, consent.getVisibility());
		main.findViewById(R.id.tvPrivacyPolicy).performClick();
		AppRun.settle(200);
		assertEquals("https://www.magazine-shop.example/shop/12345/datenschutz/GoogleApp", webUrl(main));
		main.findViewById(R.id.btnClose).performClick();
		assertEquals(View.GONE, consent.getVisibility());
		// 29L * 24 * 3600 * 1000 = 2,505,600,000 ms, which is more than int can hold, so the L
		// keeps the product in long. Closing the layer has to store an expiry at least 29 days
		// ahead.
		assertTrue(prefs().getLong("PrivacyPolicyExpireTimestamp", 0) > System.currentTimeMillis() + 29L * 24 * 3600 * 1000);
	}

	@Test
	public void laterStartWithConsentGivenShowsOnlyTheWelcome() {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "later-start");
		// commit writes synchronously, so the flags are in place before the launch reads them:
		// first start over, usage-data dialog and rating already shown, privacy consent valid for
		// another 3,600,000 ms (one hour).
		prefs().edit().putBoolean("settings_first_start", false).putBoolean("data_usage_dialog_showed", true)
				.putBoolean("settings_app_rating_was_shown", true)
				.putLong("PrivacyPolicyExpireTimestamp", System.currentTimeMillis() + 3600000).commit();
		List<String> opened = new ArrayList<>();
		MainActivity main = launch(opened);
		AppRun.waitFor(() -> AppRun.texts(main).contains("Ausgabe 5/2025"));

		// No tutorial is started on a later start.
		assertEquals(List.of(MainActivity.class.getName()), opened);
		// With first start over, no device registration is sent for this id.
		assertFalse(backend.devices().containsKey("later-start"));
		assertEquals(View.GONE, main.findViewById(R.id.layoutConsentLayer).getVisibility());
		assertEquals("Willkommen bei Kutter & Küste", AppRun.dialogTexts().get(0));
		// With the rating already marked as shown, dismissing the welcome leaves no further
		// dialog.
		button(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppRun.settle(200);
		assertTrue(AppRun.dialogTexts().isEmpty());
		assertEquals("Kutter & Küste", toolbar(main).getTitle());
	}

	@Test
	public void drawerAndFooterOpenTheWebPages() {
		MainActivity main = AppRun.launch();
		// These two drawer items only become visible after loading, so the test waits for both
		// before it uses them.
		AppRun.waitFor(() -> nav(main).getMenu().findItem(R.id.drawer_menu_related_apps).isVisible()
				&& nav(main).getMenu().findItem(R.id.drawer_menu_for_print_subscribers).isVisible());
		String shop = "https://www.magazine-shop.example/";
		// Each row holds the drawer item, the toolbar title it must show and the URL it must load;
		// only the print-subscriber page lies on the local backend.
		Object[][] pages = {
				{R.id.drawer_menu_legal_notice, "Impressum", shop + "shop/12345/impressum/GoogleApp"},
				{R.id.drawer_menu_privacy_policy, "Datenschutz", shop + "shop/12345/datenschutz/GoogleApp"},
				{R.id.drawer_menu_rights, "Nutzungsbedingungen", shop + "nutzung_googleApp/en/"},
				{R.id.drawer_menu_related_apps, "Weitere Apps", shop + "shop/12345/weitere-apps/GoogleApp"},
				{R.id.drawer_menu_for_print_subscribers, "Für Print-Abonnenten", backend.baseUrl() + "/shop/12345/epub-upgrade"}};
		for (Object[] page : pages) {
			// Flags 0 run the item's action as if the user had picked it in the drawer.
			nav(main).getMenu().performIdentifierAction((Integer) page[0], 0);
			AppRun.settle(100);
			assertEquals(page[1], toolbar(main).getTitle());
			assertEquals(page[2], webUrl(main));
		}

		nav(main).getMenu().performIdentifierAction(R.id.drawer_menu_shop, 0);
		AppRun.waitFor(() -> AppRun.texts(main).contains("Impressum"));
		// The shop footer's legal-notice button must load the same URL as the drawer's
		// legal-notice item.
		main.findViewById(R.id.btnLegalNotice).performClick();
		AppRun.settle(100);
		assertEquals(pages[0][2], webUrl(main));

		// a mail link on the page opens the mail app, its parameters taken from after the "?"
		WebView web = main.findViewById(R.id.webView);
		// Calls the web view client directly, as the WebView would for a link on the page.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:leserservice@example.org?subject=Frage%20zum%20Abo");
		Intent mail = shadowOf(main).getNextStartedActivity();
		while (!Intent.ACTION_SEND.equals(mail.getAction())) mail = shadowOf(main).getNextStartedActivity();
		assertEquals(List.of("leserservice@example.org"), List.of(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		// The subject arrives URL-decoded, with %20 turned into a space.
		assertEquals("Frage zum Abo", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	@Config(application = OfflinePhone.class)
	public void offlineStartOpensTheShopAndLoadsTheTitleWhenTheConnectionReturns() {
		MainActivity main = AppRun.launch();
		AppRun.waitFor(() -> AppRun.texts(main).contains("Keine Internetverbindung."));
		// Offline, the print-subscriber item stays hidden and no publisher id is stored.
		assertFalse(nav(main).getMenu().findItem(R.id.drawer_menu_for_print_subscribers).isVisible());
		assertFalse(prefs().contains("settings_publisher_id"));

		// Only the connectivity broadcast brings the connection back; the test expects the shop
		// and publisher id to load after it.
		connectivityChanged(true);
		AppRun.waitFor(() -> AppRun.texts(main).contains("Ausgabe 5/2025") && prefs().contains("settings_publisher_id"));
		assertEquals("77", prefs().getString("settings_publisher_id", null));
	}

	@Test
	public void connectionLossIsShownAndTheShopReloadsWhenItReturns() {
		MainActivity main = AppRun.launch();
		AppRun.waitFor(() -> AppRun.texts(main).contains("Ausgabe 5/2025"));

		connectivityChanged(false);
		// A fixed pause instead of a wait, since the offline notice is checked only after it.
		AppRun.settle(300);
		assertTrue(AppRun.texts(main).contains("Offline: gespeicherte Ausgaben werden angezeigt."));

		connectivityChanged(true);
		AppRun.waitFor(() -> AppRun.texts(main).contains("Ausgabe 5/2025"));
	}

	@Test
	public void settingsShowStorageUsedAndKeepTheUsageDataChoice() throws Exception {
		// The issue folder must be new, since mkdirs returns false if it already exists. The
		// 1536-byte file gives 1536 / 1024 = 1.50 KB, the figure the settings must show.
		File issues = new File(Environment.getExternalStorageDirectory(), "UnitedKiosk/12345");
		assertTrue(issues.mkdirs());
		Files.write(new File(issues, "12345_2025_4.pdf").toPath(), new byte[1536]);
		MainActivity main = AppRun.launch();
		View gear = nav(main).getHeaderView(0).findViewById(R.id.imgSettings);
		gear.performClick();
		AppRun.settle(100);
		assertEquals("Einstellungen", toolbar(main).getTitle());
		assertEquals("Belegter Speicher: 1.50 KB", ((TextView) main.findViewById(R.id.tvDiscSpaceUsage)).getText().toString());
		assertTrue(((CheckBox) main.findViewById(R.id.cbUsageDataTracking)).isChecked());

		// Clicking the row toggles the checkbox; leaving through the shop and reopening settings
		// shows that the choice was stored and not just held in the view.
		main.findViewById(R.id.usageDataLayout).performClick();
		nav(main).getMenu().performIdentifierAction(R.id.drawer_menu_shop, 0);
		AppRun.settle(100);
		gear.performClick();
		AppRun.settle(100);
		assertFalse(((CheckBox) main.findViewById(R.id.cbUsageDataTracking)).isChecked());
	}

	@Test
	public void searchOpensTheSearchAppElseOffersTheInstallAndVersionIsShown() {
		// With this on, starting an activity that nothing resolves throws, so the search item must
		// offer the install dialog instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		MainActivity main = AppRun.launch();
		// The version reads "v", the version name, then the version code in parentheses.
		assertEquals("v1.9.0(120)", ((TextView) nav(main).getMenu().findItem(R.id.drawer_menu_version)
				.getActionView().findViewById(R.id.tvVersionName)).getText().toString());

		nav(main).getMenu().performIdentifierAction(R.id.drawer_menu_library, 0);
		AppRun.settle(100);
		shadowOf(main).clickMenuItem(R.id.menu_search);
		assertTrue(AppRun.dialogTexts().contains("Bei Google Play installieren"));

		ResolveInfo search = new ResolveInfo();
		search.activityInfo = new ActivityInfo();
		search.activityInfo.packageName = "de.unitedkiosk.bibliothek";
		search.activityInfo.name = "SearchActivity";
		// From here on the search action resolves to an activity, so the search item can start it.
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent("de.unitedkiosk.SEARCH"), search);
		// Empties the started-activity queue, so the next intent taken is the search.
		while (nextStarted() != null) {
		}
		shadowOf(main).clickMenuItem(R.id.menu_search);
		assertEquals("de.unitedkiosk.SEARCH", nextStarted().getAction());
	}

	@Test
	public void mainScreenWatchesTheLibraryAppOnlyWhileStarted() {
		Application app = RuntimeEnvironment.getApplication();
		ProviderInfo provider = new ProviderInfo();
		provider.authority = "de.fentaro.unitedkiosk.issueprovider";
		// The package carries the issue provider's authority, which the main screen needs before
		// it watches the library app.
		install(app, "de.unitedkiosk.bibliothek", provider);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class)).setup();
		assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(ProviderUris.ISSUE_STATES_URI).size());

		// Stopping must unregister the observer, and starting again must register exactly one, not
		// a second.
		main.pause().stop();
		assertTrue(shadowOf(app.getContentResolver()).getContentObservers(ProviderUris.ISSUE_STATES_URI).isEmpty());
		main.start();
		assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(ProviderUris.ISSUE_STATES_URI).size());
	}

	/** As AppRun.launch, noting the screens the launcher opens. */
	private static MainActivity launch(List<String> opened) {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("de.unitedkiosk.gg.kutterundkueste", SplashActivity.class.getName());
		// Starts the splash with the launcher intent, the way the home screen would.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		// Waits until the splash is finishing, so every screen it starts is already in the queue
		// before draining.
		AppRun.waitFor(splash::isFinishing);
		Intent main = null;
		for (Intent next; (next = nextStarted()) != null; ) {
			// Each intent taken off the queue goes to the front of the list, so the list holds
			// them in the reverse of the order the queue hands them out.
			opened.add(0, next.getComponent().getClassName());
			// main becomes the MainActivity intent taken last; it stays null if the splash started
			// no MainActivity.
			main = opened.get(0).equals(MainActivity.class.getName()) ? next : main;
		}
		return Robolectric.buildActivity(MainActivity.class, main).setup().get();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static void install(Context context, String packageName, ProviderInfo provider) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		// providers is only set when a provider is given; otherwise it stays null.
		if (provider != null) {
			info.providers = new ProviderInfo[] {provider};
		}
		shadowOf(context.getPackageManager()).installPackage(info);
	}

	private static void online(Context context, boolean online) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network reads as offline; online gives a connected Wi-Fi network.
		shadowOf(connectivity).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** The network comes or goes, and Android tells the app's receivers. */
	private static void connectivityChanged(boolean online) {
		Application app = RuntimeEnvironment.getApplication();
		online(app, online);
		// The connectivity state is set before the broadcast, and EXTRA_NO_CONNECTIVITY is set to
		// !online, so a receiver that reads either the extra or the manager sees the same state.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !online));
		AppRun.settle(100);
	}

	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static View button(int which) {
		// Presses a button of the newest dialog, which must be a support AlertDialog.
		return ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which);
	}

	private static NavigationView nav(MainActivity main) {
		return main.findViewById(R.id.nav_view);
	}

	private static Toolbar toolbar(MainActivity main) {
		return main.findViewById(R.id.toolbar);
	}

	private static String webUrl(MainActivity main) {
		WebView web = main.findViewById(R.id.webView);
		// Fails here if the current screen has no web view, before the last loaded URL is read.
		assertNotNull(web);
		return shadowOf(web).getLastLoadedUrl();
	}
}
