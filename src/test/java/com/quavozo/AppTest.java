/*
 * Robolectric tests of the app start and the login screen against the server set up in ServerTest.
 * logIn types into the fields, clicks the login button and waits until the screen's pd is null.
 * The tests cover the notification channel made at app start, a successful login, refused and
 * empty logins, and where each menu row leads.
 */
package com.quavozo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AppTest extends ServerTest {
    private void logIn(QuavoZoActivity screen, String email, String password) throws Exception {
        ((EditText) screen.findViewById(R.id.email)).setText(email);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.loginButton).performClick();
        // Returns only once screen.pd is null, so the assertions that follow see the finished
        // reply.
        await(() -> screen.pd == null);
    }

    @Test
    public void appStartMakesChannelWithBundledSoundAndShowsLogin() throws Exception {
        // The tests assume app is MyApplication, because the channel checks below depend on what
        // happened at app start.
        assertTrue(app instanceof MyApplication);
        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel("New Jobs");
        assertEquals("android.resource://com.quavozo/raw/heaven", channel.getSound().toString());
        assertTrue(channel.shouldVibrate());
        assertEquals(13, channel.getVibrationPattern().length);
        QuavoZoActivity screen = launch();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loginForm).getVisibility());
        assertEquals(View.GONE, screen.getListView().getVisibility());
    }

    @Test
    public void logInStoresTokenAndShowsMenu() throws Exception {
        // A stored reg_key gives login a key to send, so the scheduled job can be checked below.
        EasyPrefs.editor(app).putString("reg_key", "k").putInt("reg_key_version", 1).commit();
        QuavoZoActivity screen = launch();
        logIn(screen, "pat@example.com", "chalk123");
        assertNotNull("push key resend scheduled", app.getSystemService(JobScheduler.class).getPendingJob(1));
        String token = EasyPrefs.prefs(app).getString("server_token", null);
        // server.tokens maps each issued token to its email, which proves the stored token came
        // from this login.
        assertEquals("pat@example.com", server.tokens.get(token));
        assertEquals(View.GONE, screen.findViewById(R.id.loginForm).getVisibility());
        assertEquals(View.VISIBLE, screen.getListView().getVisibility());
    }

    @Test
    public void wrongPasswordOrEmptyFieldShowsMessageAndStoresNothing() throws Exception {
        QuavoZoActivity screen = launch();
        logIn(screen, "pat@example.com", "wrong");
        assertEquals("Wrong email or password.", ShadowToast.getTextOfLatestToast());
        logIn(screen, "pat@example.com", "");
        assertEquals("Please enter your email and password.", ShadowToast.getTextOfLatestToast());
        // Only the wrong-password attempt reached the server; the empty password is stopped in
        // loginClick before any request.
        assertEquals(1, server.pages.size());
        server.stop();
        logIn(screen, "pat@example.com", "chalk123");
        // With the server stopped, the request fails, onError shows this toast, and no token is
        // stored.
        assertEquals("Connection Error!", ShadowToast.getTextOfLatestToast());
        assertFalse(EasyPrefs.prefs(app).contains("server_token"));
    }

    @Test
    public void menuOpensEachScreen() throws Exception {
        loggedIn("pat@example.com");
        QuavoZoActivity screen = launch();
        Class<?>[] screens = {AvailableJobs.class, CurrentJobs.class, AppSettings.class};
        // Indices 0 to 2 follow QuavoZoActivity.MENU, so each click should start the matching
        // screen.
        for (int i = 0; i < 3; i++) {
            shadowOf(screen.getListView()).performItemClick(i);
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }
    }
}
