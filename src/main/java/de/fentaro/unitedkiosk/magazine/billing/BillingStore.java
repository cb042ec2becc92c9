package de.fentaro.unitedkiosk.magazine.billing;

import android.content.Intent;

import de.fentaro.unitedkiosk.commonlogic.entity.Subscription;
import de.fentaro.unitedkiosk.commonlogic.model.Issue;

import java.util.List;

/**
 * Interface to abstract different payment providers.
 *
 */
public interface BillingStore {

    /**
     * Exactly one of the two methods is called when setup of the store has finished.
     */
    interface SetupCallback {

        void onSetupSuccess();
        void onSetupFailure();
    }

    interface IssueCallback {
        /** Called when all issues are loaded successfully. */
        void onSuccess(List<Issue> issues);

        /** Called when the issues could not be loaded. */
        void onFailure();
    }

    interface SubscriptionCallback {

        void onSuccess(List<Subscription> subscriptions);
        void onFailure();
    }

    /**
     * ALREADY_PURCHASED is raised for skus that an earlier issue details load found owned.
     */
    enum PurchaseError {
        PURCHASE_ERROR,
        RECEIPT_ERROR,
        CANT_START_PURCHASE,
        ALREADY_PURCHASED,
        ASYNC_OPERATION_IN_PROGRESS
    }

    interface PurchaseCallback {
        /** called when the purchase cannot be started, fails or its receipt cannot be sent */
        void onError(PurchaseError code);

        /**
         * Called when the purchase was successfully sent to the backend.
         * @param purchaseCode the identifier returned for the purchase */
        void onSuccess(String purchaseCode);

        /**
         * Called when the store purchase went through and the receipt is about to be sent to the
         * backend.
         */
        void onPurchaseStarted();
    }

    interface RestoreCallback {

        void onSuccess();

        void onFailure(String msg);
    }

    void requestIssueDetails(List<Issue> issues, IssueCallback listener);

    void requestPurchaseItem(String productId, PurchaseCallback listener);

    void requestPurchaseSubscription(Subscription subscription, PurchaseCallback listener);

    void requestSubscriptionDetails(List<Subscription> subscriptions, SubscriptionCallback listener);

    void requestRestore(RestoreCallback listener);

    void start(SetupCallback callback);

    /**
     * True only after setup has succeeded; purchases and queries fail while it is false.
     */
    boolean isReady();

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void release();

    void dispose();
}
