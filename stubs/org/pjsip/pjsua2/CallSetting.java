// Stand-in for the native pjsua2 library (not available here): call flags of a CallOpParam.
package org.pjsip.pjsua2;

public class CallSetting {
    private long flag;

    public long getFlag() { return flag; }

    public void setFlag(long flag) { this.flag = flag; }
}
