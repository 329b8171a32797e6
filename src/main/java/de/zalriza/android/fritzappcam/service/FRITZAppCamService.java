/*
 * Declares a service with no behaviour of its own: every lifecycle callback is empty or returns a
 * fixed field.
 */
package de.zalriza.android.fritzappcam.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FRITZAppCamService extends Service {

    private final IBinder binder = null;
    private final boolean rebindEnabled = false;
    private final int startFlags = START_STICKY_COMPATIBILITY;

    @Override
    public void onCreate() {
    }

    @Override
    public void onRebind(Intent intent) {

    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // START_STICKY_COMPATIBILITY asks the system to recreate a killed service without
        // guaranteeing another onStartCommand call.
        return this.startFlags;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return this.binder;
    }

    /**
     * Returning false means onRebind is not called when clients bind again.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        // All clients have unbound with unbindService()
        return this.rebindEnabled;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
    }
}
