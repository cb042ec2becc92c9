/*
 * Opens a store page for a package in a new task. For the store named GoogleApp it prefers the
 * market: scheme; otherwise it uses the address that AppStoreHelper builds from the store and
 * package names.
 */
package de.fentaro.unitedkiosk.common.logic.plugin;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import de.fentaro.unitedkiosk.common.util.AppStoreHelper;
import de.fentaro.unitedkiosk.commonlogic.service.EventReporter;

/**
 * Despite the interface name, this opens the store page for a package.
 */
public class AppStoreLauncher implements EventReporter {

    private Context context;

    public AppStoreLauncher(Context context) {
        this.context = context;
    }

    @Override
    public void openStorePage(String storeName, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppStoreHelper.getStoreUrl(storeName, packageName)));
        Intent intentForGoogle = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an Activity.
        intentForGoogle.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The match ignores case, so "googleapp" also takes this path. If nothing handles market:,
        // the store URL is tried instead. For other stores an ActivityNotFoundException reaches
        // the caller.
        if (storeName.equalsIgnoreCase("GoogleApp")) {
            try {
                context.startActivity(intentForGoogle);
            } catch (ActivityNotFoundException anfe) {
                context.startActivity(intent);
            }
        } else {
            context.startActivity(intent);
        }
    }
}
