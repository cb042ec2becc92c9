/*
 * Robolectric tests of PlayStoreBilling's request queue and purchase rules. Each test gets a new
 * Host activity and billing object, and BillingClient is reset before and after each test. setUp
 * waits until the billing reports ready. The purchase callback and the detail callbacks append
 * their outcomes to events; waitForEvents waits until enough events have arrived, compares them
 * with the expected list in order, then clears the list.
 */
package de.fentaro.unitedkiosk.magazine.billing;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.fentaro.unitedkiosk.AppRun;
import de.fentaro.unitedkiosk.common.logic.KioskLogic;
import de.fentaro.unitedkiosk.commonlogic.entity.Subscription;
import de.fentaro.unitedkiosk.commonlogic.model.Issue;
import de.fentaro.unitedkiosk.magazine.billing.client.BillingClient;

/**
 * The billing rules of the queue and PlayStoreBilling, against the billing stand-in (which owns
 * nothing unless a test records a purchase).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayStoreBillingTest {

	/**
	 * JUnit makes a new test instance for each test method, so every test gets its own activity
	 * and billing.
	 */
	private final Host host = Robolectric.buildActivity(Host.class).setup().get();
	/**
	 * The chained assignment gives the host and the test the same billing object, so results that
	 * reach Host go to the billing under test.
	 */
	private final PlayStoreBilling billing = host.billing = new PlayStoreBilling(host);
	/**
	 * The test thread reads this list while callbacks add to it; a copy-on-write list keeps those
	 * reads and adds from conflicting even when they run on different threads.
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();

	private final BillingStore.PurchaseCallback purchase = new BillingStore.PurchaseCallback() {
		@Override
		public void onError(BillingStore.PurchaseError code) {
			events.add(code.name());
		}

		@Override
		public void onSuccess(String purchaseCode) {
			events.add("success");
		}

		@Override
		public void onPurchaseStarted() {
			events.add("started");
		}
	};

	/** The activity that hosts the billing and hands it its activity results, as MainActivity does. */
	public static class Host extends Activity {
		/**
		 * Set at construction of the test, before any activity result can arrive; onActivityResult
		 * would throw while it is null.
		 */
		PlayStoreBilling billing;

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			billing.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Before
	public void setUp() {
		BillingClient.reset();
		billing.start(new BillingStore.SetupCallback() {
			@Override
			public void onSetupSuccess() {
			}

			@Override
			public void onSetupFailure() {
			}
		});
		// No test may issue requests before setup has finished, so the test waits for isReady.
		AppRun.waitFor(billing::isReady);
	}

	@After
	public void tearDown() {
		BillingClient.reset();
	}

	private static Issue issue(String number) {
		Issue issue = new Issue();
		// Together these fields give the issue the id "12345_2025_" plus its number, the form the
		// purchase calls below use.
		issue.setEbiNr(12345);
		issue.setYear(2025);
		issue.setNumber(number);
		return issue;
	}

	private static Subscription subscription(String id) {
		Subscription subscription = new Subscription();
		subscription.setId(id);
		return subscription;
	}

	/** Loads issue details; the callback runs with the request still queued. */
	private List<Issue> details(Runnable whileQueued, String... numbers) {
		List<Issue> issues = new ArrayList<>();
		for (String n : numbers) issues.add(issue(n));
		billing.requestIssueDetails(issues, new BillingStore.IssueCallback() {
			@Override
			public void onSuccess(List<Issue> loaded) {
				// whileQueued runs before "details" is added, so anything it causes is recorded
				// ahead of "details". Only onSuccess adds the event the method waits for.
				whileQueued.run();
				events.add("details");
			}

			@Override
			public void onFailure() {
				events.add("details failed");
			}
		});
		AppRun.waitFor(() -> events.contains("details"));
		return issues;
	}

	private void waitForEvents(String... expected) {
		// The exact comparison fails if more events than expected arrive before it runs.
		AppRun.waitFor(() -> events.size() >= expected.length);
		assertEquals(Arrays.asList(expected), events);
		events.clear();
	}

	@Test
	public void unpaidStoreGivesPricesUnavailableAndNoPurchase() {
		List<Issue> issues = details(() -> { }, "5", "9");
		// A priced issue gets its localized price and currency, and its status stays null.
		assertEquals("4,99 € EUR null", issues.get(0).getLocalizedPrice() + " " + issues.get(0).getPriceCurrency() + " " + issues.get(0).getStatus());
		// Issue 9 gets no price, so its status is UNAVAILABLE.
		assertEquals(Issue.Status.UNAVAILABLE, issues.get(1).getStatus());
		assertEquals(false, KioskLogic.getInstance().getIssueManager().isLoading());
		events.clear();
		// Without a test's call, the purchase flow ends unpaid.
		billing.requestPurchaseItem("12345_2025_5", purchase);
		AppRun.purchaseScreen(host);
		waitForEvents("PURCHASE_ERROR");
	}

	@Test
	public void ownedIssueAndSubscriptionAreNotBoughtAgain() {
		BillingClient.recordPurchase("12345_2025_4");
		BillingClient.recordPurchase("12345_abo_012_001");
		details(() -> { }, "4");
		// When the store shows owned purchases, the issue manager is left loading after the
		// details request.
		assertEquals(true, KioskLogic.getInstance().getIssueManager().isLoading());
		events.clear();
		billing.requestPurchaseItem("12345_2025_4", purchase);
		waitForEvents("ALREADY_PURCHASED");
		// The subscription is asked for as "12345_abo_012", but the purchase was recorded as
		// "12345_abo_012_001", so the check has to match the suffixed SKU.
		billing.requestPurchaseSubscription(subscription("12345_abo_012"), purchase);
		waitForEvents("ALREADY_PURCHASED");
	}

	@Test
	public void purchaseIsRefusedWhileAnotherRequestRuns() {
		details(() -> {
			// Both calls run inside the details callback while that request is still queued, so
			// each is refused before "details" is recorded.
			billing.requestPurchaseItem("12345_2025_5", purchase);
			billing.requestPurchaseSubscription(subscription("12345_abo_012"), purchase);
		}, "5");
		waitForEvents("ASYNC_OPERATION_IN_PROGRESS", "ASYNC_OPERATION_IN_PROGRESS", "details");
	}

	@Test
	public void subscriptionPricesComeFromTheNumberedSkus() {
		List<Subscription> subscriptions = Arrays.asList(subscription("12345_abo_012"), subscription("12345_abo_001"), subscription("12345_abo_006"));
		billing.requestSubscriptionDetails(subscriptions, new BillingStore.SubscriptionCallback() {
			@Override
			public void onSuccess(List<Subscription> loaded) {
				for (Subscription s : loaded) events.add(s.getSku() + " " + s.getLocalizedPrice());
			}

			@Override
			public void onFailure() {
				events.add("failed");
			}
		});
		// SKUs are the ids with "_001" added, and results keep the request order; "12345_abo_006"
		// gets no SKU or price, so it shows "null null".
		waitForEvents("12345_abo_012_001 49,99 €", "12345_abo_001_001 4,99 €", "null null");
	}
}
