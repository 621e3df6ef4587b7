// Stand-in for the native pjsua2 library (not available here): the SIP part of an AccountConfig (credentials).
package org.pjsip.pjsua2;

public class AccountSipConfig {
    private final AuthCredInfoVector authCreds = new AuthCredInfoVector();

    public AuthCredInfoVector getAuthCreds() { return authCreds; }
}
