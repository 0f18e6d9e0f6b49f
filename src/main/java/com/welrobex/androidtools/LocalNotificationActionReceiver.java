/*
 * Copies the tapped notification's type, value and id extras from the broadcast onto the package's
 * launch intent and starts it.
 */
package com.welrobex.androidtools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

// Gets the tap on a notification that LocalNotificationWorker posted and opens the game with what
// was tapped, for the game's scripts to read from the launch intent.
public class LocalNotificationActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LocalNotificationWorker.TAG, "Notification tapped: " + intent.getStringExtra("NotificationTypeValue"));

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // NEW_TASK is required when startActivity is called from a non-activity context such as a
        // receiver. REORDER_TO_FRONT brings an already running activity forward instead of
        // stacking a new one.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        launchIntent.putExtra("NotificationType", intent.getStringExtra("NotificationType"));
        launchIntent.putExtra("NotificationTypeValue", intent.getStringExtra("NotificationTypeValue"));
        // The id is -1 when the tap intent carries none.
        launchIntent.putExtra("NotificationId", intent.getIntExtra("NotificationId", -1));
        context.startActivity(launchIntent);
    }
}
