package de.fentaro.unitedkiosk.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;
import de.fentaro.unitedkiosk.AppRun;
import de.fentaro.unitedkiosk.common.android.service.PdfUrlWaitingService;
import de.fentaro.unitedkiosk.common.logic.KioskLogic;
import de.fentaro.unitedkiosk.common.logic.plugin.OkHttpRequester;
import de.fentaro.unitedkiosk.commonlogic.session.EmailAccount;
import de.fentaro.unitedkiosk.magazine.billing.client.BillingClient;
import de.unitedkiosk.gg.kutterundkueste.R;

/**
 * Purchases (U5, U6, U7, U20, U23) through the shop as the app joins it, against the backend
 * stand-in; the billing stand-in takes payment only where a test lets it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class PurchaseTest {

	private static final String EMAIL = "leser@example.org";
	/**
	 * Every backend started is kept so that all of them are stopped after the class.
	 */
	private static final List<BackendServer> backends = new ArrayList<>();
	private static BackendServer backend;
	private static ServiceController<PdfUrlWaitingService> waiting;
	private MainActivity main;

	/** The app's start-up talks to the first stand-in; each test then gets a fresh one. */
	@BeforeClass
	public static void startBackend() {
		backends.add(backend = AppRun.startBackend());
	}

	@Before
	public void freshState() {
		// A fresh backend per test keeps order statuses from carrying over; the billing state and
		// the service from the last test are dropped too.
		backends.add(backend = AppRun.startBackend());
		BillingClient.reset();
		waiting = null;
	}

	@AfterClass
	public static void stopBackends() {
		backends.forEach(BackendServer::stop);
	}

	/** Signs the seeded account in as the password form does, launches the app and waits for the priced shop. */
	private void openShop() {
		signIn();
		main = AppRun.launch();
		waitForShop();
	}

	private static void signIn() {
		shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Anonymous classes capture only effectively final locals, so the flag lives in an array;
		// onError leaves it false and waitFor times out.
		boolean[] signedIn = new boolean[1];
		KioskLogic.getInstance().getEmailAccount().login(EMAIL, "geheim123".getBytes(),
				new EmailAccount.CodeCallback() {
					@Override
					public void onSuccess() {
						signedIn[0] = true;
					}

					@Override
					public void onError() {
					}
				});
		AppRun.waitFor(() -> signedIn[0]);
	}

	private void waitForShop() {
		// The shop counts as ready once prices and the subscription row are loaded.
		AppRun.waitFor(() -> row("Ausgabe 3/2025").contains("4,99 €") && row("Alle Ausgaben im Abo für 4,99 €").contains("Abonnieren"));
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The texts of the shop row showing the text (empty if none). */
	private List<String> row(String text) {
		View row = rowView(text);
		// Empty, not null, so contains checks inside waitFor simply stay false.
		return row != null ? AppRun.texts(row) : new ArrayList<>();
	}

	private View rowView(String text) {
		// Only rows laid out as children of the grid are searched; the qualifiers give a screen
		// large enough for the rows used.
		ViewGroup grid = main.findViewById(R.id.lvIssue);
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (AppRun.texts(grid.getChildAt(i)).contains(text)) {
				return grid.getChildAt(i);
			}
		}
		return null;
	}

	/** The entries of the open subscription picker. */
	private static List<String> pickerEntries() {
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<String> entries = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			entries.add(String.valueOf(list.getItemAtPosition(i)));
		}
		return entries;
	}

	private static void pick(String label) {
		int i = pickerEntries().indexOf(label);
		// The message names the missing entry.
		assertTrue(label, i >= 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i, i);
	}

	/** Runs the waiting service for each start the app asked for, as Android would. */
	private static boolean runWaitingService() {
		Intent next;
		// Each call removes the start it returns; one service instance serves all starts, as
		// Android keeps a running service.
		while ((next = shadowOf(app()).getNextStartedService()) != null) {
			if (next.getComponent().getClassName().equals(PdfUrlWaitingService.class.getName())) {
				if (waiting == null) {
					waiting = Robolectric.buildService(PdfUrlWaitingService.class, next).create();
				}
				waiting.withIntent(next).startCommand(0, 1);
			}
		}
		// Always true so it can run as part of a waitFor condition, draining starts on each poll.
		return true;
	}

	/** Until the issue's row offers to read it: ordered, fetched again and waited for until provided. */
	private void waitUntilDownloadable(String issue) {
		AppRun.waitFor(() -> runWaitingService() && row(issue).contains("Lesen"));
	}

	private static void waitForDialog(String text) {
		AppRun.waitFor(() -> AppRun.dialogTexts().stream().anyMatch(t -> t.contains(text)));
	}

	/** Runs the step while the backend can't be reached. */
	private static void backendDown(Runnable step) {
		// Port 0 takes a free port; stopped at once, its URL then points at a closed port and
		// requests fail.
		BackendServer gone = BackendServer.start(0);
		gone.stop();
		System.setProperty(OkHttpRequester.BACKEND_SETTING, gone.baseUrl());
		try {
			step.run();
		} finally {
			// Restored to this test's backend, even if the step fails.
			System.setProperty(OkHttpRequester.BACKEND_SETTING, backend.baseUrl());
		}
	}

	@Test
	public void buyIssue() {
		openShop();
		// Only the next purchase is paid; later ones are refused again.
		BillingClient.letNextPurchaseSucceed();
		AppRun.tapInRow(main, "Ausgabe 5/2025", "Kaufen");
		AppRun.purchaseScreen(main);

		// the checkout's order goes to Trusted Shops with the buyer, and the issue is delivered
		waitForDialog("Trusted Shops");
		// The second dialog text holds the order; (?s) lets .* run across lines.
		assertTrue(AppRun.dialogTexts().toString(), AppRun.dialogTexts().get(1).matches(
				"(?s)Order: UK-\\d+\nAmount: 4,99 € EUR.*Buyer: leser@example.org.*Kutter & Küste 2025/5.*/shop/kutter-und-k%C3%BCste\\?jahr=2025&ausgabe=5.*"));
		waitUntilDownloadable("Ausgabe 5/2025");
		assertEquals("provided", backend.orderStatus(EMAIL, "12345_2025_5"));
	}

	@Test
	public void refusedPurchases() {
		BillingClient.recordPurchase("12345_2025_3");       // bought on Google Play before
		BillingClient.recordPurchase("12345_abo_001_001");  // a running subscription
		openShop();

		// the purchase screen left without paying: nothing is bought, no error
		AppRun.tapInRow(main, "Ausgabe 5/2025", "Kaufen");
		AppRun.purchaseScreen(main);
		AppRun.settle(1000);
		// Leaving without paying shows no dialog at all and keeps the buy button.
		assertEquals(new ArrayList<>(), AppRun.dialogTexts());
		assertTrue(row("Ausgabe 5/2025").contains("Kaufen"));

		AppRun.tapInRow(main, "Ausgabe 3/2025", "Kaufen");
		waitForDialog("Diese Ausgabe haben Sie bereits gekauft.");

		AppRun.tapInRow(main, "Alle Ausgaben im Abo für 4,99 €", "Abonnieren");
		pick("12 Ausgaben für 49,99 €");
		waitForDialog("Sie haben bereits ein aktives Abo.");

		// paid, but the receipt does not reach the checkout
		BillingClient.letNextPurchaseSucceed();
		backendDown(() -> {
			AppRun.tapInRow(main, "Ausgabe 5/2025", "Kaufen");
			AppRun.purchaseScreen(main);
			waitForDialog("Der Kaufbeleg konnte nicht übermittelt werden.");
		});
		AppRun.settle(500);
		assertTrue(row("Ausgabe 5/2025").contains("Kaufen"));
		assertNull(backend.orderStatus(EMAIL, "12345_2025_5"));
		assertNull(backend.orderStatus(EMAIL, "12345_2025_3"));
	}

	@Test
	public void subscribe() {
		openShop();
		BillingClient.letNextPurchaseSucceed();
		AppRun.tapInRow(main, "Alle Ausgaben im Abo für 4,99 €", "Abonnieren");
		assertEquals(List.of("1 Ausgaben für 4,99 €", "12 Ausgaben für 49,99 €"), pickerEntries());
		pick("12 Ausgaben für 49,99 €");
		AppRun.purchaseScreen(main);

		// the subscription's checkout orders the title; its first regular issue is delivered
		waitForDialog("Trusted Shops");
		waitUntilDownloadable("Ausgabe 5/2025");
		assertEquals("provided", backend.orderStatus(EMAIL, "12345_2025_5"));
		assertNotNull(backend.orderStatus(EMAIL, "12345_2025_1"));

		AppRun.tapInRow(main, "Alle Ausgaben im Abo für 4,99 €", "Abonnieren");
		pick("1 Ausgaben für 4,99 €");
		waitForDialog("Sie haben bereits ein aktives Abo.");
	}

	@Test
	public void trialBanner() {
		openShop();
		// Robolectric's WebView loads nothing, so the page end is reported by hand; the banner
		// shows only after it.
		View banner = main.findViewById(R.id.bannerLayout);
		WebView page = main.findViewById(R.id.trialWebView);
		AppRun.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
		assertEquals(main.getString(R.string.banner_url), shadowOf(page).getLastLoadedUrl());
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		assertEquals(View.VISIBLE, banner.getVisibility());

		// a tap opens the subscription picker
		long now = SystemClock.uptimeMillis();
		// Down and up 100 ms apart at one point make a tap.
		page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, 10, 0));
		AppRun.settle(200);
		assertEquals(List.of("1 Ausgaben für 4,99 €", "12 Ausgaben für 49,99 €"), pickerEntries());
		// Dismissed so later checks don't read this picker.
		ShadowDialog.getLatestDialog().dismiss();

		setOnline(false);
		// Offline hides the banner, online shows it again.
		assertEquals(View.GONE, banner.getVisibility());
		setOnline(true);
		assertEquals(View.VISIBLE, banner.getVisibility());

		main.findViewById(R.id.imgClose).performClick();
		// Once closed, the banner stays hidden after reconnecting; the closed state is kept in the
		// app state.
		assertEquals(View.GONE, banner.getVisibility());
		setOnline(false);
		setOnline(true);
		assertEquals(View.GONE, banner.getVisibility());
		assertTrue(KioskLogic.getInstance().getAppState().isBannerClosed());
	}

	/**
	 * The first active network is kept so that going online restores it; null stands for no
	 * network.
	 */
	private NetworkInfo network;

	private void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (network == null) {
			network = cm.getActiveNetworkInfo();
		}
		shadowOf(cm).setActiveNetworkInfo(online ? network : null);
		// The app learns of the change only through this broadcast.
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppRun.settle(200);
	}

	@Test
	public void restorePurchases() {
		BillingClient.recordPurchase("12345_2025_3");
		openShop();
		NavigationView drawer = main.findViewById(R.id.nav_view);

		backendDown(() -> {
			drawer.getMenu().performIdentifierAction(R.id.drawer_menu_restore_purchases, 0);
			// Restoring with the backend unreachable reports no connection.
			waitForDialog("Keine Internetverbindung.");
		});
		drawer.getMenu().performIdentifierAction(R.id.drawer_menu_restore_purchases, 0);
		AppRun.waitFor(() -> !backend.restoredPurchases().isEmpty());
		// Each restored purchase: account, order id starting GPA, product id and token.
		assertTrue(backend.restoredPurchases().toString(),
				backend.restoredPurchases().stream().anyMatch(p -> p.matches(EMAIL + " GPA\\S+ 12345_2025_3 stub\\.\\S+")));
		// the reloaded shop shows the issue ordered
		AppRun.waitFor(() -> row("Ausgabe 3/2025").equals(List.of("Ausgabe 3/2025", "4,99 €")));
	}

	@Test
	public void purchaseFromReader() {
		// Signed in first; the app itself is not started here.
		signIn();
		BillingClient.letNextPurchaseSucceed();
		// the app is not running: the receiver starts the main screen with the reader's request
		main = Robolectric.buildActivity(MainActivity.class,
				readerAsks("issue", "{\"ebiNr\":12345,\"year\":2025,\"number\":\"5\",\"status\":\"PURCHASABLE\"}")).setup().get();
		waitForShop(); // while the reader is on the purchase screen
		AppRun.purchaseScreen(main);
		waitForDialog("Trusted Shops");
		waitUntilDownloadable("Ausgabe 5/2025");
		assertEquals("provided", backend.orderStatus(EMAIL, "12345_2025_5"));

		// single top: Android hands the request to the open main screen (as ActivityController.newIntent does)
		ReflectionHelpers.callInstanceMethod(Activity.class, main, "onNewIntent",
				ReflectionHelpers.ClassParameter.from(Intent.class, readerAsks("subscription", null)));
		AppRun.settle(200);
		assertEquals(List.of("1 Ausgaben für 4,99 €", "12 Ausgaben für 49,99 €"), pickerEntries());
	}

	/** The reader's broadcast; returns the start of the main screen that the receiver asks for with the request. */
	private static Intent readerAsks(String type, String data) {
		app().sendBroadcast(new Intent("de.fentaro.unitedkiosk.magazine.receiver.ACTION_PURCHASE")
				.putExtra("purchaseType", type).putExtra("purchaseData", data));
		ComponentName mainScreen = new ComponentName(app(), MainActivity.class);
		Intent[] started = new Intent[1];
		// Starts of other screens are consumed and skipped; the last one taken is kept.
		AppRun.waitFor(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null
				&& mainScreen.equals(started[0].getComponent()));
		// Robolectric hands the implicit broadcast to the manifest's receiver as well, Android 8+ does not: that start is dropped
		while (shadowOf(app()).getNextStartedActivity() != null) {
		}
		return started[0];
	}
}
