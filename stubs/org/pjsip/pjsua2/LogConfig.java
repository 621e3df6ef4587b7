// Stand-in for the native pjsua2 library (not available here): the log writer and level of an EpConfig.
package org.pjsip.pjsua2;

public class LogConfig {
    LogWriter writer;
    long level = 5; // stored only; every line is delivered

    public void setWriter(LogWriter writer) { this.writer = writer; }

    public void setLevel(long level) { this.level = level; }
}
