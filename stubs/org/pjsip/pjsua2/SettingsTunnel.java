// Stand-in for the native pjsua2 library (not available here): the signal tunnel controls the maker added to it.
package org.pjsip.pjsua2;

public class SettingsTunnel {
    public static volatile boolean signalTunnelUp = true;
    // Set by the far end.
    public static volatile String userName;
    public static volatile long overHead = 0;

    public static void destroySignalTunnel() { signalTunnelUp = false; }

    public static void createSignalTunnelAgain() { signalTunnelUp = true; }

    public static String getUserName() { return userName; }

    public static long getOverHead() { return overHead; }
}
