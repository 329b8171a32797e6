/*
 * Handles two kinds of broadcast for the FritzAppCam activity. A broadcast carrying the
 * NOTIFICATION_DISMISS extra relaunches the activity with a TERMINATE_APP request. The
 * boot-completed broadcast schedules the activity to open 30 seconds later, but only if auto-start
 * is switched on. setStartOnReboot() stores that switch in the private "BCReceiver" preferences,
 * which onReceive() reads back at boot, so it must be written before the reboot; any other
 * broadcast is only logged.
 */
package de.zalriza.android.fritzappcam;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

public class FRITZAppCamBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("FRITZAppCamBCReceiver", "received a broadcast message" + (intent.getExtras() != null ? ": " + intent.getExtras().toString() : ", no extras."));
        try {
            // The dismiss check runs first and defaults to false, so a broadcast without that
            // extra, including the boot broadcast, falls through to the action checks.
            if (intent.getExtras() != null && intent.getExtras().getBoolean("NOTIFICATION_DISMISS", false)) {
                // the user dismissed the notification...
                Log.d("FRITZAppCamBCReceiver", "notification was dismissed, send a termination request to main activity...");
                // ...so we send the signal to let the app main activity be destroyed.
                Intent destroyIntent = new Intent(context, FritzAppCam.class);
                // FLAG_ACTIVITY_NEW_TASK: needed to start an activity from outside of an activity context.
                // FLAG_ACTIVITY_SINGLE_TOP: an instance already on top is reused instead of creating a new one;
                //                           it is notified about the request with a call to onNewIntent().
                destroyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                destroyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Marks this launch as a termination request rather than a normal start.
                destroyIntent.putExtra("TERMINATE_APP", true);
                context.startActivity(destroyIntent);
            } else if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                // Same preferences file and key that setStartOnReboot() writes.
                SharedPreferences prefs = context.getSharedPreferences("BCReceiver", Context.MODE_PRIVATE);
                // Defaults to false, so the app starts after boot only once
                // setStartOnReboot(context, true) has been stored.
                if (prefs.getBoolean("StartOnReboot", false)) {
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    Intent launchIntent = new Intent(context, FritzAppCam.class);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.putExtra("START_AFTER_REBOOT", true);
                    // Without an alarm manager the delay can't be scheduled, so the activity is
                    // started right away instead.
                    if (null == alarmManager) {
                        Log.w("FRITZAppCamBCReceiver", "Could not access the alarm manager, starting the app immediately!");
                        context.startActivity(launchIntent);
                    } else {
                        Log.d("FRITZAppCamBCReceiver", "Starting the app after device booting in 30 seconds...");
                        // With request code 0 and FLAG_UPDATE_CURRENT, the same PendingIntent is
                        // reused on each boot and its extras are refreshed.
                        PendingIntent pi = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        // ELAPSED_REALTIME_WAKEUP counts time since boot and wakes the device;
                        // 30000 ms after now gives the 30-second delay.
                        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 30000, pi);
                    }
                } else {
                    Log.d("FRITZAppCamBCReceiver", "No  app start needed!");
                }
            } else {
                Log.d("FRITZAppCamBCReceiver", "got a broadcast msg: " + intent.getAction());
            }
        } catch (Exception e) {
            // Any exception is caught and only its message is logged, so none propagates out of
            // onReceive().
            Log.e("FRITZAppCamBCReceiver", "problem occurred while handling a broadcast message, reason: " + e.getMessage());
        }
    }

    public static void setStartOnReboot(Context context, boolean doAutostart) {
        Log.d("FRITZAppCamBCReceiver", "enable auto-start on boot: " + (doAutostart ? "yes" : "no"));
        SharedPreferences.Editor prefsEditor = context.getSharedPreferences("BCReceiver", Context.MODE_PRIVATE).edit();
        prefsEditor.putBoolean("StartOnReboot", doAutostart);
        // commit() writes synchronously and returns only after the value is stored.
        prefsEditor.commit();
    }

}
