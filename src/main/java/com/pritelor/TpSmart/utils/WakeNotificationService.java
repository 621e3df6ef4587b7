/*
 * Holds a partial wake lock while a client is bound, and hands that client the service through its
 * binder.
 */
package com.pritelor.TpSmart.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Bound by the call screen; keeps the CPU awake with a partial wake lock while it is bound.
 */
public class WakeNotificationService extends Service {

    private final IBinder binder = new WakeBinder();
    private PowerManager.WakeLock wakeLock;

    public class WakeBinder extends Binder {
        public WakeNotificationService getService() {
            return WakeNotificationService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // onBind runs for the first bind. Because onUnbind returns false, a later bind calls
        // onBind again and takes a new lock.
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TpSmart:call");
        wakeLock.acquire();
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Releases the lock taken in onBind, which lets the CPU sleep once the last client
        // unbinds.
        wakeLock.release();
        return false;
    }
}
