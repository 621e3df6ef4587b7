// Stand-in for the native pjsua2 library (not available here): an account's identity, registrar and credentials.
package org.pjsip.pjsua2;

public class AccountConfig {
    private String idUri;
    private final AccountRegConfig regConfig = new AccountRegConfig();
    private final AccountSipConfig sipConfig = new AccountSipConfig();

    public String getIdUri() { return idUri; }

    public void setIdUri(String idUri) { this.idUri = idUri; }

    public AccountRegConfig getRegConfig() { return regConfig; }

    public AccountSipConfig getSipConfig() { return sipConfig; }
}
