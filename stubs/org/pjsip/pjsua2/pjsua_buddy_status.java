// Stand-in for the native pjsua2 library (not available here): a buddy's online status.
package org.pjsip.pjsua2;

public enum pjsua_buddy_status {
    PJSUA_BUDDY_STATUS_UNKNOWN(0),
    PJSUA_BUDDY_STATUS_ONLINE(1),
    PJSUA_BUDDY_STATUS_OFFLINE(2);

    private final int value;

    pjsua_buddy_status(int value) { this.value = value; }

    public int swigValue() { return value; }
}
