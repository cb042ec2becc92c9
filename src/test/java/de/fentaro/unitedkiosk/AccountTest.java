/*
 * Drives the magazine app's account flows under Robolectric: password sign-in, code sign-in,
 * failed sign-in, password reset, sign-out and the automatic sign-in at a later start. All tests
 * share one local BackendServer. Each test launches the app through AppRun.launch, then works the
 * drawer's account row and the account fragments by setting text fields and clicking buttons. It
 * then waits with AppRun.waitFor, which pumps the main looper, until the screen or the backend's
 * recorded state shows the result. nextStart reruns the application's onCreate so a following
 * launch begins as a fresh start.
 */
package de.fentaro.unitedkiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.BackendServer;
import de.fentaro.unitedkiosk.common.logic.KioskLogic;
import de.fentaro.unitedkiosk.magazine.MainActivity;
import de.fentaro.unitedkiosk.magazine.billing.client.BillingClient;
import de.fentaro.unitedkiosk.magazine.mvp.splash.SplashActivity;
import de.unitedkiosk.gg.kutterundkueste.R;

/** The account: e-mail entry, sign-in by password and by code, sign-out, automatic sign-in at start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp") // a phone screen, so the shop shows the first issues
public class AccountTest {

	private static final String READER = "leser@example.org";
	/**
	 * Shared by the wrong-password case and the refused-stored-password case, so both wait for the
	 * same message text.
	 */
	private static final String SIGN_IN_FAILED = "Anmeldung fehlgeschlagen. Bitte prüfen Sie E-Mail-Adresse und Passwort.";
	/**
	 * Started once for the class and stopped after it. AppRun.startBackend also sets the app's
	 * backend setting to its URL, so every request the app makes goes here.
	 */
	private static BackendServer backend;

	@BeforeClass
	public static void startBackend() {
		backend = AppRun.startBackend();
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop();
	}

	@Test
	public void passwordSignInAndAutomaticSignInAtTheNextStart() {
		// signIn returns only after the drawer header shows the address, so every check below runs
		// on a signed-in session.
		MainActivity main = signIn(AppRun.launch(), READER, "geheim123");
		waitToSee(main, "Sie sind angemeldet.");
		AppRun.waitFor(() -> shows(main, "Lesen")); // the shop reloaded for the reader: issue 4/2025 is theirs
		// The backend records the device registration as a value made of the address, a space and
		// the device name. Waiting for it proves the registration reached the backend.
		AppRun.waitFor(() -> backend.devices().containsValue(READER + " robolectric"));
		String stored = storedPassword();
		// The stored value must exist and must not contain the clear password, so it is kept
		// encrypted under user_password.
		assertFalse(stored.isEmpty() || stored.contains("geheim123"));

		nextStart();
		MainActivity next = AppRun.launch();
		// Signed in again with the stored password, which the app then stores anew (RSA gives a new ciphertext).
		AppRun.waitFor(() -> !stored.equals(storedPassword()));
		// The header names the reader again with nothing typed, which is what proves the automatic
		// sign-in.
		assertEquals(READER, header(next));
	}

	@Test
	public void codeSignInPurchaseAndSignOut() throws IOException {
		// Installs a package under the Play Store's package name, so code that looks for that
		// package finds it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playStore());
		MainActivity main = AppRun.launch();
		String reader = "neu@example.org";
		enterEmail(main, reader);
		// An address the backend does not know gets the code field rather than a password field.
		AppRun.waitFor(() -> main.findViewById(R.id.etCode) != null);
		click(main, R.id.btnRequestCode);
		waitToSee(main, "Wir haben Ihnen eine E-Mail geschickt.");
		// lastPin reads back the code the backend generated for this address, as the mail would
		// deliver it.
		type(main, R.id.etCode, backend.lastPin(reader));
		click(main, R.id.btnEnterActivationCode);
		AppRun.waitFor(() -> reader.equals(header(main)));
		// The push registration under the reader's address must reach the backend before the
		// purchase starts.
		AppRun.waitFor(() -> backend.pushIds().containsValue(reader));

		// A purchase makes no shop customer: the library's re-check keeps the reader signed in, at the next start too.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Arms the billing client so that the next purchase flow it starts is answered with
		// success.
		BillingClient.letNextPurchaseSucceed();
		AppRun.tapInRow(main, "Ausgabe 5/2025", "Kaufen");
		// Starts the PurchaseScreen the activity asked for and hands its result back to the
		// activity.
		AppRun.purchaseScreen(main);
		// The backend's order record for issue 12345_2025_5 appears only after the app has
		// reported the purchase.
		AppRun.waitFor(() -> backend.orderStatus(reader, "12345_2025_5") != null);
		openLibrary(main, "Kutter & Küste 5/2025");
		nextStart();
		MainActivity next = AppRun.launch();
		// After the restart the issue must still be listed, and openLibrary checks that the
		// activity is not finishing, which would mean the re-check signed the reader out.
		openLibrary(next, "Kutter & Küste 5/2025");

		File download = new File(Environment.getExternalStorageDirectory(), "UnitedKiosk/12345/12345_2025_4.pdf");
		// mkdirs and createNewFile both return true only when the folder and the file are new, so
		// a leftover from an earlier run fails here. Sign-out must remove the folder, as the last
		// assertion checks.
		assertTrue(download.getParentFile().mkdirs() && download.createNewFile());
		accountRow(next).performClick();
		// A fixed 300 ms for the account page to come up after the click, since there is no single
		// text to wait for.
		AppRun.settle(300);
		assertTrue(shows(next, reader));
		click(next, R.id.btnLogout);
		// After sign-out the app registers push again under an id that is not the reader's
		// address. Waiting for that id proves the sign-out reached the backend.
		AppRun.waitFor(() -> backend.pushIds().containsValue("3f1a6c0e9b2d4a57@kutterundkueste.example"));
		assertEquals("Willkommen, Gast", header(next));
		assertNotNull(next.findViewById(R.id.btnEnterEmail));
		assertFalse(download.getParentFile().exists());
	}

	@Test
	public void wrongPasswordThenForgotPassword() {
		MainActivity main = AppRun.launch();
		enterEmail(main, READER);
		// A known address gets the password field, not the code field.
		AppRun.waitFor(() -> main.findViewById(R.id.etPassword) != null);
		type(main, R.id.etPassword, "falsch");
		click(main, R.id.btnSignIn);
		waitToSee(main, SIGN_IN_FAILED);
		assertEquals("Willkommen, Gast", header(main));

		click(main, R.id.btnForgotPassword);
		waitToSee(main, "Ein neues Passwort wurde an Ihre E-Mail-Adresse gesendet.");
		// mailedPassword reads the new password the backend generated in the forgot-password step.
		type(main, R.id.etPassword, backend.mailedPassword(READER));
		click(main, R.id.btnSignIn);
		AppRun.waitFor(() -> READER.equals(header(main)));
	}

	@Test
	public void invalidAddressAndWrongCodeAreRefused() {
		MainActivity main = AppRun.launch();
		// An address without @ is refused by the app before any request is made.
		enterEmail(main, "leser.example.org");
		waitToSee(main, "Bitte geben Sie eine gültige E-Mail-Adresse ein.");

		// The e-mail field is still on screen after the refusal, so the same field takes the
		// corrected address.
		type(main, R.id.etEmail, "gast@example.org");
		click(main, R.id.btnEnterEmail);
		AppRun.waitFor(() -> main.findViewById(R.id.etCode) != null);
		click(main, R.id.btnRequestCode);
		AppRun.waitFor(() -> backend.lastPin("gast@example.org") != null);
		// Types a code that cannot match: 0001 if the real code happens to be 0000, otherwise
		// 0000.
		type(main, R.id.etCode, backend.lastPin("gast@example.org").equals("0000") ? "0001" : "0000");
		click(main, R.id.btnEnterActivationCode);
		waitToSee(main, "Der Code ist ungültig.");
		assertEquals("Willkommen, Gast", header(main));
	}

	@Test
	public void refusedStoredPasswordOfflineAndOnList() {
		signIn(AppRun.launch(), READER, "geheim123");
		// The shop page's own re-check signs in once more and stores the password anew; only after
		// it is the password changed elsewhere, so the stored one is refused from now on.
		AppRun.settle(3000);
		// Writes a wrong password, encrypted with the app's own key store, in place of the stored
		// one, so the next sign-in with it is refused.
		KioskLogic.getInstance().getServices().getSettings().putString("user_password",
				KioskLogic.getInstance().getServices().getCryptoKeyStore().encryptToString("alt".getBytes()));

		// Keeps the current network info so it can be restored, then removes it, so the app starts
		// offline.
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		nextStart();
		MainActivity main = AppRun.launch();
		// Offline, the app keeps the stored account and shows it in the header.
		assertEquals(READER, header(main));

		shadowOf(connectivity).setActiveNetworkInfo(network);
		((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.drawer_menu_library, 0);
		// Back online, opening the library runs its re-check. That re-check now fails, starts
		// SplashActivity and finishes MainActivity.
		Intent restart = started(main, SplashActivity.class);
		assertTrue(main.isFinishing());

		// Built from the intent MainActivity started, as Android would do. The splash screen then
		// shows the password form with the failure message.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, restart).setup().get();
		waitToSee(splash, SIGN_IN_FAILED);
		type(splash, R.id.etPassword, "geheim123");
		click(splash, R.id.btnSignIn);
		// The right password on the splash screen leads to MainActivity again through
		// onSignInSuccess.
		started(splash, MainActivity.class);
	}

	/**
	 * Goes from the shop to the e-mail form, types the password and waits until the header shows
	 * the address. It fails after the 20 s limit of AppRun.waitFor if sign-in never completes.
	 */
	private static MainActivity signIn(MainActivity main, String email, String password) {
		enterEmail(main, email);
		AppRun.waitFor(() -> main.findViewById(R.id.etPassword) != null);
		type(main, R.id.etPassword, password);
		click(main, R.id.btnSignIn);
		AppRun.waitFor(() -> email.equals(header(main)));
		return main;
	}

	private static void enterEmail(MainActivity main, String email) {
		AppRun.waitFor(() -> shows(main, "Ausgabe 5/2025")); // the shop page, shown once billing is set up
		accountRow(main).performClick();
		AppRun.settle(300);
		type(main, R.id.etEmail, email);
		click(main, R.id.btnEnterEmail);
	}

	/** Opens the library and waits for the issue; the reader is still signed in after the library's re-check. */
	private static void openLibrary(MainActivity main, String issue) {
		main.selectMenuItem(R.id.drawer_menu_library);
		AppRun.waitFor(() -> shows(main, issue));
		// The fixed 1.5 s lets the library's re-check finish, so a sign-out it caused shows as a
		// finishing activity in the next line.
		AppRun.settle(1500);
		assertFalse(main.isFinishing());
	}

	private static View accountRow(MainActivity main) {
		// The account row sits in the first header view of the navigation drawer. Its id spelling
		// is the layout's own.
		return ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.myAcountLayout);
	}

	private static String header(MainActivity main) {
		// This text shows the signed-in address, or the guest greeting when no one is signed in.
		return ((TextView) accountRow(main).findViewById(R.id.tvEmail)).getText().toString();
	}

	private static void type(Activity activity, int field, String text) {
		((TextView) activity.findViewById(field)).setText(text);
	}

	private static void click(Activity activity, int button) {
		activity.findViewById(button).performClick();
	}

	private static boolean shows(Activity activity, String text) {
		// Matches whole texts only; a view whose text merely contains the string does not count.
		return AppRun.texts(activity).contains(text);
	}

	/** Waits until the text shows; the user's time passes meanwhile, so a message queued behind another comes up. */
	private static void waitToSee(Activity activity, String text) {
		AppRun.waitFor(() -> {
			// idleFor advances the looper clock by 100 ms each round, so delayed posts become due.
			// idle alone would run only what is already due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return shows(activity, text);
		});
	}

	/** Waits until the activity has started the given one and returns its intent. */
	private static Intent started(Activity activity, Class<? extends Activity> next) {
		// A one-element array lets the lambda pass the matched intent out.
		Intent[] intent = new Intent[1];
		// getNextStartedActivity removes each intent it returns, so activities of other classes
		// started meanwhile are dropped while waiting.
		AppRun.waitFor(() -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null
				&& next.getName().equals(intent[0].getComponent().getClassName()));
		return intent[0];
	}

	private static String storedPassword() {
		// An empty string when no password is stored.
		return KioskLogic.getInstance().getServices().getSettings().getString("user_password", "");
	}

	private static PackageInfo playStore() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.android.vending";
		return info;
	}

	/** The next start of the app: a new process, in which only what the app stored is kept. */
	private static void nextStart() {
		RuntimeEnvironment.getApplication().onCreate();
	}
}
