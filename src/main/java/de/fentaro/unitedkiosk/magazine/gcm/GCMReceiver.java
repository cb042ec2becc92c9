package de.fentaro.unitedkiosk.magazine.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.fentaro.unitedkiosk.common.logic.KioskLogic;
import de.fentaro.unitedkiosk.commonlogic.entity.TitleInfo;
import de.fentaro.unitedkiosk.commonlogic.session.IssueManager;
import de.fentaro.unitedkiosk.magazine.MainActivity;
import de.unitedkiosk.gg.kutterundkueste.R;

import java.util.HashSet;
import java.util.Set;

public class GCMReceiver extends BroadcastReceiver {

    // Picasso keeps its targets only weakly, so each target is held here until its image load ends.
    private static final Set<Target> loadingTargets = new HashSet<>();

    public GCMReceiver() {

    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // Broadcasts with any other action are ignored.
        if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
        {
            final Bundle extras = intent.getExtras();
            if (extras == null) {
                return;
            }
            final String msg = extras.getString("msg");
            final String imgUrl = extras.getString("imgUrl");
            // String.valueOf turns a missing extra into "null", and Boolean.valueOf gives false
            // for anything but "true" in any case, so a missing or unparsable flag means off.
            final boolean vibrate = Boolean.valueOf(String.valueOf(extras.get("vibrate")));
            final boolean playSound = Boolean.valueOf(String.valueOf(extras.get("playSound")));

            // use the Picasso library to load the image from the push notification and show
            // the push notification once the image has been loaded; a push without an image URL
            // is shown without an image
            final Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // 'bitmap' is the loaded image
                    notifyWithBitmap(bitmap);
                }

                @Override
                public void onPrepareLoad(Drawable drawable) {
                }

                @Override
                public void onBitmapFailed(Drawable drawable) {
                    // if the image couldn't be loaded, we show the push notification without image
                    notifyWithBitmap(null);
                }

                private void notifyWithBitmap(final Bitmap bitmap) {
                    loadingTargets.remove(this);
                    // the EBI number of this app
                    final String ebiNumber = context.getString(R.string.ebi_number);
                    // load the title info for this app; the notification is shown once it is available
                    KioskLogic.getInstance().getIssueManager().loadTitleInfo(ebiNumber, new IssueManager.TitleCallback() {
                        @Override
                        public void onSuccess(TitleInfo titleInfo) {
                            if (titleInfo != null) {
                                String title = titleInfo.getTitle();
                                showNotification(bitmap, vibrate, playSound, title);
                            }
                        }

                        @Override
                        public void onFailure() {

                        }
                    });
                }

                private void showNotification(Bitmap bitmap, boolean vibrate, boolean playSound, String title) {
                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // using the timestamp as notification id ensures that the notification will not overwrite older ones
                    final int timeStamp = (int) System.currentTimeMillis();

                    // the push notification opens the MainActivity when the user presses on it
                    final Intent notificationIntent = new Intent(context, MainActivity.class);
                    // The timestamp also serves as the request code, so each notification gets its
                    // own PendingIntent and FLAG_CANCEL_CURRENT does not cancel the intent of an
                    // earlier one.
                    final PendingIntent contentIntent = PendingIntent.getActivity(context, timeStamp,
                            notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                    // prepare everything for the notification
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "de.unitedkiosk.notifications.default")
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentText(msg)
                            .setContentTitle(title)
                            .setContentIntent(contentIntent)
                            .setAutoCancel(true);
                    // build the notification
                    notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg).setBigContentTitle(title));
                    if (vibrate) {
                        // The pattern is in milliseconds: no delay, buzz 200, pause 100, buzz 200.
                        notificationBuilder.setVibrate(new long[]{0, 200, 100, 200});
                    }

                    if (playSound) {
                        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        notificationBuilder.setSound(uri);
                    }

                    if (bitmap != null) {
                        notificationBuilder.setLargeIcon(bitmap);
                    }
                    // getSystemService can return null; in that case the notification is dropped
                    // without any error.
                    if (manager != null) {
                        // show the notification
                        manager.notify(timeStamp, notificationBuilder.build());
                    }
                }

            };
            loadingTargets.add(target);
            Picasso.with(context).load(Uri.parse(imgUrl != null ? imgUrl : "")).into(target);
        }
    }
}
