// Stand-in for the native pjsua2 library (not available here): a snapshot of an account's state.
package org.pjsip.pjsua2;

public class AccountInfo {
    private final String uri;
    private final boolean regIsActive;

    AccountInfo(String uri, boolean regIsActive) {
        this.uri = uri;
        this.regIsActive = regIsActive;
    }

    public String getUri() { return uri; }

    public boolean getRegIsActive() { return regIsActive; }
}
