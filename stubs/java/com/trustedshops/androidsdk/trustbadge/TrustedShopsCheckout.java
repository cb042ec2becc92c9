// Stand-in for the Trusted Shops Android SDK (com.trustedshops.androidsdk.trustbadge), which can't be had
// here (published on JitPack only). Plain stand-in: TrustedShopsCheckout.init shows the order it was given
// in a plain dialog instead of the buyer-protection widget. Only the members the app calls are here.
package com.trustedshops.androidsdk.trustbadge;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;

/** Shows a checkout order to the buyer. */
public class TrustedShopsCheckout {

    private final TrustbadgeOrder order;

    public TrustedShopsCheckout(TrustbadgeOrder order) {
        this.order = order;
    }

    /** Shows the order in a plain dialog over the activity; call on the UI thread. */
    public void init(Activity activity, Handler.Callback callback) throws TrustbadgeException {
        if (activity == null || activity.isFinishing())
            throw new TrustbadgeException("No activity to show the checkout in.");

        StringBuilder text = new StringBuilder();
        text.append("Order: ").append(order.tsCheckoutOrderNr).append('\n');
        text.append("Amount: ").append(order.tsCheckoutOrderAmount).append(' ')
                .append(order.tsCheckoutOrderCurrency).append('\n');
        text.append("Payment: ").append(order.tsCheckoutOrderPaymentType).append('\n');
        text.append("Buyer: ").append(order.tsCheckoutBuyerEmail).append('\n');
        for (Product p : order.products) {
            text.append('\n').append(p.tsCheckoutProductName)
                    .append("\nSKU: ").append(p.tsCheckoutProductSKU)
                    .append("\n").append(p.tsCheckoutProductUrl).append('\n');
        }

        try {
            new AlertDialog.Builder(activity)
                    .setTitle("Trusted Shops")
                    .setMessage(text.toString().trim())
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } catch (RuntimeException e) {
            // e.g. the activity's window is gone
            throw new TrustbadgeException("Checkout could not be shown.", e);
        }
    }
}
