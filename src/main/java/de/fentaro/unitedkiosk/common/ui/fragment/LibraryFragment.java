/*
 * Abstract issue list for the account's own issues, backed by the issueManager inherited from the
 * base list. The first request shows the cached issues if there are any; otherwise it starts a
 * load for all of the account's email addresses, and later pages use that same load. On stop, the
 * usage tracking setting is stored in the manager's paused flag, and wasOnlineAtStop returns that
 * flag.
 */
package de.fentaro.unitedkiosk.common.ui.fragment;

import android.view.View;

import de.fentaro.unitedkiosk.common.R;
import de.fentaro.unitedkiosk.common.logic.KioskLogic;
import de.fentaro.unitedkiosk.common.mvp.issuelist.IssueListFragment;
import de.fentaro.unitedkiosk.common.ui.issuelist.IssueListAdapter;
import de.fentaro.unitedkiosk.commonlogic.entity.SubscriptionList;
import de.fentaro.unitedkiosk.commonlogic.model.Issue;

import java.util.List;

/**
 * Library list built from the issue manager instead of subscriptions, so the issue and subscribe
 * click listeners are null and the subscription list is empty.
 */
public abstract class LibraryFragment extends IssueListFragment {

    @Override
    protected void setupViews(View rootView) {
        // hide legal info layout
        rootView.findViewById(R.id.layoutLegalInfo).setVisibility(View.GONE);
    }

    @Override
    protected IssueListAdapter.OnIssueClickListener createIssueClickListener() {
        return null;
    }

    @Override
    protected IssueListAdapter.OnSubscribeClickListener createSubscribeClickListener() {
        return null;
    }

    @Override
    protected void requestIssues() {
        List<Issue> issues = issueManager.getIssues();

        // The cache is empty after sign-in or logout has cleared it. In that case a load starts
        // instead of an empty list being shown.
        if (issues.isEmpty()) {
            requestMoreIssues();
        }
        else {
            // hasMore tells the base list whether further pages can still be requested.
            onIssues(issues, issueManager.hasMore());
        }
    }

    @Override
    protected void requestMoreIssues() {
        // Loads by every address the account holds, not only the preferred one.
        issueManager.loadMoreIssues(KioskLogic.getInstance().getEmailAccount().getEmailAddresses());
    }

    @Override
    protected int getPlaceholderResId() {
        return R.drawable.default_placeholder;
    }

    @Override
    public String getTitle() {
        return KioskLogic.getInstance().getConfiguration().getConfigReader().readString("menu_library");
    }

    @Override
    protected SubscriptionList getSubscriptions() {
        return new SubscriptionList();
    }

    @Override
    protected List<Issue> getCurrentIssues() {
        return issueManager.getIssues();
    }

    @Override
    public void onStop() {
        super.onStop();

        boolean usageDataEnabled = KioskLogic.getInstance().getUsageTracking().isDataUsageTracked();
        // Stores the usage tracking setting as it stands at stop time; wasOnlineAtStop below
        // returns exactly this value.
        issueManager.setPaused(usageDataEnabled);
    }

    @Override
    protected boolean wasOnlineAtStop() {
        return issueManager.isPaused();
    }
}
