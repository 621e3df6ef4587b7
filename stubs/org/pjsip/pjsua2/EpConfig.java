// Stand-in for the native pjsua2 library (not available here): the endpoint's configuration (only its log part).
package org.pjsip.pjsua2;

public class EpConfig {
    private final LogConfig logConfig = new LogConfig();

    public LogConfig getLogConfig() { return logConfig; }
}
