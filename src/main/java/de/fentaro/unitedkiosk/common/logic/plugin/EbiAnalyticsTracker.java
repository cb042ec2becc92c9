/*
 * Sends usage events to a tracking dispatcher: app start and resume, screen views and exits,
 * generic events, downloads, orders and reader residence time. Each tracking call builds a fresh
 * EventTracker, tags it with the app_type string as site id, and hands it to the shared
 * dispatcher; flush passes straight through to it. The ebi_number string prefixes most content
 * paths. The cartItem field links calls: a cart order or a screen view stores an item that a later
 * "End" order reports as the purchase.
 */
package de.fentaro.unitedkiosk.common.logic.plugin;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import de.evtelin.client.ProductInfo;
import de.evtelin.client.TrackingMode;
import de.evtelin.client.EventTracker;
import de.evtelin.client.TrackingDispatcher;
import de.fentaro.unitedkiosk.commonlogic.entity.TitleInfo;
import de.fentaro.unitedkiosk.commonlogic.service.ContentListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class EbiAnalyticsTracker implements ContentListener {

    private String ebiNumber;
    private String appType;
    /**
     * Holds the item from the latest cart order or screen view. It is null until one occurs and is
     * not reset after a purchase, so a second "End" reports the same item again.
     */
    private ProductInfo cartItem;

    private TrackingDispatcher tracker;

    public EbiAnalyticsTracker(Context context) {
        tracker = TrackingDispatcher.getInstance(context, "YOUR_TRACKING_ID", false);

        // Both values are null when the string resource is missing; string concatenation then
        // writes "null" into content paths, for example "null/Start".
        ebiNumber = readStringResource(context, "ebi_number");

        appType = readStringResource(context, "app_type");
    }

    @Override
    public void trackStart() {
        tracker.renewSessionId();

        EventTracker eventTr = new EventTracker();
        // Adds two content entries: first a device path of the form
        // ebi/Devices/manufacturer/product/model taken from Build, then ebi/Start.
        eventTr.addContent(ebiNumber + "/Devices/" + Build.MANUFACTURER + "/" + Build.PRODUCT + "/" + Build.MODEL);
        eventTr.addSiteId(appType);
        eventTr.addContent(ebiNumber + "/Start");

        tracker.track(eventTr);
    }

    @Override
    public void trackResume() {

        EventTracker eventTr = new EventTracker();
        // The pattern uses the default locale and local time zone, giving content of the form
        // ebi/Resume/ followed by year-month-day hour:minute:second.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        eventTr.addContent("" + ebiNumber + "/Resume/" + dateFormat.format(date));
        eventTr.addSiteId(appType);

        tracker.track(eventTr);
    }

    @Override
    public void flush() {
        tracker.flush();
    }

    @Override
    public void trackScreenView(String screenName) {

        EventTracker eventTr = new EventTracker();
        // Replaces any pending cartItem, so an "End" order after a screen view reports the screen's
        // item instead of the cart.
        cartItem = new ProductInfo();
        // The screen name fills the third variant slot; the first two are empty strings.
        cartItem.setVariants(Arrays.asList("", "", screenName));
        eventTr.addProductView(cartItem);
        eventTr.addSiteId(appType);

        tracker.track(eventTr);
    }

    @Override
    public void trackScreenExit(String screenName) {
        EventTracker eventTr = new EventTracker();
        eventTr.addContent(screenName);
        eventTr.addSiteId(appType);

        tracker.track(eventTr);
    }

    @Override
    public void trackEvent(String category, String action) {
        EventTracker eventTr = new EventTracker();
        eventTr.addTarget(category, action, 1.0, TrackingMode.ALL);
        eventTr.addSiteId(appType);

        tracker.track(eventTr);
    }

    @Override
    public void trackDownload(String pairId, String pdfPath) {
        EventTracker eventTr = new EventTracker();
        eventTr.addDownload(pairId);
        // With pairId "p7" and pdfPath "mag", this yields content ebi/Downloads/mag/p7 and a
        // target with category downloadMagazine_mag and action p7.
        eventTr.addContent(ebiNumber + "/Downloads/" + pdfPath + "/" + pairId);
        eventTr.addTarget("downloadMagazine_" + pdfPath, pairId, 1.0, TrackingMode.ALL);
        eventTr.addSiteId(appType);

        tracker.track(eventTr);
    }

    @Override
    public void trackOrder(String orderType, String orderNumber, String sku, TitleInfo info) {

        EventTracker eventTr = new EventTracker();
        eventTr.addSiteId(appType);
        // Only "End", in any case, with a stored item records a purchase. "End" with no stored
        // item falls through and starts a cart like any other order type.
        if (orderType.equalsIgnoreCase("End") && cartItem != null) {
            eventTr.addOrderProcess("2_Purchase");
            eventTr.addPurchase(cartItem);
            // The billed amount is read from info, not from cartItem. Double.valueOf throws
            // NumberFormatException if the price is not numeric.
            eventTr.addBilling(orderNumber, "", Double.valueOf(info.getPdfissueprice()), Locale.getDefault().getDisplayLanguage(), "", "");
        } else {
            cartItem = new ProductInfo();
            cartItem.setSku(sku);
            cartItem.setName(info.getTitle());
            // Price text "4.99" becomes 4.99. Null or non-numeric text throws here, and nothing is
            // tracked.
            cartItem.setPrice(Double.parseDouble(info.getPdfissueprice()));
            cartItem.setGroup("eissuesingleDE");
            cartItem.setCount(1);
            eventTr.addOrderProcess("1_Cart");
            eventTr.addCartAdd(cartItem);
        }
        tracker.track(eventTr);
    }

    @Override
    public void trackResidenceTime(long residenceTime) {
        EventTracker eventTr = new EventTracker();
        eventTr.addContent(ebiNumber + "/Views/Reader/ResidenceTime/" + residenceTime);
        // A residenceTime of 42 produces content ebi/Views/Reader/ResidenceTime/42 and a target
        // with action "42"; the unit is whatever the caller passes.
        eventTr.addTarget("ReaderResidenceTime", "" + residenceTime, 1.0, TrackingMode.ALL);
        eventTr.addSiteId(appType);

        tracker.track(eventTr);
    }

    /**
     * Same lookup as AndroidResourceLookup.readString: an unknown name gives id 0, getString
     * throws NotFoundException, and null is returned.
     */
    private String readStringResource(Context context, String resourceName) {
        String packageName = context.getPackageName();
        int resourceId = context.getResources().getIdentifier(resourceName,
                "string", packageName);
        String result = null;
        try {
            result = context.getString(resourceId);
        } catch (Resources.NotFoundException e) {}
        return result;
    }
}
