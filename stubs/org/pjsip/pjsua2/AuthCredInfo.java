// Stand-in for the native pjsua2 library (not available here): one login credential.
package org.pjsip.pjsua2;

/**
 * Keeps the five constructor arguments unchanged and returns each through its getter.
 */
public class AuthCredInfo {
    private final String scheme, realm, username, data;
    private final int dataType;

    public AuthCredInfo(String scheme, String realm, String username, int dataType, String data) {
        this.scheme = scheme;
        this.realm = realm;
        this.username = username;
        this.dataType = dataType;
        this.data = data;
    }

    public String getScheme() { return scheme; }

    public String getRealm() { return realm; }

    public String getUsername() { return username; }

    public int getDataType() { return dataType; }

    public String getData() { return data; }
}
