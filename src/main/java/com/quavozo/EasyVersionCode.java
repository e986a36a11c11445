package com.quavozo;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The installed package's versionCode, or 0 if the package can't be read.
 */
public class EasyVersionCode {
    @SuppressWarnings("deprecation")
    public static int get(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
