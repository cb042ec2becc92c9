/*
 * Runs the magazine app's main screen. It decides which drawer entries and start-up dialogs to
 * show, routes drawer and toolbar choices to content pages, and drives purchases through a billing
 * queue. onCreate runs the dialogs and first-start tasks, then starts billing. A purchase request
 * carried in the launch intent is handled only after billing setup succeeds, and onNewIntent waits
 * on the same readiness. For issue and subscription purchases alike, the billing callback sets the
 * issue status, finalizeIssueOrder asks the issue manager to deliver the issue, and a checkout
 * record then goes to the trust badge SDK.
 */
package de.fentaro.unitedkiosk.magazine;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import com.google.gson.Gson;

import de.fentaro.unitedkiosk.common.util.AppStoreHelper;
import de.fentaro.unitedkiosk.common.logic.KioskLogic;
import de.fentaro.unitedkiosk.common.mvp.issuelist.IssueListFragment;
import de.fentaro.unitedkiosk.common.ui.BaseMainActivity;
import de.fentaro.unitedkiosk.common.ui.fragment.CodeSignInFragment;
import de.fentaro.unitedkiosk.common.ui.fragment.MyAccountFragment;
import de.fentaro.unitedkiosk.common.ui.fragment.PasswordSignInFragment;
import de.fentaro.unitedkiosk.common.ui.fragment.SettingsFragment;
import de.fentaro.unitedkiosk.common.ui.fragment.SupportFragment;
import de.fentaro.unitedkiosk.common.ui.fragment.WebViewFragment;
import de.fentaro.unitedkiosk.commonlogic.service.PreferenceStore;
import de.fentaro.unitedkiosk.commonlogic.session.IssueManager;
import de.fentaro.unitedkiosk.commonlogic.entity.Subscription;
import de.fentaro.unitedkiosk.commonlogic.entity.SubscriptionList;
import de.fentaro.unitedkiosk.commonlogic.entity.TitleInfo;
import de.fentaro.unitedkiosk.commonlogic.model.Issue;
import de.fentaro.unitedkiosk.magazine.billing.BillingStore;
import de.fentaro.unitedkiosk.magazine.billing.PlayStoreBilling;
import de.fentaro.unitedkiosk.magazine.ui.MagazineSettingsFragment;
import de.fentaro.unitedkiosk.magazine.ui.MagazineCodeSignInFragment;
import de.fentaro.unitedkiosk.magazine.ui.MagazineAccountFragment;
import de.fentaro.unitedkiosk.magazine.ui.MagazinePasswordSignInFragment;
import de.fentaro.unitedkiosk.magazine.ui.MagazineHomeFragment;
import de.fentaro.unitedkiosk.magazine.ui.MagazineLibraryFragment;
import de.unitedkiosk.gg.kutterundkueste.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MainActivity extends BaseMainActivity {

	/**
	 * Receives forwarded purchase start, success and error events. It is assigned only in
	 * closeSubScreen, to the home fragment shown there, and stays null until then, so every
	 * forward checks for null first.
	 */
	private BillingStore.PurchaseCallback purchaseCallback;
	/**
	 * Toolbar search action, found in onCreateOptionsMenu and null before that. Page changes
	 * switch its visibility so that search shows only with the library page.
	 */
	private MenuItem searchMenuItem;
	/**
	 * Billing queue created in onCreate and used for purchases, restores and activity results;
	 * onDestroy disposes it.
	 */
	private PurchaseOperationQueue purchaseManager;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		// A fresh launch counts as a first start. After recreation, the flag saved under
		// "first_start" decides, and it defaults to true when absent.
		boolean firstStart = true;
		if ( savedInstanceState != null ) {
			firstStart = savedInstanceState.getBoolean( "first_start", true );
		}

		// The support drawer entry stays visible only when a support app id is configured; a null
		// or empty id hides it.
		String appId = KioskLogic.getInstance().getConfig().getConfigReader().readString("zendesk_app_id");
		if (appId == null || appId.isEmpty()) {
			navigationView.getMenu().findItem(R.id.drawer_menu_support).setVisible(false);
		}

		showWelcomeDialogIfNeeded();
		showRatingPromptIfNeeded();

		runFirstStartTasks();

		// setup PlayStore billing
		purchaseManager = new PlayStoreBilling( this );
		// Copied into a final local so the anonymous setup callback can read it. When true, both
		// setup outcomes reset the screen to the home page.
		final boolean showHomePage = firstStart;
		purchaseManager.start( new BillingStore.SetupCallback() {
			@Override
			public void onSetupSuccess() {
				// The home page is restored whether setup succeeds or fails, but the launch
				// intent's purchase is attempted only on success, because the billing queue can
				// serve requests only then.
				if ( showHomePage ) {
					closeSubScreen();
				}
				// handle a purchase requested by the start intent
				handlePurchaseIntent( getIntent() );
			}

			@Override
			public void onSetupFailure() {
				if ( showHomePage ) {
					closeSubScreen();
				}
			}
		} );

		updatePrintAndRelatedMenuItems();
	}

	/**
	 * Passes this app's package name and the support URL and ids from resources to
	 * showRatingPrompt.
	 */
	private void showRatingPromptIfNeeded() {
		// Skipped while a purchase extra is pending, so the prompt does not cover the purchase
		// flow. It is also skipped on the very first start.
		if ( !hasPurchaseTypeExtra() && !KioskLogic.getInstance().getAppState().isFirstStart() ) {
			showRatingPrompt( "de.unitedkiosk.gg.kutterundkueste", getString(R.string.zendesk_url),
					getString(R.string.zendesk_app_id), getString(R.string.zendesk_oauth_id) );
		}
	}

	/**
	 * The welcome dialog appears on every start while the account email is unconfirmed, not only
	 * on the first start.
	 */
	private void showWelcomeDialogIfNeeded() {
		if ( !KioskLogic.getInstance().getAccount().isEmailConfirmed() ) {
			showWelcomeDialog();
		}
	}

	/**
	 * Clears the first-start flag after its tasks. This must stay after showRatingPromptIfNeeded,
	 * which reads the flag and would otherwise see it already cleared.
	 */
	private void runFirstStartTasks() {
		// The flag is cleared whatever the app type, so later starts skip these tasks entirely.
		if ( KioskLogic.getInstance().getAppState().isFirstStart() ) {
			// Device registration applies only to the "GoogleApp" app type; other types just clear
			// the flag.
			if ( KioskLogic.getInstance().getConfig().getConfigReader().readString("app_type")
					.equalsIgnoreCase( "GoogleApp" ) ) {
				syncAccountFromSettings();
			}

			KioskLogic.getInstance().getAppState().setFirstStart( false );
		}
	}

	private void syncAccountFromSettings() {
		// An "ebi_number" of "0" skips registration. Any other value registers the device under
		// the account's preferred email.
		if ( !KioskLogic.getInstance().getConfig().getConfigReader().readString("ebi_number").equals("0") ) {
			String username = KioskLogic.getInstance().getAccount().getPreferredEmail();
			KioskLogic.getInstance().getAccountSync().registerDevice( username );
		}
	}

	private void showWelcomeDialog() {
		// The builder is handed to applyDialogFont rather than shown here. Both buttons record the
		// choice as "<ebi>/Settings" or "<ebi>/Shop" plus an install screen view, and the positive
		// button also opens the account page.
		AppStoreHelper.applyDialogFont(this, new AlertDialog.Builder(this)
				.setTitle(R.string.welcome_message_title)
				.setMessage( R.string.welcome_message_text )
				.setPositiveButton( R.string.welcome_message_positive_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int which ) {
						showAccount();
						KioskLogic.getInstance().getTracker().trackEvent("firstStartWith", getString( R.string.ebi_number ) + "/Settings");
						KioskLogic.getInstance().getTracker().trackScreenView(getString( R.string.ebi_number ) + "/Install");
					}
				} ).setNegativeButton( R.string.welcome_message_negative_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int which ) {
						dialog.dismiss();
						KioskLogic.getInstance().getTracker().trackEvent("firstStartWith", getString( R.string.ebi_number ) + "/Shop");
						KioskLogic.getInstance().getTracker().trackScreenView(getString( R.string.ebi_number ) + "/Install");
					}
				} )
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						showDataUsageDialogOnce();
					}
				}));
	}

	/**
	 * The preference is written right after showing the dialog, not when it is closed, so leaving
	 * without tapping a button still counts as shown.
	 */
	private void showDataUsageDialogOnce() {
		PreferenceStore preferenceStore = KioskLogic.getInstance().getConfig().getSettings();
		if (!preferenceStore.getBoolean("data_usage_dialog_showed", false)) {
			showLegalIssueDialog();
			preferenceStore.putBoolean("data_usage_dialog_showed", true);
		}
	}

	/**
	 * The more-info button opens the rights page through LegalMoreInfoListener; OK only dismisses.
	 */
	private void showLegalIssueDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.legal_issue_dialog_title)
				.setMessage(R.string.legal_issue_dialog_message)
				.setNegativeButton(R.string.legal_issue_dialog_more_info,
						new LegalMoreInfoListener())
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				});
		AppStoreHelper.applyDialogFont(this, builder);
	}

	/**
	 * Shows or hides the "for print subscribers" and "related apps" menu items
	 * depending on the title info.
	 */
	private void updatePrintAndRelatedMenuItems() {
		IssueManager.TitleCallback titleCallback = new IssueManager.TitleCallback() {
			@Override
			public void onSuccess( final TitleInfo titleInfo ) {
				// The title callback is not guaranteed to run on the main thread, so the menu
				// changes are posted to the UI thread.
				runOnUiThread( new Runnable() {
					@Override
					public void run() {
						MenuItem forPrintMenuItem = navigationView.getMenu().findItem(
								R.id.drawer_menu_for_print_subscribers );

						// Each item is null-checked, so a drawer menu without these entries is
						// left unchanged.
						if ( forPrintMenuItem != null ) {
							forPrintMenuItem.setVisible(
									KioskLogic.getInstance().getIssueManager().hasEpubUpgrade( titleInfo ) );
						}

						MenuItem relatedAppsMenuItem = navigationView.getMenu().findItem(
								R.id.drawer_menu_related_apps );
						if ( relatedAppsMenuItem != null ) {
							relatedAppsMenuItem.setVisible(
									KioskLogic.getInstance().getIssueManager().isRelatedAppTitle( titleInfo ) );
						}
					}
				} );
			}

			@Override
			public void onFailure() {
				// cannot determine whether there's a print correspondent title - do nothing
			}
		};

		// The title is looked up by the app's ebi_number resource. Until the callback runs, both
		// items keep their menu defaults.
		KioskLogic.getInstance().getIssueManager().loadTitleInfo(getString(R.string.ebi_number), titleCallback );
	}

	@Override
	protected void onResume() {
		super.onResume();
		purchaseManager.release();
	}

	@Override
	protected void onNewIntent( Intent intent ) {
		super.onNewIntent( intent );
		if ( purchaseManager.isReady() ) {
			// only handle intent once the billing setup is done
			handlePurchaseIntent( intent );
		}
	}

	/**
	 * Reads the activity's current intent, so this turns false once handlePurchaseIntent has
	 * removed the extra.
	 */
	private boolean hasPurchaseTypeExtra() {
		return getIntent().hasExtra( "purchaseType" );
	}

	private void handlePurchaseIntent( Intent intent ) {
		if ( intent != null ) {
			// The "purchaseType" extra picks the flow. "issue" needs a "purchaseData" extra
			// holding the issue as JSON, decoded with Gson. "subscription" ignores the data, and
			// any other value does nothing before the extra is removed.
			String purchaseType = intent.getStringExtra( "purchaseType" );
			if ( purchaseType != null ) {
				String purchaseData = intent.getStringExtra( "purchaseData" );
				switch ( purchaseType ) {
					case "issue":
						if (purchaseData != null) {
							purchaseIssue( new Gson().fromJson( purchaseData, Issue.class ) );
						}
						break;

					case "subscription":
						startSubscriptionPurchase();
						break;
				}
			}

			// clear extra so the purchase is not handled again
			intent.removeExtra("purchaseType" );
		}
	}

	/**
	 * The "GoogleApp" type lets the user choose from a picker. Any other type buys the first
	 * listed subscription directly and does nothing when the list is empty.
	 */
	public void startSubscriptionPurchase() {
		String appType = getString(R.string.app_type);
		SubscriptionList availableSubscriptions =
				KioskLogic.getInstance().getIssueManager().getSubscriptionList();

		if ( appType.equalsIgnoreCase( "GoogleApp" ) ) {
			showSubscriptionPicker( availableSubscriptions );
		} else {
			if ( !availableSubscriptions.getSubscriptions().isEmpty() ) {
				purchaseSubscriptionItem( availableSubscriptions.getSubscriptions().get( 0 ) );
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases billing resources and flushes pending tracking events as the activity ends.
		purchaseManager.dispose();
		KioskLogic.getInstance().getTracker().flush();
	}

	@Override
	protected void initContent() {
		TextView tvVersion = navigationView.getMenu().findItem( R.id.drawer_menu_version )
				.getActionView().findViewById( R.id.tvVersionName );

		// Fills the drawer's version item with the fixed name and code, giving "v1.9.0(120)".
		tvVersion.setText( String.format(	Locale.getDefault(),
											"v%s(%d)",
											"1.9.0",
											120 ) );
	}

	@Override
	protected void openPrivacyPolicy() {
		// open the item
		selectMenuItem( R.id.drawer_menu_privacy_policy );
	}

	@Override
	public boolean closeSubScreen() {
		// skipNavigation marks that home is already shown. The first call builds a new home
		// fragment and returns true, and later calls return false until a drawer choice or the
		// rights page clears the flag.
		if ( !skipNavigation ) {
			MagazineHomeFragment home = MagazineHomeFragment.newInstance();
			// The new home fragment becomes the receiver of all forwarded purchase events.
			purchaseCallback = home;
			showPage( home );

			selectedItemId = R.id.drawer_menu_shop;

			navigationView.getMenu().findItem( R.id.drawer_menu_shop ).setChecked( true );

			skipNavigation = true;
			if ( searchMenuItem != null ) {
				searchMenuItem.setVisible( false );
			}

			return true;
		} else {
			return false;
		}
	}


	@Override
	protected SettingsFragment createSettingsFragment() {
		return new MagazineSettingsFragment();
	}

	@Override
	public boolean onNavigationItemSelected( MenuItem menuItem ) {
		int id = menuItem.getItemId();

		// Restore is handled before the base class, so it changes neither the shown page nor the
		// navigation flag.
		if ( id == R.id.drawer_menu_restore_purchases ) {
			closeDrawer();
			restorePurchases();
			return true;
		}

		// When the base class handles the item this returns false. Otherwise the flag is cleared
		// so that choosing the shop entry rebuilds the home page.
		if ( super.onNavigationItemSelected( menuItem ) ) {
			return false;
		} else {
			skipNavigation = false;
		}

		switch ( id ) {

			case R.id.drawer_menu_shop:
				closeSubScreen();
				break;

			case R.id.drawer_menu_library:
				showPage( new MagazineLibraryFragment() );
				searchMenuItem.setVisible( true );
				break;

			case R.id.drawer_menu_for_print_subscribers:
				showPage( WebViewFragment.newInstance(
						KioskLogic.getInstance().getIssueManager().getEpubUpgradeUrl(),
						getString( R.string.for_print_subscribers ) ) );
				searchMenuItem.setVisible( false );
				break;

			case R.id.drawer_menu_support:
				showPage( new SupportFragment() );
				searchMenuItem.setVisible( false );
				break;

			case R.id.drawer_menu_rights:
				openRightsPage();
				break;

			case R.id.drawer_menu_related_apps:
				showPage( WebViewFragment.newInstance( getString(R.string.related_apps_url,
								getString( R.string.app_type ),
								getString( R.string.ebi_number ) ),
						getString( R.string.menu_related_apps ) ) );
				searchMenuItem.setVisible( false );
				break;

			case R.id.drawer_menu_legal_notice:
				showPage( WebViewFragment.newInstance( getString(
								R.string.url_legal_notice, getString( R.string.app_type ) ),
						getString( R.string.menu_legal_notice ) ) );
				searchMenuItem.setVisible( false );
				break;

			case R.id.drawer_menu_privacy_policy:
				showPage( WebViewFragment.newInstance( getString(
								R.string.url_privacy_policy, getString( R.string.app_type ) ),
						getString( R.string.menu_privacy_policy ) ) );
				searchMenuItem.setVisible( false );
				break;

			// Returning false keeps the drawer open and leaves the version entry unselected, since
			// it only displays text.
			case R.id.drawer_menu_version:
				// do nothing
				return false;

			default:
				return false;
		}

		// Only entries that showed a page reach this point, so the drawer closes only after a page
		// change.
		closeDrawer();
		return true;
	}

	/**
	 * The non-cancelable progress dialog blocks input until either restore callback dismisses it
	 * on the UI thread.
	 */
	private void restorePurchases() {
		final ProgressDialog progressDialog = new ProgressDialog( this );

		progressDialog.setIndeterminate( true );
		progressDialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
		progressDialog.setMessage( getString( R.string.restoring_content ) );
		progressDialog.setCancelable( false );
		progressDialog.show();

		purchaseManager.requestRestore( new BillingStore.RestoreCallback() {
			@Override
			public void onSuccess() {
				runOnUiThread( new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();

						reloadContentFragment();
					}
				} );
			}

			@Override
			public void onFailure( final String message ) {
				runOnUiThread( new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();

						showError( message );
					}
				} );
			}
		} );
	}

	/**
	 * After a restore, only issue list pages are reloaded; any other page keeps its content.
	 */
	private void reloadContentFragment() {
		android.support.v4.app.Fragment frag = getSupportFragmentManager().findFragmentById(R.id.container);
		if ( frag instanceof IssueListFragment ) {
			((IssueListFragment)frag).reloadIssues();
		}
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// The billing queue sees each result first, and only results it does not consume reach the
		// base class.
		if ( !purchaseManager.onActivityResult( requestCode, resultCode, data ) ) {
			super.onActivityResult( requestCode, resultCode, data );
		}
	}

	/**
	 * Sets the issue to ORDERED when billing starts and back to PURCHASABLE after any error,
	 * forwarding each event to purchaseCallback. On success it hands the store order number to
	 * finalizeIssueOrder.
	 */
	public void purchaseIssue( final Issue issue ) {
		// The start is tracked asynchronously once title info loads; if loading fails, nothing is
		// tracked.
		trackPurchaseStart(issue.getId());

		purchaseManager.requestPurchaseItem( issue.getId(), new BillingStore.PurchaseCallback() {
			@Override
			public void onSuccess( String orderNumber ) {
				finalizeIssueOrder( issue, orderNumber );
			}

			@Override
			public void onError( BillingStore.PurchaseError error ) {
				switch ( error ) {
					case RECEIPT_ERROR:
						showError( getString(R.string.failed_to_send_receipt) );
						break;

					case CANT_START_PURCHASE:
						showError( getString(R.string.purchase_failed) );
						break;

					case ALREADY_PURCHASED:
						showError( getString(R.string.already_purchased) );
						break;

					// A purchase that is already running only shows a short snackbar, not an error
					// dialog.
					case ASYNC_OPERATION_IN_PROGRESS:
						showPurchaseFailedSnackbar();
						break;
				}

				issue.setStatus( Issue.Status.PURCHASABLE );

				// inform calling fragment
				if ( purchaseCallback != null ) {
					purchaseCallback.onError( error );
				}
			}

			@Override
			public void onPurchaseStarted() {
				issue.setStatus( Issue.Status.ORDERED );
				if ( purchaseCallback != null ) {
					purchaseCallback.onPurchaseStarted();
				}
			}
		} );
	}

	/**
	 * Requests delivery for the account's email addresses, copies the response fields into the
	 * caller's issue object, stores the issue file and then sends the checkout record. On failure
	 * the issue stays ORDERED, the fragment gets an empty order number, and the file is still
	 * stored and the record still sent.
	 */
	private void finalizeIssueOrder( final Issue issue, final String orderNumber ) {

		final List<String> contactData = KioskLogic.getInstance().getAccount().getEmailAddresses();

		// The cache is cleared before the request is sent, so it is cleared even when delivery
		// fails.
		KioskLogic.getInstance().getIssueManager().clearIssues();

		IssueManager.IssueCallback eCommerceCallback = new IssueManager.IssueCallback() {
			@Override
			public void onSuccess( Issue issueResp ) {
				issue.setStatus( issueResp.getStatus() );
				issue.setPdfFileName( issueResp.getPdfFileName() );
				issue.setOrderNumber( issueResp.getOrderNumber() );
				issue.setPdfFileName( issueResp.createDefaultFileName() );
				issue.setTitle(issueResp.getTitle());
				// inform calling fragment
				if ( purchaseCallback != null ) {
					// The fragment gets the order number from the delivery response, not the store
					// order number passed in.
					purchaseCallback.onSuccess( issue.getOrderNumber() );
				}

				KioskLogic.getInstance().getIssueManager().storeIssueFile( true, issueResp.getId() );

				sendReceipt( issue, orderNumber );
			}

			@Override
			public void onFailure() {
				issue.setStatus( Issue.Status.ORDERED );
				if ( purchaseCallback != null ) {
					purchaseCallback.onSuccess("");
				}

				KioskLogic.getInstance().getIssueManager().storeIssueFile( true, issue.getId() );

				sendReceipt( issue, orderNumber );
			}

			private void sendReceipt( Issue issue, String orderNumber ) {
				String email = "";
				// An email is used only when exactly two addresses exist, and then it is the
				// second one. With one or three addresses, the record is sent with an empty email.
				if ( contactData.size() == 2 ) {
					email = contactData.get( 1 );
				}

				sendTrustedShopsOrder( email, issue, orderNumber );

			}
		};

		KioskLogic.getInstance().getIssueManager().requestIssue( contactData, issue.getId(), eCommerceCallback );
	}

	private void showPurchaseFailedSnackbar() {
		Snackbar snackbar = Snackbar.make(navigationView, R.string.cant_start_purchase,
				Snackbar.LENGTH_SHORT );
		snackbar.show();
	}

	/**
	 * The order-start event carries the issue id and the loaded title info, with an empty second
	 * field.
	 */
	private void trackPurchaseStart( final String issueId ) {

		IssueManager.TitleCallback titleCallback = new IssueManager.TitleCallback() {
			@Override
			public void onSuccess( TitleInfo titleInfo ) {
				KioskLogic.getInstance().getTracker().trackOrder("Start", "", issueId, titleInfo );
			}

			@Override
			public void onFailure() {

			}
		};

		KioskLogic.getInstance().getIssueManager().loadTitleInfo(getString(R.string.ebi_number), titleCallback );
	}

	/**
	 * The first regular archive issue is looked up before billing starts, so the same issue object
	 * is marked ORDERED on start and delivered after success.
	 */
	public void purchaseSubscriptionItem( final Subscription purchasedSubscription ) {
		final Issue firstAvailableIssue = findFirstNonSpecialIssue();
		purchaseManager.requestPurchaseSubscription( purchasedSubscription, new BillingStore.PurchaseCallback() {
			@Override
			public void onSuccess( String orderNumber ) {

				// update purchase flag in our model
				KioskLogic.getInstance().getIssueManager().setLoading( true );

				// deliver the first regular issue if it has not been delivered yet
				if (firstAvailableIssue != null &&
						(firstAvailableIssue.getStatus() == Issue.Status.PURCHASABLE ||
								firstAvailableIssue.getStatus() == Issue.Status.ORDERED)) {
					// Delivery uses the store order number and happens only while the issue is
					// PURCHASABLE or ORDERED; any other status skips it.
					finalizeIssueOrder(firstAvailableIssue, orderNumber);
				}

				// inform fragment
				if ( purchaseCallback != null ) {
					purchaseCallback.onSuccess( orderNumber );
				}
			}

			@Override
			public void onError( BillingStore.PurchaseError error ) {

				switch( error ) {

					case RECEIPT_ERROR:
						// Only a receipt error resets the pre-marked issue to PURCHASABLE. Other
						// errors leave the status that onPurchaseStarted set.
						if (firstAvailableIssue != null) {
							firstAvailableIssue.setStatus( Issue.Status.PURCHASABLE );
						}
						showError( getString(R.string.subscription_receipt_error) );
						break;

					case CANT_START_PURCHASE:
						showError( getString(R.string.purchase_failed) );
						break;

					case ALREADY_PURCHASED:
						// An existing subscription is reported as a message rather than as an
						// error.
						showMessage( getString(R.string.already_have_active_subscription), null );
						break;

					case ASYNC_OPERATION_IN_PROGRESS:
						showPurchaseFailedSnackbar();
						break;
				}

				// inform fragment
				if ( purchaseCallback != null ) {
					purchaseCallback.onError( error );
				}
			}

			@Override
			public void onPurchaseStarted() {
				if (firstAvailableIssue != null) {
					firstAvailableIssue.setStatus(Issue.Status.ORDERED);
				}
				if ( purchaseCallback != null ) {
					purchaseCallback.onPurchaseStarted();
				}
			}
		} );
	}

	/**
	 * Returns the first archive issue not flagged special, in the manager's list order. It returns
	 * null when the list is empty or every issue is special.
	 */
	private Issue findFirstNonSpecialIssue() {
		List<Issue> issues = KioskLogic.getInstance().getIssueManager().getArchiveIssues();
		for ( Issue issue : issues ) {
			if ( issue.isSpecial() == false ) {
				return issue;
			}
		}
		return null;
	}

	/**
	 * Gives callers outside the activity access to the same billing queue used here.
	 */
	public PurchaseOperationQueue getPurchaseQueue() {
		return purchaseManager;
	}

	@Override
	protected int getMenuResource() {
		return R.menu.menu_drawer;
	}

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        super.onCreateOptionsMenu( menu );
        // The magazine menu adds the search action on top of the menu the base class creates.
        getMenuInflater().inflate( R.menu.menu_magazine, menu );
        searchMenuItem = menu.findItem( R.id.menu_search );
	    return true;
    }

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		// The base handler runs for every item, but its result is ignored, so only the search
		// action is reported as handled.
		super.onOptionsItemSelected( item );

		int id = item.getItemId();

		if ( id != R.id.menu_search ) {
			return false;
		}

		openSearch();
		return true;
	}

	private void openSearch() {
		try {
			// Search runs in a separate app reached by this intent action. When no activity
			// handles it, an install dialog is offered instead.
			startActivity( new Intent( "de.unitedkiosk.SEARCH" ) );
		} catch ( ActivityNotFoundException e ) {
			// the search app is missing, offer to install it
			AppStoreHelper.showInstallDialog( this );
		}
	}

	@Override
	public void showSettings() {
		super.showSettings();
		// Search belongs only to the library page, so the settings and account pages hide it.
		searchMenuItem.setVisible( false );
	}

	@Override
	public void showAccount() {
		super.showAccount();
		searchMenuItem.setVisible( false );
	}

	@Override
	public MyAccountFragment createAccountFragment() {
		return new MagazineAccountFragment();
	}

	@Override
	public PasswordSignInFragment createPasswordSignInFragment() {
		return new MagazinePasswordSignInFragment();
	}

	@Override
	public CodeSignInFragment createCodeSignInFragment() {
		return new MagazineCodeSignInFragment();
	}

	@Override
	public void showLibrary() {
		showPage( new MagazineLibraryFragment() );
		searchMenuItem.setVisible( true );

		// Updates the selection the same way closeSubScreen does for the shop, keeping the drawer
		// highlight in step with the shown page.
		selectedItemId = R.id.drawer_menu_library;

		navigationView.getMenu().findItem( R.id.drawer_menu_library ).setChecked( true );
	}

	/**
	 * Opens the rights page from the legal dialog's more-info button.
	 */
	private class LegalMoreInfoListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick( DialogInterface dialog, int which ) {
			openRightsPage();
		}
	}

	public void showSubscriptionPicker( SubscriptionList availableSubscriptions ) {

		// Only priced subscriptions are kept, in ascending issue count, and list positions match
		// picker rows one to one.
		final List<Subscription> purchasableSubscriptions = filterAndSortSubscriptions( availableSubscriptions );

		String[] subscriptionLabels = buildSubscriptionLabels( purchasableSubscriptions );
		AlertDialog.Builder builder = new AlertDialog.Builder( this )
				.setSingleChoiceItems(subscriptionLabels, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int which ) {
						purchaseSubscriptionItem(purchasableSubscriptions.get(which));
						dialog.dismiss();
					}
				}).setNegativeButton( getString( R.string.subscription_cancel_button ), new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int which ) {
						dialog.dismiss();
					}
				});
		builder.setCustomTitle(getLayoutInflater().inflate(R.layout.dialog_custom_title, null));
		AppStoreHelper.applyDialogFont( this, builder );
	}

	private List<Subscription> filterAndSortSubscriptions( SubscriptionList availableSubscriptions ) {
		List<Subscription> purchasableSubscriptions = new ArrayList<>();
		for ( Subscription s : availableSubscriptions.getSubscriptions()) {
			// only subscriptions which have a price can be bought
			if ( s.getLocalizedPrice() != null && !s.getLocalizedPrice().isEmpty() ) {
				purchasableSubscriptions.add(s);
			}
		}

		Collections.sort(purchasableSubscriptions, new Comparator<Subscription>() {
			@Override
			public int compare(final Subscription o1, final Subscription o2) {
				return compareSubscriptions(o1, o2);
			}

			public int compareSubscriptions( Subscription s1, Subscription s2) {
				// Orders by issue count alone, so a 4-issue plan comes before a 12-issue plan;
				// price plays no part.
				return s1.getNumIssues() < s2.getNumIssues() ? -1 : 1;
			}
		});
		return purchasableSubscriptions;
	}

	private String[] buildSubscriptionLabels( List<Subscription> purchasableSubscriptions ) {
		List<String> subscriptionLabels = new ArrayList<>();
		for ( Subscription purchasableSubscription : purchasableSubscriptions ) {
			// Each label fills the subscription_issues resource with the issue count and the
			// localized price.
			String label = getString( R.string.subscription_issues,
					purchasableSubscription.getNumIssues(),
					purchasableSubscription.getLocalizedPrice() );
			subscriptionLabels.add(label);
		}

		return subscriptionLabels.toArray(new String[subscriptionLabels.size()]);
	}

	/**
	 * Picks the rights URL from app type and UI language: "GoogleApp" selects one path and any
	 * other type the other, while German yields "de" and every other language "en". It also clears
	 * the navigation flag, so the shop entry rebuilds home afterwards.
	 */
	private void openRightsPage() {
		skipNavigation = false;
		String urlTemplate = "GoogleApp".equals(getString(R.string.app_type))
			? "https://www.magazine-shop.example/nutzung_googleApp/%s/"
			: "https://www.magazine-shop.example/nutzung_amazonApp/%s/";
		// getDisplayLanguage names the default locale's language in that same locale, so a German
		// locale gives "Deutsch".
		String language = isGermanLanguage( Locale.getDefault().getDisplayLanguage() )
			? "de"
			: "en";
		String url = String.format(urlTemplate, language);
		showPage( WebViewFragment.newInstance(
				url,
				getString( R.string.menu_rights ) ) );
		searchMenuItem.setVisible( false );
	}

	private boolean isGermanLanguage( String languageDisplayName ) {
		return "Deutsch".equals(languageDisplayName);
	}

	/**
	 * Sends the checkout record only when cached title info and an order number both exist;
	 * otherwise it only logs an error.
	 */
	private void sendTrustedShopsOrder( String email, Issue item, String orderNumber ) {

		String ebiNumber = getString( R.string.ebi_number );
		TitleInfo titleInfo = KioskLogic.getInstance().getIssueManager().getCachedTitle( ebiNumber );

		String price;
		if ( item.getLocalizedPrice() != null && item.getPriceCurrency() != null ) {
			// The currency text is stripped from the localized price, so "EUR 4.99" with currency
			// "EUR" gives "4.99". A missing price or currency gives an empty price.
			price = item.getLocalizedPrice().replace( item.getPriceCurrency(), "" ).trim();
		} else {
			price = "";
		}

		if ( titleInfo != null && orderNumber != null ) {
			// init trust badge
			com.trustedshops.androidsdk.trustbadge.TrustbadgeOrder trustBadgeSettings = new com.trustedshops.androidsdk.trustbadge.TrustbadgeOrder();
			trustBadgeSettings.setTsId( "YOUR_TRUSTED_SHOPS_ID" );

			// set transaction data
			trustBadgeSettings.setTsCheckoutBuyerEmail( email );
			trustBadgeSettings.setTsCheckoutOrderNr( orderNumber );
			trustBadgeSettings.setTsCheckoutOrderAmount( price );

			trustBadgeSettings.setTsCheckoutOrderCurrency( item.getPriceCurrency() );
			trustBadgeSettings.setTsCheckoutOrderPaymentType( "PREPAYMENT" );

			// add product data to our transaction
			com.trustedshops.androidsdk.trustbadge.Product product = new com.trustedshops.androidsdk.trustbadge.Product();
			product.setTsCheckoutProductSKU( ebiNumber );
			// Name and URL combine the title with year and number, giving "<title>
			// <year>/<number>" and a detail page query of jahr=<year>&ausgabe=<number>.
			product.setTsCheckoutProductName( String.format( "%s %s/%s", titleInfo.getTitle(), item.getYear(), item.getNumber() ) );
			product.setTsCheckoutProductUrl( String.format( "%s?jahr=%s&ausgabe=%s", titleInfo.getDetailPage(), item.getYear(), item.getNumber() ) );
			trustBadgeSettings.addCheckoutProductItem( product );

			// create trust badge object
			final com.trustedshops.androidsdk.trustbadge.TrustedShopsCheckout trustBadge =
					new com.trustedshops.androidsdk.trustbadge.TrustedShopsCheckout( trustBadgeSettings );

			// init receives the activity and runs on the UI thread. The handler callback returns
			// false for every message, and init failures are only logged.
			runOnUiThread( new Runnable() {
				@Override
				public void run() {
					try {
						trustBadge.init( MainActivity.this, new Handler.Callback() {
							@Override
							public boolean handleMessage( Message message ) {
								return false;
							}
						} );
					} catch ( com.trustedshops.androidsdk.trustbadge.TrustbadgeException e ) {
						Log.e( "TrustedShop", e.getLocalizedMessage() );
					}
				}
			} );

		} else {
			Log.e( "TrustedShop", "Title info or order number is null." );
		}
	}
}
