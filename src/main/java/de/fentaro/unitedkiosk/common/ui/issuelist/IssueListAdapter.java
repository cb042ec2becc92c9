/*
 * Shows issues in a list, hiding those whose status is UNAVAILABLE, and puts a subscription row
 * first when purchases are enabled and at least one subscription exists. getView either inflates a
 * row with its view holder or reuses one, then writes the row position as a string tag on the
 * buttons. Click handlers parse that tag back through getIssue, so positions must stay consistent
 * between binding and clicking. Every click passes through a wrapper that first requests storage
 * read and write permissions. The download-state map, keyed by issue IDs and preview IDs, drives
 * the progress text, the gray cover overlay and whether running previews block actions.
 */
package de.fentaro.unitedkiosk.common.ui.issuelist;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import de.fentaro.unitedkiosk.common.R;
import de.fentaro.unitedkiosk.common.logic.KioskLogic;
import de.fentaro.unitedkiosk.common.util.AppStoreHelper;
import de.fentaro.unitedkiosk.common.util.PermissionRequester;
import de.fentaro.unitedkiosk.common.util.PermissionRequester.PermissionCallback;
import de.fentaro.unitedkiosk.commonlogic.entity.IssueDownloadState;
import de.fentaro.unitedkiosk.commonlogic.entity.Subscription;
import de.fentaro.unitedkiosk.commonlogic.entity.SubscriptionList;
import de.fentaro.unitedkiosk.commonlogic.model.Issue;
import de.fentaro.unitedkiosk.commonlogic.model.Issue.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Adapter for a list of issues, optionally preceded by a subscription row.
 */
public class IssueListAdapter extends BaseAdapter {

	private Context context;
	private List<Issue> issues;
	/**
	 * Derived from issues by refreshVisibleIssues. Row positions index into this list, shifted by
	 * one when the subscription row is shown.
	 */
	private List<Issue> visibleIssues;
	private int loadMoreThreshold;
	private int placeholderResId;
	private OnIssueClickListener purchaseListener;
	private OnIssueActionListener reprovideListener;
	/**
	 * Keys are plain issue IDs for downloads and IDs from IssueDownloadState.createPreviewIssueId
	 * for previews. Several checks look only at whether a key is present, not at the state's
	 * values.
	 */
	private Map<String, IssueDownloadState> downloadStates;
	private OnLoadMoreListener loadMoreListener;
	/**
	 * Highest position that has been faded in. It starts at 0 and is never lowered, so only rows
	 * beyond the furthest bound so far are animated, and position 0 is never animated.
	 */
	private int lastAnimatedPosition;
	private SubscriptionList subscriptionList;
	private List<Subscription> subscriptions;
	private KioskLogic kioskLogic;
	private OnSubscribeClickListener subscribeListener;
	private boolean hideTitles;
	private PermissionRequester permissionRequester;

	/**
	 * @param context Android context (usually an activity)
	 * @param issues list of issues to display
	 * @param downloadStates map of download states by issue ID
	 * @param loadMoreThreshold used as the number of remaining items visible for the listener to load more items at the end of the list
	 * @param loadMoreListener listener for the event of reaching the end of the list
	 * @param purchaseListener listener for click on button buy or show details
	 * @param reprovideListener listener for click on the reprovide button
	 * @param placeholderResId resource ID for a drawable to represent a missing cover of an issue instance
	 * @param subscriptionList store for Subscription instances
	 * @param subscribeListener listener to react upon click on subscribe button if available.
	 * @param hideTitles do not display issue titles if set to true. Just ignore the title if not available.
	 * @param permissionRequester used to request the storage permissions before a click is handled
	 */
	public IssueListAdapter(Context context, List<Issue> issues, Map<String, IssueDownloadState> downloadStates, int loadMoreThreshold,
			OnLoadMoreListener loadMoreListener, OnIssueClickListener purchaseListener, OnIssueActionListener reprovideListener, int placeholderResId,
			SubscriptionList subscriptionList, OnSubscribeClickListener subscribeListener, boolean hideTitles,
			PermissionRequester permissionRequester) {
		super();
		this.context = context;
		this.issues = issues;
		this.downloadStates = downloadStates;
		this.loadMoreThreshold = loadMoreThreshold;
		this.loadMoreListener = loadMoreListener;
		this.purchaseListener = purchaseListener;
		this.reprovideListener = reprovideListener;
		this.placeholderResId = placeholderResId;
		this.subscriptionList = subscriptionList;
		// setSubscriptionList replaces this list together with subscriptionList.
		this.subscriptions = subscriptionList.getSubscriptions();
		this.subscribeListener = subscribeListener;
		this.visibleIssues = new ArrayList<>();
		this.hideTitles = hideTitles;
		this.permissionRequester = permissionRequester;
		// Fills visibleIssues before the list first asks for getCount. The issues reference is
		// stored as given, so later changes to that list appear after the next
		// notifyDataSetChanged.
		refreshVisibleIssues();
		this.kioskLogic = KioskLogic.getInstance();
	}

	/**
	 * Collects all issues that are not unavailable. Called from the constructor and on data set changes.
	 */
	private void refreshVisibleIssues() {
		// Clears and refills in place, so the list object held by this adapter stays the same one.
		visibleIssues.clear();
		for (Issue issue : this.issues) {
			if (issue.getStatus() != Status.UNAVAILABLE) {
				visibleIssues.add(issue);
			}
		}
	}

	@Override
	public void notifyDataSetChanged() {
		// Rebuilds the filtered list before the base class tells the list view to rebind, so
		// getCount and getView see the new data.
		refreshVisibleIssues();
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// For example, 5 visible issues plus a subscription row give 6 rows; without the row, 5.
		return visibleIssues.size() + (hasSubscriptionRow() ? 1 : 0); 
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 is only position 0 when the subscription row exists; every other position is an
		// issue row of type 1, which matches the two types declared above.
		return hasSubscriptionRow() ? position > 0 ? 1 : 0 : 1;
	}

	@Override
	public Object getItem(int position) {
		return getIssue(position);
	}
	
	/**
	 * Returns null for the subscription row. With the row shown, position 3 maps to visibleIssues
	 * index 2; without it, to index 3.
	 */
	public Issue getIssue(int position) {
		if (hasSubscriptionRow()) {
			if (position == 0) {
				return null;
			} else {
				return visibleIssues.get(position - 1);
			}
		} else {
			return visibleIssues.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class IssueViewHolder {
		ImageView coverView;
		TextView issueNumberText;
		TextView titleText;
		TextView priceText;
		TextView downloadButton;
		TextView purchaseButton;
		View menuButton;
		ViewGroup progressBar;
		TextView reprovideButton;
		TextView previewButton;
	}
	
	class SubscriptionViewHolder {
		ImageView cover;
		TextView subscribeButton;
		TextView infoText;
		TextView freeText;
	}
	
	/**
	 * @return true if purchases are enabled and at least one subscription exists, so the first row shows the subscription view
	 */
	private boolean hasSubscriptionRow() {
		// Evaluated on every call, so a configuration change or a new subscription list shifts
		// every issue position. getCount, getItemViewType and getIssue must all see the same
		// answer during one layout pass.
		return KioskLogic.getInstance().getConfiguration().getPurchaseFeature().isEnabled() && !subscriptions.isEmpty();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View ret;
		if (getItemViewType(position) == 1) { // Issues
			IssueViewHolder holder;
			// A recycled view is reused only if its root is the issue layout; a subscription-row
			// view has a different root ID, so a fresh issue row is inflated instead.
			if ((convertView) == null || (convertView.getId() != R.id.rootIssue)) {
				holder = new IssueViewHolder();
				convertView = View.inflate(context, R.layout.list_item_issue, null);
				holder.coverView = convertView.findViewById(R.id.imgCover);
				holder.issueNumberText = convertView.findViewById(R.id.tvIssueNumber);
				holder.priceText = convertView.findViewById(R.id.tvPrice);
				holder.titleText = convertView.findViewById(R.id.tvTitleName);
				holder.downloadButton = convertView.findViewById(R.id.btnDownload);
				holder.reprovideButton = convertView.findViewById(R.id.btnReprovide);
				holder.purchaseButton = convertView.findViewById(R.id.btnPurchase);
				holder.previewButton = convertView.findViewById(R.id.btnPreview);
				holder.progressBar = convertView.findViewById(R.id.progressBar);
				holder.menuButton = convertView.findViewById(R.id.btnMenu);
				// Listeners are attached once per inflated view and stay with it when the view is
				// reused. They find their issue through the tag set at bind time and reach the
				// row's progress bar and cover through this captured holder.
				final IssueViewHolder finalHolder = holder;
				holder.coverView.setOnClickListener(permissionGuard(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The cover opens the issue directly when there is no download-state entry
						// for it and it is allowed without preview. Otherwise the click is handled
						// as a preview request, which acts only for purchasable issues with a
						// teaser.
						Issue issue = getIssue(Integer.valueOf((String)v.getTag()));
						if (isNotDownloaded(issue) && kioskLogic.getStorage().getIssueActions().isIssueAllowed(issue, false)) {
							kioskLogic.getIssueManager().openIssue(issue);
						} else {
							handlePreviewClick(issue, finalHolder.progressBar);
						}
					}
					
				}));
				holder.previewButton.setOnClickListener(permissionGuard(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Issue issue = getIssue(Integer.valueOf((String)v.getTag()));
						// Same check as the cover, but the issue is tested as a preview and opened
						// together with the current subscription list.
						if (isNotDownloaded(issue) && kioskLogic.getStorage().getIssueActions().isIssueAllowed(issue, true)) {
							kioskLogic.getIssueManager().openIssue(issue, subscriptionList);
						} else {
							handlePreviewClick(issue, finalHolder.progressBar);
						}
					}
					
				}));
				holder.downloadButton.setOnClickListener(permissionGuard(new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						Issue issue = getIssue(Integer.valueOf((String)view.getTag()));
						kioskLogic.getIssueManager().openIssue(issue);
					}

				}));
				holder.reprovideButton.setOnClickListener(permissionGuard(new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						if (reprovideListener != null) {
							Issue issue = getIssue(Integer.valueOf((String)view.getTag()));
							reprovideListener.onIssueAction(issue, view);
						}
					}
					
				}));
				holder.purchaseButton.setOnClickListener(permissionGuard(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (purchaseListener != null) {
							// Purchasing is refused while any issue, including hidden ones, has a
							// preview download entry. A snackbar anchored on this row's cover
							// explains why.
							if (noPreviewInProgress()) {
								Issue issue = getIssue(Integer.valueOf((String)v.getTag()));
								purchaseListener.onIssueClick(issue);
							} else {
								Snackbar.make(finalHolder.coverView, R.string.preview_in_progress, Snackbar.LENGTH_SHORT).show();
							}
						}
					}

				}));
				holder.downloadButton.setSelected(true);
				holder.reprovideButton.setSelected(true);
				holder.purchaseButton.setSelected(true);
				holder.previewButton.setSelected(true);
				holder.menuButton.setOnClickListener(permissionGuard(new OnClickListener() {
					
					@Override
					public void onClick(final View v) {
						final Issue issue = getIssue(Integer.valueOf((String)v.getTag()));
						PopupMenu popupMenu = new PopupMenu(context, v);
						popupMenu.inflate(R.menu.issue_popup_menu);
						popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								int itemId = item.getItemId();
								// Both actions delete the stored PDF and rebind the list;
								// "download again" then opens the issue to fetch it anew.
								// Returning false reports the menu click as not consumed.
								if (itemId == R.id.action_delete_pdf) {
									kioskLogic.getFileManager().clearPdf(issue);
									notifyDataSetChanged();
								} else if (itemId ==R.id.action_download_again) {
									kioskLogic.getFileManager().clearPdf(issue);
									notifyDataSetChanged();
									kioskLogic.getIssueManager().openIssue(issue);
								}
								return false;
							}
						});
						popupMenu.show();
					}
				}));
				convertView.setTag(holder);
			} else {
				holder = (IssueViewHolder)convertView.getTag();
			}
			// Tags are rewritten on every bind because reused views keep the listeners and tags of
			// an earlier position. Download, reprovide and purchase buttons get their tags in
			// bindStatusButtons, only when they are made visible.
			String tag = String.valueOf(position);
			holder.coverView.setTag(tag);
			holder.previewButton.setTag(tag);
			holder.menuButton.setTag(tag);
			Issue issue = getIssue(position);			
			int titleTemplateRes;
			if (issue.isSpecial()) {
				titleTemplateRes = R.string.special_issue;
			} else {
				titleTemplateRes = R.string.issue_title;
			}
			String issueTitleTag = context.getString(titleTemplateRes);
			// The template receives the issue number and year, formatted with the default locale.
			holder.issueNumberText.setText(String.format(Locale.getDefault(), issueTitleTag, issue.valueOfNumber(), issue.getYear()));
			if (hideTitles || issue.getTitle() == null) {
				holder.titleText.setVisibility(View.GONE);
			} else {
				holder.titleText.setVisibility(View.VISIBLE);
				holder.titleText.setText(issue.getTitle());
			}
			// Picasso loads the cover asynchronously and shows the placeholder meanwhile, so the
			// drawable read later by showDownloadProgressCover may still be the placeholder.
			Picasso.with(context).load(issue.getCoverUrl()).placeholder(placeholderResId).into(holder.coverView);
			// A null or empty price clears the text, so a reused row does not keep the previous
			// issue's price.
			if (issue.getLocalizedPrice() != null && !issue.getLocalizedPrice().isEmpty()) {
				holder.priceText.setText(issue.getLocalizedPrice());
			} else {
				holder.priceText.setText("");
			}
			// Action buttons are disabled while any preview is downloading. The following reset
			// hides all buttons, so a reused row starts with none visible before the current state
			// is applied.
			setActionsEnabled(holder, noPreviewInProgress());
			hideAllActions(holder);
			// While the issue's own download is running, no status buttons are bound; the row
			// shows only the progress text and the gray cover.
			if (!applyDownloadProgress(holder, issue)) {
				Status status = issue.getStatus();
				bindStatusButtons(position, holder, issue, status);
			}
			//animate newly loaded items
			if (position > lastAnimatedPosition) {
				lastAnimatedPosition = position;
				ObjectAnimator anim = ObjectAnimator.ofFloat(convertView, "alpha", 0f, 1f);
				anim.setDuration(100);
				anim.start();
			}

			//Listener for loading more items
			boolean willLoadMore = position + loadMoreThreshold >= this.getCount() - 1;
			boolean onlyOneRow = getCount() == 1;
			if(willLoadMore || onlyOneRow)  {
				loadMoreListener.loadMore();
			}
			ret = convertView;
		} else if (getItemViewType(position) == 0) { // Subscription
			ret = getSubscriptionView(convertView);
		} else {
			ret = convertView;
		}
		return ret;
	}

	private void setActionsEnabled(IssueViewHolder holder, boolean enable) {
		holder.downloadButton.setEnabled(enable);
		holder.purchaseButton.setEnabled(enable);
		holder.reprovideButton.setEnabled(enable);
	}

	/**
	 * Configures the view that displays everything related to subscriptions
	 * @param convertView view that may contain the subscription view elements or null (to create a new view). If the convertView already displays everything required, it
	 * will be reused.
	 * @return updated convertView for chaining
	 */
	private View getSubscriptionView(View convertView) {
		SubscriptionViewHolder holder;
		// Reuses the view only if its root is the subscription layout; otherwise a new one is
		// inflated and its holder is stored in the tag.
		if (convertView == null || convertView.getId() != R.id.rootSubscription) {
			holder = new SubscriptionViewHolder();
			convertView = View.inflate(context, R.layout.list_item_subscription, null);
			holder.cover = convertView.findViewById(R.id.imgCover);
			holder.subscribeButton = convertView.findViewById(R.id.btnSubscribe);
			holder.infoText = convertView.findViewById(R.id.tvSubscriptionInfo);
			holder.freeText = convertView.findViewById(R.id.tvFreeSubscription);
			convertView.setTag(holder);
		} else {
			holder = (SubscriptionViewHolder) convertView.getTag();
		}
		// The info and "free" texts appear only for a probe subscriber whose best subscription has
		// a non-empty localized price; in every other case both are hidden.
		if (KioskLogic.getInstance().getIssueManager().isProbeSubscriber()) {
			Subscription subscription = KioskLogic.getInstance().getIssueManager().getBestSubscription();
			if (subscription == null || subscription.getLocalizedPrice() == null || subscription.getLocalizedPrice().isEmpty()) {
				holder.infoText.setVisibility(View.GONE);
				holder.freeText.setVisibility(View.GONE);
			} else {
				@ColorInt int lightBlue = ContextCompat.getColor(context, R.color.light_blue);
				// The string resource is formatted with the color int and the price, then parsed
				// as HTML so the price can be shown in that color.
				String template = context.getString(R.string.subscription_info, lightBlue, subscription.getLocalizedPrice());
				holder.infoText.setText(Html.fromHtml(template));
				holder.infoText.setVisibility(View.VISIBLE);
				holder.freeText.setVisibility(View.VISIBLE);
			}
		} else {
			holder.infoText.setVisibility(View.GONE);
			holder.freeText.setVisibility(View.GONE);
		}
		if (kioskLogic.getConfiguration().getPurchaseFeature().isEnabled()) {
			setSubscribeEnabled(holder, noPreviewInProgress());
			// The cover image is a drawable resource ID read from the configuration key
			// "loadcover".
			int resId = kioskLogic.getConfiguration().getConfigReader().readInt("loadcover");
			holder.cover.setImageResource(resId);
			bindSubscribeButton(holder);
		} else {
			holder.subscribeButton.setVisibility(View.GONE);
		}
		return convertView;
	}

	private void setSubscribeEnabled(@NonNull SubscriptionViewHolder holder, boolean enable) {
		holder.subscribeButton.setEnabled(true); // Subscription View is always enabled
	}

	/**
	 * Sets up the subscribe button (if available and a priced subscription exists)
	 * @param holder contains the subscribe button
	 */
	private void bindSubscribeButton(@NonNull SubscriptionViewHolder holder) {
		// The click listener is set again on every bind; it does nothing when no subscribe
		// listener was supplied.
		TextView subscribeButton = holder.subscribeButton;
		if (subscribeButton != null) {
			boolean show = hasPricedSubscription();
			if (show) {
				subscribeButton.setVisibility(View.VISIBLE);
				subscribeButton.setOnClickListener(permissionGuard(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (subscribeListener != null) {
							subscribeListener.onSubscribeClick();
						}
					}
				}));
			} else {
				subscribeButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * @return true if one of the subscriptions is offered for sale (has a localized price), false otherwise
	 */
	private boolean hasPricedSubscription() {
		// Stops at the first subscription with a non-empty localized price; with an empty list the
		// result is false.
		boolean show = false;
		for (Subscription subscription : subscriptions) {
			if (subscription.getLocalizedPrice() != null && !subscription.getLocalizedPrice().isEmpty()) {
				show = true;
				break;
			}
		}
		return show;
	}

	private void handlePreviewClick(Issue issue, View progressBar) {
		// Acts only on purchasable issues that have a teaser PDF; for other issues the click does
		// nothing. With the preview feature enabled, a preview starts only when none is running,
		// and it is tracked as a "Preview" event. Without that feature, the download starts if a
		// reader app is installed; otherwise a dialog offers to get one.
		if (issue.getStatus() == Status.PURCHASABLE && issue.getTeaserPdf() != null) {
			if (kioskLogic.getConfiguration().getPreviewFeature().isEnabled()) {
				if (noPreviewInProgress()) {
					progressBar.setVisibility(View.VISIBLE);
					startDownload(issue);
					KioskLogic.getInstance().getTracker().trackEvent(issue.getId(), "Preview");
				} else {
					Snackbar.make(progressBar, R.string.preview_in_progress, Snackbar.LENGTH_SHORT).show();
				}
			} else if (kioskLogic.getReaderSupport().isReaderInstalled()) {
				startDownload(issue);
			} else {
				AppStoreHelper.showNoReaderDialog(context, issue, true);
			}
		}
	}

	private void startDownload(Issue issue) {
		kioskLogic.getIssueManager().openIssue(issue, subscriptionList);
	}

	/**
	 * @param holder the holder to contain all the necessary information to apply progress for
	 * @param issue issue with an identifier that needs to be part of the map downloadStates
	 * @return true if there is a progress and it will be applied, false if not (the view is uneffected)
	 */
	private boolean applyDownloadProgress(IssueViewHolder holder, Issue issue) {
		// A state counts as running while its progress is below 1. Example: progress 0.42 appends
		// "\n42%" to the title, and the cast truncates 0.999 to 99%. The progress is appended to
		// the text already set in getView, so this must run after the title is bound. A missing
		// PDF file name and URL are copied from the issue manager's instance of the same issue.
		boolean applyProgress = false;
		IssueDownloadState state = downloadStates.get(issue.getId());
		if (state != null && state.getProgress() < 1) {
			applyProgress = true;
			int progressPercent = (int)(state.getProgress() * 100);
			String text = holder.issueNumberText.getText().toString() + '\n' + Math.max(progressPercent, 0) + '%';
			holder.issueNumberText.setText(text);
			holder.downloadButton.setVisibility(View.GONE);
			holder.reprovideButton.setVisibility(View.GONE);
			if (issue.getPdfFileName(false) == null) {
				Issue managedIssue = kioskLogic.getIssueManager().findIssueById(issue.getId());
				issue.setPdfFileName(managedIssue.getPdfFileName(false));
				String downloadUrl = managedIssue.getPdfUrl();
				if (downloadUrl != null) {
					issue.setPdfUrl(downloadUrl);
				}
			}
			showDownloadProgressCover(holder, state.getProgress());
		} else {
			// Without a running download of the issue itself, a preview download that has not
			// failed still grays the cover. The method returns false in that case, so the status
			// buttons are bound as usual.
			state = downloadStates.get(IssueDownloadState.createPreviewIssueId(issue.getId()));
			if (state != null && !state.isFailed()) {
				showDownloadProgressCover(holder, state.getProgress());
			}
		}
		return applyProgress;
	}

	/**
	 * Scans the full issues list, including hidden ones, so a preview entry for any issue blocks
	 * actions. It is called several times per bind and costs one map lookup per issue each time.
	 */
	private boolean noPreviewInProgress() {
		boolean result = true;
		for(int i = 0; i < issues.size(); i++){
			if (isPreviewInProgress(issues.get(i))) {
				result = false;
				break;
			}
		}
		return result;
	}

	private boolean isNotDownloaded(Issue issue) {
		IssueDownloadState downloadState = downloadStates.get(issue.getId());
		// Any entry for the issue, whether running, finished or failed, counts as present.
		return downloadState == null;
	}

	private boolean isPreviewInProgress(Issue issue) {
		String previewID = IssueDownloadState.createPreviewIssueId(issue.getId());
		IssueDownloadState downloadState = downloadStates.get(previewID);
		return downloadState != null;
	}

	private void bindStatusButtons(int position, IssueViewHolder holder, Issue issue, Status status) {
		// A null status leaves every button hidden. Issues that are allowed without preview get
		// the download button and the menu whatever their status. Other issues get buttons by
		// status, all gated by the purchase feature except the indeterminate spinner for ORDERED.
		// Statuses without a case show nothing.
		if (status != null) {
			if (kioskLogic.getStorage().getIssueActions().isIssueAllowed(issue, false)) {
				holder.downloadButton.setVisibility(View.VISIBLE);
				holder.menuButton.setVisibility(View.VISIBLE);
				holder.downloadButton.setTag(String.valueOf(position));
			} else {
				boolean canSubscribe = kioskLogic.getConfiguration().getPurchaseFeature().isEnabled();
				switch (status) {
					case ORDERED:
						ProgressBar progress = holder.progressBar.findViewById(R.id.pBar);
						holder.progressBar.setVisibility(View.VISIBLE);
						progress.setIndeterminate(true);
						break;
					case PROVIDED:
						if (canSubscribe) {
							holder.downloadButton.setVisibility(View.VISIBLE);
							holder.downloadButton.setTag(String.valueOf(position));
						}
						break;
					case CLOSED:
					case FINISHED:
						if (canSubscribe) {
							holder.reprovideButton.setVisibility(View.VISIBLE);
							holder.reprovideButton.setTag(String.valueOf(position));
						}
						break;
					case PURCHASABLE:
						if (canSubscribe) {
							holder.purchaseButton.setVisibility(View.VISIBLE);
							holder.purchaseButton.setTag(String.valueOf(position));
						}
						// The preview button keeps the tag written in getView, so it only needs
						// its visibility set here.
						if (canSubscribe && noPreviewInProgress()) {
							holder.previewButton.setVisibility(View.VISIBLE);
						}
						break;
				}
			}
		}
	}

	private void hideAllActions(IssueViewHolder holder) {
		holder.menuButton.setVisibility(View.GONE);
		holder.purchaseButton.setVisibility(View.GONE);
		holder.downloadButton.setVisibility(View.GONE);
		holder.progressBar.setVisibility(View.GONE);
		holder.reprovideButton.setVisibility(View.GONE);
		holder.previewButton.setVisibility(View.GONE);
	}

	/**
	 * Turns the cover of the holder to gray scale according to the specified progress.
	 * @param holder item whose cover shows the download progress.
	 * @param progress ratio of completeness [0..1]; 0 means the cover is completely gray and the progress is 0%.
	 */
	private void showDownloadProgressCover(IssueViewHolder holder, double progress) {
		// Returns without change when the cover has no drawable yet. The drawable is assumed to be
		// a BitmapDrawable.
		Drawable drawable = holder.coverView.getDrawable();
		if (drawable == null) {
			return;
		}
		Bitmap cover = ((BitmapDrawable)drawable).getBitmap();
		int pixels = cover.getWidth() * cover.getHeight();
		int[] coverData = new int[pixels];
		int[] grayData = new int[pixels];
		Bitmap grayImage = toGrayscale(cover);
		grayImage.getPixels(grayData, 0, grayImage.getWidth(), 0, 0, grayImage.getWidth(), grayImage.getHeight());
		cover.getPixels(coverData, 0, cover.getWidth(), 0, 0, cover.getWidth(), cover.getHeight());

		final int start = 0;
		// Pixels are in row-major order, so the gray part covers the top of the image. Example: a
		// 100×100 cover at progress 0.25 gives end 7500, so the first 75 rows turn gray and the
		// bottom 25 keep their color.
		final double end = (1 - progress) * pixels;
		for (int i = start; i < end && i < coverData.length; i++) {
			coverData[i] = grayData[i];
		}
		// A new bitmap is built from the mixed pixels and replaces the cover, so the view holds
		// the blended image until Picasso loads again.
		cover = Bitmap.createBitmap(coverData, 0, cover.getWidth(), cover.getWidth(), cover.getHeight(), Bitmap.Config.ARGB_8888);
		holder.coverView.setImageBitmap(cover);
	}

	/**
	 * Turns a colored bitmap to gray scale.
	 * @param original positive non-null bitmap
	 * @return gray scaled bitmap with the exact same size
	 */
	private Bitmap toGrayscale(Bitmap original) {
		int height = original.getHeight();
		Bitmap grayImage = Bitmap.createBitmap(original.getWidth(), height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(grayImage);
		Paint paint = new Paint();
		// Each of red, green and blue becomes the same weighted sum of the source channels, and
		// alpha is scaled to 0.3, so the gray pixels are also mostly transparent.
		ColorMatrix colorMatrix = new ColorMatrix(new float[] {
				0.213f, 0.715f, 0.072f, 0, 0,
				0.213f, 0.715f, 0.072f, 0, 0,
				0.213f, 0.715f, 0.072f, 0, 0,
				0, 0, 0, 0.3f, 0});
		ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(
				colorMatrix);
		paint.setColorFilter(colorMatrixColorFilter);
		canvas.drawBitmap(original, 0, 0, paint);
		return grayImage;
	}

	/**
	 * @param downloadStates map (issue ID - state) that is used to read the download progress. Use this method to update the progress without creating a new adapter.
	 */
	public void setDownloadStates(Map<String, IssueDownloadState> downloadStates) {
		// Replaces the map reference rather than copying it, and rebinds so progress text, covers
		// and button states follow the new values.
		this.downloadStates = downloadStates;
		notifyDataSetChanged();
	}
	
	/**
	 * @param subscriptionList subscription list to read price and details from
	 */
	public void setSubscriptionList(SubscriptionList subscriptionList) {
		// Both fields are replaced together so hasSubscriptionRow and hasPricedSubscription read
		// the new subscriptions; the rebind may add or remove the leading row and shift every
		// position.
		this.subscriptionList = subscriptionList;
		this.subscriptions = subscriptionList.getSubscriptions();
		notifyDataSetChanged();
	}
	
	public interface OnIssueActionListener {
		public void onIssueAction(Issue clickedIssue, View actionButton);
	}
	
	public interface OnIssueClickListener {
		public void onIssueClick(@NonNull Issue clickedIssue);
	}
	
	public interface OnLoadMoreListener {
		public void loadMore();
	}
	
	public interface OnSubscribeClickListener {
		public void onSubscribeClick();
	}

	private PermissionClickListener permissionGuard(OnClickListener listener) {
		// Used for every click listener in this adapter, so no action runs before the storage
		// permissions are settled.
		return new PermissionClickListener(listener);
	}

	/**
	 * Requests the storage permissions before passing the click on to the wrapped listener.
	 */
	private class PermissionClickListener implements OnClickListener {

		private OnClickListener listener;

		PermissionClickListener(OnClickListener listener) {
			this.listener = listener;
		}

		@Override
		public void onClick(View view) {
			// Each click requests both storage permissions again. The wrapped listener runs only
			// when the denied set is empty; otherwise a toast is shown and the click is dropped.
			permissionRequester.requestPermissions(new PermissionCallback() {
				@Override
				public void onPermissionsResult(Set<String> granted, Set<String> denied) {
					if (denied.isEmpty()) {
						listener.onClick(view);
					} else {
						Toast.makeText(context, R.string.permission_denied, Toast.LENGTH_SHORT).show();
					}
				}
			}, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
	}
}
