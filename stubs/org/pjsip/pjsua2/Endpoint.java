// Stand-in for the native pjsua2 library (not available here): the library instance; utilLogWrite goes to the configured log writer.
package org.pjsip.pjsua2;

public class Endpoint {
    private final AudDevManager audDevManager = new AudDevManager();
    private boolean created;
    private EpConfig config;

    public void libCreate() throws Exception {
        if (created) throw new Exception("library already created");
        created = true;
    }

    public void libInit(EpConfig config) throws Exception {
        if (!created) throw new Exception("libCreate not called");
        this.config = config;
    }

    /**
     * Only checks that libInit ran; pjsua2's libStart also starts the library running.
     */
    public void libStart() throws Exception {
        if (config == null) throw new Exception("libInit not called");
    }

    public AudDevManager audDevManager() { return audDevManager; }

    public void utilLogWrite(int level, String sender, String msg) {
        if (config == null) return;
        LogConfig lc = config.getLogConfig();
        if (lc.writer == null) return;
        LogEntry entry = new LogEntry();
        entry.setLevel(level);
        entry.setMsg(msg);
        lc.writer.write(entry);
    }
}
