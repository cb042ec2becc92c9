/*
 * Runs the app's session objects, gateways and billing against a backend started once for the
 * class, and checks both what the callbacks report and what the backend recorded. Every callback
 * writes its single result into the shared got slot, and answer() blocks until that slot is filled
 * and then empties it. Each request must therefore be followed by exactly one answer() before the
 * next request is sent; otherwise a later result overwrites an earlier one.
 */
package de.fentaro.unitedkiosk.common.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import de.fentaro.unitedkiosk.AppRun;
import de.fentaro.unitedkiosk.common.android.service.IssueSyncThread;
import de.fentaro.unitedkiosk.common.mvp.LoginTasksImpl;
import de.fentaro.unitedkiosk.commonlogic.Providers;
import de.fentaro.unitedkiosk.commonlogic.callbacks.IssueCallbacks;
import de.fentaro.unitedkiosk.commonlogic.entity.PurchaseItemData;
import de.fentaro.unitedkiosk.commonlogic.entity.TitleInfo;
import de.fentaro.unitedkiosk.commonlogic.model.Issue;
import de.fentaro.unitedkiosk.commonlogic.session.EmailAccount;
import de.fentaro.unitedkiosk.commonlogic.session.IssueManager;
import de.fentaro.unitedkiosk.magazine.billing.BillingStore;
import de.fentaro.unitedkiosk.magazine.billing.PlayStoreBilling;
import de.fentaro.unitedkiosk.magazine.billing.client.BillingClient;

/**
 * Each request family through the app's gateways and session objects as KioskLogic builds them,
 * against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendRequestsTest {

	private static BackendServer backend;
	private final KioskLogic logic = KioskLogic.getInstance();
	/**
	 * Holds at most one pending callback result; null means nothing has arrived yet. The atomic
	 * type makes values set on callback threads visible to the test thread.
	 */
	private final AtomicReference<Object> got = new AtomicReference<>();

	@BeforeClass
	public static void startBackend() {
		backend = AppRun.startBackend();
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop();
	}

	/** The next answer a callback gave (callbacks arrive on OkHttp threads). */
	private Object answer() {
		// getAndSet(null) returns the value and clears the slot in one step, so the next request
		// starts from an empty slot.
		AppRun.waitFor(() -> got.get() != null);
		return got.getAndSet(null);
	}

	@Test
	public void titleInfoAndIssueList() {
		IssueCallbacks gateway = logic.getGateways().getIssueCallbacks();
		gateway.fetchTitleInfo("12345", new IssueCallbacks.TitleInfoCallback() {
			@Override
			public void onTitle(TitleInfo titleInfo) {
				got.set(titleInfo);
			}

			@Override
			public void onError() {
				got.set("error");
			}
		});
		// If the gateway reported an error, the cast of the string "error" throws
		// ClassCastException and fails the test.
		TitleInfo title = (TitleInfo) answer();
		assertEquals("Kutter & Küste 5/2025 4.99 publisher 77, 2 forms, 2 links", title.getTitle() + " " + title.getNumber() + "/" + title.getYear()
				+ " " + title.getPdfissueprice() + " publisher " + title.getPublisherid() + ", " + title.getProposalformlist().size() + " forms, "
				+ title.getProductlinklist().size() + " links");

		gateway.fetchIssueList("12345", 20, new IssueCallbacks.IssueSyncCallback() {
			@Override
			public void onIssues(List<Issue> result) {
				List<String> issues = new ArrayList<>();
				for (Issue i : result) issues.add(i.getId() + (i.isSpecial() ? " special" : "") + " " + i.getStatus());
				got.set(issues.toString());
			}

			@Override
			public void onError(IssueCallbacks.IssueErrorReason error) {
				got.set("error");
			}
		});
		// the newest 20 of the title and its family: the title's own first, then the family's special issues
		String issues = (String) answer();
		// List.toString joins entries with ", ", so splitting on it counts the entries: 20 here,
		// matching the limit passed to fetchIssueList.
		assertEquals(issues, 20, issues.split(", ").length);
		// 12345 issues 2025_5 down to 2023_12 are 5 + 12 + 1 = 18 entries, and the two 12346
		// special issues bring the total to 20.
		assertTrue(issues, issues.startsWith("[12345_2025_5 PURCHASABLE, 12345_2025_4 PURCHASABLE, 12345_2025_3 PURCHASABLE, "
				+ "12345_2025_2 PURCHASABLE, 12345_2025_1 PURCHASABLE, 12345_2024_12 PURCHASABLE, ")
				&& issues.endsWith(", 12345_2023_12 PURCHASABLE, 12346_2025_2 special PURCHASABLE, 12346_2025_1 special PURCHASABLE]"));
	}

	/**
	 * The callback stores the boolean result; the test reads true for an address the backend knows
	 * and false for one it does not.
	 */
	private EmailAccount.EmailChangeCallback exists() {
		return new EmailAccount.EmailChangeCallback() {
			@Override
			public void onResult(boolean valid) {
				got.set(valid);
			}

			@Override
			public void onError() {
				got.set("error");
			}
		};
	}

	private EmailAccount.CodeCallback done() {
		return new EmailAccount.CodeCallback() {
			@Override
			public void onSuccess() {
				got.set("ok");
			}

			@Override
			public void onError() {
				got.set("error");
			}
		};
	}

	@Test
	public void passwordSignInAndAutoSignInWithTheStoredPassword() {
		EmailAccount account = logic.getEmailAccount();
		account.beginEmailChange("niemand@example.org", exists());
		assertEquals(false, answer());
		account.beginEmailChange("leser@example.org", exists());
		assertEquals(true, answer());
		// A wrong password reports an error through the same callback that a successful login
		// uses.
		account.login("leser@example.org", "falsch".getBytes(), done());
		assertEquals("error", answer());
		account.login("leser@example.org", "geheim123".getBytes(), done());
		assertEquals("ok", answer());
		assertEquals("leser@example.org true", account.getEmail() + " " + account.isEmailConfirmed());

		// The stored password is encrypted with the key store, so the start-up sign-in can decrypt
		// and send it.
		Providers<Activity> services = logic.getServices();
		// Reads the password that the successful login stored in the settings and checks that the
		// key store decrypts it back to the original text.
		assertEquals("geheim123", new String(services.getCryptoKeyStore().decryptFromString(services.getSettings().getString("user_password", ""))));
		// test() subscribes an RxJava test observer, which waits up to 20 seconds and asserts that
		// the stored-password login completed.
		new LoginTasksImpl(services.getCryptoKeyStore(), logic.getGateways().getStoreCallbacks(), account, services.getSettings(),
				services.getConnectionChecker()).loginWithStoredPassword().test().awaitDone(20, TimeUnit.SECONDS).assertComplete();
	}

	@Test
	public void pinRequestAndCheck() {
		EmailAccount account = logic.getEmailAccount();
		account.beginEmailChange("neu@example.org", exists());
		assertEquals(false, answer());
		account.sendConfirmationMail("neu@example.org", new EmailAccount.ConfirmationCallback() {
			@Override
			public void onSuccess() {
				got.set("sent");
			}

			@Override
			public void onError() {
				got.set("error");
			}
		});
		assertEquals("sent", answer());
		String pin = backend.lastPin("neu@example.org");
		// Picks a code that cannot be the real PIN: "1111" if the backend issued "0000", otherwise
		// "0000".
		account.confirmEmailCode(pin.equals("0000") ? "1111" : "0000", done());
		assertEquals("error", answer());
		// A rejected code must leave the account unconfirmed.
		assertEquals(false, account.isEmailConfirmed());
		// Sending the PIN that the backend recorded for this address confirms the email.
		account.confirmEmailCode(pin, done());
		assertEquals("ok", answer());
		assertEquals("neu@example.org true", account.getEmail() + " " + account.isEmailConfirmed());
	}

	@Test
	public void checkoutThenProvideOrderUntilProvided() {
		IssueManager issues = logic.getIssueManager();
		// The order and the later library lookup use the same address, so the backend's recorded
		// order status can be queried with it.
		String email = logic.getEmailAccount().getPreferredEmail();
		PurchaseItemData receipt = new PurchaseItemData();
		receipt.setEbinr(12345);
		receipt.setIssueyear(2025);
		receipt.setIssuenumber(3);
		receipt.setProposalform("e_issue");
		receipt.setCustomerMailaddress(email);
		IssueManager.OrderCallback order = new IssueManager.OrderCallback() {
			@Override
			public void onSuccess(String orderNumber) {
				got.set(orderNumber);
			}

			@Override
			public void onFailure() {
				got.set("failed");
			}
		};
		issues.purchase(receipt, order); // no purchase token: the backend answers a code other than 0
		assertEquals("failed", answer());
		receipt.setPurchaseToken("token-3");
		issues.purchase(receipt, order);
		// The order number returned here must match the one the library later reports for the
		// issue.
		String orderNumber = (String) answer();
		assertEquals("ordered", backend.orderStatus(email, "12345_2025_3"));

		// Only the ordered issue is passed to got; if the library never lists it, answer() keeps
		// waiting.
		issues.loadIssues(logic.getEmailAccount().getEmailAddresses(), new IssueManager.IssueListCallback() {
			@Override
			public void onIssues(List<Issue> list, boolean hasMore) {
				for (Issue i : list) if (i.getId().equals("12345_2025_3")) got.set(i);
			}

			@Override
			public void onError(IssueCallbacks.IssueErrorReason errorReason) {
				got.set("error");
			}
		});
		Issue ordered = (Issue) answer();
		assertEquals("12345_2025_3 ORDERED " + orderNumber, ordered.getId() + " " + ordered.getStatus() + " " + ordered.getOrderNumber());
		issues.requestIssueMessage(ordered, new IssueManager.MessageCallback() {
			@Override
			public void onSuccess(String message) {
				got.set(message);
			}

			@Override
			public void onError(String message) {
				got.set("error " + message);
			}
		});
		assertEquals("Ausgabe 3/2025 wird bereitgestellt.", answer());
		// The app's poller reloads the library until the issue is provided.
		new IssueSyncThread("12345_2025_3", false, id -> got.set(id)).start();
		// The poller's callback passes the issue id, and answer() returns it once the issue counts
		// as provided.
		assertEquals("12345_2025_3", answer());
		assertEquals("provided", backend.orderStatus(email, "12345_2025_3"));
	}

	@Test
	public void restoreSendsThePlayPurchases() {
		// Clears purchases recorded by the billing client before and after the test, so one test's
		// purchases do not show up in another.
		BillingClient.reset();
		BillingClient.recordPurchase("12345_2025_2");
		PlayStoreBilling billing = new PlayStoreBilling(Robolectric.buildActivity(Activity.class).setup().get());
		// The setup callbacks do nothing; readiness is polled through isReady on the next line
		// instead.
		billing.start(new BillingStore.SetupCallback() {
			@Override
			public void onSetupSuccess() {
			}

			@Override
			public void onSetupFailure() {
			}
		});
		AppRun.waitFor(billing::isReady);
		billing.requestRestore(new BillingStore.RestoreCallback() {
			@Override
			public void onSuccess() {
				got.set("restored");
			}

			@Override
			public void onFailure(String msg) {
				got.set(msg);
			}
		});
		assertEquals("restored", answer());
		String email = logic.getEmailAccount().getDefaultEmail();
		assertEquals("ordered", backend.orderStatus(email, "12345_2025_2"));
		// \Q and \E make the dots and @ in the email literal, so a record must read "<email> GPA…
		// 12345_2025_2 stub.…" with no spaces inside the token parts.
		assertTrue(backend.restoredPurchases().get(0).matches("\\Q" + email + "\\E GPA\\S+ 12345_2025_2 stub\\.\\S+"));
		BillingClient.reset();
	}
}
