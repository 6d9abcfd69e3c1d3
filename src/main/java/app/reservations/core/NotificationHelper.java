/*
 * Posts four kinds of status-bar notifications, each built the same way. On API 26 and later a
 * notification channel is created first. Then a PendingIntent that opens an activity is prepared,
 * and a NotificationCompat builder with the app icon, no sound and auto-cancel is filled in and
 * posted under the caller's notifId. Posting again with the same notifId replaces the earlier
 * notification. The methods differ in channel importance, target activity, whether a delete intent
 * goes to ReminderReceiver2, and how the PendingIntent request code is chosen; the request code
 * decides whether earlier notifications keep their own extras.
 */
package app.reservations.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;

import gmin.app.reservations.ds.free.CsAppStartActivity;
import gmin.app.reservations.ds.free.PurchaseProdAct;
import gmin.app.reservations.ds.free.R;
import gmin.app.reservations.ds.free.rmd.ReminderReceiver2;

import java.util.Calendar;

public class NotificationHelper {

    /**
     * Shows a notification that opens PurchaseProdAct. With showHeadsUp, the activity is also
     * launched at once and the notification gets high importance and priority. showContentIntent
     * decides whether tapping the notification opens anything.
     */
    public static void showPurchaseNotification(Context context, String channelId, String channelName,
                                                String msg, int smallIcon, int notifId,
                                                boolean showContentIntent, boolean showHeadsUp) {
        // Channels exist only from API 26. Creating a channel again with an existing channelId
        // does not change its importance, so the importance chosen from showHeadsUp takes effect
        // only the first time this channelId is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = showHeadsUp ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setShowBadge(false);
            // A null sound makes the channel silent. The builder's setSound(null, …) below does
            // the same on older versions, which have no channels.
            channel.setSound(null, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            androidx.core.app.NotificationManagerCompat.from(context).createNotificationChannel(channel);
        }

        androidx.core.app.NotificationManagerCompat notificationManager =
                androidx.core.app.NotificationManagerCompat.from(context);

        Intent broadcastIntentMain = new Intent(context, PurchaseProdAct.class);
        broadcastIntentMain.putExtra("tt", "cxxxx");
        broadcastIntentMain.putExtra("bd", msg);
        // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses one PendingIntent and
        // replaces its "bd" extra, so an older purchase notification opens with the newest msg.
        PendingIntent contentIntentMain = PendingIntent.getActivity(
                context, 0, broadcastIntentMain,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context, channelId)
                .setSmallIcon(smallIcon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_ico))
                .setContentTitle(msg)
                .setOnlyAlertOnce(false)
                .setSound(null, AudioManager.STREAM_NOTIFICATION)
                .setAutoCancel(true)
                ;
        // Repeats the channel ID already given to the builder constructor; only API 26 and later
        // use it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { builder.setChannelId(channelId); }
        if (showContentIntent) { builder.setContentIntent(contentIntentMain); }

        if (showHeadsUp) {
            Intent notifyIntent = new Intent(context, PurchaseProdAct.class);
            // FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity, and
            // starting an activity from a non-Activity context requires this flag.
            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(notifyIntent);
            // setPriority governs display before API 26; from 26 on, the channel importance set
            // above decides heads-up behaviour.
            builder.setPriority(Notification.PRIORITY_HIGH).setFullScreenIntent(null, true);
        } else {
            builder.setPriority(Notification.PRIORITY_DEFAULT);
        }

        Notification notification = builder.build();
        notificationManager.notify(notifId, notification);
    }

    /**
     * Shows a high-importance notification that opens CsAppStartActivity with msg. When the user
     * dismisses it, ReminderReceiver2 is sent a broadcast with action "BE".
     */
    public static void showCsAppNotification(Context context, String channelId, String channelName,
                                             int notifId, String msg, int smallIcon) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setShowBadge(false);
            channel.setSound(null, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            androidx.core.app.NotificationManagerCompat.from(context).createNotificationChannel(channel);
        }

        androidx.core.app.NotificationManagerCompat notificationManager =
                androidx.core.app.NotificationManagerCompat.from(context);

        Intent broadcastIntentMain = new Intent(context, CsAppStartActivity.class);
        broadcastIntentMain.putExtra("tt", "cxxxx");
        broadcastIntentMain.putExtra("bd", msg);
        Calendar calCurrent = Calendar.getInstance();
        // Request code comes from the clock: at 14:37:09 it is 37 * 100 + 9 = 3709, so it always
        // lies between 0 and 5959. Different codes give separate PendingIntents, so notifications
        // posted at different seconds keep their own "bd" text. A call at the same minute and
        // second in another hour shares the earlier PendingIntent and updates it.
        int reqCode = calCurrent.get(Calendar.MINUTE) * 100 + calCurrent.get(Calendar.SECOND);
        PendingIntent contentIntentMain = PendingIntent.getActivity(
                context, reqCode, broadcastIntentMain,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intentActionButton = new Intent(context, ReminderReceiver2.class);
        intentActionButton.setAction("BE");
        // Uses the application context and a fixed request code 0, so every notification from this
        // method and from showMessageNotification shares one delete PendingIntent.
        PendingIntent deleteIntent = PendingIntent.getBroadcast(
                context.getApplicationContext(), 0,
                intentActionButton, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context, channelId)
                .setSmallIcon(smallIcon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_ico))
                .setContentTitle(msg)
                .setPriority(Notification.PRIORITY_HIGH)
                .setFullScreenIntent(null, true)
                .setContentIntent(contentIntentMain)
                .setDeleteIntent(deleteIntent)
                .setSound(null, AudioManager.STREAM_NOTIFICATION)
                .setLocalOnly(true)
                .setAutoCancel(true)
                ;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { builder.setChannelId(channelId); }

        Notification notification = builder.build();
        notificationManager.notify(notifId, notification);
    }

    /**
     * Shows a message with a separate title on a fixed channel whose ID and name come from
     * resources, at default importance. BigTextStyle lets a long msg expand past one line. There
     * is no delete intent, and request code 0 means the content intent always carries the most
     * recent msg.
     */
    public static void showFcmNotification(Context context, String title, String msg,
                                           int smallIcon, int notifId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(
                    context.getString(R.string.text_NC_ID_FCM_GIMIN_stbar),
                    context.getString(R.string.text_NCname_FCM_GIMIN_stbar), importance);
            channel.setShowBadge(false);
            channel.setSound(null, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            androidx.core.app.NotificationManagerCompat.from(context).createNotificationChannel(channel);
        }

        androidx.core.app.NotificationManagerCompat notificationManager =
                androidx.core.app.NotificationManagerCompat.from(context);

        Intent broadcastIntentMain = new Intent(context, CsAppStartActivity.class);
        broadcastIntentMain.putExtra("tt", "cxxxx");
        broadcastIntentMain.putExtra("bd", msg);
        PendingIntent contentIntentMain = PendingIntent.getActivity(
                context, 0, broadcastIntentMain,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(
                context, context.getString(R.string.text_NC_ID_FCM_GIMIN_stbar))
                .setStyle(new androidx.core.app.NotificationCompat.BigTextStyle().bigText(msg))
                .setSmallIcon(smallIcon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_ico))
                .setContentTitle(title)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setFullScreenIntent(null, true)
                .setContentIntent(contentIntentMain)
                .setSound(null, AudioManager.STREAM_NOTIFICATION)
                .setLocalOnly(true)
                .setAutoCancel(true)
                ;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(context.getString(R.string.text_NC_ID_FCM_GIMIN_stbar));
        }

        Notification notification = builder.build();
        notificationManager.notify(notifId, notification);
    }

    /**
     * Shows a notification with a fixed title from resources and msg as expandable text. With
     * openListAct, tapping opens ItemsListAct in the package named by libsms_pkg. Otherwise
     * tapping opens CsAppStartActivity, as in showCsAppNotification.
     */
    public static void showMessageNotification(Context context, String chanId, String chanName,
                                               int notifId, String msg, int smallIcon, boolean openListAct) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(chanId, chanName, importance);
            channel.setShowBadge(false);
            channel.setSound(null, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            androidx.core.app.NotificationManagerCompat.from(context).createNotificationChannel(channel);
        }

        androidx.core.app.NotificationManagerCompat notificationManager =
                androidx.core.app.NotificationManagerCompat.from(context);

        Intent broadcastIntentMain;
        if (openListAct) {
            broadcastIntentMain = new Intent();
            // The target is set by package and class name strings rather than a class literal, and
            // the current theme index is passed along in "thi".
            broadcastIntentMain.setClassName(context.getString(R.string.libsms_pkg),
                    context.getString(R.string.libsms_pkg) + ".ItemsListAct");
            // NEW_TASK starts the activity in its own task; CLEAR_TOP brings an existing instance
            // forward and closes the activities above it.
            broadcastIntentMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            broadcastIntentMain.putExtra("po", true);
            broadcastIntentMain.putExtra("thi", ThemeUtils.getThemeIndex(context));
        } else {
            broadcastIntentMain = new Intent(context, CsAppStartActivity.class);
            broadcastIntentMain.putExtra("tt", "cxxxx");
            broadcastIntentMain.putExtra("bd", msg);
        }
        Calendar calCurrent = Calendar.getInstance();
        int reqCode = calCurrent.get(Calendar.MINUTE) * 100 + calCurrent.get(Calendar.SECOND);
        PendingIntent contentIntentMain = PendingIntent.getActivity(
                context, reqCode, broadcastIntentMain,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intentActionButton = new Intent(context, ReminderReceiver2.class);
        intentActionButton.setAction("BE");
        PendingIntent deleteIntent = PendingIntent.getBroadcast(
                context.getApplicationContext(), 0,
                intentActionButton, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // This builder sets no sound itself; on API 26 and later, the silent channel created above
        // still applies.
        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context, chanId)
                .setStyle(new androidx.core.app.NotificationCompat.BigTextStyle().bigText(msg))
                .setSmallIcon(smallIcon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_ico))
                .setContentTitle(context.getString(R.string.text_msgTxProblem))
                .setPriority(Notification.PRIORITY_HIGH)
                .setFullScreenIntent(null, true)
                .setContentIntent(contentIntentMain)
                .setDeleteIntent(deleteIntent)
                .setLocalOnly(true)
                .setAutoCancel(true)
                ;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { builder.setChannelId(chanId); }

        Notification notification = builder.build();
        notificationManager.notify(notifId, notification);
    }
}
