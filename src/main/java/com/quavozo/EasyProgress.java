/*
 * Shows a blocking, indeterminate progress dialog and returns it so the caller can dismiss it
 * later.
 */
package com.quavozo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

public class EasyProgress {
    private static final String DEFAULT_MSG = "Loading...";

    public static ProgressDialog show(Context context) {
        return show(context, null);
    }

    public static ProgressDialog show(Context context, String message) {
        String dispMsg = DEFAULT_MSG;
        // A null message falls back to "Loading...".
        if (message != null) { dispMsg = message; }

        ProgressDialog pd = new ProgressDialog(context);
        pd.setMessage(dispMsg);
        pd.setIndeterminate(true);
        // Not cancelable, so Back does not close it; only the caller's dismiss does.
        pd.setCancelable(false);
        pd.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the first press of the search key is consumed. Repeats and other keys
                // return false and get default handling.
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    // just consume
                    return true;
                }

                return false;
            }
        });
        pd.show();

        return pd;
    }
}
