/*
 * Periodic check, run every 2 * 1000 interval units, that tears down the SIP signal tunnel while a
 * VPN is active, the main activity requires a VPN and the watchdog is enabled in Config. The
 * teardown runs on a new thread so the tick returns at once. A new thread is started on each tick
 * while the three conditions hold. Exceptions from the checks and from the teardown never leave
 * onTick.
 */
package com.pritelor.TpSmart;

import android.content.Context;
import android.util.Log;

import app.proxy.Config;
import org.pjsip.pjsua2.SettingsTunnel;
import util.logging.Logger;
import util.timer.PeriodicTask;

public class SignalTunnelWatchdog extends PeriodicTask {
    Context context;

    SignalTunnelWatchdog(Context context) {
        this.context = context;
        interval = 2 * 1000;
        // The last run starts at construction time rather than at zero.
        lastRunTime = System.currentTimeMillis();
    }

    @Override
    public void onTick() {
        try {
            if (MainActivity.isVpnActive(context) && MainActivity.vpnRequired && Config.watchdogEnabled) {

                Thread destroyThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Failures are written to the debug log, because an exception in this
                            // thread cannot reach the tick.
                            SettingsTunnel.destroySignalTunnel();
                        } catch (Exception e) {
                            Logger.instance.debug(Log.getStackTraceString(e));
                        }
                    }
                };
                Logger.instance.debug("[NETWORK] : About to destroy signal tunnel");
                destroyThread.start();
            }
        } catch (Exception e) {
        }
    }
}
