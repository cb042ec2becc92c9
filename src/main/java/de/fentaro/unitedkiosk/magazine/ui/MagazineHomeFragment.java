/*
 * Shows the archive of issues as a grid, enriches issues with billing details through the host
 * MainActivity's purchase queue, and offers a subscription trial banner in a WebView. Issue
 * details are requested only for issues past detailedIndex, which survives instance-state saves
 * and is reset on reload. Subscriptions are loaded, then detailed, then the banner is shown when
 * it has not been closed and the device is online. Issue clicks, subscribe clicks and banner taps
 * all start purchases through MainActivity. Purchase outcomes refresh the grid on the UI thread.
 */
package de.fentaro.unitedkiosk.magazine.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.fentaro.unitedkiosk.common.logic.KioskLogic;
import de.fentaro.unitedkiosk.common.mvp.issuelist.IssueListFragment;
import de.fentaro.unitedkiosk.common.ui.BaseMainActivity;
import de.fentaro.unitedkiosk.common.ui.issuelist.IssueListAdapter.OnIssueClickListener;
import de.fentaro.unitedkiosk.common.ui.issuelist.IssueListAdapter.OnSubscribeClickListener;
import de.fentaro.unitedkiosk.commonlogic.entity.Subscription;
import de.fentaro.unitedkiosk.commonlogic.entity.SubscriptionList;
import de.fentaro.unitedkiosk.commonlogic.session.IssueManager;
import de.fentaro.unitedkiosk.commonlogic.model.Issue;
import de.fentaro.unitedkiosk.magazine.MainActivity;
import de.fentaro.unitedkiosk.magazine.billing.BillingStore.IssueCallback;
import de.fentaro.unitedkiosk.magazine.billing.BillingStore.PurchaseCallback;
import de.fentaro.unitedkiosk.magazine.billing.BillingStore.PurchaseError;
import de.fentaro.unitedkiosk.magazine.billing.BillingStore.SubscriptionCallback;
import de.fentaro.unitedkiosk.magazine.mvp.splash.SplashActivity;
import de.unitedkiosk.gg.kutterundkueste.R;

import java.util.ArrayList;
import java.util.List;

public class MagazineHomeFragment extends IssueListFragment implements
		PurchaseCallback {
	private RelativeLayout bannerLayout;
	private WebView bannerWebView;
	private ImageView closeButton;
	/**
	 * Index of the last issue whose billing details were merged in; -1 means none yet.
	 */
	private int detailedIndex = -1;

	/**
	 * Purchases go through MainActivity, so clicks under any other host activity are ignored.
	 */
	private OnIssueClickListener issueClickListener = new OnIssueClickListener() {
		@Override
		public void onIssueClick(Issue issue) {
			FragmentActivity activity = getActivity();
			if (activity instanceof MainActivity) {
				((MainActivity) activity).purchaseIssue(issue);
			}
		}
	};

	public static MagazineHomeFragment newInstance() {
		return new MagazineHomeFragment();
	}

	/**
	 * Restarts the app at the splash screen in a new task and closes the current activity; does
	 * nothing if the fragment is detached.
	 */
	@Override 
	public void showAuthRequired() {
		Activity currentActivity = getActivity();
		if (currentActivity != null) {
			Intent restartIntent = new Intent(getContext(), SplashActivity.class);
			restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			currentActivity.startActivity(restartIntent);
			currentActivity.finish();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A missing key falls back to -1, so all issues get their details again.
		if (savedInstanceState != null) {
			detailedIndex = savedInstanceState.getInt("lastDetailedIndex", -1);
		}
		bannerLayout = view.findViewById(R.id.bannerLayout);
		bannerWebView = view.findViewById(R.id.trialWebView);
		closeButton = view.findViewById(R.id.imgClose);
	}

	@Override
	protected void setupViews(View root) {
		// Footer buttons open the same screens as the matching drawer menu entries of the
		// BaseMainActivity host.
		root.findViewById(R.id.btnLegalNotice).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((BaseMainActivity) getActivity())
								.selectMenuItem(R.id.drawer_menu_legal_notice);
					}
				});

		root.findViewById(R.id.btnPrivacyPolicy).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((BaseMainActivity) getActivity())
								.selectMenuItem(R.id.drawer_menu_privacy_policy);
					}
				});

		root.findViewById(R.id.btnRightsOfUse).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((BaseMainActivity) getActivity())
								.selectMenuItem(R.id.drawer_menu_rights);
					}
				});
	}

	@Override
	public void onStop() {
		super.onStop();
		boolean online = KioskLogic.getInstance().getAppSettings().getConnectionChecker().isConnected();
		// Stores whether the device was online when stopping; wasOnlineAtStop reads this flag
		// back.
		issueManager.setRefreshing(online);
	}

	@Override
	protected OnSubscribeClickListener createSubscribeClickListener() {
		return new OnSubscribeClickListener() {
			@Override
			public void onSubscribeClick() {
				if (getActivity() != null
						&& getActivity() instanceof MainActivity) {
					MainActivity mainActivity = (MainActivity) getActivity();
					mainActivity.startSubscriptionPurchase();
				}
			}
		};
	}

	@Override
	protected int getPlaceholderResId() {
		// The placeholder cover resource id comes from the app config key "loadcover".
		return KioskLogic.getInstance().getAppSettings().getConfigReader()
				.readInt("loadcover");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("lastDetailedIndex", detailedIndex);
	}

	@Override
	protected OnIssueClickListener createIssueClickListener() {
		return issueClickListener;
	}

	@Override
	protected void requestIssues() {
		// A cached archive is shown at once; only an empty archive triggers a network load.
		if (issueManager.getArchiveIssues().isEmpty())
			requestMoreIssues();
		else
			super.onIssues(issueManager.getArchiveIssues(), issueManager.hasMoreArchive());
	}

	@Override
	protected void requestMoreIssues() {
		// The archive is loaded for all email addresses of the account, with this fragment passed
		// as the listener.
		List<String> emailAddresses = KioskLogic.getInstance().getEmailAccount().getEmailAddresses();
		issueManager.loadArchive(emailAddresses, this);
	}
	
	private void refreshGridOnUiThread() {
		// The isAdded check keeps getActivity non-null. The update is posted to the UI thread so
		// these callbacks may come from the purchase queue's worker thread.
		if (isAdded())
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
	}

	@Override
	public void onIssues(final List<Issue> issues, final boolean hasMore) {
		// only issues after the last detailed one still need their details
		final List<Issue> detailable = new ArrayList<Issue>();
		final int size = issues.size();
		// Example: with detailedIndex 4 and 10 issues, startIndex is 5 and issues 5 to 9, five in
		// all, are sent for details.
		final int startIndex = detailedIndex + 1;
		for (int i = startIndex; i < size; i++) {
			detailable.add(issues.get(i));
		}
		Activity a = getActivity();
		// Only a MainActivity host has the purchase queue. With any other host, neither callback
		// runs and the list is not passed on.
		if (a != null && a instanceof MainActivity) {
			MainActivity activity = (MainActivity) a;
			activity.getPurchaseQueue().requestIssueDetails(detailable,
					new IssueCallback() {

						@Override
						public void onSuccess(List<Issue> result) {
							// Result index is shifted by startIndex, so result 0 replaces issue 5
							// in the example above. The size check stops early if the list has
							// shrunk meanwhile.
							for (int i = startIndex; i < size && i < issues.size(); i++) {
								issues.set(i, result.get(i - startIndex));
							}
							// With 10 issues this becomes 9, so the next call only sends issues
							// added after them.
							detailedIndex = size - 1;
							MagazineHomeFragment.super.onIssues(issues, hasMore);
						}

						@Override
						public void onFailure() {
							// On failure the issues are still shown, without details, and
							// detailedIndex is left as is so they are requested again next time.
							MagazineHomeFragment.super.onIssues(issues, hasMore);
						}
					}
			);
		}
	}

	@Override
	public String getTitle() {
		return KioskLogic.getInstance().getAppSettings().getConfigReader()
				.readString("app_name");
	}

	@Override
	protected SubscriptionList getSubscriptions() {
		// Returns the shared list object at once. With no subscriptions yet, it is filled later by
		// the load callback, which then requests details. If subscriptions are present but not yet
		// detailed, details are requested. Once detailed, the trial banner may be shown.
		IssueManager session = KioskLogic.getInstance().getIssueManager();
		final SubscriptionList subscriptionList = session.getSubscriptionList();
		
		if (!subscriptionList.getSubscriptions().isEmpty()) {
			if (!subscriptionList.isHasDetails()) {
				loadSubscriptionDetails(subscriptionList);
			} else {
				boolean shouldShow = !KioskLogic.getInstance().getAppState().isBannerClosed() &&
				KioskLogic.getInstance().getAppSettings().getConnectionChecker().isConnected();
				if (shouldShow)
					showTrialBanner();
			}
		} else {
			session.loadSubscriptions(new IssueManager.SubscriptionCallback() {

				@Override
				public void onSuccess(List<Subscription> subscriptions) {
					subscriptionList.getSubscriptions().addAll(subscriptions);
					if (!subscriptionList.isHasDetails()) {
						loadSubscriptionDetails(subscriptionList);
					}
				}

				@Override
				public void onFailure() {
				}
			});
		}

		return subscriptionList;
	}

	/**
	 * The detailed result list is not used; the subscriptions are only marked as detailed before
	 * the adapter gets the list.
	 */
	private void loadSubscriptionDetails(final SubscriptionList subscriptionList) {
		Activity a = getActivity();
		if (a != null && a instanceof MainActivity) {
			final MainActivity activity = (MainActivity) a;
			activity.getPurchaseQueue().requestSubscriptionDetails(
					subscriptionList.getSubscriptions(),
					new SubscriptionCallback() {

						@Override
						public void onSuccess(List<Subscription> result) {
							subscriptionList.setHasDetails(true);
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// A null context means the fragment was detached before the
									// callback ran, so views are left alone.
									if (getContext() != null) {
										adapter.setSubscriptionList(subscriptionList);
										boolean shouldShow = !KioskLogic.getInstance().getAppState().isBannerClosed() &&
											    KioskLogic.getInstance().getAppSettings().getConnectionChecker().isConnected();
									if (shouldShow)
										showTrialBanner();
									}
								}
							});
						}

						@Override
						public void onFailure() {
						}

					});
		}
	}

	/**
	 * The banner only applies to trial subscribers with at least one subscription; everyone else
	 * gets the layout hidden.
	 */
	private void showTrialBanner() {
		boolean trialUser = issueManager.isProbeSubscriber();
		SubscriptionList subscriptions = issueManager.getSubscriptionList();

		if (trialUser && !subscriptions.getSubscriptions().isEmpty()) {
			String banner = getString(R.string.banner_url);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			WebSettings webSettings = bannerWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			// The layout is made visible only after the page has finished loading.
			bannerWebView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					bannerLayout.setVisibility(View.VISIBLE);
				}

			});
			bannerWebView.loadUrl(banner);
			setupBannerTouch();
			// Closing is recorded in the app state, which getSubscriptions and onConnectionChanged
			// check before showing the banner again.
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					bannerLayout.setVisibility(View.GONE);
					KioskLogic.getInstance().getAppState().closeBanner();
				}
			});
		} else
			bannerLayout.setVisibility(View.GONE);
	}

	private void setupBannerTouch() {
		bannerWebView.setOnTouchListener(new View.OnTouchListener() {
			long downTime;

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downTime = event.getEventTime();
					break;
				case MotionEvent.ACTION_UP:
					// a short tap on the banner counts as a click
					if (event.getEventTime() - downTime <= 300) {
						if (getActivity() != null
								&& getActivity() instanceof MainActivity) {
							MainActivity mainActivity = (MainActivity) getActivity();
							mainActivity.startSubscriptionPurchase();
						}
					}
					break;
				}
				// Returning false leaves the events to the WebView, so it still scrolls and
				// handles its own touches.
				return false;
			}

		});

		bannerWebView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Long presses are consumed here and go no further.
				return true;
			}
		});
	}
	
	@Override
	protected List<Issue> getCurrentIssues() {
		return issueManager.getArchiveIssues();
	}

	@Override
	public void onConnectionChanged(boolean connected) {
		super.onConnectionChanged(connected);
		
		// Coming back online shows the banner layout again unless the user closed it; going
		// offline hides it.
		if(connected) {
            if(!KioskLogic.getInstance().getAppState().isBannerClosed()) {
            	bannerLayout.setVisibility(View.VISIBLE);
            }
		}
		else {
			bannerLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Any purchase outcome, including just the start, redraws the grid so issue states update.
	 */
	@Override
	public void onSuccess(String orderId) {
		refreshGridOnUiThread();
	}
	
	@Override
	public void onError(PurchaseError error) {
		refreshGridOnUiThread();
	}

	@Override
	public void onPurchaseStarted() {
		refreshGridOnUiThread();
	}
	
	@Override
	public void reloadIssues() {
		super.reloadIssues();
		// Resetting the index makes the next issue list get details for every issue.
		detailedIndex = -1;
	}

	@Override
	protected boolean wasOnlineAtStop() {
		// Reads back the flag that onStop stored in the issue manager.
		return issueManager.isRefreshing();
	}

	@Override
	protected boolean shouldUseAllIssues() {
		return true;
	}
}
