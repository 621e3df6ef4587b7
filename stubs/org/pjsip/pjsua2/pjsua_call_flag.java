// Stand-in for the native pjsua2 library (not available here): call setting flags (bit values).
package org.pjsip.pjsua2;

public enum pjsua_call_flag {
    PJSUA_CALL_UNHOLD(1);

    private final int value;

    pjsua_call_flag(int value) { this.value = value; }

    public int swigValue() { return value; }
}
