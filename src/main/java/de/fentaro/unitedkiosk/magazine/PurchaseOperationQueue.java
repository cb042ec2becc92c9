/*
 * Turns billing requests into queue items on a shared list, and a background thread works through
 * that list from its head, handing each item to the matching abstract do-method that a subclass
 * implements. Detail loads and restores count as finished when their do-method returns. A purchase
 * stays in progress until its wrapped callback clears a busy flag. Purchase requests are refused
 * while any item is queued or running, whereas detail and restore requests are always queued.
 */
package de.fentaro.unitedkiosk.magazine;

import de.fentaro.unitedkiosk.common.logic.KioskLogic;
import de.fentaro.unitedkiosk.commonlogic.entity.Subscription;
import de.fentaro.unitedkiosk.commonlogic.session.IssueManager;
import de.fentaro.unitedkiosk.commonlogic.model.Issue;
import de.fentaro.unitedkiosk.magazine.billing.BillingStore;
import de.fentaro.unitedkiosk.magazine.queue.IssueQueueItem;
import de.fentaro.unitedkiosk.magazine.queue.PurchaseItemQueueItem;
import de.fentaro.unitedkiosk.magazine.queue.PurchaseSubscriptionQueueItem;
import de.fentaro.unitedkiosk.magazine.queue.QueueItem;
import de.fentaro.unitedkiosk.magazine.queue.RestoreContentQueueItem;
import de.fentaro.unitedkiosk.magazine.queue.SubscriptionQueueItem;

import java.util.ArrayList;
import java.util.List;

public abstract class PurchaseOperationQueue implements BillingStore {
	/**
	 * Items in request order; the head stays in the list while it is handled and is removed
	 * afterwards, so an empty list means nothing is queued or running.
	 */
	private List<QueueItem> pending = new ArrayList<QueueItem>();
	private QueueWorker worker;

	@Override
	public void requestIssueDetails(List<Issue> issues,
                                    IssueCallback listener) {
		enqueue(new IssueQueueItem(issues, listener));
	}

	@Override
	public void requestPurchaseItem(String productId,
                                    PurchaseCallback listener) {
		// Anything queued, even a detail load or restore, makes this fail with
		// ASYNC_OPERATION_IN_PROGRESS, so a purchase only ever enters an empty list as its head.
		if (pending.size() == 0)
			enqueue(new PurchaseItemQueueItem(productId, listener));
		else
			listener.onError(BillingStore.PurchaseError.ASYNC_OPERATION_IN_PROGRESS);
	}

	@Override
	public void requestPurchaseSubscription(Subscription subscription,
                                            PurchaseCallback listener) {
		if (pending.size() == 0) {
			IssueManager session = KioskLogic.getInstance().getIssueManager();
			// While the issue manager is loading, the request is answered with ALREADY_PURCHASED
			// instead of being queued.
			if (!session.isLoading()) {
				enqueue(new PurchaseSubscriptionQueueItem(subscription, listener));
			} else {
				listener.onError(BillingStore.PurchaseError.ALREADY_PURCHASED);
			}
		} else
			listener.onError(BillingStore.PurchaseError.ASYNC_OPERATION_IN_PROGRESS);
	}

	@Override
	public void requestSubscriptionDetails(final List<Subscription> subscriptions,
                                           final SubscriptionCallback listener) {
		enqueue(new SubscriptionQueueItem(subscriptions, listener));
	}

	@Override
	public void requestRestore(RestoreCallback listener) {
		enqueue(new RestoreContentQueueItem(listener));
	}

	/**
	 * The worker field only keeps the most recently started thread; earlier ones have already left
	 * their loop.
	 */
	private void enqueue(QueueItem item) {
		pending.add(item);
		// the first queued item starts a new worker; later ones are picked up by it
		if (pending.size() == 1) {
			worker = new QueueWorker();
			worker.start();
		}
	}

	protected abstract void doLoadIssueDetails(List<Issue> issues, IssueCallback listener);

	protected abstract void doLoadSubscriptionDetails(List<Subscription> subscriptions,
                                                      SubscriptionCallback listener);

	protected abstract void doPurchaseItem(String productId, PurchaseCallback listener);

	protected abstract void doPurchaseSubscription(Subscription subscription, PurchaseCallback listener);

	protected abstract void doRestore(BillingStore.RestoreCallback listener);

	/**
	 * A fresh thread is created for each run of work, because a Thread that has finished cannot be
	 * started again.
	 */
	private class QueueWorker extends Thread {
		/**
		 * Set for every item. Details and restore clear it once their do-method returns, and
		 * purchases clear it from their callback.
		 */
		private boolean busy;

		@Override
		public void run() {
			while (!pending.isEmpty()) {
				final QueueItem item = pending.get(0);
				busy = true;
				switch (item.getType()) {
				case DETAILS_FOR_ISSUES: {
					final IssueQueueItem item_ = (IssueQueueItem) item;
					doLoadIssueDetails(item_.getData(), item_.getListener());
					busy = false;
					break;
				}
				case DETAILS_FOR_SUBSCRIPTIONS: {
					final SubscriptionQueueItem item_ = (SubscriptionQueueItem) item;
					doLoadSubscriptionDetails(item_.getData(), item_.getListener());
					busy = false;
					break;
				}
				// Busy stays set here; the callback built in purchaseItem clears it when the
				// purchase reports back.
				case PURCHASE_ITEM: {
					purchaseItem((PurchaseItemQueueItem) item);
					break;
				}
				case PURCHASE_SUBSCRIPTION: {
					purchaseSubscription((PurchaseSubscriptionQueueItem) item);
					break;
				}
				case RESTORE_CONTENT: {
					doRestore(((RestoreContentQueueItem) item).getListener());
					busy = false;
					break;
				}
				}
				
				// Removing the head only after handling keeps the list non-empty during the work,
				// so purchase requests made meanwhile are refused. If the removed item was the
				// last one, the wait below ends at once and the thread finishes.
				if (!pending.isEmpty()) {
					pending.remove(0);
				}
				
				// wait until a running purchase has reported back
				while (!pending.isEmpty() && busy)
					; 
			}
		}

		/**
		 * Each outcome is forwarded to the caller's listener first and then clears busy.
		 * onPurchaseStarted clears it too, so the queue moves on once the purchase flow has
		 * started, not only when it ends.
		 */
		private void purchaseSubscription(
                final PurchaseSubscriptionQueueItem item) {
			doPurchaseSubscription(item.getData(), new PurchaseCallback() {

				@Override
				public void onSuccess(String orderId) {
					item.getListener().onSuccess(orderId);
					busy = false;
				}

				@Override
				public void onError(PurchaseError error) {
					item.getListener().onError(error);
					busy = false;
				}

				@Override
				public void onPurchaseStarted() {
					item.getListener().onPurchaseStarted();
					busy = false;
				}
			});
		}

		/**
		 * Same wrapping as purchaseSubscription, for one product id.
		 */
		private void purchaseItem(final PurchaseItemQueueItem item) {
			doPurchaseItem(item.getData(), new PurchaseCallback() {
				@Override
				public void onSuccess(String orderId) {
					item.getListener().onSuccess(orderId);
					busy = false;
				}

				@Override
				public void onError(PurchaseError error) {
					item.getListener().onError(error);
					busy = false;
				}

				@Override
				public void onPurchaseStarted() {
					item.getListener().onPurchaseStarted();
					busy = false;
				}
			});
		}
	}
}
