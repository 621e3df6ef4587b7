// Stand-in for the native pjsua2 library (not available here): a snapshot of a buddy's subscription and presence.
package org.pjsip.pjsua2;

public class BuddyInfo {
    private final String uri;
    private final pjsip_evsub_state subState;
    private final PresenceStatus presStatus;

    BuddyInfo(String uri, pjsip_evsub_state subState, PresenceStatus presStatus) {
        this.uri = uri;
        this.subState = subState;
        this.presStatus = presStatus;
    }

    public String getUri() { return uri; }

    public pjsip_evsub_state getSubState() { return subState; }

    public PresenceStatus getPresStatus() { return presStatus; }
}
