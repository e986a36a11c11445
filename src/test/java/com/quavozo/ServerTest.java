package com.quavozo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.JobServer;

/** Starts the stand-in job server for each test and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected JobServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = new JobServer(0, "stubs/jobserver-data.xml");
        System.setProperty("quavozo.server", "http://127.0.0.1:" + server.port());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Logs the user in on the server and on the phone, as the login screen would. */
    protected void loggedIn(String email) {
        server.tokens.put("token-" + email, email);
        EasyPrefs.editor(app).putString("server_token", "token-" + email).commit();
    }

    /** Volley answers on its own thread and posts to the main looper: idle it until done. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("no reply in time");
            Thread.sleep(20);
        }
    }

    /** Opens the screen an intent names, or the one the manifest resolves it to. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T open(Intent intent) throws Exception {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        return Robolectric.buildActivity((Class<T>) Class.forName(name), intent).setup().get();
    }

    protected <T extends Activity> T launch() throws Exception {
        return open(app.getPackageManager().getLaunchIntentForPackage("com.quavozo"));
    }

    /** Opens a screen from the main menu, as a user does. */
    protected <T extends Activity> T fromMenu(int item) throws Exception {
        QuavoZoActivity menu = launch();
        shadowOf(menu.getListView()).performItemClick(item);
        return open(nextStarted());
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }
}
