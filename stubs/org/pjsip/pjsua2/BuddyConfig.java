// Stand-in for the native pjsua2 library (not available here): a buddy's URI and whether to subscribe to its presence.
package org.pjsip.pjsua2;

public class BuddyConfig {
    private String uri;
    boolean subscribe;

    public String getUri() { return uri; }

    public void setUri(String uri) { this.uri = uri; }

    public void setSubscribe(boolean subscribe) { this.subscribe = subscribe; }
}
