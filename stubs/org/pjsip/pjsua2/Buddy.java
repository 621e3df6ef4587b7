// Stand-in for the native pjsua2 library (not available here): a presence buddy; the far end reports its presence.
package org.pjsip.pjsua2;

public class Buddy {
    private BuddyConfig config;
    private pjsip_evsub_state subState = pjsip_evsub_state.PJSIP_EVSUB_STATE_NULL;
    private PresenceStatus presStatus = new PresenceStatus(pjsua_buddy_status.PJSUA_BUDDY_STATUS_UNKNOWN, "");

    /**
     * Sends no SUBSCRIBE, unlike pjsua2; with subscribe set, the state just moves to SENT until
     * presence is called.
     */
    public void create(Account acc, BuddyConfig config) throws Exception {
        if (this.config != null) throw new Exception("buddy already created");
        this.config = config;
        if (config.subscribe) subState = pjsip_evsub_state.PJSIP_EVSUB_STATE_SENT;
    }

    public BuddyInfo getInfo() throws Exception {
        if (config == null) throw new Exception("buddy not created");
        return new BuddyInfo(config.getUri(), subState, presStatus);
    }

    public void onBuddyState() { }

    // Far end: the buddy's subscription state and presence change.
    public void presence(pjsip_evsub_state sub, pjsua_buddy_status st, String text) {
        subState = sub;
        presStatus = new PresenceStatus(st, text);
        onBuddyState();
    }
}
