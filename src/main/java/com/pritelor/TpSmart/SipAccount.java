/*
 * Routes this account's pjsua2 events to the listener in SipRuntime: failed registrations become
 * status errors, and incoming calls become the current call.
 */
package com.pritelor.TpSmart;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.pjsip_status_code;

class SipAccount extends Account {

    @Override
    public void onRegState(OnRegStateParam prm) {
        // Successful registrations are not reported.
        if (prm.getCode() != pjsip_status_code.PJSIP_SC_OK) {
            SipRuntime.listener.onStatusError(prm.getCode(), prm.getReason(), getId());
        }
    }

    /**
     * The incoming call becomes the current call and rings until it is answered or ends.
     */
    @Override
    public void onIncomingCall(OnIncomingCallParam prm) {
        SipCall call = new SipCall(this, prm.getCallId());
        MainActivity.currentCall = call;
        // Set before the listener runs, so it sees the new call as current and ringing.
        MainActivity.ringingFlag = true;
        SipRuntime.listener.onCallState(call);
    }
}
