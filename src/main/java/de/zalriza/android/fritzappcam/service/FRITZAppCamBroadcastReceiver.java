/*
 * Handles two broadcasts for the app. A notification-dismiss intent asks the main activity to
 * terminate. Boot completion schedules the main activity to start 30 seconds later, but only if
 * auto-start was enabled through setAutoStartOnBoot, which stores that choice in private
 * preferences. Any other broadcast is only logged, and any exception is logged instead of being
 * thrown.
 */
package de.zalriza.android.fritzappcam.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import de.zalriza.android.fritzappcam.FritzAppCam;

public class FRITZAppCamBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // received a broadcast message, handle it...
        Log.d("FRITZAppCamBCReceiver", "received a broadcast message" +
                (intent.getExtras() != null ? (": " + intent.getExtras().toString()) : ", no extras."));
        try {
            // when the notification was dismissed, terminate the application:
            if ((intent.getExtras() != null) && intent.getExtras().getBoolean("NOTIFICATION_DISMISS", false) ) {
                Log.d("FRITZAppCamBCReceiver", "notification was dismissed, send a termination request to main activity...");
                Intent killIntent = new Intent(context, FritzAppCam.class);
                // NEW_TASK is needed to start an activity from a receiver's context. SINGLE_TOP
                // makes a running top instance receive the intent instead of a new instance being
                // created.
                killIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                killIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                killIntent.putExtra("TERMINATE_APP", true);
                context.startActivity(killIntent);
            } else
                // start after the device finishes booting:
                if ((intent.getAction() != null) && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                    // Must match the file and key written by setAutoStartOnBoot.
                    SharedPreferences prefs = context.getSharedPreferences("BCReceiver", Context.MODE_PRIVATE);
                    // The flag defaults to false, so auto-start stays off until
                    // setAutoStartOnBoot(context, true) has been called.
                    if (prefs.getBoolean("StartOnReboot", false)) {
                        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                        Intent startAppIntent = new Intent(context, FritzAppCam.class);
                        startAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startAppIntent.putExtra("START_AFTER_REBOOT", true);
                        // Without the alarm service, the delay is skipped and the activity is
                        // launched at once.
                        if (alarmManager == null) {
                            Log.w("FRITZAppCamBCReceiver", "Could not access the alarm manager, starting the app immediately!");
                            context.startActivity(startAppIntent);
                        } else {
                            Log.d("FRITZAppCamBCReceiver", "Starting the app after device booting in 30 seconds...");
                            // With request code 0 and FLAG_UPDATE_CURRENT, a repeated schedule
                            // reuses the matching pending intent and refreshes its extras.
                            PendingIntent pIntent = PendingIntent.getActivity(context, 0, startAppIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                            // The alarm fires 30 * 1000 = 30000 ms after the current time since
                            // boot. The wakeup type fires it even while the device sleeps.
                            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                    SystemClock.elapsedRealtime() + 30 * 1000, pIntent);
                        }
                    } else {
                        Log.d("FRITZAppCamBCReceiver", "No  app start needed!");
                    }
                } else {
                    Log.d("FRITZAppCamBCReceiver", "got a broadcast msg: " + intent.getAction());
                }
        } catch (Exception e) {
            Log.e("FRITZAppCamBCReceiver", "problem occurred while handling a broadcast message, reason: " +
                    e.getMessage());
        }
    }

    public static void setAutoStartOnBoot(final Context context, boolean enable) {
        Log.d("FRITZAppCamBCReceiver", "enable auto-start on boot: " + (enable ? "yes" : "no"));
        SharedPreferences prefs = context.getSharedPreferences("BCReceiver", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("StartOnReboot", enable);
        // commit writes synchronously, so the flag is persisted before this method returns.
        editor.commit();
    }
}
