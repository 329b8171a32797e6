package de.zalriza.android.fritzappcam;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service whose callbacks only return the values of the fields below; nothing in this class
 * assigns them.
 */
public class FRITZAppCamService extends Service {

    /**
     * The value returned by onStartCommand().
     */
    int startFlags;

    /**
     * The binder that gets returned by the onBind() call.
     */
    IBinder binder;

    /**
     * The value returned by onUnbind(); true allows a later onRebind() call.
     * By default, this field is set to false.
     */
    boolean allowRebind;

    @Override
    public void onCreate() {

    }

    /**
     * Called each time a client starts the service by calling Context.startService(Intent).
     * @param startId An ID for the request. A unique integer representing this specific request to start.
     * @return A value indicating how the system should handle the service.
     */
    @Override
    public int onStartCommand(Intent extIntent, int flags, int startId) {
        // 0 unless startFlags was set, which equals Service.START_STICKY_COMPATIBILITY.
        return startFlags;
    }

    /**
     * Called when a client binds to the service by calling Context.bindService().
     */
    @Override
    public IBinder onBind(Intent extIntent) {
        // null unless binder was set, in which case binding clients get no interface to call.
        return binder;
    }

    /**
     * Called when all clients have unbound from the service.
     * @return true if a subsequent rebinding to the service is allowed, false otherwise.
     */
    @Override
    public boolean onUnbind(Intent extIntent) {
        return allowRebind;
    }

    /**
     * Called when a client binds to the service again after onUnbind() returned true.
     */
    @Override
    public void onRebind(Intent extIntent) {

    }

    /**
     * Called when the service is destroyed.
     */
    @Override
    public void onDestroy() {

    }

    /**
     * Called when a task of the application has been removed.
     */
    @Override
    public void onTaskRemoved(Intent intent) {
    }

}
