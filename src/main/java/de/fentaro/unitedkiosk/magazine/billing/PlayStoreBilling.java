/*
 * Connects the app's billing interface to Google Play through a BillingClient, covering price
 * lookup, single-issue and subscription purchases, and restore. start must succeed first: it sets
 * licensed, and every request method checks that flag before it touches the client. A purchase
 * runs from the Play purchase flow through a title-info lookup to a PurchaseItemData sent by the
 * issue manager, whose order id reaches the caller's onSuccess. Issue-detail loads fill
 * purchasedSkus, which the item purchase reads, and dispose drops the client, which purchase
 * listeners and onActivityResult then check for null.
 */
package de.fentaro.unitedkiosk.magazine.billing;

import android.app.Activity;
import android.content.Intent;

import de.fentaro.unitedkiosk.commonlogic.callbacks.DeviceCallbacks;
import de.fentaro.unitedkiosk.commonlogic.entity.MessageResult;
import de.fentaro.unitedkiosk.commonlogic.entity.PurchaseItemData;
import de.fentaro.unitedkiosk.commonlogic.entity.RestoreContentData;
import de.fentaro.unitedkiosk.commonlogic.entity.RestoreContentPurchaseData;
import de.fentaro.unitedkiosk.commonlogic.entity.Subscription;
import de.fentaro.unitedkiosk.commonlogic.entity.TitleInfo;
import de.fentaro.unitedkiosk.commonlogic.model.Issue;
import de.fentaro.unitedkiosk.commonlogic.session.IssueManager.OrderCallback;
import de.fentaro.unitedkiosk.commonlogic.session.IssueManager.TitleCallback;
import de.fentaro.unitedkiosk.common.logic.KioskLogic;
import de.fentaro.unitedkiosk.magazine.PurchaseOperationQueue;
import de.fentaro.unitedkiosk.magazine.billing.client.BillingClient;
import de.fentaro.unitedkiosk.magazine.billing.client.BillingException;
import de.fentaro.unitedkiosk.magazine.billing.client.BillingResult;
import de.fentaro.unitedkiosk.magazine.billing.client.Inventory;
import de.fentaro.unitedkiosk.magazine.billing.client.Purchase;
import de.fentaro.unitedkiosk.magazine.billing.client.SkuDetails;
import de.unitedkiosk.gg.kutterundkueste.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Google Play billing implementation.
 * Implements purchases, subscription purchases, issue / subscription details query and restore.
 *
 */
public class PlayStoreBilling extends PurchaseOperationQueue {

    /**
     * Used for string resources and as the host for the Play purchase flows.
     */
    private Activity activity;

    /**
     * Created anew by each start and set to null by dispose.
     */
    private BillingClient billingClient;

    /**
     * True only after the last setup reported success.
     */
    private boolean licensed;

    /**
     * Filled from the store inventory during doLoadIssueDetails, so a sku seen as purchased there
     * makes a later doPurchaseItem for it end with ALREADY_PURCHASED without opening the store.
     */
    private Set<String> purchasedSkus = new HashSet<>();

    public PlayStoreBilling(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean isReady() {
        return licensed;
    }

    @Override
    public void start(final SetupCallback callback) {
        // The client is built with the licence key from the app resources.
        billingClient = new BillingClient(activity, activity.getString(R.string.app_public_licence_key));
        billingClient.startSetup(new BillingClient.PurchaseListener() {
            @Override
            public void onSetupFinished(BillingResult result) {

                // licensed is set before the callback runs, so the callback can rely on isReady at
                // once.
                if (result.isSuccess()) {
                    licensed = true;
                    callback.onSetupSuccess();
                } else {
                    licensed = false;
                    callback.onSetupFailure();
                }
            }
        });
    }

    @Override
    public void release() {
    }

    @Override
    public void dispose() {
        // The null check makes dispose before start, or a second dispose, do nothing.
        if (billingClient != null)
            billingClient.dispose();

        billingClient = null;
    }

    @Override
    public void doLoadIssueDetails(List<Issue> issues, IssueCallback callback) {

        // Without successful setup the request fails at once, and the client is not queried.
        if (!licensed) {
            callback.onFailure();
            return;
        }

        // Issue ids double as Play skus, both in the query and in the lookups below.
        List<String> issueIds = new ArrayList<>();
        for (Issue issue: issues)
            issueIds.add(issue.getId());

        try {

            // One blocking query fetches details and owned purchases for all ids; a
            // BillingException ends in onFailure.
            Inventory inventory = billingClient.queryInventory(true, issueIds, null);

            for (Issue issue: issues) {

                SkuDetails details = inventory.getSkuDetails(issue.getId());

                if (inventory.hasPurchase(issue.getId()))
                    purchasedSkus.add(issue.getId());

                // With details present, the store's own currency and localized price replace
                // whatever the issue held.
                if (details != null) {

                    issue.setPriceCurrency(details.getPriceCurrency());
                    issue.setLocalizedPrice(details.getPrice());

                } else {
                    //hide skus that dont exist in the play store inventory
                    issue.setStatus(Issue.Status.UNAVAILABLE);
                }
            }

            // The subscription flag is handed to the issue manager's setLoading before the
            // callback sees the issues.
            boolean subscribed = hasSubscription(inventory.getAllPurchases());

            KioskLogic.getInstance().getIssueManager().setLoading(subscribed);

            callback.onSuccess(issues);

        } catch (BillingException e) {
            callback.onFailure();
        } catch (NullPointerException e) {
            // deliberately ignored, no callback is invoked
        }
    }

    /**
     * Returns true at the first purchase whose item type is "subs" (any case) and whose state is
     * 1; an empty list gives false.
     */
    private boolean hasSubscription(List<Purchase> purchases) {

        for (Purchase p: purchases) {
            if (p.getItemType().equalsIgnoreCase("subs") && (p.getPurchaseState() == 1)) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void doPurchaseItem(final String sku, final PurchaseCallback callback) {

        if (!licensed) {
            callback.onError(PurchaseError.CANT_START_PURCHASE);
            return;
        }

        if (purchasedSkus.contains(sku)) {

            callback.onError(PurchaseError.ALREADY_PURCHASED);

            return;
        }

        // Request code 10001 tells this flow apart from the subscription flow's 10002 among
        // results forwarded through onActivityResult.
        billingClient.launchPurchaseFlow(activity, sku, 10001, new BillingClient.PurchaseFinishedListener() {

            @Override
            public void onPurchaseFinished(BillingResult result, final Purchase purchase) {

                // The client may have been disposed while the purchase screen was open, which is
                // treated as a purchase error.
                if (billingClient == null || result.isFailure()) {
                    callback.onError(PurchaseError.PURCHASE_ERROR);
                    return;
                } else {
                    // From here the store part has succeeded, so later failures come only as
                    // RECEIPT_ERROR.
                    callback.onPurchaseStarted();
                }

                // A null subscription marks a single-issue purchase for buildPurchaseItem.
                fetchTitleAndSendReceipt(purchase, callback, null);
            }
        });

    }

    /**
     * The title info is looked up by the EBI number from the resources and then passed into the
     * receipt.
     */
    private void fetchTitleAndSendReceipt(final Purchase purchase, final PurchaseCallback callback, final Subscription subscription) {

        String ebi = activity.getString(R.string.ebi_number);

        KioskLogic.getInstance().getIssueManager().loadTitleInfo(ebi, new TitleCallback() {
            @Override
            public void onSuccess(TitleInfo title) {

                sendReceipt(purchase, callback, title, subscription);
            }

            @Override
            public void onFailure() {
                callback.onError(PurchaseError.RECEIPT_ERROR);
            }
        });
    }

    private void sendReceipt(final Purchase purchase, final PurchaseCallback callback,
            final TitleInfo info, Subscription subscription) {

        PurchaseItemData item = buildPurchaseItem(purchase, info, subscription);

        // On success the order is tracked with step "End", and the backend order id becomes the
        // purchase code given to the caller.
        KioskLogic.getInstance().getIssueManager().purchase(item, new OrderCallback() {

            @Override
            public void onSuccess(String orderId) {
                KioskLogic.getInstance().getTracking().trackOrder("End", orderId, purchase.getSku(), info);
                callback.onSuccess(orderId);
            }

            @Override
            public void onFailure() {
                callback.onError(PurchaseError.RECEIPT_ERROR);
            }
        });
    }

    /**
     * A null subscription means a single issue, with amount, number and year from the title info
     * and the sku; otherwise amount and proposal form come from the subscription. The other fields
     * are shared.
     */
    private PurchaseItemData buildPurchaseItem(Purchase purchase, TitleInfo info, Subscription subscription) {

        PurchaseItemData item = new PurchaseItemData();

        if (subscription == null) {

            // The amount is the title's PDF issue price, not the price reported by Play.
            item.setTotalamount(info.getPdfissueprice());

            // The issue sku is the issue id: the number follows the last "_", preceded by a
            // four-digit year, e.g. "12345_2023_42" (or "..._00042") gives issue 42 and year 2023.
            int issue = Integer.parseInt(purchase.getSku().substring(purchase.getSku().lastIndexOf("_") + 1));

            // For example, "abc_1999_7" has its last "_" at index 8, so the number is "7" and the
            // year is the four characters at indices 4 to 7, "1999"; a non-numeric part throws
            // NumberFormatException.
            item.setIssuenumber(issue);

            int year = Integer.parseInt(purchase.getSku().substring(purchase.getSku().lastIndexOf("_") - 4,
                    purchase.getSku().lastIndexOf("_")));

            item.setIssueyear(year);
            item.setProposalform("e_issue");
        } else {

            item.setTotalamount(subscription.getTotalAmmount());
            item.setProposalform(subscription.getProposalForm());
        }

        item.setEbinr(info.getEbinr());

        item.setTitlename(info.getTitle());

        // First and last name are fixed values, not taken from the user.
        item.setFirstname("Kiosk");
        item.setLastname("Nutzer");

        item.setCustomerMailaddress(KioskLogic.getInstance().getUserInfo().getPreferredEmail());

        // The currency is always sent as EUR, whatever currency Play reported.
        item.setCurrency("EUR");
        item.setClient("GoogleAndroid");

        item.setPaymentProvider("GooglePlayIap");
        // The Play order id and token identify the store purchase to the backend.
        item.setPurchasenumber(purchase.getOrderId());
        item.setPurchaseToken(purchase.getToken());
        item.setPackageName("de.unitedkiosk.gg.kutterundkueste");
        item.setSku(purchase.getSku());

        item.setPartnerId(KioskLogic.getInstance().getServices().getConfigReader().readString("partner_id"));

        return item;
    }

    @Override
    protected void doPurchaseSubscription(final Subscription subscription,
            final PurchaseCallback callback) {

            // Unlike doPurchaseItem, purchasedSkus is not checked here.
            if (!licensed) {
                callback.onError(PurchaseError.CANT_START_PURCHASE);
                return;
            }

            // subscription.getSku() is the value loadSkuDetailsBatch writes when it finds store
            // details for this subscription.
            billingClient.launchSubscriptionPurchaseFlow(activity, subscription.getSku(), 10002,
                    new BillingClient.PurchaseFinishedListener() {
                        @Override
                        public void onPurchaseFinished(BillingResult result, final Purchase purchase) {

                            // This flow never calls onPurchaseStarted; success goes straight to
                            // the receipt.
                            if (billingClient == null || result.isFailure()) {
                                callback.onError(PurchaseError.PURCHASE_ERROR);
                            } else {
                                fetchTitleAndSendReceipt(purchase, callback, subscription);
                            }
                        }
                    });
    }

    @Override
    protected void doLoadSubscriptionDetails(List<Subscription> subs, SubscriptionCallback callback) {
        // Batches are numbered from 1.
        loadSkuDetailsBatch(subs, callback, 1);
    }

    /**
     * Queries id plus a three-digit suffix for every subscription, batch 1 giving "_001". If any
     * exists, prices and skus are copied and the next batch follows by recursion, so later batches
     * overwrite earlier ones. With "abo_001" and "abo_002" in the store, batch 3 finds nothing,
     * and onSuccess gets "abo_002".
     */
    private void loadSkuDetailsBatch(final List<Subscription> subs, final SubscriptionCallback callback, final int batch) {

        String batchString = String.format("_%03d", batch);

        // The check repeats for each batch, so a failed setup stops the loop at any step.
        if (!licensed) {
            callback.onFailure();
            return;
        }

        List<String> skus = new ArrayList<>();
        for (Subscription s: subs)
            skus.add(s.getId() + batchString);

        try {

            Inventory inventory = billingClient.queryInventory(true,null, skus);

            // A batch where none of the skus exist ends the recursion with success, including the
            // first batch.
            if (!hasAnySku(inventory, skus)) {
                callback.onSuccess(subs);
                return;
            }

            for (Subscription sub: subs) {

                SkuDetails details = inventory.getSkuDetails(sub.getId() + batchString);

                if (details != null) {
                    sub.setLocalizedPrice(details.getPrice());
                    sub.setSku(details.getSku());
                }
            }

            loadSkuDetailsBatch(subs, callback, batch + 1);

        } catch (BillingException e) {
            // A failure in any batch reports onFailure even when earlier batches already set
            // prices.
            callback.onFailure();
        }
    }

    /**
     * Returns true at the first sku that has details; an empty list gives false.
     */
    private boolean hasAnySku(Inventory inventory, List<String> skus) {

        for (String sku: skus) {
            if (inventory.getSkuDetails(sku) != null)
                return true;
        }

        return false;
    }

    /**
     * Sends all owned Play purchases to the device callbacks' restoreContent; onResult counts as
     * success without reading the result, and onMessage passes its text as the failure.
     */
    @Override
    protected void doRestore(RestoreCallback callback) {

        if (!licensed) {
            callback.onFailure(activity.getString(R.string.default_error_text));
            return;
        }

        try {
            // Without sku lists the query yields the owned purchases used for restore.
            Inventory inventory = billingClient.queryInventory(true, null);

            List<Purchase> purchaseList = inventory.getAllPurchases();

            List<RestoreContentPurchaseData> purchases = toRestorePurchases(purchaseList);

            RestoreContentData restoreContent = buildRestoreData(purchases);

            KioskLogic.getInstance().getDeviceCallbacks().restoreContent(restoreContent, new DeviceCallbacks.RestoreCallback() {
                @Override
                public void onResult(MessageResult result) {
                    callback.onSuccess();
                }

                @Override
                public void onMessage(String msg) {
                    callback.onFailure(msg);
                }
            });

        } catch (BillingException e) {

            callback.onFailure(activity.getString(R.string.default_error_text));
        }
    }

    /**
     * The default email always comes first, with the user's email added only when it is not null.
     */
    private RestoreContentData buildRestoreData(List<RestoreContentPurchaseData> purchases) {

        RestoreContentData.Builder b = new RestoreContentData.Builder();
        b.setAction("restoreContent");

        List<String> emails = new ArrayList<>();
        emails.add(KioskLogic.getInstance().getUserInfo().getDefaultEmail());

        if (KioskLogic.getInstance().getUserInfo().getEmail() != null)
            emails.add(KioskLogic.getInstance().getUserInfo().getEmail());

        b.setEmails(emails);
        b.setDeviceId(KioskLogic.getInstance().getServices().getAppIdentity().getUserId());
        // The partner id is read from config key "user_id".
        b.setPartnerId(KioskLogic.getInstance().getServices().getConfigReader().readString("user_id"));
        b.setDeviceType(KioskLogic.getInstance().getServices().getAppIdentity().getDeviceId());
        b.setPurchases(purchases);

        return b.build();
    }

    private List<RestoreContentPurchaseData> toRestorePurchases(List<Purchase> purchaseList) {

        List<RestoreContentPurchaseData> purchases = new ArrayList<>();

        for (Purchase purchase: purchaseList)
            purchases.add(toRestorePurchase(purchase));

        return purchases;
    }

    /**
     * Maps one Play purchase to restore data with the fixed package name, its sku as product id,
     * its order id and token.
     */
    private RestoreContentPurchaseData toRestorePurchase(Purchase purchase) {

        RestoreContentPurchaseData p =
                new RestoreContentPurchaseData.Builder()
                .setPackageName("de.unitedkiosk.gg.kutterundkueste")
                .setProductId(purchase.getSku())
                .setOrderId(purchase.getOrderId())
                .setPurchaseToken(purchase.getToken())
                .build();
        return p;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false before start or after dispose, so the caller handles the result itself.
        return billingClient != null && billingClient.handleActivityResult(requestCode, resultCode, data);
    }
}
