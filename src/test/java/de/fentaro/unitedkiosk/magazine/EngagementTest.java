package de.fentaro.unitedkiosk.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;

import backend.BackendServer;
import de.fentaro.unitedkiosk.AppRun;
import de.fentaro.unitedkiosk.common.logic.KioskLogic;
import de.fentaro.unitedkiosk.magazine.mvp.splash.SplashActivity;
import de.unitedkiosk.gg.kutterundkueste.R;

/**
 * Push (S6, S7, U28), support (U24), tutorial (U2), rating prompt (U25), usage tracking (S8) and the
 * legacy-data migration (S9), each tried as a new user on a device with the Play Store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = EngagementTest.PlayDevice.class)
public class EngagementTest {

	/** A device with the Play Store installed: the app registers for push when it starts. */
	public static class PlayDevice extends TestMagazineApplication {
		@Override
		public void onCreate() {
			// Installed before super.onCreate: the app decides at start-up whether to register for
			// push, so an install after it would come too late.
			PackageInfo play = new PackageInfo();
			play.packageName = "com.android.vending";
			play.applicationInfo = new ApplicationInfo();
			play.applicationInfo.packageName = play.packageName;
			shadowOf(getPackageManager()).installPackage(play);
			super.onCreate();
		}
	}

	/** The same device with the old app version's data: its e-mail preference and a downloaded issue. */
	public static class LegacyDevice extends PlayDevice {
		@Override
		public void onCreate() {
			// Written before super.onCreate so the start-up migration finds it; commit stores
			// synchronously, before the app reads the preference.
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString("prefUseremail", "alt@example.org").commit();
			File old = new File(Environment.getExternalStorageDirectory(), "Documents/Leserauskunft/KutterUndKueste/12345_2025_4.pdf");
			old.getParentFile().mkdirs();
			// onCreate cannot throw a checked IOException, so a failed write ends the test here.
			try {
				Files.write(old.toPath(), "%PDF".getBytes());
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			super.onCreate();
		}
	}

	/**
	 * Started once for the class and shared by every test, so state on it carries over between
	 * tests.
	 */
	private static BackendServer backend;

	@BeforeClass
	public static void startBackend() {
		backend = AppRun.startBackend();
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Launches the app and waits for the shop page's issues, as a user does before going on. */
	private static MainActivity launchToShop() {
		MainActivity main = AppRun.launch();
		AppRun.waitFor(() -> AppRun.texts(main).contains("Ausgabe 5/2025"));
		return main;
	}

	private static String pref(String key) {
		return KioskLogic.getInstance().getServices().getSettings().getString(key, null);
	}

	/** Taps the button with this text in the dialog shown last. */
	private static void tap(String text) {
		tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
	}

	private static void tap(View root, String text) {
		View view = find(root, text);
		// The message lists the texts that were found, to show what the dialog held instead.
		assertNotNull("no \"" + text + "\" in " + AppRun.texts(root), view);
		view.performClick();
		// Lets the work the click posted run before the next step.
		AppRun.settle(200);
	}

	/**
	 * Depth-first search for the first visible TextView with exactly this text; an invisible or
	 * gone view hides its whole subtree.
	 */
	private static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The next activity the app started (from any of its screens or the application context). */
	private static Intent nextStarted() {
		// Each call removes the start it returns; null once none are left.
		return shadowOf(app()).getNextStartedActivity();
	}

	private static String nextStartedClass() {
		Intent intent = nextStarted();
		return intent == null ? null : intent.getComponent() == null ? intent.getAction() + " " + intent.getData()
				: intent.getComponent().getClassName();
	}

	// S6: push registration at start-up, again after sign-in and after sign-out.

	@Test
	public void pushRegistrationFollowsTheAccount() {
		MainActivity main = launchToShop();
		// Both the stored id and the backend's copy are needed; before sign-in the backend files
		// the id under an address ending @kutterundkueste.example.
		AppRun.waitFor(() -> pref("gcm_id") != null && backend.pushIds().containsKey(pref("gcm_id")));
		String id = pref("gcm_id");
		assertTrue(backend.pushIds().get(id).endsWith("@kutterundkueste.example"));

		main.showAccount();
		AppRun.waitFor(() -> main.findViewById(R.id.etEmail) != null);
		((EditText) main.findViewById(R.id.etEmail)).setText("leser@example.org");
		main.findViewById(R.id.btnEnterEmail).performClick();
		AppRun.waitFor(() -> main.findViewById(R.id.etPassword) != null);
		((EditText) main.findViewById(R.id.etPassword)).setText("geheim123");
		main.findViewById(R.id.btnSignIn).performClick();
		// Sign-in moves the same id to the signed-in address; the shop reload is awaited too so
		// the next step finds the account screen.
		AppRun.waitFor(() -> "leser@example.org".equals(backend.pushIds().get(id)) && AppRun.texts(main).contains("Ausgabe 5/2025"));

		main.showAccount();
		AppRun.waitFor(() -> main.findViewById(R.id.btnLogout) != null);
		main.findViewById(R.id.btnLogout).performClick();
		AppRun.waitFor(() -> backend.pushIds().get(id).endsWith("@kutterundkueste.example"));
		// Sign-out returns the id to a @kutterundkueste.example address but keeps it: no new
		// registration.
		assertEquals(id, pref("gcm_id"));
	}

	// S7 and U28: a received push is shown with its image and opens the main screen.

	private static Notification receivePush(String imgUrl) {
		// As GCM delivers it to the manifest receiver (Robolectric registers that by its actions only, so
		// without the category and the sender permission of the manifest entry).
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName())
				.putExtra("msg", "Die neue Ausgabe ist da!")
				.putExtra("vibrate", "true").putExtra("playSound", "false");
		if (imgUrl != null) {
			push.putExtra("imgUrl", imgUrl);
		}
		app().sendBroadcast(push);
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Picasso hands its result over with a delayed message, which runs when the clock moves on.
		AppRun.waitFor(() -> {
			// Moves the main looper clock 250 ms on each poll so delayed messages run. Exactly one
			// notification is expected, so this helper suits one push per test.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			return shadowOf(manager).getAllNotifications().size() == 1;
		});
		Notification shown = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Kutter & Küste", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Die neue Ausgabe ist da!", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		return shown;
	}

	@Test
	public void pushIsShownWithItsImageAndOpensTheMainScreen() throws Exception {
		AppRun.launch();
		Notification shown = receivePush(backend.baseUrl() + "/covers/12345_2025_5.png");
		assertNotNull(shown.getLargeIcon());
		// "vibrate" is "true" in the push, which gives a four-entry pattern.
		assertEquals(4, shown.vibrate.length);

		// Robolectric records the start without creating the activity, so the test builds it from
		// the recorded intent.
		shown.contentIntent.send();
		Intent open = nextStarted();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		AppRun.waitFor(() -> AppRun.texts(main).contains("Ausgabe 5/2025"));
	}

	@Test
	public void pushWithoutImageIsShownWithoutOne() {
		AppRun.launch();
		assertNull(receivePush(null).getLargeIcon());
	}

	// U24: support through the drawer into the Zendesk screens.

	@Test
	public void supportOpensTheZendeskScreens() {
		MainActivity main = launchToShop();
		main.selectMenuItem(R.id.drawer_menu_support);
		AppRun.waitFor(() -> main.findViewById(R.id.btnHelpCenter) != null);
		// the main screen handles turning the device itself (configChanges): the support page lays out anew
		Configuration turned = new Configuration(main.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		main.onConfigurationChanged(turned);
		// Looked up after the turn, as the support page was laid out anew.
		main.findViewById(R.id.btnHelpCenter).performClick();
		// Each start is checked right after its click, since every call consumes one recorded
		// start.
		assertEquals("com.zendesk.sdk.support.SupportActivity", nextStartedClass());
		main.findViewById(R.id.btnAsk).performClick();
		Activity contact = Robolectric.buildActivity(ContactZendeskActivity.class, nextStarted()).setup().get();
		assertTrue(AppRun.texts(contact).contains("Subject: Kontaktanfrage"));
		main.findViewById(R.id.btnMailbox).performClick();
		assertEquals("com.zendesk.sdk.requests.RequestActivity", nextStartedClass());
	}

	// U2: the tutorial on the first start, not on the next.

	/** Starts the launcher as AppRun.launch does and returns the screens it opens, in order. */
	private static List<Intent> startFromLauncher() {
		Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		// Peeking leaves the start recorded for the loop below.
		AppRun.waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
		List<Intent> started = new ArrayList<>();
		// Robolectric hands out the latest start first; adding each at index 0 restores start
		// order.
		for (Intent intent; (intent = nextStarted()) != null; ) {
			started.add(0, intent);
		}
		return started;
	}

	@Test
	public void tutorialIsShownOnTheFirstStartOnly() {
		List<Intent> first = startFromLauncher();
		// The first start opens the main screen, then the tutorial over it.
		assertEquals(TutorialActivity.class.getName(), first.get(1).getComponent().getClassName());
		Robolectric.buildActivity(MainActivity.class, first.get(0)).setup();
		TutorialActivity intro = Robolectric.buildActivity(TutorialActivity.class, first.get(1)).setup().get();
		assertTrue(AppRun.texts(intro).contains("1 / 5"));
		// Four taps lead from page 1 of 5 to page 5.
		for (int i = 0; i < 4; i++) {
			tap(intro.getWindow().getDecorView(), "Next");
		}
		assertTrue(AppRun.texts(intro).contains("5 / 5"));
		tap(intro.getWindow().getDecorView(), "Done");
		assertTrue(intro.isFinishing());

		List<Intent> next = startFromLauncher();
		// Only the main screen on the next start: finishing the tutorial is remembered.
		assertEquals(1, next.size());
		assertEquals(MainActivity.class.getName(), next.get(0).getComponent().getClassName());
	}

	// U25: the rating prompt from the second start on.

	@Test
	public void ratingPromptLeadsToFeedbackOrTheStore() {
		AppRun.launch();
		// No prompt on the first start.
		assertFalse(AppRun.dialogTexts().contains("Gefällt Ihnen die App?"));

		AppRun.launch();
		tap("Gefällt mir nicht");
		assertTrue(AppRun.dialogTexts().contains("Schade!"));
		tap("Ja");
		// "Ja" after disliking leads to the feedback form.
		assertEquals("com.zendesk.sdk.feedback.ui.ContactZendeskActivity", nextStartedClass());

		AppRun.launch();
		tap("Gefällt mir");
		assertTrue(AppRun.dialogTexts().contains("Möchten Sie die App bei Google Play bewerten?"));
		// "Später" postpones; the next start asks again with another text.
		tap("Später");

		AppRun.launch();
		assertTrue(AppRun.dialogTexts().contains("Schön, dass Sie wieder da sind"));
		tap("Ja");
		assertEquals("android.intent.action.VIEW market://details?id=de.unitedkiosk.gg.kutterundkueste", nextStartedClass());

		// Once the store was opened, no further prompt.
		AppRun.launch();
		assertFalse(AppRun.dialogTexts().contains("Schön, dass Sie wieder da sind"));
	}

	// S8: usage tracking, its opt-out, and uploads that fail.

	private static boolean uploaded(String text) {
		// Uploads are JSON, which escapes '/' as "\/", hence the escaped slashes in the texts
		// looked for.
		return backend.analyticsUploads().stream().anyMatch(upload -> upload.contains(text));
	}

	@Test
	public void usageIsTrackedAndUploaded() {
		AppRun.launch();
		// A start sends Start, Resume and the residence time; "Zum Shop" is a button of the dialog
		// shown at start.
		AppRun.waitFor(() -> uploaded("12345\\/Start") && uploaded("12345\\/Resume") && uploaded("ReaderResidenceTime"));
		tap("Zum Shop");
		AppRun.waitFor(() -> uploaded("firstStartWith") && uploaded("12345\\/Shop"));
	}

	@Test
	public void optedOutUsageIsNotTracked() {
		MainActivity main = launchToShop();
		main.showSettings();
		AppRun.waitFor(() -> main.findViewById(R.id.usageDataLayout) != null);
		// Toggles usage tracking off; the settle lets uploads still pending finish before they are
		// counted.
		main.findViewById(R.id.usageDataLayout).performClick();
		main.onBackPressed();
		AppRun.settle(1000);
		int before = backend.analyticsUploads().size();

		tap("Zum Shop");
		AppRun.launch();
		AppRun.settle(2000);
		// Neither the shop nor a new start may send anything.
		assertEquals(before, backend.analyticsUploads().size());
	}

	@Test
	public void failedUploadsStayQueued() throws Exception {
		AppRun.launch();
		AppRun.waitFor(() -> uploaded("12345\\/Resume"));
		// Reset in finally: the backend is shared, a failed wait must not leave later tests with
		// failing uploads.
		backend.failAnalytics(true);
		try {
			tap("Zum Shop");
			// Events whose upload failed are kept in this file until a later upload succeeds.
			File queue = new File(app().getFilesDir(), "emos.json");
			AppRun.waitFor(() -> queue.exists() && read(queue).contains("firstStartWith") && read(queue).contains("Install"));
		} finally {
			backend.failAnalytics(false);
		}
		AppRun.launch();
		AppRun.waitFor(() -> uploaded("firstStartWith") && uploaded("12345\\/Resume"));
		// The queue file is removed once it has been sent.
		assertFalse(new File(app().getFilesDir(), "emos.json").exists());
	}

	/**
	 * An empty text on a read error keeps waitFor polling instead of failing.
	 */
	private static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	// S9: the old app version's data, taken over at start-up.

	@Test
	@Config(application = LegacyDevice.class)
	public void legacyDataIsMigratedAtStartUp() {
		MainActivity main = AppRun.launch();
		assertFalse(AppRun.dialogTexts().contains("Willkommen bei Kutter & Küste"));
		File storage = Environment.getExternalStorageDirectory();
		// The old issue is moved into UnitedKiosk/12345 and its old copy removed.
		assertTrue(new File(storage, "UnitedKiosk/12345/12345_2025_4.pdf").exists());
		assertFalse(new File(storage, "Documents/Leserauskunft/KutterUndKueste/12345_2025_4.pdf").exists());
		// The old e-mail preference is cleared to an empty string, not removed.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(main).getString("prefUseremail", null));
	}
}
