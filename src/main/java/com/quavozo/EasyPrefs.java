/*
 * Gives access to the app's default shared preferences.
 */
package com.quavozo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class EasyPrefs {
    public static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Each call returns a new editor; changes take effect only after `apply` or `commit`.
     */
    public static SharedPreferences.Editor editor(Context context) {
        return prefs(context).edit();
    }
}
