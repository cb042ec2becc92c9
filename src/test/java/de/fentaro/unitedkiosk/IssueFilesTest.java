/*
 * Exercises the magazine app's shop list, library list and issue-file handling under Robolectric,
 * against a shared local BackendServer, with or without the library app installed through
 * LibraryApp.install. start grants storage access and, when asked, installs the library app and
 * signs the seeded account in through EmailAccount.login. It then launches MainActivity, so each
 * case begins on a loaded shop. Robolectric only records started services, so downloads run
 * through PdfDownloaderService instances that deliverDownload builds and feeds by hand. row, tap
 * and find locate views by their text in the live view tree. After each case the backend's slow
 * and failing PDF modes are reset.
 */
package de.fentaro.unitedkiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;

import backend.BackendServer;
import de.fentaro.unitedkiosk.common.android.service.PdfDownloaderService;
import de.fentaro.unitedkiosk.common.android.service.PdfUrlWaitingService;
import de.fentaro.unitedkiosk.common.logic.KioskLogic;
import de.fentaro.unitedkiosk.common.logic.plugin.OkHttpRequester;
import de.fentaro.unitedkiosk.common.util.ProviderUris;
import de.fentaro.unitedkiosk.commonlogic.session.EmailAccount;
import de.fentaro.unitedkiosk.magazine.MainActivity;
import de.unitedkiosk.bibliothek.LibraryApp;
import de.unitedkiosk.bibliothek.ReaderReceiver;
import de.unitedkiosk.gg.kutterundkueste.R;

/**
 * Shop, library and issue files (jobs U4, U8-U14, S4, S10): the app started as Android starts it,
 * against the backend stand-in, with or without the library/reader app installed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IssueFilesTest {

	/**
	 * The seeded account. start signs it in with the password it passes to login, and the backend
	 * holds its orders, such as the one for 12345_2025_4.
	 */
	private static final String EMAIL = "leser@example.org";
	private static final String[] STORAGE = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
	private static BackendServer backend;
	/**
	 * A new test instance, and so this field, is made for each case, and Robolectric gives each
	 * case its own application. Granted permissions and installed packages therefore do not carry
	 * over.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set only when start installs the library app. Each entry of opened is a pair: the file URI
	 * and the issue JSON the app sent to the reader.
	 */
	private ReaderReceiver reader;
	private MainActivity main;
	/**
	 * Kept across commands, so later download commands reach the same running instance until it
	 * stops itself.
	 */
	private ServiceController<PdfDownloaderService> downloader;
	/**
	 * Incremented before each startCommand, so every command gets its own start id, beginning at
	 * 1.
	 */
	private int startId;

	@BeforeClass
	public static void startBackend() {
		backend = AppRun.startBackend();
	}

	@After
	public void resetBackend() {
		// The backend is shared by all cases, so slow or failing PDF delivery set by one case must
		// be undone before the next.
		backend.slowPdfs(0);
		backend.failPdfs(false);
	}

	@Test
	public void shopShowsTheTitlesIssuesWithPlayPricesAndCovers() {
		start(false, false);
		// With no library app and no sign-in, each row lists the title, the Play price, the buy
		// button and the preview button.
		assertEquals(List.of("Ausgabe 5/2025", "4,99 €", "Kaufen", "Leseprobe"), AppRun.texts(row("Ausgabe 5/2025")));
		assertEquals(List.of("Ausgabe 1/2025", "4,49 €", "Kaufen", "Leseprobe"), AppRun.texts(row("Ausgabe 1/2025")));
		// the family title's special issues have no product in Play, so they are not offered
		assertNull(row("Sonderheft"));
		// the cover is the stand-in's (white title band), not the blue placeholder
		ImageView cover = row("Ausgabe 5/2025").findViewById(R.id.imgCover);
		AppRun.waitFor(() -> AppRun.showsBackendCover(cover));

		// The imprint entry replaces the shop: no issue row remains and the toolbar title changes.
		tap(main.getWindow().getDecorView(), "Impressum");
		assertNull(row("Ausgabe 5/2025"));
		assertEquals("Impressum", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
	}

	@Test
	public void shopLoadsTwentyMoreIssuesWhenScrolledToItsEnd() {
		start(false, false);
		// the newest 20 of the title and its family; the family's two have no product in Play
		assertEquals(18, issuesListed());
		// Selecting the last item brings the grid's end into view, which makes the shop fetch the
		// next page of 20 issues: 18 + 20 = 38.
		scrollToEnd();
		AppRun.waitFor(() -> issuesListed() == 38);
		scrollToEnd();
		assertEquals(List.of("Ausgabe 4/2022", "3,99 €", "Kaufen", "Leseprobe"), AppRun.texts(row("Ausgabe 4/2022")));
		// the last page holds the remaining three
		AppRun.waitFor(() -> issuesListed() == 41);
		scrollToEnd();
		assertNotNull(row("Ausgabe 1/2022"));
	}

	@Test
	public void libraryLoadsTheAccountsIssuesThirtyAtATime() {
		// A second backend for this case only, so the subscription does not leak into other cases.
		// AppRun.startBackend points the app's setting at it.
		BackendServer own = AppRun.startBackend();
		own.subscribe(EMAIL); // all 41 issues of the title are the account's
		try {
			start(false, true);
			main.selectMenuItem(R.id.drawer_menu_library);
			AppRun.waitFor(() -> row("Ausgabe 5/2025") != null);
			// The library loads 30 issues per page, so the first page stops at 30 of the 41.
			assertEquals(30, issuesListed());
			scrollToEnd();
			AppRun.waitFor(() -> issuesListed() == 41);
			scrollToEnd();
			assertEquals(List.of("Ausgabe 1/2022", "Kutter & Küste 1/2022", "Lesen"), AppRun.texts(row("Ausgabe 1/2022")));
		} finally {
			// Points the app back at the shared backend, even when an assertion above failed.
			System.setProperty(OkHttpRequester.BACKEND_SETTING, backend.baseUrl());
			own.stop();
		}
	}

	@Test
	public void unreachableBackendOffersRetrySignedOutLibraryOffersSignInAndOfflineShopSaysSo() {
		String backendUrl = System.getProperty(OkHttpRequester.BACKEND_SETTING);
		// An address the app cannot reach, so the shop's first load fails and offers the retry
		// button.
		System.setProperty(OkHttpRequester.BACKEND_SETTING, "http://127.0.0.1:1");
		try {
			shadowOf(app).grantPermissions(STORAGE);
			main = AppRun.launch();
			AppRun.waitFor(() -> AppRun.texts(main).contains("Erneut versuchen"));
			assertTrue(AppRun.texts(main).contains("Es ist ein Fehler aufgetreten. Bitte versuchen Sie es später noch einmal."));
		} finally {
			// Restored before the retry, so the retry reaches the shared backend and the shop
			// loads.
			System.setProperty(OkHttpRequester.BACKEND_SETTING, backendUrl);
		}
		tap(main.getWindow().getDecorView(), "Erneut versuchen");
		AppRun.waitFor(() -> row("Ausgabe 1/2025") != null);

		main.selectMenuItem(R.id.drawer_menu_library);
		// Signed out, the library offers sign-in instead of listing issues.
		AppRun.waitFor(() -> AppRun.texts(main).contains("Schon gekauft? Hier anmelden"));
		tap(main.getWindow().getDecorView(), "Schon gekauft? Hier anmelden");
		AppRun.waitFor(() -> AppRun.texts(main).contains("Mit Ihrer E-Mail-Adresse nutzen Sie Ihre Käufe auf allen Geräten."));

		// offline, without the library app no issue is stored
		goOffline();
		main.selectMenuItem(R.id.drawer_menu_shop);
		AppRun.waitFor(() -> AppRun.texts(main).contains("Keine Internetverbindung."));
		assertNull(row("Ausgabe 5/2025"));
	}

	@Test
	public void offlineShopListsTheStoredCompleteIssues() {
		// Library app installed and the seeded account signed in.
		start(true, true);
		download("Ausgabe 4/2025");
		goOffline();
		// Offline, the shop lists only issues stored complete: 4/2025 was downloaded just above,
		// 5/2025 never was.
		AppRun.waitFor(() -> row("Ausgabe 5/2025") == null && row("Ausgabe 4/2025") != null);
		// A stored row shows the menu and read buttons and no price.
		assertEquals(List.of("Ausgabe 4/2025", "Mehr", "Lesen"), AppRun.texts(row("Ausgabe 4/2025")));
		assertTrue(AppRun.texts(main).contains("Offline: gespeicherte Ausgaben werden angezeigt."));
	}

	@Test
	public void previewOpensTheTeaserInTheReaderWithTheOffers() {
		start(true, false);
		// Delays the backend's PDF delivery, so the connection can change while the teaser
		// download is still running.
		backend.slowPdfs(100);
		tap(row("Ausgabe 5/2025"), "Leseprobe");
		// The preview download runs only once the service command is delivered here.
		deliverDownload();
		// the connection drops and returns before the teaser has arrived: the shop list reloads meanwhile
		goOffline();
		goOnline();
		AppRun.waitFor(() -> !reader.opened.isEmpty());
		// The teaser is saved under the bare issue id, without the Ausgabe_ prefix the full issue
		// file gets.
		assertEquals("file://" + file("12345_2025_5.pdf"), reader.opened.get(0)[0]);
		assertTrue(file("12345_2025_5.pdf").length() > 0);
		String readerData = reader.opened.get(0)[1];
		// The data for the reader marks the issue purchasable and carries the subscription SKU to
		// offer.
		assertTrue(readerData, readerData.contains("\"status\":\"PURCHASABLE\"") && readerData.contains("\"sku\":\"12345_abo_012_001\""));
		// only the library app gets the reader's broadcast
		assertTrue(shadowOf(app).getBroadcastIntents().stream().filter(i -> ReaderReceiver.ACTION_START_PDF_READER.equals(i.getAction()))
				.allMatch(i -> LibraryApp.PACKAGE.equals(i.getPackage())));
	}

	@Test
	public void previewWithoutTheReaderAppOffersToInstallIt() {
		start(false, false);
		tap(row("Ausgabe 5/2025"), "Leseprobe");
		deliverDownload();
		// Without the library app, the finished preview leads to a dialog offering to install it.
		AppRun.waitFor(() -> AppRun.dialogTexts().contains("Bei Google Play installieren"));
		assertTrue(AppRun.dialogTexts().contains("Zum Lesen der Ausgaben brauchen Sie die kostenlose App „UnitedKiosk Bibliothek“."));
	}

	@Test
	public void downloadShowsProgressAndSharesItsStateAndRecordWithTheLibraryApp() {
		start(true, true);
		backend.slowPdfs(700);
		tap(row("Ausgabe 4/2025"), "Lesen");
		deliverDownload();
		// While the download runs, the title gains a second line with a two-digit percentage from
		// 10 to 99.
		AppRun.waitFor(() -> AppRun.texts(row("Ausgabe 4/2025")).get(0).matches("Ausgabe 4/2025\n[1-9]\\d%"));
		// Notification 5656 is the download's progress notification. Its text gives the remaining
		// time in seconds.
		AppRun.waitFor(() -> notification(5656) != null && String.valueOf(notification(5656).extras.get(Notification.EXTRA_TEXT)).matches("\\d+ seconds?"));
		assertTrue(notification(5656).extras.getInt(Notification.EXTRA_PROGRESS) > 0);
		assertEquals("Kutter & Küste 4/2025 4/2025 wird heruntergeladen", notification(5656).extras.getString(Notification.EXTRA_TITLE));
		// The progress is also written to the provider's issue-state row for this issue.
		assertTrue(Double.parseDouble(rows(ProviderUris.ISSUE_STATES_URI, "issueId = ?", "12345_2025_4").get(0).get("progress")) > 0);

		AppRun.waitFor(() -> AppRun.texts(row("Ausgabe 4/2025")).contains("Mehr"));
		// The size file next to the PDF holds the PDF's full length in bytes. The incomplete-file
		// case builds the same stamp by hand.
		assertEquals(file("Ausgabe_12345_2025_4.pdf").length(), Long.parseLong(read(file("Ausgabe_12345_2025_4.pdf_size"))));
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "de.unitedkiosk.DOWNLOAD_COMPLETED".equals(i.getAction())
				&& file("Ausgabe_12345_2025_4.pdf").getPath().equals(i.getStringExtra("filePath"))));
		assertNotNull(openNotification());
		// The service stops itself once no download is left. After it is destroyed, the
		// issue-state table must be empty.
		AppRun.waitFor(() -> downloader.get() != null && shadowOf(downloader.get()).isStoppedBySelf());
		downloader.destroy();
		assertTrue(rows(ProviderUris.ISSUE_STATES_URI, null).isEmpty());
		// The stored-issue record ties the file to the account and the issue number and marks it
		// provided.
		Map<String, String> record = rows(ProviderUris.STORED_ISSUES_URI, "user_email = ? AND number = ?", EMAIL, "4").get(0);
		assertEquals("PROVIDED", record.get("status"));
		assertEquals("Ausgabe_12345_2025_4.pdf", record.get("stored_pdf_file_name"));
	}

	@Test
	public void libraryListsTheAccountsIssuesAndOpensAProvidedOneInTheReader() throws Exception {
		start(true, true);
		main.selectMenuItem(R.id.drawer_menu_library);
		AppRun.waitFor(() -> row("Ausgabe 4/2025") != null);
		assertEquals(List.of("Ausgabe 4/2025", "Kutter & Küste 4/2025", "Lesen"), AppRun.texts(row("Ausgabe 4/2025")));
		assertNull(row("Ausgabe 5/2025"));
		download("Ausgabe 4/2025");

		// The open notification's intent is addressed to the library app's package.
		assertEquals(LibraryApp.PACKAGE, shadowOf(openNotification().contentIntent).getSavedIntent().getPackage());
		openNotification().contentIntent.send();
		AppRun.waitFor(() -> reader.opened.size() == 1);
		tap(row("Ausgabe 4/2025"), "Lesen");
		AppRun.waitFor(() -> reader.opened.size() == 2);
		// Both routes, the notification and the read button, pass the same file URI and the issue
		// marked provided.
		for (String[] opened : reader.opened) {
			assertEquals("file://" + file("Ausgabe_12345_2025_4.pdf"), opened[0]);
			assertTrue(opened[1], opened[1].contains("\"number\":\"4\"") && opened[1].contains("\"status\":\"PROVIDED\""));
		}
	}

	@Test
	public void withoutTheReaderAppAnIssueOpensInAnExternalPdfAppOnceTheUserDeclinesTheInstall() {
		start(false, true);
		download("Ausgabe 4/2025");
		tap(row("Ausgabe 4/2025"), "Lesen");
		assertTrue(AppRun.dialogTexts().contains("Zum Lesen der Ausgaben brauchen Sie die kostenlose App „UnitedKiosk Bibliothek“."));
		// Declining twice, first the install and then the warning, falls back to an external PDF
		// app through a chooser.
		tap(dialog(), "Nicht jetzt");
		assertTrue(AppRun.dialogTexts().contains("Ohne die Bibliothek-App können Sie Ihre Ausgaben nicht lesen."));
		tap(dialog(), "Nicht installieren");

		Intent[] chooser = new Intent[1];
		// getNextStartedActivity removes each intent it returns, so earlier activities are skipped
		// until the chooser comes.
		AppRun.waitFor(() -> (chooser[0] = shadowOf(app).getNextStartedActivity()) != null && Intent.ACTION_CHOOSER.equals(chooser[0].getAction()));
		Intent view = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("PDF öffnen mit", chooser[0].getStringExtra(Intent.EXTRA_TITLE));
		// The file is shared through the app's FileProvider as a content URI rather than a file
		// path.
		assertEquals("content://de.unitedkiosk.gg.kutterundkueste.fileprovider/united_kiosk/12345/Ausgabe_12345_2025_4.pdf", view.getDataString());
		assertEquals("application/pdf", view.getType());
	}

	@Test
	public void cancelAllStopsTheDownloadAndDeletesThePartialFile() throws Exception {
		start(false, true);
		backend.slowPdfs(700);
		tap(row("Ausgabe 4/2025"), "Lesen");
		deliverDownload();
		AppRun.waitFor(() -> AppRun.texts(row("Ausgabe 4/2025")).get(0).contains("%"));
		// The first action of the progress notification cancels all downloads.
		Notification.Action cancel = notification(5656).actions[0];
		assertEquals("Alle abbrechen", cancel.title);
		cancel.actionIntent.send();
		// The cancel command goes to the service like any download command, so it too must be
		// delivered by hand.
		deliverDownload();
		AppRun.waitFor(() -> !file("Ausgabe_12345_2025_4.pdf").exists());
		assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
		assertNull(notification(5656));
		// Back to the row of an issue not stored: price and read button, no menu.
		AppRun.waitFor(() -> AppRun.texts(row("Ausgabe 4/2025")).equals(List.of("Ausgabe 4/2025", "4,99 €", "Lesen")));
	}

	@Test
	public void deletedIssueIsDownloadedAgainFromTheRowMenu() {
		start(false, true);
		download("Ausgabe 4/2025");
		menu("PDF löschen");
		assertFalse(file("Ausgabe_12345_2025_4.pdf").exists());
		AppRun.waitFor(() -> AppRun.texts(row("Ausgabe 4/2025")).equals(List.of("Ausgabe 4/2025", "4,99 €", "Lesen")));

		download("Ausgabe 4/2025");
		// A modification time of 0 marks the old file, so a later time proves the file was written
		// anew.
		file("Ausgabe_12345_2025_4.pdf").setLastModified(0);
		menu("Erneut herunterladen");
		deliverDownload();
		AppRun.waitFor(() -> file("Ausgabe_12345_2025_4.pdf").lastModified() > 0 && AppRun.texts(row("Ausgabe 4/2025")).contains("Mehr"));
	}

	@Test
	public void incompleteFileIsDownloadedAgainAndAFailedDownloadLeavesNoFile() throws IOException {
		// a download that was cut short: its size stamp and the first bytes
		byte[] whole;
		// Fetches the whole PDF straight from the backend, both to build a truncated copy and to
		// compare against later.
		try (InputStream in = new URL(backend.baseUrl() + "/files/12345_2025_4.pdf").openStream()) {
			whole = in.readAllBytes();
		}
		File pdf = file("Ausgabe_12345_2025_4.pdf");
		pdf.getParentFile().mkdirs();
		// The first 500 bytes plus a size stamp of the full length make a file that looks cut
		// short.
		Files.write(pdf.toPath(), Arrays.copyOf(whole, 500));
		Files.write(file("Ausgabe_12345_2025_4.pdf_size").toPath(), String.valueOf(whole.length).getBytes());
		start(false, true);
		// Because the file is shorter than its stamp, the row offers the download again instead of
		// the menu.
		assertEquals(List.of("Ausgabe 4/2025", "4,99 €", "Lesen"), AppRun.texts(row("Ausgabe 4/2025")));
		download("Ausgabe 4/2025");
		// ISO-8859-1 maps each byte to one char, so comparing the strings compares the bytes
		// exactly.
		assertEquals(new String(whole, StandardCharsets.ISO_8859_1), read(pdf));

		// From here on the backend fails PDF requests, so the re-download fails.
		backend.failPdfs(true);
		menu("Erneut herunterladen");
		deliverDownload();
		AppRun.waitFor(() -> shadowOf(downloader.get()).isStoppedBySelf());
		// A failed download must leave no partial file behind.
		assertFalse(pdf.exists());
		AppRun.waitFor(() -> AppRun.texts(row("Ausgabe 4/2025")).equals(List.of("Ausgabe 4/2025", "4,99 €", "Lesen")));
	}

	@Test
	public void expiredIssueIsReorderedAndWaitedForUntilProvided() {
		// Marks the account's order for 4/2025 expired on the backend before the app starts.
		backend.expireOrder(EMAIL, "12345_2025_4");
		start(true, true);
		main.selectMenuItem(R.id.drawer_menu_library);
		AppRun.waitFor(() -> row("Ausgabe 4/2025") != null);
		tap(row("Ausgabe 4/2025"), "Erneut bereitstellen");
		assertTrue(AppRun.dialogTexts().contains("Soll diese Ausgabe erneut bereitgestellt werden?"));
		tap(dialog(), "OK");
		AppRun.waitFor(() -> AppRun.texts(row("Ausgabe 4/2025")).contains("Lesen"));
		assertEquals("provided", backend.orderStatus(EMAIL, "12345_2025_4"));

		// Reordering starts PdfUrlWaitingService. It is built and run by hand here until it
		// broadcasts ACTION_PDF_AVAILABLE for the issue.
		Intent waiting = nextService(PdfUrlWaitingService.class);
		Robolectric.buildService(PdfUrlWaitingService.class, waiting).create().startCommand(0, 1);
		AppRun.waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "ACTION_PDF_AVAILABLE".equals(i.getAction())
				&& "12345_2025_4".equals(i.getStringExtra("issue_id"))));
		download("Ausgabe 4/2025");
	}

	/**
	 * As a user: storage access granted, the library app installed or not, the seeded account
	 * signed in through the app's sign-in or not; then the app is launched and shows the shop.
	 */
	private void start(boolean library, boolean signIn) {
		shadowOf(app).grantPermissions(STORAGE);
		if (library) {
			reader = LibraryApp.install(app);
		}
		if (signIn) {
			AtomicBoolean done = new AtomicBoolean();
			// Signs in through the app's logic before launch, so the app starts with a stored
			// session. The empty onError leaves a failed sign-in to the 20 s limit of waitFor.
			KioskLogic.getInstance().getEmailAccount().login(EMAIL, "geheim123".getBytes(), new EmailAccount.CodeCallback() {
				@Override
				public void onSuccess() {
					done.set(true);
				}

				@Override
				public void onError() {
				}
			});
			AppRun.waitFor(done::get);
		}
		main = AppRun.launch();
		// A row for 1/2025 means the shop list has loaded.
		AppRun.waitFor(() -> row("Ausgabe 1/2025") != null);
	}

	/** The grid row of an issue, e.g. "Ausgabe 4/2025", or null. */
	private View row(String issue) {
		// Matches by prefix, because the title view gains a second line with the percentage during
		// a download.
		return find(main.getWindow().getDecorView(), v -> v.getId() == R.id.rootIssue
				&& text(v.findViewById(R.id.tvIssueNumber)).startsWith(issue));
	}

	private void tap(View root, String label) {
		View button = find(root, v -> v instanceof TextView && text(v).equals(label));
		assertNotNull(label + " in " + AppRun.texts(root), button);
		button.performClick();
		// Each tap is followed by 100 ms on the looper, so dialogs and reloads it triggers can
		// show.
		AppRun.settle(100);
	}

	/** Scrolls the issue grid to its end, as the user does. */
	private void scrollToEnd() {
		GridView grid = main.findViewById(R.id.lvIssue);
		grid.setSelection(grid.getCount() - 1);
		AppRun.settle(100);
	}

	/** How many issues the grid holds, shown on screen or not. */
	private int issuesListed() {
		// The grid's adapter is a wrapper. The wrapped adapter holds the issues, and its null
		// items are not counted.
		ListAdapter issues = ((WrapperListAdapter) ((GridView) main.findViewById(R.id.lvIssue)).getAdapter()).getWrappedAdapter();
		int n = 0;
		for (int i = 0; i < issues.getCount(); i++) {
			n += issues.getItem(i) != null ? 1 : 0;
		}
		return n;
	}

	/** Taps the issue's download button and lets the download run until the file is complete. */
	private void download(String issue) {
		tap(row(issue), "Lesen");
		deliverDownload();
		AppRun.waitFor(() -> AppRun.texts(row(issue)).contains("Mehr"));
	}

	/** The next service the app started, skipping others. */
	private Intent nextService(Class<?> type) {
		Intent[] next = new Intent[1];
		// getNextStartedService removes each intent it returns, so services of other classes
		// started meanwhile are dropped while waiting.
		AppRun.waitFor(() -> (next[0] = shadowOf(app).getNextStartedService()) != null
				&& next[0].getComponent().getClassName().equals(type.getName()));
		return next[0];
	}

	/**
	 * Hands the next command the app sent to the download service to it as Android would: to the
	 * running service, or to a new one once the last has stopped itself (and was destroyed).
	 */
	private void deliverDownload() {
		Intent command = nextService(PdfDownloaderService.class);
		// A service that stopped itself is destroyed and a new one created, as Android does for a
		// new start command. Otherwise the running one receives the command.
		if (downloader == null || shadowOf(downloader.get()).isStoppedBySelf()) {
			if (downloader != null) {
				downloader.destroy();
			}
			downloader = Robolectric.buildService(PdfDownloaderService.class, command).create();
		}
		downloader.withIntent(command).startCommand(0, ++startId);
	}

	/** Opens the row menu of issue 4/2025 and picks the item. */
	private void menu(String item) {
		tap(row("Ausgabe 4/2025"), "Mehr");
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		Menu items = popup.getMenu();
		for (int i = 0; i < items.size(); i++) {
			if (items.getItem(i).getTitle().toString().equals(item)) {
				// The matching item is handed straight to the popup's click listener, as a user's
				// pick would be.
				shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(items.getItem(i));
			}
		}
		AppRun.settle(100);
	}

	private void goOnline() {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Connected Wi-Fi, announced with the connectivity broadcast so the app's receivers react
		// to it.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppRun.settle(100);
	}

	private void goOffline() {
		// No active network, announced with the same broadcast.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppRun.settle(100);
	}

	/** The "open issue" notification posted when a download completes. */
	private Notification openNotification() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first notification whose title starts with Öffnen, or null while none is posted.
		return shadowOf(manager).getAllNotifications().stream()
				.filter(n -> String.valueOf(n.extras.get(Notification.EXTRA_TITLE)).startsWith("Öffnen")).findFirst().orElse(null);
	}

	private View dialog() {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** A file in the issue folder of title 12345 on external storage. */
	private static File file(String name) {
		return new File(Environment.getExternalStorageDirectory(), "UnitedKiosk/12345/" + name);
	}

	private static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The rows the library app's provider holds. */
	private List<Map<String, String>> rows(Uri uri, String selection, String... args) {
		List<Map<String, String>> rows = new ArrayList<>();
		// Each row becomes a map from column name to the value read as a string.
		try (Cursor cursor = app.getContentResolver().query(uri, null, selection, args, null)) {
			while (cursor.moveToNext()) {
				Map<String, String> row = new HashMap<>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					row.put(cursor.getColumnName(i), cursor.getString(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}

	private Notification notification(int id) {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(id);
	}

	private static String text(View view) {
		// For a group, joins its texts with |, so startsWith on the first text still works.
		return view instanceof TextView ? ((TextView) view).getText().toString() : String.join("|", AppRun.texts(view));
	}

	private static View find(View view, Predicate<View> match) {
		// Invisible and gone subtrees are skipped, so hidden rows and buttons are never found.
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return null;
		}
		// Depth-first: the first match in layout order wins, and a matched view's children are not
		// searched.
		if (match.test(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
