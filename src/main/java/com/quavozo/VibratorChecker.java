/*
 * Returns true only when the vibrator service exists and reports vibration hardware.
 */
package com.quavozo;

import android.content.Context;
import android.os.Vibrator;

public class VibratorChecker {
    public static boolean hasVibrator(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        return vibrator != null && vibrator.hasVibrator();
    }
}
