/*
 * Keeps two in-memory issue lists for a title, a paged main list and an archive. They are filled
 * from the issue service when online and from the local repository when offline, and opened issues
 * are routed to the reader app, an external app or a listener. loadMoreIssues pages through the
 * main list with loadedCount and hasMore, while loadArchive grows the archive 20 entries at a time
 * and sets hasMoreArchive. Issues taken in from the service pass through resolveIssue, which
 * merges the file name and PDF url of a known copy and saves the issue to the repository. Title
 * info is cached by ebi number, and the subscription, group and upgrade queries read only that
 * cache, so loadTitleInfo or loadSubscriptions must run first.
 */
package de.fentaro.unitedkiosk.commonlogic.session;

import de.fentaro.unitedkiosk.commonlogic.callbacks.IssueActionCallbacks;
import de.fentaro.unitedkiosk.commonlogic.callbacks.IssueCallbacks;
import de.fentaro.unitedkiosk.commonlogic.callbacks.IssueRepository;
import de.fentaro.unitedkiosk.commonlogic.callbacks.PurchaseCallbacks;
import de.fentaro.unitedkiosk.commonlogic.service.ConfigReader;
import de.fentaro.unitedkiosk.commonlogic.service.ConnectionChecker;
import de.fentaro.unitedkiosk.commonlogic.service.IssueDownloader;
import de.fentaro.unitedkiosk.commonlogic.service.IssueStore;
import de.fentaro.unitedkiosk.commonlogic.service.PreferenceStore;
import de.fentaro.unitedkiosk.commonlogic.entity.CheckoutResponse;
import de.fentaro.unitedkiosk.commonlogic.entity.MessageResult;
import de.fentaro.unitedkiosk.commonlogic.entity.ProductLink;
import de.fentaro.unitedkiosk.commonlogic.entity.ProposalForm;
import de.fentaro.unitedkiosk.commonlogic.entity.PurchaseItemData;
import de.fentaro.unitedkiosk.commonlogic.entity.Subscription;
import de.fentaro.unitedkiosk.commonlogic.entity.SubscriptionList;
import de.fentaro.unitedkiosk.commonlogic.entity.TitleInfo;
import de.fentaro.unitedkiosk.commonlogic.model.Issue;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IssueManager {

    /**
     * Receives onFileReady when neither the reader app nor an external app can take the file; may
     * be null, in which case nothing happens.
     */
    private IssueListener listener;
    /**
     * Built lazily by getSubscriptionList from cached title info and then kept;
     * getBestSubscription returns null until that has happened.
     */
    private SubscriptionList subscriptionList;
    /**
     * These three flags are only stored and returned by their accessors; nothing in this class
     * reads them.
     */
    private boolean loading;
    private boolean paused;
    private boolean refreshing;

    /**
     * Listeners notified by loadMoreIssues; addListener keeps the list free of duplicates.
     */
    private List<IssueListCallback> listeners = new ArrayList<>();

    /**
     * Count of issues received from paged loads; the next page requests positions loadedCount + 1
     * to loadedCount + 30.
     */
    private int loadedCount = 0;

    /**
     * Returned directly by getIssues and passed by reference to listeners, so they see later
     * additions and replacements.
     */
    private final List<Issue> issues = Collections.synchronizedList(new ArrayList<>());

    private final List<Issue> archiveIssues = Collections.synchronizedList(new ArrayList<>());

    /**
     * Set to false when the service reports no further page; loadMoreIssues then replays the
     * current list instead of requesting again.
     */
    private boolean hasMore = true;

    private boolean hasMoreArchive = true;

    /**
     * Title info keyed by the ebi number string; filled only on successful fetches, and this class
     * never removes entries.
     */
    private Map<String, TitleInfo> titleCache = new HashMap<>();

    private final IssueCallbacks issueCallbacks;
    private final IssueStore issueStore;
    private final IssueActionCallbacks actionCallbacks;
    private final IssueRepository repository;
    private final IssueDownloader readerLauncher;
    private final PurchaseCallbacks purchaseCallbacks;
    private final ConnectionChecker connectionChecker;
    private final ConfigReader config;
    private final PreferenceStore preferences;

    public IssueManager(IssueCallbacks issueCallbacks, IssueStore issueStore,
                        IssueActionCallbacks actionCallbacks, IssueRepository repository,
                        IssueDownloader readerLauncher, PurchaseCallbacks purchaseCallbacks,
                        ConnectionChecker connectionChecker, ConfigReader config,
                        PreferenceStore preferences) {
        this.issueCallbacks = issueCallbacks;
        this.issueStore = issueStore;
        this.actionCallbacks = actionCallbacks;
        this.repository = repository;
        this.readerLauncher = readerLauncher;
        this.purchaseCallbacks = purchaseCallbacks;
        this.connectionChecker = connectionChecker;
        this.config = config;
        this.preferences = preferences;
    }

    public void addListener(IssueListCallback callback) {
        if (!listeners.contains(callback)) {
            listeners.add(callback);
        }
    }

    public void removeListener(IssueListCallback callback) {
        if (listeners.contains(callback)) {
            listeners.remove(callback);
        }
    }

    public void setListener(IssueListener listener) {
        this.listener = listener;
    }

    /**
     * Fetches the id list with -1 as both range bounds and passes the result straight through
     * without touching the stored lists; service errors become UNKNOWN.
     */
    public void loadIssues(final List<String> idList, final IssueListCallback callback) {
        issueCallbacks.loadIssues(idList, -1, -1, new IssueCallbacks.IssueListCallback() {
            @Override
            public void onIssues(List<Issue> loadedIssues, boolean hasMore) {
                callback.onIssues(loadedIssues, hasMore);
            }

            @Override
            public void onError() {
                callback.onError(IssueCallbacks.IssueErrorReason.UNKNOWN);
            }
        });
    }

    public void requestArchiveIssue(final List<String> idList, final String issueId, final IssueCallback callback) {
        fetchIssue(idList, issueId, callback, true);
    }

    public void requestIssue(final List<String> idList, final String issueId, final IssueCallback callback) {
        fetchIssue(idList, issueId, callback, false);
    }

    /**
     * Loads every issue for the id list and looks for issueId. The match is resolved, replaces the
     * entry with the same id in the archive or main list if one exists (it is not added
     * otherwise), and is handed to the callback. No match or a service error gives onFailure.
     */
    private void fetchIssue(List<String> idList, final String issueId, final IssueCallback callback, final boolean archive) {
        issueCallbacks.loadIssues(idList, -1, -1, new IssueCallbacks.IssueListCallback() {
            @Override
            public void onIssues(List<Issue> loadedIssues, boolean hasMore) {
                for (Issue i : loadedIssues) {
                    String id = i.getId();
                    if (id.equals(issueId)) {
                        Issue resolved = resolveIssue(i);
                        List<Issue> list;
                        if (archive) {
                            list = archiveIssues;
                        } else {
                            list = issues;
                        }
                        int n = list.size();
                        for (int index = 0; index < n; ++index) {
                            Issue existing = list.get(index);
                            if (existing.getId().equals(id)) {
                                list.set(index, resolved);
                                break;
                            }
                        }
                        callback.onSuccess(resolved);
                        return;
                    }
                }
                callback.onFailure();
            }

            @Override
            public void onError() {
                callback.onFailure();
            }
        });
    }

    /**
     * Guards run in order: no ids reports NO_EMAIL, an exhausted list replays the current issues,
     * no connection falls back to the repository, and only then is the next page of 30 requested.
     */
    public void loadMoreIssues(List<String> idList) {
        if (idList == null || idList.isEmpty()) {
            for (IssueListCallback c : listeners) {
                c.onError(IssueCallbacks.IssueErrorReason.NO_EMAIL);
            }
            return;
        }
        if (!hasMore) {
            for (IssueListCallback c : listeners) {
                c.onIssues(issues, hasMore);
            }
            return;
        }
        if (!connectionChecker.isConnected()) {
            // Offline, the repository issues for these ids that isIssueAllowed accepts are merged
            // in and reported with hasMore false; an empty result becomes NO_INTERNET.
            List<Issue> loadedIssues = fetchAvailableIssues(idList, null);
            if (loadedIssues.isEmpty()) {
                for (IssueListCallback c : listeners) {
                    c.onError(IssueCallbacks.IssueErrorReason.NO_INTERNET);
                }
            } else {
                for (IssueListCallback c : listeners) {
                    for (Issue i : loadedIssues) {
                        addOrReplaceIssue(issues, i);
                    }
                    c.onIssues(issues, false);
                }
            }
            return;
        }
        // Example: after two full pages loadedCount is 60, so this asks for positions 61 to 90.
        issueCallbacks.loadIssues(idList, loadedCount + 1, loadedCount + 30, new IssueCallbacks.IssueListCallback() {
            @Override
            public void onIssues(List<Issue> loadedIssues, boolean hasMoreCallback) {
                // loadedCount grows by what actually arrived, not by 30, so a short page moves the
                // next start only by its length.
                loadedCount = loadedCount + loadedIssues.size();
                hasMore = hasMoreCallback;
                List<Issue> issueList = resolveIssues(loadedIssues);
                for (int i = 0; i < issueList.size(); ++i) {
                    addOrReplaceIssue(issues, issueList.get(i));
                }
                for (IssueListCallback c : listeners) {
                    c.onIssues(issues, hasMoreCallback);
                }
            }

            @Override
            public void onError() {
                // A failed page leaves loadedCount unchanged and hasMore true, so the next call
                // requests the same range again.
                hasMore = true;
                for (IssueListCallback c : listeners) {
                    c.onError(IssueCallbacks.IssueErrorReason.UNKNOWN);
                }
            }
        });
    }

    /**
     * Matches by id. A new id is appended. An existing entry is replaced only when the incoming
     * issue is PROVIDED and the stored one is not, so a provided entry is never replaced by a
     * later copy. Example: stored not PROVIDED and incoming PROVIDED gives a replacement; both
     * PROVIDED keeps the stored one.
     */
    private void addOrReplaceIssue(List<Issue> issueList, Issue issue) {
        boolean found = false;
        int index = 0;
        for (int i = 0; i < issueList.size(); ++i) {
            Issue item = issueList.get(i);
            if (item.getId().equals(issue.getId())) {
                found = true;
                index = i;
                break;
            }
        }
        if (found) {
            Issue item = issueList.get(index);
            if (issue.getStatus() == Issue.Status.PROVIDED && item.getStatus() != Issue.Status.PROVIDED) {
                issueList.set(index, issue);
            }
        } else {
            issueList.add(issue);
        }
    }

    public void storeIssueFile(boolean success, String fileName) {
        actionCallbacks.notifyResult(success, fileName);
    }

    public void openIssue(Issue issue) {
        openIssue(issue, null);
    }

    public void openIssue(Issue issue, SubscriptionList subscriptionList) {
        boolean fromSubscription = subscriptionList != null;
        String path = issueStore.getIssuePath(issue);
        String fileName;
        if (fromSubscription) {
            fileName = issue.getTeaserPdfFileName();
        } else {
            fileName = issue.getPdfFileName();
        }
        if (!actionCallbacks.isIssueAllowed(issue, fromSubscription)) {
            actionCallbacks.applyIssueChange(issue, path, fromSubscription);
        } else {
            openIssueFromPath(issue, "file://" + path + File.separator + fileName, subscriptionList);
        }
    }

    public void openIssueFile(Issue issue, String fileName) {
        readerLauncher.showOpenIssueNotification(issue, fileName);
    }

    public void openIssueFromPath(final Issue issue, final String path, final SubscriptionList subscriptionList) {
        // With the reader app installed, the issue goes to the reader. It first
        // tries to fill in a missing title, but proceeds even if the title lookup fails.
        if (readerLauncher.isReaderInstalled()) {
            if (issue.getTitle() == null) {
                loadTitleInfo(String.valueOf(issue.getEbiNr()), new TitleCallback() {
                    @Override
                    public void onSuccess(TitleInfo titleInfo) {
                        issue.setTitle(titleInfo.getTitle());
                        readerLauncher.openInReader(issue, path, subscriptionList);
                    }

                    @Override
                    public void onFailure() {
                        readerLauncher.openInReader(issue, path, subscriptionList);
                    }
                });
            } else {
                readerLauncher.openInReader(issue, path, subscriptionList);
            }
        } else {
            // Without the reader app, the path is turned back into a File through URI.create, so
            // it must be a valid file URI such as the one openIssue builds; the stored application
            // id, defaulting to an empty string, selects the app.
            if (preferences.getBoolean("settings_can_open_with_external_reader", false)) {
                File file = new File(URI.create(path));
                String applicationId = preferences.getString("settings_application_id", "");
                readerLauncher.openWithExternalApp(file, applicationId);
            } else {
                // isTeaser is true exactly when a subscription list came with the open.
                if (listener != null) {
                    listener.onFileReady(issue, subscriptionList != null);
                }
            }
        }
    }

    /**
     * Needs the configured ebi number and reports UNKNOWN without it. Offline it mirrors
     * loadMoreIssues, using the repository issues for that number. Online it requests an issue
     * list of the current archive size plus 20, sorts it newest first, overlays status data from
     * loadIssuesBy, and appends only the new tail.
     */
    public void loadArchive(final List<String> idList, final IssueListCallback callback) {
        final String ebiNumber = config.readString("ebi_number");
        if (ebiNumber == null) {
            callback.onError(IssueCallbacks.IssueErrorReason.UNKNOWN);
            return;
        }
        if (!connectionChecker.isConnected()) {
            List<Issue> loadedIssues = fetchAvailableIssues(idList, ebiNumber);
            if (loadedIssues.isEmpty()) {
                callback.onError(IssueCallbacks.IssueErrorReason.NO_INTERNET);
            } else {
                for (Issue i : loadedIssues) {
                    addOrReplaceIssue(archiveIssues, i);
                }
                callback.onIssues(archiveIssues, false);
            }
            return;
        }
        // Example: with 40 archived issues this asks for 60 entries, and appendArchiveIssues then
        // treats entries 40 to 59 as new.
        issueCallbacks.fetchIssueList(ebiNumber, archiveIssues.size() + 20, new IssueCallbacks.IssueSyncCallback() {
            @Override
            public void onIssues(final List<Issue> syncedIssues) {
                int j = syncedIssues.size();
                if (j > 0) {
                    if (j > 1) {
                        Collections.sort(syncedIssues, new IssueComparator());
                    }
                    // The overlay is optional: if loadIssuesBy fails, the synced list is appended
                    // with its own values.
                    issueCallbacks.loadIssuesBy(idList, ebiNumber, new IssueCallbacks.IssueListCallback() {
                        @Override
                        public void onIssues(List<Issue> loadedIssues, boolean hasMore) {
                            mergeIssueData(syncedIssues, loadedIssues);
                            appendArchiveIssues(callback, syncedIssues);
                        }

                        @Override
                        public void onError() {
                            appendArchiveIssues(callback, syncedIssues);
                        }
                    });
                } else {
                    // An empty synced list is reported as UNKNOWN rather than as an empty page.
                    callback.onError(IssueCallbacks.IssueErrorReason.UNKNOWN);
                }
            }

            @Override
            public void onError(IssueCallbacks.IssueErrorReason reason) {
                callback.onError(reason);
            }
        });
    }

    /**
     * Works in place on the synced issues: each one with a stored copy of the same id takes that
     * copy's status, PDF url, order number, title and default file name; synced issues without a
     * match keep their own values.
     */
    private void mergeIssueData(List<Issue> issues, List<Issue> loadedIssues) {
        for (Issue archived : issues) {
            for (Issue stored : loadedIssues) {
                if (archived.getId().equals(stored.getId())) {
                    archived.setStatus(stored.getStatus());
                    archived.setPdfUrl(stored.getPdfUrl());
                    archived.setOrderNumber(stored.getOrderNumber());
                    archived.setPdfFileName(stored.createDefaultFileName());
                    archived.setTitle(stored.getTitle());
                    break;
                }
            }
        }
    }

    /**
     * Expects loadedIssues to start with the entries the archive already holds, in the same order,
     * so only indexes from the current size onward are resolved and merged. hasMoreArchive is true
     * only when exactly 20 new entries arrived: size 40 with 60 returned gives true, with 55
     * returned gives false, and a shorter list than the archive adds nothing.
     */
    private void appendArchiveIssues(IssueListCallback callback, List<Issue> loadedIssues) {
        int size = archiveIssues.size();
        int n = loadedIssues.size();
        hasMoreArchive = (n - size) == 20;
        for (; size < n; ++size) {
            Issue resolved = resolveIssue(loadedIssues.get(size));
            addOrReplaceIssue(archiveIssues, resolved);
        }
        callback.onIssues(archiveIssues, hasMoreArchive);
    }

    /**
     * Expects an id of three underscore-separated parts, ebi number, year and issue number, e.g.
     * 123_2020_5 gives 123, 2020 and "5"; the first two must parse as integers.
     */
    public Issue findIssueById(String issueId) {
        String[] parts = issueId.split("[_]");
        return findIssue(Integer.valueOf(parts[0]), Integer.valueOf(parts[1]), parts[2]);
    }

    /**
     * Looks in the repository first, then the main list, then the archive, using the id built by
     * Issue.createId; returns null if none of them has it.
     */
    private Issue findIssue(int ebiNumber, int year, String number) {
        Issue issue = repository.findIssue(null, ebiNumber, year, number);
        if (issue == null) {
            issue = findIssueInList(Issue.createId(ebiNumber, year, number), issues);
        }
        if (issue == null) {
            issue = findIssueInList(Issue.createId(ebiNumber, year, number), archiveIssues);
        }
        return issue;
    }

    private Issue findIssueInList(String issueId, List<Issue> issues) {
        for (int i = 0, n = issues.size(); i < n; ++i) {
            Issue issue = issues.get(i);
            String id = issue.getId();
            if (id.equals(issueId)) {
                return issue;
            }
        }
        return null;
    }

    /**
     * Returns a new list, leaving the input list unchanged, but each element is the same object
     * that resolveIssue modified and saved.
     */
    private List<Issue> resolveIssues(List<Issue> issueList) {
        List<Issue> issues = new ArrayList<>();
        for (int i = 0, n = issueList.size(); i < n; ++i) {
            Issue issue = issueList.get(i);
            issues.add(resolveIssue(issue));
        }
        return issues;
    }

    /**
     * The issue found may come from the repository rather than from a list, so both lists are
     * searched with indexOf, which relies on Issue equality, and any matching entries get the name
     * too before the issue is saved.
     */
    public void setIssuePdfFileName(String issueId, String fileName) {
        Issue issue = findIssueById(issueId);
        if (issue == null) {
            return;
        }
        issue.setPdfFileName(fileName);
        int i = issues.indexOf(issue);
        if (i != -1) {
            Issue storedIssue = issues.get(i);
            storedIssue.setPdfFileName(fileName);
        }
        int index = archiveIssues.indexOf(issue);
        if (index != -1) {
            Issue storedIssue = archiveIssues.get(index);
            storedIssue.setPdfFileName(fileName);
        }
        repository.saveIssue(issue);
    }

    /**
     * Merges a known copy into the incoming issue: the file name is always taken from the copy,
     * the PDF url only when the incoming issue has none. The incoming object is saved and returned
     * whether or not a copy was found.
     */
    public Issue resolveIssue(Issue issue) {
        Issue resolved =
                findIssue(issue.getEbiNr(), issue.getYear(), issue.getNumber());
        if (resolved != null) {
            issue.setPdfFileName(resolved.getPdfFileName(false));
            if (resolved.getPdfUrl() != null
                    && issue.getPdfUrl() == null) {
                issue.setPdfUrl(resolved.getPdfUrl());
            }
        }
        repository.saveIssue(issue);
        return issue;
    }

    /**
     * A successful call is not enough: only checkout code 0 yields the order number, and any other
     * code or a transport failure reports onFailure.
     */
    public void purchase(PurchaseItemData purchaseItemData, final OrderCallback callback) {
        purchaseCallbacks.purchaseItem(purchaseItemData, new PurchaseCallbacks.PurchaseResultCallback() {
            @Override
            public void onSuccess(CheckoutResponse checkoutResponse) {
                int resultCode = checkoutResponse.getCode();
                if (resultCode == 0) {
                    callback.onSuccess(checkoutResponse.getOrdernumber());
                } else {
                    callback.onFailure();
                }
            }

            @Override
            public void onFailure() {
                callback.onFailure();
            }
        });
    }

    public boolean hasMore() {
        return hasMore;
    }

    public boolean hasMoreArchive() {
        return hasMoreArchive;
    }

    /**
     * Checks the cache, then the connection, then the service. Only non-null results are cached,
     * so a failed lookup is retried on the next call, and an uncached title fails at once when
     * offline.
     */
    public void loadTitleInfo(final String ebiNumber, final TitleCallback callback) {
        TitleInfo titleInfo = titleCache.get(ebiNumber);
        if (titleInfo != null) {
            callback.onSuccess(titleInfo);
            return;
        }
        if (!connectionChecker.isConnected()) {
            callback.onFailure();
            return;
        }
        issueCallbacks.fetchTitleInfo(ebiNumber, new IssueCallbacks.TitleInfoCallback() {
            @Override
            public void onTitle(TitleInfo titleInfo) {
                if (titleInfo == null) {
                    callback.onFailure();
                } else {
                    titleCache.put(ebiNumber, titleInfo);
                    callback.onSuccess(titleInfo);
                }
            }

            @Override
            public void onError() {
                callback.onFailure();
            }
        });
    }

    public TitleInfo getCachedTitle(String ebiNumber) {
        return titleCache.get(ebiNumber);
    }

    /**
     * A negative result passes the service text to onError; a transport error falls back to the
     * configured default_error text.
     */
    public void requestIssueMessage(Issue issue, final MessageCallback callback) {
        issueCallbacks.downloadIssue(issue, new IssueCallbacks.MessageResultCallback() {
            @Override
            public void onResult(MessageResult result) {
                if (result.isResult()) {
                    callback.onSuccess(result.getResultMsg());
                } else {
                    callback.onError(result.getResultMsg());
                }
            }

            @Override
            public void onError() {
                String errorText = config.readString("default_error");
                callback.onError(errorText);
            }
        });
    }

    /**
     * Also resets paging, so the next loadMoreIssues starts again at position 1.
     */
    public void clearIssues() {
        issues.clear();
        hasMore = true;
        loadedCount = 0;
    }

    public List<Issue> getIssues() {
        return issues;
    }

    /**
     * With the archive empty, the next loadArchive asks for 20 entries.
     */
    public void clearArchive() {
        archiveIssues.clear();
        hasMoreArchive = true;
    }

    public List<Issue> getArchiveIssues() {
        return archiveIssues;
    }

    /**
     * Builds and keeps the list once title info for the configured ebi number is cached; before
     * that, each call returns a new empty SubscriptionList that is not stored.
     */
    public SubscriptionList getSubscriptionList() {
        if (subscriptionList != null) {
            return subscriptionList;
        }
        TitleInfo titleInfo = getCachedTitle(config.readString("ebi_number"));
        if (titleInfo != null) {
            subscriptionList = buildSubscriptionList(titleInfo);
            return subscriptionList;
        }
        return new SubscriptionList();
    }

    public Subscription getBestSubscription() {
        if (subscriptionList == null) {
            return null;
        }
        Subscription bestSubscription = null;
        List<Subscription> subscriptions = subscriptionList.getSubscriptions();
        // picks the priced subscription with the fewest issues
        for (Subscription subscription : subscriptions) {
            // A subscription with a null or empty price never becomes the pick, and ties keep the
            // earlier one because the comparison is strict.
            if (bestSubscription == null || bestSubscription.getNumIssues() > subscription.getNumIssues()) {
                if (subscription.getLocalizedPrice() != null && !subscription.getLocalizedPrice().isEmpty()) {
                    bestSubscription = subscription;
                }
            }
        }
        return bestSubscription;
    }

    /**
     * Unlike getSubscriptionList, builds a fresh list on every success and does not store it in
     * subscriptionList.
     */
    public void loadSubscriptions(final SubscriptionCallback callback) {
        loadTitleInfo(config.readString("ebi_number"), new TitleCallback() {
            @Override
            public void onSuccess(TitleInfo titleInfo) {
                List<Subscription> subscriptions = buildSubscriptionList(titleInfo).getSubscriptions();
                callback.onSuccess(subscriptions);
            }

            @Override
            public void onFailure() {
                callback.onFailure();
            }
        });
    }

    /**
     * Keeps only non-null proposal forms whose type equals E_ABO ignoring case; for yearly
     * subscriptions the issue count is replaced by the title's issues per year.
     */
    private SubscriptionList buildSubscriptionList(TitleInfo titleInfo) {
        ArrayList<Subscription> subscriptions = new ArrayList<>();
        List<ProposalForm> formList = titleInfo.getProposalformlist();
        for (ProposalForm proposalForm : formList) {
            if (proposalForm != null && proposalForm.getProposaltype() != null
                    && proposalForm.getProposaltype().equalsIgnoreCase("E_ABO")) {
                Subscription subscription = new Subscription(proposalForm, String.valueOf(titleInfo.getEbinr()));
                if (subscription.getSubscriptionType() == Subscription.SubscriptionType.YEAR) {
                    subscription.setNumIssues(titleInfo.getIssuesperyear());
                }
                subscriptions.add(subscription);
            }
        }
        return new SubscriptionList(false, subscriptions);
    }

    /**
     * Reads only the cached title, so it returns false before title info is loaded; the group test
     * is a substring match on the groups string.
     */
    public boolean isProbeSubscriber() {
        TitleInfo titleInfo = getCachedTitle(config.readString("ebi_number"));
        if (titleInfo != null) {
            String groups = titleInfo.getGroups();
            if (groups != null && groups.contains("PROBEABO1201")) {
                return true;
            }
        }
        return false;
    }

    public boolean isRelatedAppTitle(TitleInfo titleInfo) {
        if (titleInfo != null) {
            String groups = titleInfo.getGroups();
            if (groups != null && groups.contains("VERWANDTEAPPTITEL")) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if any product link has type EPUPGRADE, ignoring case.
     */
    public boolean hasEpubUpgrade(TitleInfo titleInfo) {
        if (titleInfo != null) {
            List<ProductLink> productLinks = titleInfo.getProductlinklist();
            for (ProductLink link : productLinks) {
                String linkType = link.getLinktype();
                if (linkType.equalsIgnoreCase("EPUPGRADE")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the url of the first matching link, or an empty string when none matches or the
     * title is not cached.
     */
    public String getEpubUpgradeUrl() {
        TitleInfo titleInfo = getCachedTitle(config.readString("ebi_number"));
        if (titleInfo != null) {
            List<ProductLink> productLinks = titleInfo.getProductlinklist();
            for (ProductLink link : productLinks) {
                String linkType = link.getLinktype();
                if (linkType.equalsIgnoreCase("EPUPGRADE")) {
                    return link.getLinkurl();
                }
            }
        }
        return "";
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * A null ebiNumber selects the lookup by emails used by loadMoreIssues; otherwise the number
     * is parsed as an integer for the archive lookup. Issues that isIssueAllowed rejects for a
     * non-subscription open are dropped.
     */
    private List<Issue> fetchAvailableIssues(List<String> idList, String ebiNumber) {
        List<Issue> issues;
        if (ebiNumber == null) {
            issues = repository.getIssuesByEmails(idList);
        } else {
            issues = repository.getIssuesByEbiNr(Integer.parseInt(ebiNumber), idList);
        }
        List<Issue> availableIssues = new ArrayList<>();
        for (Issue issue : issues) {
            if (actionCallbacks.isIssueAllowed(issue, false)) {
                availableIssues.add(issue);
            }
        }
        return availableIssues;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    /**
     * Sorts newest first: a later year comes first, and within a year the higher issue number,
     * parsed as an integer. Example: 2021 issue 3 precedes 2020 issue 12, which precedes 2020
     * issue 2.
     */
    private class IssueComparator implements Comparator<Object> {

        public IssueComparator() {
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareIssues((Issue) o1, (Issue) o2);
        }

        public int compareIssues(Issue o1, Issue o2) {
            if (o1.getYear() < o2.getYear()) {
                return 1;
            } else if (o1.getYear() > o2.getYear()) {
                return -1;
            } else {
                if (Integer.parseInt(o1.getNumber()) < Integer.parseInt(o2.getNumber())) {
                    return 1;
                }
                if (Integer.parseInt(o1.getNumber()) > Integer.parseInt(o2.getNumber())) {
                    return -1;
                }
            }
            return 0;
        }
    }

    public interface OrderCallback {
        void onSuccess(String orderNumber);
        void onFailure();
    }

    public interface IssueCallback {
        void onSuccess(Issue issue);
        void onFailure();
    }

    /**
     * Receives the live list object, not a copy.
     */
    public interface IssueListCallback {
        void onIssues(List<Issue> issues, boolean hasMore);
        void onError(IssueCallbacks.IssueErrorReason errorReason);
    }

    public interface IssueListener {
        void onFileReady(Issue issue, boolean isTeaser);
    }

    public interface MessageCallback {
        void onSuccess(String message);
        void onError(String message);
    }

    public interface TitleCallback {
        void onSuccess(TitleInfo titleInfo);
        void onFailure();
    }

    public interface SubscriptionCallback {
        void onSuccess(List<Subscription> subscriptions);
        void onFailure();
    }
}
