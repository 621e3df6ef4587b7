// Stand-in for the native pjsua2 library (not available here): a buddy's presence.
package org.pjsip.pjsua2;

public class PresenceStatus {
    private final pjsua_buddy_status status;
    private final String statusText;

    PresenceStatus(pjsua_buddy_status status, String statusText) {
        this.status = status;
        this.statusText = statusText;
    }

    public pjsua_buddy_status getStatus() { return status; }

    public String getStatusText() { return statusText; }
}
