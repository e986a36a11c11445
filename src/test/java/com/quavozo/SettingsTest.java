/*
 * Checks the settings screen against the local job server that ServerTest starts before each test.
 * Each test logs a user in on both sides, reaches AppSettings through main menu item 2, then
 * drives preferences by clicking rows of its list by position. The calendar-sync tests tap the
 * sync row and wait until screen.pd is null before checking the started intent, the latest dialog
 * or toast, and the server's synced set. Server state persists between taps within one test, so
 * the order of taps matters.
 */
package com.quavozo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

public class SettingsTest extends ServerTest {
    /**
     * Row positions for performItemClick on the settings list, so they must follow the order of
     * rows on that screen.
     */
    private static final int VIBRATION_PATTERN = 4, CALENDAR_SYNC = 6;

    /**
     * Always the most recently shown dialog, so each call sees whatever the last tap opened.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    /**
     * The wait relies on pd being cleared once the server reply is handled; await fails after ten
     * seconds with "no reply in time".
     */
    private void tapSync(AppSettings screen) throws Exception {
        shadowOf(screen.getListView()).performItemClick(CALENDAR_SYNC);
        await(() -> screen.pd == null);
    }

    @Test
    public void settingsShowPreferencesAndPreviewChosenPattern() throws Exception {
        loggedIn("pat@example.com");
        AppSettings screen = fromMenu(2);
        assertEquals("Settings", ((TextView) screen.findViewById(R.id.window_title_text)).getText());
        for (String key : new String[]{"high_priority_notifications", "play_sound", "ringtone", "do_vibrate", "latest_notif_only", "calendar_sync"})
            assertNotNull(key, screen.findPreference(key));
        // Before any choice, no pattern is stored, so the getter returns null.
        assertNull(VibrationPreference.getVibrationPattern(app));
        shadowOf(screen.getListView()).performItemClick(VIBRATION_PATTERN);
        // Item 1 of the chooser is expected to store the pattern {0, 200}.
        shadowOf(dialog()).clickOnItem(1);
        dialog().dismiss(); // what the preference posts to the dialog's view, which Robolectric never runs
        // Runs the work posted to the main looper so the chosen pattern is saved before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new long[]{0, 200}, VibrationPreference.getVibrationPattern(app));
        ShadowVibrator vibrator = shadowOf(app.getSystemService(Vibrator.class));
        // Choosing a pattern previews it on the vibrator, and pausing the screen must cancel that
        // preview.
        assertTrue(vibrator.isVibrating());
        screen.onPause();
        assertTrue(vibrator.isCancelled());
    }

    @Test
    public void navBarWorksAndLoggedOutGoesToLogin() throws Exception {
        loggedIn("pat@example.com");
        AppSettings screen = fromMenu(2);
        int[] buttons = {R.id.availableJobsButton, R.id.currentJobsButton, R.id.mainMenuButton};
        Class<?>[] screens = {AvailableJobs.class, CurrentJobs.class, QuavoZoActivity.class};
        // nextStarted removes each intent it returns, so every check sees only the screen started
        // by that click.
        for (int i = 0; i < 3; i++) {
            screen.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }
        // Clearing prefs drops server_token, so a freshly opened settings screen sends the user to
        // the main menu and finishes itself.
        EasyPrefs.editor(app).clear().commit();
        screen = open(new Intent(app, AppSettings.class));
        assertEquals(QuavoZoActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void calendarSyncOpensAuthLinkThenOffersCancel() throws Exception {
        loggedIn("pat@example.com");
        AppSettings screen = fromMenu(2);
        tapSync(screen);
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Fetching the auth link directly does what the browser would: the server maps the code
        // back to the token's email and adds it to synced.
        new URL(browser.getDataString()).openStream().close();
        assertTrue(server.synced.contains("pat@example.com"));
        // The user is now synced on the server, so the second tap shows the cancel offer instead
        // of opening a link.
        tapSync(screen);
        assertEquals("Already Syncing!", shadowOf(dialog()).getTitle());
        assertTrue(message().contains("you still need to link a Frontline"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> screen.pd == null);
        assertEquals("Calendar sync cancelled.", ShadowToast.getTextOfLatestToast());
        assertTrue(server.synced.isEmpty());
    }

    @Test
    public void syncDialogTwoForms() throws Exception {
        loggedIn("sam@example.com");
        // Marking the user synced beforehand makes the status request report true on the first
        // tap.
        server.synced.add("sam@example.com");
        AppSettings screen = fromMenu(2);
        tapSync(screen);
        assertTrue(message().contains("An outstanding issue"));
        assertFalse(message().contains("Frontline"));
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CalendarSyncPreference sync = (CalendarSyncPreference) screen.findPreference("calendar_sync");
        // Resetting isSyncing and calling superOnClick directly is expected to bring up the "Setup
        // Sync" dialog.
        sync.isSyncing = false;
        sync.superOnClick();
        assertEquals("Setup Sync", shadowOf(dialog()).getTitle());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> screen.pd == null);
        // The link carries the login token as its code, and the last page requested must be the
        // auth-link page.
        assertTrue(nextStarted().getDataString().endsWith("/gcal_auth?code=token-sam@example.com"));
        assertEquals("gcal_auth_link", server.pages.get(server.pages.size() - 1));
    }

    @Test
    public void calendarSyncErrors() throws Exception {
        loggedIn("pat@example.com");
        AppSettings screen = fromMenu(2);
        // With the server stopped, the request cannot connect, so the app reports "Connection
        // Error!".
        server.stop();
        tapSync(screen);
        assertEquals("Connection Error!", ShadowToast.getTextOfLatestToast());
        // The restarted server has an empty token map, so the old token is refused and the app
        // drops it, warns and returns to the main menu.
        startServer();
        tapSync(screen);
        assertFalse(EasyPrefs.prefs(app).contains("server_token"));
        assertEquals("Access denied! Please log in again.", ShadowToast.getTextOfLatestToast());
        assertEquals(QuavoZoActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
