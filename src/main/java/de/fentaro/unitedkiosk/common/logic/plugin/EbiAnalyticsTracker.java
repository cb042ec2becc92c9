package de.fentaro.unitedkiosk.common.logic.plugin;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import de.evtelin.client.a_2;
import de.evtelin.client.b_2;
import de.evtelin.client.c;
import de.evtelin.client.d;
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
    private a_2 cartItem;

    private d tracker;

    public EbiAnalyticsTracker(Context context) {
        // Event tracker setup; reads ebi_number and app_type, which become null if the string
        // resources are missing.
        tracker = d.a(context, "YOUR_TRACKING_ID", false);

        ebiNumber = readStringResource(context, "ebi_number");

        appType = readStringResource(context, "app_type");
    }

    @Override
    public void onStart() {
        tracker.a();

        c eventTr = new c();
        // The page path starts with ebiNumber; a null value is rendered as the text "null".
        eventTr.a(ebiNumber + "/Devices/" + Build.MANUFACTURER + "/" + Build.PRODUCT + "/" + Build.MODEL);
        eventTr.e(appType);
        eventTr.a(ebiNumber + "/Start");

        tracker.a(eventTr);
    }

    @Override
    public void onComplete() {

        c eventTr = new c();
        // The pattern uses the default locale and time zone, so the timestamps follow device
        // settings.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        eventTr.a("" + ebiNumber + "/Resume/" + dateFormat.format(date));
        eventTr.e(appType);

        tracker.a(eventTr);
    }

    @Override
    public void onCancel() {
        tracker.b();
    }

    @Override
    public void onError(String errorMessage) {

        c eventTr = new c();
        // Replaces any pending cartItem, so an "End" order after an error reports the error item
        // instead of the cart.
        cartItem = new a_2();
        cartItem.a(Arrays.asList("", "", errorMessage));
        eventTr.c(cartItem);
        eventTr.e(appType);

        tracker.a(eventTr);
    }

    @Override
    public void onWarning(String warningMessage) {
        c eventTr = new c();
        eventTr.a(warningMessage);
        eventTr.e(appType);

        tracker.a(eventTr);
    }

    @Override
    public void onSuccess(String conversion, String successMessage) {
        c eventTr = new c();
        eventTr.a(conversion, successMessage, 1.0, b_2.ALL);
        eventTr.e(appType);

        tracker.a(eventTr);
    }

    @Override
    public void onPairUpdate(String pairId, String pdfPath) {
        c eventTr = new c();
        eventTr.c(pairId);
        eventTr.a(ebiNumber + "/Downloads/" + pdfPath + "/" + pairId);
        eventTr.a("downloadMagazine_" + pdfPath, pairId, 1.0, b_2.ALL);
        eventTr.e(appType);

        tracker.a(eventTr);
    }

    @Override
    public void onTitleReady(String orderType, String orderNumber, String sku, TitleInfo info) {

        c eventTr = new c();
        eventTr.e(appType);
        // "End" completes a purchase with the cart item stored earlier; any other order type
        // starts a new cart. Both branches parse getPdfissueprice, and a non-numeric price throws
        // NumberFormatException.
        if (orderType.equalsIgnoreCase("End") && cartItem != null) {
            eventTr.d("2_Purchase");
            eventTr.b(cartItem);
            // Uses the display name of the device language, e.g. "English", rather than a language
            // code.
            eventTr.a(orderNumber, "", Double.valueOf(info.getPdfissueprice()), Locale.getDefault().getDisplayLanguage(), "", "");
        } else {
            cartItem = new a_2();
            cartItem.c(sku);
            cartItem.b(info.getTitle());
            cartItem.a(Double.parseDouble(info.getPdfissueprice()));
            cartItem.a("eissuesingleDE");
            cartItem.a(1);
            eventTr.d("1_Cart");
            eventTr.a(cartItem);
        }
        tracker.a(eventTr);
    }

    @Override
    public void onProgress(long tenthResidenceTime) {
        c eventTr = new c();
        eventTr.a(ebiNumber + "/Views/Reader/ResidenceTime/" + tenthResidenceTime);
        eventTr.a("ReaderResidenceTime", "" + tenthResidenceTime, 1.0, b_2.ALL);
        eventTr.e(appType);

        tracker.a(eventTr);
    }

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
