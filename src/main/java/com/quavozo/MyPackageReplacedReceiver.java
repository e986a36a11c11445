/*
 * After an app update, and for no other action, it forgets servers_reg_key_version so that it
 * reads as 0, then asks Server to schedule the RK2S job if it is still needed.
 */
package com.quavozo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MyPackageReplacedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("SA_PackageReplaced", intent.getAction());
        if (!intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            return;
        }
        EasyPrefs.prefs(context).edit().remove("servers_reg_key_version").commit();
        Server.setupImmediateRK2SIfNecessary(context);
    }
}
