/*
 * Logs the data URI of each broadcast intent it receives, under the "icon changer" tag.
 */
package com.galvedor.phoenixproject;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class AppUpgradeReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        Uri packageUri = intent.getData();
        Log.d("icon changer", String.valueOf(packageUri));
        packageUri.toString().contains("package:com.target.package");
    }
}
