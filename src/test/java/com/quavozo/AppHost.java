package com.quavozo;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/**
 * The README's start command (mvn test -Dtest=AppHost), not a test: Robolectric, the app's host,
 * creates MyApplication and opens the manifest's launcher screen against the stand-in server, and
 * this prints what the screen shows.
 */
public class AppHost extends ServerTest {
    @Test
    public void start() throws Exception {
        Activity screen = launch();
        System.out.println("Stand-in job server: " + System.getProperty("quavozo.server"));
        System.out.println("Screen " + screen.getClass().getSimpleName() + " shows:");
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + text.getText() + (text.getHint() != null ? " (" + text.getHint() + ")" : ""));
        } else if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getCount(); i++) System.out.println("  [row] " + list.getItemAtPosition(i));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
