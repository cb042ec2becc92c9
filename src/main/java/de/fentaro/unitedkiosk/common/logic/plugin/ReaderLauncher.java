/*
 * Hands downloaded issues to a separate PDF reader app in one of three ways: sending its start
 * broadcast directly, posting a notification that sends that broadcast when tapped, or offering
 * the file to any PDF viewer through a chooser. The issue travels as IssueReaderData JSON in the
 * extra issueReaderDataJson, with pairId in fileUri. isReaderInstalled checks for the same package
 * the broadcasts target.
 */
package de.fentaro.unitedkiosk.common.logic.plugin;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.google.gson.Gson;

import de.fentaro.unitedkiosk.common.R;
import de.fentaro.unitedkiosk.common.util.CoverImageCache;
import de.fentaro.unitedkiosk.commonlogic.model.Issue;
import de.fentaro.unitedkiosk.commonlogic.model.IssueReaderData;
import de.fentaro.unitedkiosk.commonlogic.entity.SubscriptionList;
import de.fentaro.unitedkiosk.commonlogic.service.IssueDownloader;

import java.io.File;
import java.util.Random;

public class ReaderLauncher implements IssueDownloader {

    private Context context;

    public ReaderLauncher(Context context) {
        this.context = context;
    }

    /**
     * The title is formatted from R.string.open_issue with three arguments: the issue title with a
     * leading space (or an empty string when it is null), then the number, then the year.
     */
    @Override
    public void showOpenIssueNotification(Issue issue, String pairId) {
        // notification that opens the issue in the PDF reader when tapped
        String title = String.format(context.getString(R.string.open_issue),
                issue.getTitle() != null ? " " + issue.getTitle() : "", String.valueOf(issue.valueOfNumber()), String.valueOf(issue.getYear()));
        NotificationManagerCompat notManager = NotificationManagerCompat.from(context);
        // setPackage restricts the broadcast to the reader package, so only that app's receiver
        // gets it.
        Intent intent = new Intent("de.fentaro.unitedkiosk.common.ACTION_START_PDF_READER").setPackage("de.unitedkiosk.bibliothek");
        intent.putExtra("fileUri", pairId);
        Gson gson = new Gson();
        intent.putExtra("issueReaderDataJson", gson.toJson(new IssueReaderData(issue)));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Random random = new Random(System.currentTimeMillis());
        // nextInt(1000) gives 0 to 999, so ids fall in 13000 to 13999. The same number is the
        // PendingIntent request code, which keeps different notifications' intents apart; two
        // equal draws make the later notification and its extras replace the earlier ones.
        int notificationId = random.nextInt(1000) + 13000;
        // Tapping sends a broadcast rather than starting an activity, so the reader app must
        // receive this action.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(context, "de.unitedkiosk.notifications.default")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setPriority(Notification.PRIORITY_HIGH)
                .setVibrate(new long[]{200, 100, 200})
                .setLargeIcon(CoverImageCache.getInstance().getCoverBitmap(issue.getId()))
                .setContentIntent(pendingIntent)
                .build();
        // The assignment replaces any flags the builder set, leaving only auto-cancel, so the
        // notification disappears once tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notManager.notify(notificationId, notification);
    }

    @Override
    public boolean isReaderInstalled() {
        // Reports whether the package "de.unitedkiosk.bibliothek" is installed;
        // NameNotFoundException means it is absent.
        boolean installed;
        try {
            context.getPackageManager().getPackageInfo("de.unitedkiosk.bibliothek", PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    @Override
    public void openWithExternalApp(File importFile, String metaName) {
        // The authority is metaName plus ".fileprovider" and must match a FileProvider declared
        // for the app; otherwise getUriForFile throws IllegalArgumentException.
        Uri photoURI = FileProvider.getUriForFile(context, String.format("%s.fileprovider", metaName), importFile);
        context.grantUriPermission(context.getPackageName(), photoURI, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent shareIntent = new Intent(Intent.ACTION_VIEW);
        shareIntent.setDataAndType(photoURI, "application/pdf");
        // The read grant travels with the intent so the chosen viewer can open the content URI.
        // NEW_TASK is set on both intents because the context may not be an Activity.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent chooser = Intent.createChooser(shareIntent,
                context.getString(R.string.external_pdf_chooser_title));
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException ex) {
            showNoReaderToast();
        }
    }

    @Override
    public void openInReader(Issue issue, String pairId, SubscriptionList subscriptions) {
        Intent intent = new Intent("de.fentaro.unitedkiosk.common.ACTION_START_PDF_READER").setPackage("de.unitedkiosk.bibliothek");
        intent.putExtra("fileUri", pairId);
        Gson gson = new Gson();

        // Unlike the notification path, this reader data also carries the subscriptions.
        intent.putExtra("issueReaderDataJson", gson.toJson(new IssueReaderData(issue, subscriptions)));

        // Unlike showOpenIssueNotification, this sends the reader broadcast at once with no notification.
        context.sendBroadcast(intent);
    }

    private void showNoReaderToast() {
        //make a toast on the UI thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, R.string.no_pdf_reader_installed, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
