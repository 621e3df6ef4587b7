// Stand-in for the native pjsua2 library (not available here): the registration part of an AccountConfig.
package org.pjsip.pjsua2;

public class AccountRegConfig {
    private String registrarUri;

    public String getRegistrarUri() { return registrarUri; }

    public void setRegistrarUri(String registrarUri) { this.registrarUri = registrarUri; }
}
