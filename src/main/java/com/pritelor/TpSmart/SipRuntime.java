/*
 * Starts the pjsua2 library once per process and remembers which screen receives its events.
 */
package com.pritelor.TpSmart;

import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;

/**
 * The pjsua2 endpoint and the screen that hears its events, shared by the SIP classes.
 */
class SipRuntime {
    static Endpoint endpoint;
    static SipListener listener;
    // Held here so the log writer outlives the endpoint's config.
    static SipLogWriter logWriter;

    static void start(SipListener sipListener) throws Exception {
        // The listener is replaced on every call, so a recreated activity still gets events while
        // the endpoint is reused.
        listener = sipListener;
        if (endpoint != null) {
            return;
        }
        endpoint = new Endpoint();
        // pjsua2 needs libCreate, libInit and libStart in this order. libInit takes the log writer
        // and the log level.
        endpoint.libCreate();
        EpConfig config = new EpConfig();
        logWriter = new SipLogWriter();
        config.getLogConfig().setWriter(logWriter);
        config.getLogConfig().setLevel(4);
        endpoint.libInit(config);
        endpoint.libStart();
    }
}
