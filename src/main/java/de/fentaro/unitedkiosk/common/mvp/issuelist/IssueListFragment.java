/*
 * Abstract base screen that shows a grid of issues with loading, error and welcome states, and
 * lets the user order issues. onCreate builds the presenter from KioskLogic services and wraps it
 * in an IssueListController. onStart registers this fragment with the issue manager, issue-action
 * error handler, connection checker and download manager. It clears caches if connectivity changed
 * since the last stop, then requests issues and starts the credential check; onStop disposes the
 * subscriptions and unregisters everything. Results and errors come back through onIssues and
 * onError, and their UI work is posted with runOnUi. Subclasses supply the data requests, current
 * list, placeholder, subscriptions and click listeners.
 */
package de.fentaro.unitedkiosk.common.mvp.issuelist;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.fentaro.unitedkiosk.common.R;
import de.fentaro.unitedkiosk.common.logic.KioskLogic;
import de.fentaro.unitedkiosk.common.util.PermissionRequester;
import de.fentaro.unitedkiosk.common.ui.BaseMainActivity;
import de.fentaro.unitedkiosk.common.ui.TitledFragment;
import de.fentaro.unitedkiosk.common.ui.issuelist.IssueListAdapter;
import de.fentaro.unitedkiosk.commonlogic.callbacks.IssueActionCallbacks;
import de.fentaro.unitedkiosk.commonlogic.callbacks.IssueCallbacks;
import de.fentaro.unitedkiosk.commonlogic.entity.IssueDownloadState;
import de.fentaro.unitedkiosk.commonlogic.entity.SubscriptionList;
import de.fentaro.unitedkiosk.commonlogic.model.Issue;
import de.fentaro.unitedkiosk.commonlogic.service.ConnectionChecker;
import de.fentaro.unitedkiosk.commonlogic.session.IssueDownloadManager;
import de.fentaro.unitedkiosk.commonlogic.session.IssueManager;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.List;
import java.util.Map;

public abstract class IssueListFragment extends TitledFragment implements IssueListContract.IssueListView, IssueListAdapter.OnLoadMoreListener, IssueActionCallbacks.ErrorMessageCallback, IssueManager.IssueListCallback, ConnectionChecker.ConnectionListener {

	/**
	 * Created in onCreate; onStart, onStop and the click handlers rely on it being set.
	 */
	private IssueListController controller;

	private GridViewWithHeaderAndFooter issueGrid;
	private View progressView;
	private FrameLayout welcomeContainer;
	private LinearLayout errorContainer;
	private ProgressBar loadingBar;
	private TextView loginText;
	private TextView retryButton;
	private TextView errorMessage;
	/**
	 * Reset to true on start and reload, then set to the last paging flag passed to showIssues.
	 * loadMore does nothing while it is false.
	 */
	private boolean canLoadMore;

    /**
     * Fetched once when the fragment is constructed, so KioskLogic must be initialised before any
     * instance is created.
     */
    protected final IssueManager issueManager = KioskLogic.getInstance().getIssueManager();

    /**
     * Created on the first non-empty list and kept across view recreation; bindGrid reattaches it
     * to a new grid.
     */
    protected IssueListAdapter adapter;

    /**
     * Set by loadMore and cleared by onIssues and onError, so only one requestMoreIssues call is
     * in flight at a time.
     */
    private boolean isLoadingMore = false;

	/**
	 * Routes the helper's permission requests through this fragment. The system then delivers
	 * results to onRequestPermissionsResult, which passes them back to the helper.
	 */
	private PermissionRequester permissionHelper = new PermissionRequester() {

		@Override
		protected Activity getActivity() {
			return IssueListFragment.this.getActivity();
		}

		@Override
		protected void sendPermissionRequest(int requestCode,
				String[] permissions) {
			IssueListFragment.this.requestPermissions(permissions, requestCode);

		}

	};

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		permissionHelper.handlePermissionResult(requestCode, permissions, grantResults);
	}

	/**
	 * Registered in onStart and removed in onStop. Updates may arrive off the UI thread and before
	 * any list has loaded, hence the repost and the null check.
	 */
	private final IssueDownloadManager.IssueDownloadListener downloadStateListener = new IssueDownloadManager.IssueDownloadListener() {
		@Override
		public void onDownloadStatesChanged(final Map<String, IssueDownloadState> downloadStates) {

			runOnUi(new Runnable() {
				@Override
				public void run() {
					if (adapter != null) {
						adapter.setDownloadStates(downloadStates);
					}
				}
			});
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getActivity() is the host at onCreate time and becomes the presenter's dialog host.
		IssueListPresenterImpl listPresenter =
				new IssueListPresenterImpl(getActivity(),
						KioskLogic.getInstance().getServices().getCryptoKeyStore(),
						KioskLogic.getInstance().getCallbacks().getStoreCallbacks(),
						KioskLogic.getInstance().getEmailAccount(),
						KioskLogic.getInstance().getServices().getSettings(),
						KioskLogic.getInstance().getServices().getConnectionChecker(),
						KioskLogic.getInstance().getServices().getDialogPresenter(),
						KioskLogic.getInstance().getServices().getConfigReader(),
						KioskLogic.getInstance().getCallbacks().getIssueActions());
		controller = new IssueListController(this, listPresenter);
	}

	@Override
	public void showLoginFailed() {
		View view = getView();
		if (view != null) {
			// The snackbar is anchored to the legal-info view inside the layout. Nothing is shown
			// once the fragment has no view.
			Snackbar.make(view.findViewById(R.id.layoutLegalInfo), R.string.login_failed_with_password, Snackbar.LENGTH_LONG).show();
		}
	}

	/**
	 * The adapter's reprovide action goes through the controller, so confirmation rules apply
	 * before ordering.
	 */
	private IssueListAdapter.OnIssueActionListener createReprovideListener() {
		return new IssueListAdapter.OnIssueActionListener() {


			@Override
			public void onIssueAction(Issue issue, View view) {
				controller.tryOrderIssue(issue);
			}
		};
	}

	/**
	 * @return Resource id of the drawable shown while a cover loads
	 */
	protected abstract int getPlaceholderResId();

	/**
	 * Compared against the current connectivity in onStart to decide whether caches must be
	 * cleared.
	 */
	protected abstract boolean wasOnlineAtStop();

	/**
	 * The default false selects the archive request in performOrder; the same flag is passed to
	 * storeIssueFile and the adapter.
	 */
	protected boolean shouldUseAllIssues() {
		return false;
	}

	@Override
	public void orderIssue(Issue issue) {
		performOrder(issue);
	}

	/**
	 * Marks the issue ORDERED and redraws at once, then asks for the issue message. On success it
	 * requests the issue with the account's email addresses. A server result copies status and PDF
	 * URL onto the shown issue and stores its file. Either failure resets the status to FINISHED.
	 */
	private void performOrder(final Issue issue) {
		issue.setStatus(Issue.Status.ORDERED);
		adapter.notifyDataSetChanged();
		KioskLogic.getInstance().getIssueManager().requestIssueMessage(issue, new IssueManager.MessageCallback() {

			@Override
			public void onSuccess(String issueMessage) {
				final KioskLogic kioskLogic = KioskLogic.getInstance();
				List<String> emailAddresses = kioskLogic.getEmailAccount().getEmailAddresses();

				IssueManager.IssueCallback issueCallback = new IssueManager.IssueCallback() {
					@Override
					public void onSuccess(Issue webIssue) {
						// The displayed Issue object is updated in place from the server copy, so
						// the adapter only needs a redraw.
						issue.setStatus(webIssue.getStatus());
						issue.setPdfUrl(webIssue.getPdfUrl());

						runOnUi(new Runnable() {
							@Override
							public void run() {
								adapter.notifyDataSetChanged();
							}
						});

						// Uses the same all-issues flag as the request, so the file is stored in
						// the list it came from.
						kioskLogic.getIssueManager().storeIssueFile(shouldUseAllIssues(), webIssue.getId());
					}

					@Override
					public void onFailure() {
						runOnUi(new Runnable() {
							@Override
							public void run() {
								// FINISHED replaces the optimistic ORDERED status so the item
								// stops showing as in progress.
								issue.setStatus(Issue.Status.FINISHED);
								adapter.notifyDataSetChanged();
							}
						});
					}
				};

				if (shouldUseAllIssues()) {
					kioskLogic.getIssueManager().requestIssue(emailAddresses, issue.getId(), issueCallback);
				} else {
					kioskLogic.getIssueManager().requestArchiveIssue(emailAddresses, issue.getId(), issueCallback);
				}
			}


			@Override
			public void onError(String message) {
				runOnUi(new Runnable() {
						@Override
						public void run() {
							issue.setStatus(Issue.Status.FINISHED);
							adapter.notifyDataSetChanged();
						}
					});

				// showMessage returns silently if the fragment is no longer attached.
				showMessage(message);
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so root layout parameters from the XML are not applied
		// against the container.
		return View.inflate(getActivity(), R.layout.fragment_issue_list, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The grid is bound first and setupViews last, so subclass setup can rely on every shared
		// view being bound.
		bindGrid(view);
		bindViews(view);
		setupViews(view);
	}

	private void bindViews(View view) {
		welcomeContainer = view.findViewById(R.id.welcomeLayout);
		errorContainer = view.findViewById(R.id.errorLayout);
		loginText = view.findViewById(R.id.tvLogin);
		retryButton = view.findViewById(R.id.tvRetry);
		loadingBar = view.findViewById(R.id.loadingProgressBar);
		errorMessage = view.findViewById(R.id.errorMsgTextView);

		initListeners();
	}

	private void bindGrid(View view) {
		progressView = View.inflate(getActivity(), R.layout.list_item_progress, null);
		issueGrid = view.findViewById(R.id.lvIssue);
		// The progress footer starts hidden; showIssues shows it when more pages may follow.
		issueGrid.addFooterView(progressView);
		progressView.setVisibility(View.GONE);
		// A new view of a fragment that already has its adapter shows that adapter again.
		if (adapter != null) issueGrid.setAdapter(adapter);
	}

	private void initListeners() {
		loginText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The account screen opens only when the host is a BaseMainActivity; any other
				// host ignores the tap.
				if (getActivity() instanceof BaseMainActivity) {
					((BaseMainActivity) getActivity()).showAccount();
				}
			}
		});

		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retrying re-runs the credential check as well as the issue request, and shows
				// the spinner meanwhile.
				controller.retryCredentialCheck();
				showLoading();
				requestIssues();
			}
		});
	}

	/**
	 * Sets up additional views of the implementation.
	 */
	protected abstract void setupViews(View view);

	protected abstract void requestIssues();

    protected abstract void requestMoreIssues();

	protected abstract IssueListAdapter.OnIssueClickListener createIssueClickListener();

    protected abstract List<Issue> getCurrentIssues();

	@Override
	public void onStart() {
		super.onStart();

		KioskLogic kioskLogic = KioskLogic.getInstance();

		kioskLogic.getIssueManager().addListener(this);
		kioskLogic.getCallbacks().getIssueActions().setErrorHandler(this);
		kioskLogic.getServices().getConnectionChecker().addListener(this);
		kioskLogic.getIssueDownloadManager().addListener(downloadStateListener);

		// Compares connection state with the one stored at the last stop; when they differ, cached
		// issues and archive are cleared before the new request.
		if (hasConnectionChanged()) {
			KioskLogic.getInstance().getIssueManager().clearIssues();
			KioskLogic.getInstance().getIssueManager().clearArchive();
		}

		// Paging is re-enabled on every start, before the first page arrives.
		canLoadMore = true;

		// The spinner must be shown before requesting. runOnUiThread runs a result at once when
		// already on the UI thread, so showing it afterwards could hide a list that has just
		// arrived.
		showLoading();
		requestIssues();
		controller.startCredentialCheck();
	}

	private boolean hasConnectionChanged() {
		// Example: offline at the last stop and online now gives true != false, so both caches are
		// cleared before the new request.
		return KioskLogic.getInstance().getServices().getConnectionChecker().isConnected() != wasOnlineAtStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		// else the content will be loaded by an async method execution!
		if (adapter != null) {
			// Only the download states are refreshed; the issues themselves come from the request
			// made in onStart.
			refreshAdapterData();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Disposing first keeps pending credential results from reaching the view after it stops.
		controller.disposeSubscriptions();

		KioskLogic kioskLogic = KioskLogic.getInstance();
		kioskLogic.getIssueManager().removeListener(this);
		kioskLogic.getCallbacks().getIssueActions().removeErrorHandler(this);
		kioskLogic.getServices().getConnectionChecker().removeListener(this);
		kioskLogic.getIssueDownloadManager().removeListener(downloadStateListener);
	}

	private void showIssues(List<Issue> issues, boolean isFullList) {
		// The paging flag is stored even when the list is empty, so loadMore follows the latest
		// answer.
		this.canLoadMore = isFullList;

		if (issues == null || issues.size() == 0) {
			return;
		}

		// The lock is taken on the list object itself while its ORDERED issues have their files
		// stored.
		synchronized (issues) {
			for (Issue issue : issues) {
				if (issue.getStatus().equals(Issue.Status.ORDERED))
					KioskLogic.getInstance().getIssueManager().storeIssueFile(false, issue.getId());
			}
		}

		// The first non-empty list creates the adapter around that list object. Later calls only
		// redraw, so the adapter keeps showing the list it was built with.
		if (adapter == null) {
			adapter = new IssueListAdapter(getActivity(), issues, KioskLogic.getInstance().getIssueDownloadManager().toStateMap(KioskLogic.getInstance().getIssueDownloadManager().getDownloadStates()),
					0, this, createIssueClickListener(), createReprovideListener(), getPlaceholderResId(),
					getSubscriptions(), createSubscribeClickListener(), shouldUseAllIssues(), permissionHelper);
			issueGrid.setAdapter(adapter);
			refreshAdapterData();
		} else {
			adapter.notifyDataSetChanged();
		}

		// The footer spinner is visible only while more pages may be loaded.
		progressView.setVisibility(isFullList ? View.VISIBLE : View.GONE);
	}

	protected void showLoading() {
		welcomeContainer.setVisibility(View.GONE);
		errorContainer.setVisibility(View.GONE);
		issueGrid.setVisibility(View.GONE);
		fadeIn(loadingBar);
	}

	private void showIssueList() {
		hideLoadingIndicators();
		errorContainer.setVisibility(View.GONE);
		welcomeContainer.setVisibility(View.GONE);
		issueGrid.setVisibility(View.VISIBLE);
	}

	/**
	 * errorText is a string resource id. The retry button is shown only when the caller allows it.
	 */
	protected void showError(int errorText, boolean showRetryButton) {
		hideLoadingIndicators();

		errorMessage.setText(errorText);

		fadeIn(errorContainer);
		fadeOut(welcomeContainer);
		fadeOut(loadingBar);

		if(showRetryButton) {
			retryButton.setVisibility(View.VISIBLE);
		} else {
			retryButton.setVisibility(View.GONE);
		}
	}

	private void showEmptyState() {
		hideLoadingIndicators();
		fadeIn(welcomeContainer);
		fadeOut(errorContainer);
	}

	private void handleNoIssues() {
	    // A confirmed email with no issues gets a no-purchases error without retry; an unconfirmed
	    // one gets the welcome layout.
	    if (KioskLogic.getInstance().getEmailAccount().isEmailConfirmed()) {
			showError(R.string.no_purchased_issues, false);
        } else {
	    	showEmptyState();
	    }
    }

    private void hideLoadingIndicators() {
        fadeOut(loadingBar);
        progressView.setVisibility(View.GONE);
    }

	private void fadeOut(final View view) {

		// Views that are already GONE are skipped, so repeated calls do not restart the animation.
		if(view.getVisibility() == View.GONE) {
			return;
		}

		// Fades alpha to 0 over 100 ms and then hides the view. The view is also hidden on cancel,
		// so it is never left visible but transparent.
		ObjectAnimator fadeOutAnimator = ObjectAnimator.ofFloat(view, "alpha", 0f).setDuration(100);
		fadeOutAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationEnd(Animator animation) {
				view.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationStart(Animator animation) {}
			@Override
			public void onAnimationRepeat(Animator animation) { }
			@Override
			public void onAnimationCancel(Animator animation) {
				view.setVisibility(View.GONE);
			}
		});
		fadeOutAnimator.start();
	}

	private void fadeIn(final View view) {

		// Only views that are not VISIBLE are animated, including INVISIBLE ones.
		if(view.getVisibility() == View.VISIBLE) {
			return;
		}

		// Alpha starts at 0 because fadeOut leaves views transparent. The view becomes VISIBLE
		// when the animation starts.
		ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f).setDuration(100);
		fadeInAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationEnd(Animator animation) {
			}

			@Override
			public void onAnimationStart(Animator animation) {
				view.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animator animation) { }
			@Override
			public void onAnimationCancel(Animator animation) { }
		});
		fadeInAnimator.start();
	}

    /**
     * Requires a non-null adapter; both callers ensure one exists.
     */
    private void refreshAdapterData() {
		IssueDownloadManager downloadManager = KioskLogic.getInstance().getIssueDownloadManager();
		Map<String, IssueDownloadState> downloadStates = downloadManager.toStateMap(downloadManager.getDownloadStates());
		adapter.setDownloadStates(downloadStates);
	}

	@Override
	public void loadMore() {

		// Example: with canLoadMore true and isLoadingMore false, one request starts; a second
		// scroll event before onIssues returns is ignored.
		if (!canLoadMore || isLoadingMore) {
			return;
		}

		isLoadingMore = true;
		requestMoreIssues();
	}

	/**
	 * Actions are dropped while detached. runOnUiThread runs them immediately on the UI thread,
	 * otherwise it posts them.
	 */
	protected void runOnUi(Runnable action) {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(action);
		}
	}

    @Override
    public void onIssues(final List<Issue> issues, final boolean canLoadMore) {
		// Cleared before the attachment check so paging is not stuck if a result arrives while
		// detached.
		isLoadingMore = false;

		if (!isAdded()) {
			return;
		}

		runOnUi(new Runnable() {
			@Override
			public void run() {

				// A null or empty result is treated as having no issues.
				if (issues == null || issues.isEmpty()) {
					handleNoIssues();
				} else {
					showIssueList();
					showIssues(issues, canLoadMore);
				}
			}
		});
    }



    @Override
    public void onError(final IssueCallbacks.IssueErrorReason reason) {

		isLoadingMore = false;

		runOnUi(new Runnable() {
			@Override
			public void run() {
				// With nothing shown yet the whole screen becomes an error with retry. An existing
				// list stays visible, and only the footer is hidden and a snackbar shown.
				if (getCurrentIssues().isEmpty()) {
					switch (reason) {
						case NO_INTERNET:
							showError(R.string.no_internet_text, true);
							break;
						default:
							showError(R.string.default_error_text, true);
							break;
					}
				} else {
					progressView.setVisibility(View.GONE);
					Snackbar.make(issueGrid, R.string.no_internet_text, Snackbar.LENGTH_LONG)
							.show();
				}
			}
		});
    }

    @Override
    public void onMessage(String message) {

		// Only redraws an existing adapter; nothing happens when detached.
		if (!isAdded()) {
			return;
		}

		runOnUi(new Runnable() {
			@Override
			public void run() {

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Requires the host activity to be a BaseMainActivity, since the cast has no check.
	 */
	protected void showMessage(String message) {
		if (!isAdded()) {
			return;
		}

		((BaseMainActivity)getActivity()).showError(message);
	}

	// ON CONNECTION CHANGED

	@Override
	public void onConnectionChanged(boolean isOnline) {
		// Every connectivity change, in either direction, clears and reloads the list; going
		// offline also shows a snackbar.
		reloadIssues();
		if (!isOnline) {
			Snackbar.make(issueGrid, R.string.snackbar_disconnected, Snackbar.LENGTH_LONG).show();
		}
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);

	    // set new column count
	    int columnCount = getResources().getInteger(R.integer.grid_columns);
	    // The column count is reread from resources, so it can differ per orientation or screen
	    // size.
	    issueGrid.setNumColumns(columnCount);
    }

    protected abstract SubscriptionList getSubscriptions();

    /**
     * clear all known issues and show loading.
     */
    public void reloadIssues() {
		// Clearing both caches before requesting makes the next response rebuild the list from
		// scratch; the credential check runs again too.
		KioskLogic.getInstance().getIssueManager().clearIssues();
		KioskLogic.getInstance().getIssueManager().clearArchive();

		canLoadMore = true;

		controller.retryCredentialCheck();
		showLoading();
		requestIssues();
    }

    protected abstract IssueListAdapter.OnSubscribeClickListener createSubscribeClickListener();

	/**
	 * Cancelling needs no change here, since the issue was never marked ORDERED.
	 */
	@Override
	public void onReprovideCancelled() {
		// nothing
	}
}
