/*
 * Posts notifications whose sound, vibration, lights and priority come from the default shared
 * preferences on versions without notification channels. It can optionally add Book and Reject
 * actions. Each notification gets a new id from a counter kept in preferences, and that id is also
 * put into each intent as the `notifId` extra. The cancel helpers log a SecurityException instead
 * of throwing it.
 */
package com.quavozo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

public class EasyNotification {
    public static boolean MATERIAL_NOTIFICATIONS = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    public static boolean NOTIFICATION_CHANNELS = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);

    /**
     * Convenience form that posts a notification without Book or Reject actions.
     */
    public static void notify(
        Context context, Intent activityIntent, Boolean ongoing, String title,
        @Nullable String tickerText, String contentText, @Nullable String bigContentText,
        @Nullable String subText, NotificationCompat.Style style) {

        notify(context, activityIntent, null, null,
                ongoing, title, tickerText, contentText,
                bigContentText, subText, style);
    }

    public static void notify(
        Context context, Intent activityIntent, Intent bookIntent,
        Intent rejectIntent, Boolean ongoing, String title,
        @Nullable String tickerText, String contentText,@Nullable String bigContentText,
        @Nullable String subText, NotificationCompat.Style style) {

        SharedPreferences prefs = EasyPrefs.prefs(context);

        String actualTickerText;
        String actualContentText;

        // A null ticker defaults to the title and content joined by a space, for example "New job
        // Tuesday 9am".
        if (tickerText == null) {
            actualTickerText = title + " " + contentText;
            actualContentText = contentText;
        } else {
            actualTickerText = tickerText;
            actualContentText = contentText;
        }

        // On Jelly Bean and later, a long text replaces the short content text.
        if (bigContentText != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            actualContentText = bigContentText;
        }

        int notifId = nextNotifId(context);

        activityIntent.putExtra("notifId", notifId);

        // The notification id doubles as the PendingIntent request code, so each posted
        // notification gets its own content PendingIntent.
        PendingIntent pendingActivity = PendingIntent.getActivity(context, notifId, activityIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, MyApplication.CHANNEL_ID)
            .setContentIntent(pendingActivity)
            .setContentTitle(title)
            .setTicker(actualTickerText)
            .setContentText(actualContentText)
            .setWhen(System.currentTimeMillis())
            .setStyle(style);

        if (rejectIntent != null) {
            rejectIntent.putExtra("notifId", notifId);
            PendingIntent pendingReject = PendingIntent.getActivity(context, notifId, rejectIntent, 0);
            // Black action icons are used on Lollipop and later, and white ones before that.
            builder.addAction(MATERIAL_NOTIFICATIONS ? R.drawable.ic_not_interested_black_24dp : R.drawable.ic_not_interested_white_24dp, "Reject", pendingReject);
        }

        if (bookIntent != null) {
            bookIntent.putExtra("notifId", notifId);
            PendingIntent pendingBook = PendingIntent.getActivity(context, notifId, bookIntent, 0);
            builder.addAction(MATERIAL_NOTIFICATIONS ? R.drawable.ic_done_black_24dp : R.drawable.ic_done_white_24dp, "Book", pendingBook);
        }

        // When Book or Reject is present, wearables also get an "Open on phone" action using the
        // content intent.
        if (rejectIntent != null || bookIntent != null) { builder.extend(new NotificationCompat.WearableExtender().addAction(new NotificationCompat.Action(R.drawable.notification_icon, "Open on phone", pendingActivity))); }

        if (MATERIAL_NOTIFICATIONS) {
            builder.setColor(Color.BLACK).setSmallIcon(R.drawable.notification_icon);

            // Priority is set only before Android O, where channels do not control it; the
            // preference defaults to high priority.
            if (!NOTIFICATION_CHANNELS && prefs.getBoolean("high_priority_notifications", true)) {
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            }
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }

        if (subText != null) { builder.setSubText(subText); }

        // Sound, vibration and lights are applied only without channels. Sound is set only when a
        // ringtone URI is stored and `play_sound` is on.
        if (!NOTIFICATION_CHANNELS) {
            String ringtone = prefs.getString("ringtone", "");
            Boolean playSound = prefs.getBoolean("play_sound", false);

            if (ringtone.length() > 0 && playSound) {
                builder.setSound(Uri.parse(ringtone), android.media.AudioManager.STREAM_NOTIFICATION);
            }
        }

        Notification note = builder.build();

        if (!NOTIFICATION_CHANNELS) {
            if (prefs.getBoolean("do_vibrate", false)) {
                long[] vibrationPattern = VibrationPreference.getVibrationPattern(context);

                // With no custom vibration pattern, the system default vibration is used.
                if (vibrationPattern == null) { note.defaults |= Notification.DEFAULT_VIBRATE; }
                else { note.vibrate = vibrationPattern; }
            }

            note.defaults |= Notification.DEFAULT_LIGHTS;
        }

        // `ongoing` is unboxed here, so it must not be null.
        if (ongoing) { note.flags |= Notification.FLAG_ONGOING_EVENT; }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(notifId, note);
    }

    /**
     * Increments a counter stored in preferences. It starts at 0, so the first id is 1, and past
     * `Integer.MAX_VALUE` it wraps to negative values.
     */
    public static int nextNotifId(Context context) {
        SharedPreferences prefs = EasyPrefs.prefs(context);

        int lastId = prefs.getInt("last_notif_id", 0);

        lastId += 1;

        // `commit` writes synchronously, so the next call reads the new value.
        prefs.edit().putInt("last_notif_id", lastId).commit();

        Log.d("EasyNotification", "new notif id: " + lastId);

        return lastId;
    }

    public static void cancelAll(Context context) {
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancelAll();
        } catch (SecurityException e) {
            Log.e("EasyNotification", "SecurityException when trying to cancelAll");
        }
    }

    public static void cancelIndiv(Context context, int notifId) {
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(notifId);
        } catch (SecurityException e) {
            Log.e("EasyNotification", "SecurityException when trying to cancelIndiv");
        }
    }
}
