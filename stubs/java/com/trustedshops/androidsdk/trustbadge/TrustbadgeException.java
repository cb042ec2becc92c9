// Stand-in for the Trusted Shops Android SDK (com.trustedshops.androidsdk.trustbadge), which can't be had
// here (published on JitPack only). Plain stand-in: TrustedShopsCheckout.init shows the order it was given
// in a plain dialog instead of the buyer-protection widget. Only the members the app calls are here.
package com.trustedshops.androidsdk.trustbadge;

/** Thrown when the checkout can't be shown. */
public class TrustbadgeException extends Exception {

    public TrustbadgeException(String message) {
        super(message);
    }

    public TrustbadgeException(String message, Throwable cause) {
        super(message, cause);
    }
}
