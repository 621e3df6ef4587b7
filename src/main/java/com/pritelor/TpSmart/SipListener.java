/*
 * Callbacks by which SIP objects report errors and state changes. SipCall and SipBuddy reach it
 * through SipRuntime.listener.
 */
package com.pritelor.TpSmart;

import org.pjsip.pjsua2.pjsip_status_code;

interface SipListener {
    public void onStatusError(pjsip_status_code code, String text, int accId);
    public void onCallState(SipCall call);
    public void onCallMediaState(SipCall call);
    public void onBuddyState(SipBuddy buddy);
}
