// Stand-in for the Trusted Shops Android SDK (com.trustedshops.androidsdk.trustbadge), which can't be had
// here (published on JitPack only). Plain stand-in: TrustedShopsCheckout.init shows the order it was given
// in a plain dialog instead of the buyer-protection widget. Only the members the app calls are here.
package com.trustedshops.androidsdk.trustbadge;

/** One product of a checkout order. */
public class Product {

    String tsCheckoutProductSKU;
    String tsCheckoutProductName;
    String tsCheckoutProductUrl;

    public Product() {
    }

    public void setTsCheckoutProductSKU(String sku) {
        this.tsCheckoutProductSKU = sku;
    }

    public void setTsCheckoutProductName(String name) {
        this.tsCheckoutProductName = name;
    }

    public void setTsCheckoutProductUrl(String url) {
        this.tsCheckoutProductUrl = url;
    }
}
