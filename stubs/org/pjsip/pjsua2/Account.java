// Stand-in for the native pjsua2 library (not available here): a SIP account; the far end answers registrations and places incoming calls.
package org.pjsip.pjsua2;

import java.util.HashMap;
import java.util.Map;

public class Account {
    private static int nextAccountId = 0;

    private int id = -1;
    private AccountConfig config;
    private boolean regIsActive;
    // Incoming calls announced by incomingCall and not yet taken by a Call object: id -> remote URI.
    final Map<Integer, String> pendingCalls = new HashMap<>();

    /**
     * Only stores the config and takes an id; pjsua2 also starts registering here when a registrar
     * is set.
     */
    public void create(AccountConfig config) throws Exception {
        if (this.config != null) throw new Exception("account already created");
        this.config = config;
        synchronized (Account.class) {
            id = nextAccountId++;
        }
    }

    /**
     * With renew true nothing is sent, unlike pjsua2, which sends a REGISTER; only regAnswer makes
     * the registration active here.
     */
    public void setRegistration(boolean renew) throws Exception {
        if (config == null) throw new Exception("account not created");
        if (!renew) regIsActive = false;
    }

    public AccountInfo getInfo() throws Exception {
        if (config == null) throw new Exception("account not created");
        return new AccountInfo(config.getIdUri(), regIsActive);
    }

    public int getId() { return id; }

    public void onRegState(OnRegStateParam prm) { }

    public void onIncomingCall(OnIncomingCallParam prm) { }

    // Far end: a call arrives from remoteUri. Returns the new call's id.
    public int incomingCall(String remoteUri) {
        int callId = Call.newCallId();
        pendingCalls.put(callId, remoteUri);
        onIncomingCall(new OnIncomingCallParam(callId));
        return callId;
    }

    // Far end: the registrar answers a registration.
    public void regAnswer(pjsip_status_code code, String reason) {
        regIsActive = code == pjsip_status_code.PJSIP_SC_OK;
        onRegState(new OnRegStateParam(code, reason));
    }
}
