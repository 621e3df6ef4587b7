/*
 * SIP presence contact that sends every state change to the shared SipRuntime listener and turns
 * its presence info into a short display string.
 */
package com.pritelor.TpSmart;

import org.pjsip.pjsua2.Buddy;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.BuddyInfo;
import org.pjsip.pjsua2.PresenceStatus;
import org.pjsip.pjsua2.pjsip_evsub_state;
import org.pjsip.pjsua2.pjsua_buddy_status;

class SipBuddy extends Buddy {
    
    public BuddyConfig config;

    @Override
    public void onBuddyState() {
        // Relies on SipRuntime.listener being set before any presence event arrives.
        SipRuntime.listener.onBuddyState(this);
    }

    /**
     * Returns "?" if the info can't be read. When the subscription is not active it returns "".
     * When active, it returns the status text ("Online" if that text is empty) for online,
     * "Offline" for offline and "Unknown" for any other status.
     */
    String getStatusText() {
        BuddyInfo buddyInfo;
        try {
            buddyInfo = getInfo();
        } catch (Exception e) {
            return "?";
        }
        if (buddyInfo.getSubState() == pjsip_evsub_state.PJSIP_EVSUB_STATE_ACTIVE) {
            if (buddyInfo.getPresStatus().getStatus() == pjsua_buddy_status.PJSUA_BUDDY_STATUS_ONLINE) {
                PresenceStatus presStatus = buddyInfo.getPresStatus();
                String statusText = presStatus.getStatusText();
                if (statusText == null || statusText.length() == 0) {
                    statusText = "Online";
                }
                return statusText;
            } else if (buddyInfo.getPresStatus().getStatus() == pjsua_buddy_status.PJSUA_BUDDY_STATUS_OFFLINE) {
                return "Offline";
            } else {
                return "Unknown";
            }
        } else {
            return "";
        }
    }
}
