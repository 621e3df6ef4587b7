// Stand-in for the native pjsua2 library (not available here): one call; its state follows the app's and the far end's actions.
package org.pjsip.pjsua2;

public class Call {
    private static int nextCallId = 0;

    private final AudioMedia audio = new AudioMedia();
    private int id;
    private pjsip_inv_state state;
    private final pjsip_role_e role;
    private String remoteUri;
    // null while the call has no media yet.
    private pjsua_call_media_status mediaStatus;
    private long connectStart, connectEnd; // System.nanoTime; 0 = not yet
    private boolean deleted;
    private CallInfo lastInfo;

    public pjsip_status_code lastStatusCode;
    public final StringBuilder dtmfDigits = new StringBuilder();

    static synchronized int newCallId() { return nextCallId++; }

    // callId -1 makes a new outgoing call; an id from Account.incomingCall takes that incoming call.
    public Call(Account acc, int callId) {
        id = callId;
        if (callId == -1) {
            role = pjsip_role_e.PJSIP_ROLE_UAC;
            state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
        } else {
            if (acc == null || !acc.pendingCalls.containsKey(callId)) {
                throw new IllegalArgumentException("no incoming call " + callId);
            }
            role = pjsip_role_e.PJSIP_ROLE_UAS;
            state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
            remoteUri = acc.pendingCalls.remove(callId);
        }
    }

    public void onCallState(OnCallStateParam prm) { }

    public void onCallMediaState(OnCallMediaStateParam prm) { }

    /**
     * Sends no INVITE, unlike pjsua2; the call stays CALLING until remoteRinging or remoteAnswer
     * is called.
     */
    public void makeCall(String uri, CallOpParam prm) throws Exception {
        if (role != pjsip_role_e.PJSIP_ROLE_UAC || state != pjsip_inv_state.PJSIP_INV_STATE_NULL) {
            throw new Exception("call already made");
        }
        id = newCallId();
        remoteUri = uri;
        changeState(pjsip_inv_state.PJSIP_INV_STATE_CALLING);
    }

    /**
     * A 200 goes straight to CONFIRMED in this stub, whereas in pjsua2 the call passes through
     * CONNECTING until the ACK arrives.
     */
    public void answer(CallOpParam prm) throws Exception {
        if (role != pjsip_role_e.PJSIP_ROLE_UAS || (state != pjsip_inv_state.PJSIP_INV_STATE_INCOMING
                && state != pjsip_inv_state.PJSIP_INV_STATE_EARLY)) {
            throw new Exception("call can't be answered in state " + state);
        }
        pjsip_status_code code = prm.getStatusCode();
        if (code == null) throw new Exception("no status code");
        if (code == pjsip_status_code.PJSIP_SC_OK) {
            connect();
        } else if (code == pjsip_status_code.PJSIP_SC_RINGING) {
            changeState(pjsip_inv_state.PJSIP_INV_STATE_EARLY);
        } else {
            // A final non-2xx answer rejects the call.
            lastStatusCode = code;
            disconnect();
        }
    }

    public void hangup(CallOpParam prm) throws Exception {
        checkAlive();
        lastStatusCode = prm.getStatusCode();
        disconnect();
    }

    /**
     * Media turns LOCAL_HOLD at once here; pjsua2 sends a re-INVITE and reports the new media
     * state only once it is answered.
     */
    public void setHold(CallOpParam prm) throws Exception {
        checkConfirmed();
        changeMedia(pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD);
    }

    public void reinvite(CallOpParam prm) throws Exception {
        checkConfirmed();
        boolean unhold = (prm.getOpt().getFlag() & pjsua_call_flag.PJSUA_CALL_UNHOLD.swigValue()) != 0;
        changeMedia(unhold ? pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE : mediaStatus);
    }

    /**
     * Digits are only stored in dtmfDigits, unlike pjsua2, which sends them to the far end.
     */
    public void dialDtmf(String digits) throws Exception {
        checkConfirmed();
        dtmfDigits.append(digits);
    }

    public CallInfo getInfo() throws Exception {
        if (deleted) return lastInfo;
        CallMediaInfoVector media = new CallMediaInfoVector();
        if (mediaStatus != null) media.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_AUDIO, mediaStatus));
        TimeVal duration = new TimeVal();
        if (connectStart != 0) {
            long ms = ((connectEnd != 0 ? connectEnd : System.nanoTime()) - connectStart) / 1000000;
            duration.setSec((int) (ms / 1000));
            duration.setMsec((int) (ms % 1000));
        }
        return new CallInfo(id, state, role, remoteUri, duration, media);
    }

    // The audio port of media slot idx, null when there is no such slot.
    public Media getMedia(long idx) {
        return mediaStatus != null && idx == 0 ? audio : null;
    }

    public void delete() {
        if (deleted) return;
        try {
            lastInfo = getInfo();
        } catch (Exception e) { }
        deleted = true;
    }

    // Far end: the callee is ringing.
    public void remoteRinging() {
        changeState(pjsip_inv_state.PJSIP_INV_STATE_EARLY);
    }

    // Far end: the callee answers.
    public void remoteAnswer() {
        connect();
    }

    // Far end: the other side hangs up.
    public void remoteHangup() {
        disconnect();
    }

    // Far end: the other side puts the call on hold.
    public void remoteHold() {
        changeMedia(pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD);
    }

    private void connect() {
        connectStart = System.nanoTime();
        mediaStatus = pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE;
        changeState(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED);
        onCallMediaState(new OnCallMediaStateParam());
    }

    private void disconnect() {
        if (connectStart != 0) connectEnd = System.nanoTime();
        changeState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
    }

    private void changeState(pjsip_inv_state newState) {
        state = newState;
        onCallState(new OnCallStateParam());
    }

    private void changeMedia(pjsua_call_media_status status) {
        mediaStatus = status;
        onCallMediaState(new OnCallMediaStateParam());
    }

    private void checkAlive() throws Exception {
        if (deleted || state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            throw new Exception("call is disconnected");
        }
    }

    private void checkConfirmed() throws Exception {
        checkAlive();
        if (state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) throw new Exception("call is not confirmed");
    }
}
