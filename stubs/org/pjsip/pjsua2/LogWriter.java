// Stand-in for the native pjsua2 library (not available here): receives the library's log lines.
package org.pjsip.pjsua2;

public abstract class LogWriter {
    public abstract void write(LogEntry entry);
}
