package com.quavozo;

import android.content.Context;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list of vibration patterns, each stored as comma separated off and on durations in ms.
 * Choosing one vibrates it once as a preview.
 */
public class VibrationPreference extends ListPreference {
    protected Vibrator vibrator;

    public VibrationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult && getValue() != null) {
            vibrator.vibrate(parsePattern(getValue()), -1);
        }
    }

    public void cancelVibrator() {
        vibrator.cancel();
    }

    /**
     * The stored pattern, or null when none is stored, so callers use their default.
     */
    public static long[] getVibrationPattern(Context context) {
        String stored = EasyPrefs.prefs(context).getString("vibration_pattern_key", null);
        return stored == null ? null : parsePattern(stored);
    }

    protected static long[] parsePattern(String stored) {
        String[] parts = stored.split(",");
        long[] pattern = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            pattern[i] = Long.parseLong(parts[i].trim());
        }
        return pattern;
    }
}
