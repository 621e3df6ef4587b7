// Stand-in for the native pjsua2 library (not available here): a snapshot of a call's state.
package org.pjsip.pjsua2;

public class CallInfo {
    private final int id;
    private final pjsip_inv_state state;
    private final pjsip_role_e role;
    private final String remoteUri;
    private final TimeVal connectDuration;
    private final CallMediaInfoVector media;

    CallInfo(int id, pjsip_inv_state state, pjsip_role_e role, String remoteUri,
            TimeVal connectDuration, CallMediaInfoVector media) {
        this.id = id;
        this.state = state;
        this.role = role;
        this.remoteUri = remoteUri;
        this.connectDuration = connectDuration;
        this.media = media;
    }

    public int getId() { return id; }

    public pjsip_inv_state getState() { return state; }

    /**
     * Derived from the enum name, so a disconnected call reads DISCONNECTED, where pjsua2 gives
     * the short name DISCONNCTD.
     */
    public String getStateText() { return state.name().substring("PJSIP_INV_STATE_".length()); }

    public pjsip_role_e getRole() { return role; }

    public String getRemoteUri() { return remoteUri; }

    public TimeVal getConnectDuration() { return connectDuration; }

    public CallMediaInfoVector getMedia() { return media; }
}
