// Stand-in for the Trusted Shops Android SDK (com.trustedshops.androidsdk.trustbadge), which can't be had
// here (published on JitPack only). Plain stand-in: TrustedShopsCheckout.init shows the order it was given
// in a plain dialog instead of the buyer-protection widget. Only the members the app calls are here.
package com.trustedshops.androidsdk.trustbadge;

import java.util.ArrayList;
import java.util.List;

/** The order data a checkout hands to Trusted Shops. */
public class TrustbadgeOrder {

    String tsId;
    String tsCheckoutOrderNr;
    String tsCheckoutBuyerEmail;
    String tsCheckoutOrderAmount;
    String tsCheckoutOrderCurrency;
    String tsCheckoutOrderPaymentType;
    final List<Product> products = new ArrayList<Product>();

    public TrustbadgeOrder() {
    }

    public void setTsId(String tsId) {
        this.tsId = tsId;
    }

    public void setTsCheckoutOrderNr(String orderNr) {
        this.tsCheckoutOrderNr = orderNr;
    }

    public void setTsCheckoutBuyerEmail(String email) {
        this.tsCheckoutBuyerEmail = email;
    }

    public void setTsCheckoutOrderAmount(String amount) {
        this.tsCheckoutOrderAmount = amount;
    }

    public void setTsCheckoutOrderCurrency(String currency) {
        this.tsCheckoutOrderCurrency = currency;
    }

    public void setTsCheckoutOrderPaymentType(String paymentType) {
        this.tsCheckoutOrderPaymentType = paymentType;
    }

    public void addCheckoutProductItem(Product product) {
        products.add(product);
    }
}
