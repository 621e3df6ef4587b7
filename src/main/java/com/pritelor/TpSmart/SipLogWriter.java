/*
 * Receives every SIP stack log line, writes it to the app debug log and scans its text for fixed
 * markers that start app actions. A call limit after a call has ended notifies the main screen. A
 * missing signal rebuilds the connection, the tunnel and the SIP registration. A missed-call line
 * logs a missed call. An audio channel update clears the ringing flag. The checks are separate, so
 * one line can start more than one action. Exceptions are logged and never reach the SIP stack.
 */
package com.pritelor.TpSmart;

import android.os.Message;
import android.util.Log;

import app.proxy.Config;
import app.proxy.ConnectionState;
import util.logging.Logger;

import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;
import org.pjsip.pjsua2.SettingsTunnel;

class SipLogWriter extends LogWriter {
    @Override
    public void write(LogEntry entry) {
        try {
            Logger.instance.debug(entry.getMsg());
            // Notify the main screen once when the call limit is reached after a call ended
            if (entry.getMsg().contains("STATUS_CALL_LIMIT_REACHED")) {
                if(CallActivity.callEnded){
                    CallActivity.callEnded = false;
                    // Clearing callEnded first means later limit lines send nothing until another
                    // call ends.
                    Message.obtain(MainActivity.mainHandler, 17).sendToTarget();
                }
            }
            //Re-register
            if (entry.getMsg().contains("Signal not created")) {
                Logger.instance.debug(" RECREATE ");
                // Runs only when a connection exists, in this order: reconnect, recreate the
                // signal tunnel, then register with SIP again.
                if (ConnectionState.connection != null) {
                    ConnectionState.connection.reconnect(ConnectionState.connection);
                    SettingsTunnel.createSignalTunnelAgain();
                    MainActivity.registerSip();
                }
            }
            //Missed call logging Handling
            if (entry.getMsg().contains("Adding Missed Call Number")) {
                Logger.instance.debug("Call is busy ");
                // The number comes from the tunnel settings, not from the log line.
                String phoneNo = SettingsTunnel.getUserName();
                Logger.instance.debug("Call is busyyyyyyyyy " + phoneNo);
                CallActivity.logMissedCall(phoneNo);
            }
            // Skipped when Config.audioChannelUpdate is set.
            if (entry.getMsg().contains("Audio channel update") && !Config.audioChannelUpdate) {
                MainActivity.ringingFlag = false;
            }
        } catch (Exception e) {
            Logger.instance.error("exception in Log" + Log.getStackTraceString(e));
        }
    }
}
