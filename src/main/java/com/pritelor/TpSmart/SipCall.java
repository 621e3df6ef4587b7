/*
 * SIP call that reports each state change to the SipRuntime listener, and connects the audio
 * device to the call whenever its media becomes usable. onCallState frees the call object once the
 * call is disconnected. onCallMediaState links the capture device to each usable audio stream, and
 * that stream to the playback device. Failures in both methods are ignored, so a callback never
 * throws back into the SIP stack.
 */
package com.pritelor.TpSmart;

import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsua_call_media_status;

class SipCall extends Call {
    public SipCall(SipAccount acc, int call_id) {
        super(acc, call_id);
    }

    @Override
    public void onCallState(OnCallStateParam prm) {
        // The listener is notified before the disconnect check, so it still gets a live object for
        // the final state.
        SipRuntime.listener.onCallState(this);
        try {
            CallInfo ci = getInfo();
            if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                // After delete this object must not be used again. Any failure here is ignored.
                this.delete();
            }
        } catch (Exception e) { }
    }

    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {
        CallInfo ci;
        try {
            ci = getInfo();
        } catch (Exception e) {
            // Without call info there is no media list to walk, so nothing is connected.
            return;
        }

        CallMediaInfoVector cmiv = ci.getMedia();

        // Connect the sound device(s) to the call
        for (int i = 0; i < cmiv.size(); i++) {
            CallMediaInfo cmi = cmiv.get(i);
            // Remote hold counts as usable too, so audio stays connected while the other side
            // holds the call.
            if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO &&
                    (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE ||
                            cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD))
            {
                // connect ports
                AudioMedia am = AudioMedia.typecastFromMedia(getMedia(i));
                try {
                    // Two transmissions make full duplex: microphone into the call, and call into
                    // the speaker. An exception skips the rest of this stream only.
                    SipRuntime.endpoint.audDevManager().getCaptureDevMedia().startTransmit(am);
                    am.startTransmit(SipRuntime.endpoint.audDevManager().getPlaybackDevMedia());
                } catch (Exception e) { }
            }
        }
    }
}
