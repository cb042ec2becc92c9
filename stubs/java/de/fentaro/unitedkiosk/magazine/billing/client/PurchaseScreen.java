// Stand-in for Google Play's purchase screen, which can't be had here and is not rebuilt. The billing
// stand-in starts it for a result with the purchase flow's request code; it shows nothing, takes the
// store's answer for the product (unpaid unless a test's own call said otherwise, unavailable, or
// already owned) and ends at once with that answer as its activity result.
package de.fentaro.unitedkiosk.magazine.billing.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseScreen extends Activity {

    static final String SKU = "sku";
    static final String ITEM_TYPE = "itemType";
    static final String PACKAGE = "packageName";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent asked = getIntent();
        Intent data = BillingClient.answerPurchase(asked.getStringExtra(SKU), asked.getStringExtra(ITEM_TYPE),
                asked.getStringExtra(PACKAGE));
        setResult(data == null ? RESULT_CANCELED : RESULT_OK, data);
        finish();
    }
}
