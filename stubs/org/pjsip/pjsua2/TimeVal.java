// Stand-in for the native pjsua2 library (not available here): a duration in seconds and milliseconds.
package org.pjsip.pjsua2;

public class TimeVal {
    private int sec, msec;

    public int getSec() { return sec; }

    public void setSec(int sec) { this.sec = sec; }

    public int getMsec() { return msec; }

    public void setMsec(int msec) { this.msec = msec; }
}
