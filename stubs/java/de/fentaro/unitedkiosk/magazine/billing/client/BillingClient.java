// Stand-in for the app's Google Play billing client (an IabHelper-style wrapper around Google Play's
// in-app billing service). Google Play's billing service can't be had here and is not rebuilt: this
// plain stand-in answers as a store where nothing has been paid for. Setup succeeds; product details
// come from the catalog billing/catalog.properties on the classpath; the inventory holds no purchase
// and every purchase flow ends unpaid (cancelled), unless a test records a purchase or lets the next
// flow succeed through the static test-only hooks at the end of this class. A purchase flow starts
// the stand-in's purchase screen (PurchaseScreen) for a result, as Play starts its own; the app hands
// that result back through handleActivityResult. Failures reach callers
// only as a BillingException or a failed BillingResult, never as an unchecked exception.
package de.fentaro.unitedkiosk.magazine.billing.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BillingClient {

    /** Called once when setup has finished (the setup listener, despite its name). */
    public interface PurchaseListener {
        void onSetupFinished(BillingResult result);
    }

    /** Called once when a purchase flow has finished; the purchase is null on failure. */
    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    static final String ITEM_TYPE_INAPP = "inapp";
    static final String ITEM_TYPE_SUBS = "subs";

    // store response codes
    static final int RESPONSE_OK = 0;
    static final int RESPONSE_ITEM_UNAVAILABLE = 4;
    static final int RESPONSE_ITEM_ALREADY_OWNED = 7;
    // client result codes
    static final int CLIENT_NOT_READY = -1001;
    static final int CLIENT_BAD_RESPONSE = -1002;
    static final int CLIENT_USER_CANCELLED = -1005;
    static final int CLIENT_UNKNOWN_PURCHASE_RESPONSE = -1006;
    static final int CLIENT_FLOW_IN_PROGRESS = -1008;

    // extras of the purchase screen's result
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    private static final String CATALOG = "billing/catalog.properties";
    /** A catalog rule: ebinr_firstyear-lastyear_firstnumber-lastnumber. */
    private static final Pattern RULE = Pattern.compile("(\\d+)_(\\d+)-(\\d+)_(\\d+)-(\\d+)");

    /** sku -> {type, price, currency code, title}; loaded once. */
    private static Map<String, String[]> catalog;

    /** The purchases the store account owns, process-wide as Play would keep them. */
    private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();
    private static boolean nextPurchaseSucceeds;
    private static int orderCount;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Kept for checking purchase signatures; the stand-in's own purchases carry none. */
    private final String signatureBase64;
    private final String packageName;

    private boolean setupDone;
    private boolean disposed;

    // the open purchase flow, if any
    private int requestCode;
    private String purchasingItemType;
    private PurchaseFinishedListener purchaseListener;

    public BillingClient(Context ctx, String base64PublicKey) {
        this.signatureBase64 = base64PublicKey;
        this.packageName = ctx.getPackageName();
    }

    public void startSetup(final PurchaseListener listener) {
        // Play answers the service binding later on the main thread; so does the stand-in.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                BillingResult result;
                synchronized (BillingClient.this) {
                    if (disposed) {
                        result = new BillingResult(CLIENT_NOT_READY, "Billing client was disposed.");
                    } else {
                        setupDone = true;
                        result = new BillingResult(RESPONSE_OK, "Setup successful.");
                    }
                }
                if (listener != null)
                    listener.onSetupFinished(result);
            }
        });
    }

    /** All owned purchases; details for the given products as well if querySkuDetails. */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws BillingException {
        return queryInventory(querySkuDetails, moreSkus, null);
    }

    /**
     * Blocking. All owned purchases of both types; with querySkuDetails, the details of the owned
     * products, of the given in-app products and of the given subscriptions. Any list may be null.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus,
            List<String> moreSubsSkus) throws BillingException {
        synchronized (this) {
            if (disposed || !setupDone)
                throw new BillingException(CLIENT_NOT_READY, "Billing is not set up, can't query the inventory.");
        }
        Inventory inventory = new Inventory();
        List<Purchase> purchases;
        synchronized (BillingClient.class) {
            purchases = new ArrayList<Purchase>(owned.values());
        }
        for (Purchase p : purchases)
            inventory.addPurchase(p);

        if (querySkuDetails) {
            List<String> items = new ArrayList<String>();
            List<String> subs = new ArrayList<String>();
            for (Purchase p : purchases)
                (ITEM_TYPE_SUBS.equals(p.getItemType()) ? subs : items).add(p.getSku());
            if (moreItemSkus != null)
                items.addAll(moreItemSkus);
            if (moreSubsSkus != null)
                subs.addAll(moreSubsSkus);
            try {
                addSkuDetails(inventory, ITEM_TYPE_INAPP, items);
                addSkuDetails(inventory, ITEM_TYPE_SUBS, subs);
            } catch (JSONException e) {
                throw new BillingException(CLIENT_BAD_RESPONSE, "Error parsing product details.", e);
            }
        }
        return inventory;
    }

    private void addSkuDetails(Inventory inventory, String itemType, List<String> skus) throws JSONException {
        for (String sku : skus) {
            String[] entry = catalog().get(sku);
            if (entry == null || !entry[0].equals(itemType))
                continue;
            JSONObject json = new JSONObject();
            json.put("productId", sku);
            json.put("type", itemType);
            json.put("price", entry[1]);
            json.put("price_currency_code", entry[2]);
            json.put("title", entry[3]);
            inventory.addSkuDetails(new SkuDetails(itemType, json.toString()));
        }
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, PurchaseFinishedListener listener) {
        launchFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
            PurchaseFinishedListener listener) {
        launchFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener);
    }

    private void launchFlow(Activity act, final String sku, final String itemType, final int rc,
            final PurchaseFinishedListener listener) {
        BillingResult refused = null;
        synchronized (this) {
            if (disposed || !setupDone)
                refused = new BillingResult(CLIENT_NOT_READY, "Billing is not set up, can't start a purchase.");
            else if (purchaseListener != null)
                refused = new BillingResult(CLIENT_FLOW_IN_PROGRESS, "Another purchase flow is in progress.");
            else {
                requestCode = rc;
                purchasingItemType = itemType;
                purchaseListener = listener;
            }
        }
        if (refused != null) {
            final BillingResult result = refused;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onPurchaseFinished(result, null);
                }
            });
            return;
        }

        // the purchase screen answers through the activity result
        act.startActivityForResult(new Intent(act, PurchaseScreen.class).putExtra(PurchaseScreen.SKU, sku)
                .putExtra(PurchaseScreen.ITEM_TYPE, itemType).putExtra(PurchaseScreen.PACKAGE, packageName), rc);
    }

    /** The purchase screen's result data; null when the screen was left without paying. */
    static Intent answerPurchase(String sku, String itemType, String packageName) {
        Intent data = new Intent();
        String[] entry = catalog().get(sku);
        if (entry == null || !entry[0].equals(itemType)) {
            data.putExtra(RESPONSE_CODE, RESPONSE_ITEM_UNAVAILABLE);
            return data;
        }
        synchronized (BillingClient.class) {
            if (owned.containsKey(sku)) {
                data.putExtra(RESPONSE_CODE, RESPONSE_ITEM_ALREADY_OWNED);
                return data;
            }
            if (!nextPurchaseSucceeds)
                return null;
            nextPurchaseSucceeds = false;
            try {
                String json = purchaseJson(sku, packageName);
                owned.put(sku, new Purchase(itemType, json, ""));
                data.putExtra(RESPONSE_CODE, RESPONSE_OK);
                data.putExtra(RESPONSE_INAPP_PURCHASE_DATA, json);
                // Google Play signs the purchase data with the app's key; this stub always answers
                // with an empty signature.
                data.putExtra(RESPONSE_INAPP_SIGNATURE, "");
            } catch (JSONException e) {
                data.putExtra(RESPONSE_CODE, CLIENT_BAD_RESPONSE);
            }
            return data;
        }
    }

    /**
     * True only for the result of the open purchase flow (same request code); its listener is then
     * called with the outcome.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        PurchaseFinishedListener listener;
        String itemType;
        synchronized (this) {
            if (purchaseListener == null || requestCode != this.requestCode)
                return false;
            listener = purchaseListener;
            itemType = purchasingItemType;
            purchaseListener = null;
        }

        BillingResult result;
        Purchase purchase = null;
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new BillingResult(CLIENT_USER_CANCELLED, "User canceled.");
        } else if (data == null) {
            result = new BillingResult(CLIENT_BAD_RESPONSE, "Null data in purchase result.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new BillingResult(CLIENT_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else {
            int response = data.getIntExtra(RESPONSE_CODE, RESPONSE_OK);
            String json = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            if (response != RESPONSE_OK) {
                result = new BillingResult(response, "Problem purchasing item.");
            } else if (json == null) {
                result = new BillingResult(CLIENT_BAD_RESPONSE, "No purchase data in purchase result.");
            } else {
                try {
                    purchase = new Purchase(itemType, json, data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
                    result = new BillingResult(RESPONSE_OK, "Success");
                } catch (JSONException e) {
                    result = new BillingResult(CLIENT_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        if (listener != null)
            listener.onPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Ends the client. An open purchase flow still gets its answer, so its listener hears how it
     * ended (PlayStoreBilling reports a flow that ends after disposal as an error).
     */
    public synchronized void dispose() {
        disposed = true;
        setupDone = false;
    }

    private static String purchaseJson(String sku, String packageName) throws JSONException {
        orderCount++;
        JSONObject json = new JSONObject();
        json.put("orderId", String.format("GPA.0000-0000-0000-%05d", orderCount));
        if (packageName != null)
            json.put("packageName", packageName);
        json.put("productId", sku);
        json.put("purchaseTime", System.currentTimeMillis());
        json.put("purchaseState", 0);
        json.put("purchaseToken", "stub." + UUID.randomUUID());
        return json.toString();
    }

    private static synchronized Map<String, String[]> catalog() {
        if (catalog == null) {
            Map<String, String[]> entries = new HashMap<String, String[]>();
            Properties p = new Properties();
            try (InputStream in = BillingClient.class.getClassLoader().getResourceAsStream(CATALOG)) {
                if (in != null)
                    p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // an unreadable catalog leaves the store without products
            }
            for (String sku : p.stringPropertyNames()) {
                String[] f = p.getProperty(sku).split("\\|", 4);
                if (f.length < 4)
                    continue;
                for (int i = 0; i < f.length; i++)
                    f[i] = f[i].trim();
                Matcher rule = RULE.matcher(sku.trim());
                if (!rule.matches()) {
                    entries.put(sku.trim(), f);
                    continue;
                }
                // a rule: every issue number of every year in the ranges, in both spellings; a
                // product listed on its own wins
                for (int y = Integer.parseInt(rule.group(2)); y <= Integer.parseInt(rule.group(3)); y++) {
                    for (int n = Integer.parseInt(rule.group(4)); n <= Integer.parseInt(rule.group(5)); n++) {
                        String[] e = f.clone();
                        e[3] = f[3].replace("{number}", String.valueOf(n)).replace("{year}", String.valueOf(y));
                        if (!p.containsKey(rule.group(1) + "_" + y + "_" + n))
                            entries.put(rule.group(1) + "_" + y + "_" + n, e);
                        if (!p.containsKey(rule.group(1) + "_" + y + "_" + String.format("%05d", n)))
                            entries.put(rule.group(1) + "_" + y + "_" + String.format("%05d", n), e);
                    }
                }
            }
            catalog = Collections.unmodifiableMap(entries);
        }
        return catalog;
    }

    // ---- test-only hooks: nothing in the app calls these ----

    /** Test only: the store account owns sku from now on, as if it had been bought earlier. */
    public static void recordPurchase(String sku) {
        String[] entry = catalog().get(sku);
        String itemType = entry != null ? entry[0] : ITEM_TYPE_INAPP;
        synchronized (BillingClient.class) {
            try {
                owned.put(sku, new Purchase(itemType, purchaseJson(sku, null), ""));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Test only: the next purchase flow of a known, not yet owned product ends paid. */
    public static synchronized void letNextPurchaseSucceed() {
        nextPurchaseSucceeds = true;
    }

    /** Test only: forgets all owned purchases and a pending letNextPurchaseSucceed. */
    public static synchronized void reset() {
        owned.clear();
        nextPurchaseSucceeds = false;
    }
}
