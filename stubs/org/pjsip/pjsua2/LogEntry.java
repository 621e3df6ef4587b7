// Stand-in for the native pjsua2 library (not available here): one log line handed to a LogWriter.
package org.pjsip.pjsua2;

public class LogEntry {
    private int level;
    private String msg;

    public LogEntry() { }

    public int getLevel() { return level; }

    public void setLevel(int level) { this.level = level; }

    public String getMsg() { return msg; }

    public void setMsg(String msg) { this.msg = msg; }
}
