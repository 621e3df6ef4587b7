// Stand-in for the native pjsua2 library (not available here): the SIP status codes the app uses.
package org.pjsip.pjsua2;

public enum pjsip_status_code {
    PJSIP_SC_RINGING(180),
    PJSIP_SC_OK(200),
    PJSIP_SC_FORBIDDEN(403),
    PJSIP_SC_DECLINE(603);

    private final int value;

    pjsip_status_code(int value) { this.value = value; }

    public int swigValue() { return value; }
}
