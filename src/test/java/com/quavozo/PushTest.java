/*
 * Robolectric tests of push handling. push turns key and value pairs into a RemoteMessage and
 * gives it to a freshly created MyFirebaseMessagingService. Assertions read the posted
 * notifications through the shadow NotificationManager, the intents saved in their PendingIntents,
 * JobScheduler's pending job 1 and what the test server recorded. The cases cover job
 * notifications and their rules, opening them into AvailableJobs, logout pushes, sending the push
 * key through MyJobService and when that job retries, what schedules that job, and the channel
 * built at app start from saved settings.
 */
package com.quavozo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class PushTest extends ServerTest {
    /**
     * Alternating keys and values; tests copy it and overwrite by index: 3 is the job_id value, 5
     * the sa_id value and 7 the rejectable value.
     */
    private static final String[] JOB = {"func", "job", "job_id", "101", "sa_id", "5001", "rejectable", "1",
            "site", "North Elementary", "description", "Mon Jan 11", "position", "Grade 3", "employee", "R. Alvarez",
            "site_title", "School", "position_title", "Position", "employee_title", "Teacher"};

    private void push(String... data) {
        Bundle bundle = new Bundle();
        // Values are read in pairs, so an odd number of arguments would throw
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
        // Each push builds and creates a new service, so no state survives between pushes except
        // preferences and posted notifications.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
    }

    private List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private Notification latest() {
        // Finds the newest notification through the last_notif_id preference, with 0 when nothing
        // has been stored.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(EasyPrefs.prefs(app).getInt("last_notif_id", 0));
    }

    private static int jobDialogsShown() {
        int count = 0;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && "New Job!".equals(shadowOf((AlertDialog) d).getTitle())) count++;
        return count;
    }

    private static String actions(Notification n) {
        StringBuilder titles = new StringBuilder();
        // A notification without actions has null actions and yields an empty string.
        if (n.actions != null) for (Notification.Action a : n.actions) titles.append(a.title).append(' ');
        return titles.toString().trim();
    }

    private static Intent intentOf(android.app.PendingIntent pending) {
        return shadowOf(pending).getSavedIntent();
    }

    private JobScheduler scheduler() {
        return app.getSystemService(JobScheduler.class);
    }

    @Test
    public void jobPushPostsNotificationWithBookAndReject() {
        loggedIn("pat@example.com");
        push(JOB);
        Notification n = posted().get(0);
        assertEquals("New Jobs", n.getChannelId());
        assertEquals("Mon Jan 11", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Reject Book", actions(n));
    }

    @Test
    public void jobPushRules() {
        push(JOB);
        // With no stored token, a job push posts nothing.
        assertTrue("logged out: ignored", posted().isEmpty());
        loggedIn("pat@example.com");
        String[] notRejectable = JOB.clone();
        // rejectable set to "true" instead of "1" gives a Book action only.
        notRejectable[7] = "true";
        push(notRejectable);
        assertEquals("Book", actions(latest()));
        String[] multiple = java.util.Arrays.copyOf(JOB, JOB.length + 2);
        multiple[JOB.length] = "multiple";
        multiple[JOB.length + 1] = "1";
        push(multiple);
        // A multiple push posts a second notification with a general title and no actions.
        assertEquals(2, posted().size());
        Notification n = latest();
        assertEquals("Multiple New Jobs!", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("", actions(n));
        EasyPrefs.editor(app).putBoolean("latest_notif_only", true).commit();
        push(JOB);
        // With latest_notif_only set, the new notification leaves just one posted.
        assertEquals(1, posted().size());
    }

    @Test
    public void openingJobNotificationShowsDialogThatBooks() throws Exception {
        loggedIn("pat@example.com");
        push(JOB);
        ActivityController<AvailableJobs> controller = Robolectric.buildActivity(AvailableJobs.class, intentOf(posted().get(0).contentIntent));
        // Proves the notification's intent resolves to AvailableJobs through the manifest.
        assertEquals(AvailableJobs.class.getName(), app.getPackageManager().resolveActivity(controller.getIntent(), 0).activityInfo.name);
        AvailableJobs screen = controller.setup().get();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("New Job!", dialog.getTitle());
        assertTrue(dialog.getMessage().toString().contains("School: North Elementary"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> screen.pd == null);
        assertEquals("pat@example.com", server.bookedBy.get("101"));
        controller.recreate();
        // After the dialog is answered, recreating the screen must not show it again, so the count
        // stays 1.
        assertEquals("answered: not shown again", 1, jobDialogsShown());
    }

    @Test
    public void cancellingJobDialogCancelsNotification() throws Exception {
        loggedIn("pat@example.com");
        push(JOB);
        AvailableJobs screen = open(intentOf(posted().get(0).contentIntent));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the work posted by the button, so the text and notification
        // changes can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Job not booked.", screen.instructions.getText().toString());
        assertTrue(posted().isEmpty());
        // Cancelling sends nothing to the server.
        assertTrue(server.pages.isEmpty());
    }

    @Test
    public void bookAndRejectActionsSendAtOnce() throws Exception {
        loggedIn("pat@example.com");
        push(JOB);
        // actions[0] is Reject and actions[1] is Book, in the order that actions() reports.
        AvailableJobs screen = open(intentOf(posted().get(0).actions[0].actionIntent));
        await(() -> screen.pd == null);
        assertTrue(server.rejected.contains("pat@example.com 101"));
        assertEquals("Job 101 rejected.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, screen.lv.getCount());
        assertTrue(posted().isEmpty());
        String[] job102 = JOB.clone();
        job102[3] = "102";
        job102[5] = "5002";
        push(job102);
        AvailableJobs booking = open(intentOf(posted().get(0).actions[1].actionIntent));
        await(() -> booking.pd == null);
        assertEquals("pat@example.com", server.bookedBy.get("102"));
        // pages holds only these two requests, one per action, in the order they were sent.
        assertEquals("[reject_job, book_job]", server.pages.toString());
    }

    @Test
    public void logoutPushForgetsLoginAndNotifies() throws Exception {
        loggedIn("pat@example.com");
        EasyPrefs.editor(app).putInt("servers_reg_key_version", 3).commit();
        push("func", "ping");
        push("func", "something_new");
        // ping, an unknown func and a push without func post nothing and leave the login in place.
        push("other", "x");
        assertTrue(posted().isEmpty());
        assertTrue(EasyPrefs.prefs(app).contains("server_token"));
        push(JOB);
        push("func", "changed_password");
        assertFalse(EasyPrefs.prefs(app).contains("server_token"));
        assertFalse(EasyPrefs.prefs(app).contains("servers_reg_key_version"));
        Notification n = posted().get(0);
        // changed_password removes the earlier job notification, so only the Logged Out! one
        // remains.
        assertEquals(1, posted().size());
        assertEquals("Logged Out!", n.extras.getString(Notification.EXTRA_TITLE));
        // The logout notification is ongoing, and opening it shows the login form.
        assertEquals(Notification.FLAG_ONGOING_EVENT, n.flags & Notification.FLAG_ONGOING_EVENT);
        QuavoZoActivity login = open(intentOf(n.contentIntent));
        assertEquals(android.view.View.VISIBLE, login.findViewById(R.id.loginForm).getVisibility());
        push("func", "too_many");
        // Once logged out, a further logout push adds no notification.
        assertEquals(1, posted().size());
    }

    @Test
    public void pushKeyReachesServer() throws Exception {
        loggedIn("pat@example.com");
        // A new key is stored as reg_key, and job 1 is scheduled for MyJobService.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("key-1");
        assertEquals("key-1", EasyPrefs.prefs(app).getString("reg_key", null));
        assertEquals(MyJobService.class.getName(), scheduler().getPendingJob(1).getService().getClassName());
        MyJobService job = Robolectric.buildService(MyJobService.class).create().get();
        ShadowJobService shadow = shadowOf(job);
        assertTrue(job.onStartJob(null));
        // onStartJob returning true means the send goes on after it returns, so the test waits for
        // the job to finish.
        await(shadow::getIsJobFinished);
        assertEquals("key-1", server.regKeys.get("token-pat@example.com"));
        // A successful send records the sent version, and the second onStartJob returns false
        // because nothing is newer.
        assertEquals(1, EasyPrefs.prefs(app).getInt("servers_reg_key_version", 0));
        assertFalse(shadow.getIsRescheduleNeeded());
        assertFalse("nothing left to send", job.onStartJob(null));
    }

    @Test
    public void jobServiceRetryDecisions() throws Exception {
        loggedIn("pat@example.com");
        EasyPrefs.editor(app).putString("reg_key", "key-2").putInt("reg_key_version", 2).commit();
        boolean[] retries = new boolean[3];
        // Run 0 has the server stopped, run 1 has a refused token, and run 2 changes the token
        // while the request is running.
        for (int i = 0; i < 3; i++) {
            if (i == 0) server.stop();
            if (i == 1) { startServer(); EasyPrefs.editor(app).putString("server_token", "refused").commit(); }
            if (i == 2) loggedIn("pat@example.com");
            MyJobService job = Robolectric.buildService(MyJobService.class).create().get();
            job.onStartJob(null);
            if (i == 2) EasyPrefs.editor(app).putString("server_token", "relogged").commit();
            await(shadowOf(job)::getIsJobFinished);
            retries[i] = shadowOf(job).getIsRescheduleNeeded();
        }
        assertArrayEquals("error retries, 401 doesn't, changed login does", new boolean[]{true, false, true}, retries);
        // None of the three runs succeeds, so no sent version is recorded.
        assertEquals(0, EasyPrefs.prefs(app).getInt("servers_reg_key_version", 0));
    }

    @Test
    public void resendScheduledAfterUpdateAndOnScreenStart() throws Exception {
        loggedIn("pat@example.com");
        EasyPrefs.editor(app).putString("reg_key", "k").putInt("reg_key_version", 1).putInt("servers_reg_key_version", 1).commit();
        // A package-replaced broadcast schedules the resend once a reg_key is stored.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage("com.quavozo"));
        await(() -> scheduler().getPendingJob(1) != null);
        scheduler().cancelAll();
        // Resetting the submit time lets the first screen open schedule job 1; the second open
        // falls inside the time limit and schedules nothing.
        Server.lastRK2SSubmittedTime = 0;
        open(new Intent(app, CurrentJobs.class));
        assertNotNull(scheduler().getPendingJob(1));
        scheduler().cancelAll();
        open(new Intent(app, CurrentJobs.class));
        assertNull("at most once in 7.5 minutes", scheduler().getPendingJob(1));
    }

    /** A fresh install's start: Robolectric, like Android, would restore a deleted channel. */
    private void rerunAppStart(NotificationManager nm) {
        nm.deleteNotificationChannel("New Jobs");
        ((Map<?, ?>) ReflectionHelpers.getStaticField(ShadowNotificationManager.class, "deletedNotificationChannels")).clear();
        app.onCreate();
    }

    @Test
    public void appStartChannelFromSavedSettings() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        EasyPrefs.editor(app).putString("ringtone", "content://media/external/audio/media/5")
                .putBoolean("do_vibrate", true).putString("vibration_pattern_key", "0,200").commit();
        rerunAppStart(nm);
        NotificationChannel channel = nm.getNotificationChannel("New Jobs");
        // A saved content ringtone is replaced by the default notification sound, and the
        // vibration pattern comes from the saved pattern.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, channel.getSound());
        assertArrayEquals(new long[]{0, 200}, channel.getVibrationPattern());
        Notification n = posted().get(0);
        assertEquals("Action Required", n.extras.getString(Notification.EXTRA_TITLE));
        // An Action Required notification opens the channel's settings screen.
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, intentOf(n.contentIntent).getAction());
        // With sound and vibration turned off, the rebuilt channel has no sound and does not
        // vibrate.
        EasyPrefs.editor(app).putBoolean("play_sound", false).putBoolean("do_vibrate", false).commit();
        rerunAppStart(nm);
        channel = nm.getNotificationChannel("New Jobs");
        assertNull(channel.getSound());
        assertFalse(channel.shouldVibrate());
    }
}
