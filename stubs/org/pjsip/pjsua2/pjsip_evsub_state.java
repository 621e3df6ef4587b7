// Stand-in for the native pjsua2 library (not available here): the states of a presence subscription.
package org.pjsip.pjsua2;

public enum pjsip_evsub_state {
    PJSIP_EVSUB_STATE_NULL(0),
    PJSIP_EVSUB_STATE_SENT(1),
    PJSIP_EVSUB_STATE_ACCEPTED(2),
    PJSIP_EVSUB_STATE_PENDING(3),
    PJSIP_EVSUB_STATE_ACTIVE(4),
    /**
     * pjsua2 also defines PJSIP_EVSUB_STATE_UNKNOWN, absent here.
     */
    PJSIP_EVSUB_STATE_TERMINATED(5);

    private final int value;

    pjsip_evsub_state(int value) { this.value = value; }

    public int swigValue() { return value; }
}
