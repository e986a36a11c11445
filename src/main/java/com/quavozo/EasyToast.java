/*
 * Shows a toast with one call: `l` for long duration and `s` for short duration.
 */
package com.quavozo;

import android.content.Context;
import android.widget.Toast;

public class EasyToast {
    public static void l(Context context, CharSequence message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void s(Context context, CharSequence message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
