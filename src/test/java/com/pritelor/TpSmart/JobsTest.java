/*
 * Walks each user-facing job from a real MainActivity start against the stub tunnel server. This
 * covers provisioning and its fallbacks, registration, dialing, answering, in-call controls, call
 * logging, balance, presence, logging, ads and the call wake lock. The static helpers are shared
 * with CallRulesTest: log feeds a line through the SIP endpoint so the app's log triggers react,
 * dial and connectedCall open and connect an outgoing call, and vpnActive marks the active network
 * as a VPN.
 */
package com.pritelor.TpSmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.pjsip.pjsua2.AudDevManager;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.SettingsTunnel;
import org.pjsip.pjsua2.pjsip_evsub_state;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsua_buddy_status;
import org.pjsip.pjsua2.pjsua_call_media_status;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPowerManager;

import com.google.android.gms.ads.InterstitialAd;

import app.proxy.LogBuffer;
import app.proxy.UsageTracker;
import util.logging.LogMessage;
import util.logging.Logger;

/** One test for each job the app offers, each reached from the app's start. */
public class JobsTest extends AppTestBase {

    static void log(String line) {
        // Writes at level 3 under the sender pjsua; the app's log triggers react to the text.
        SipRuntime.endpoint.utilLogWrite(3, "pjsua", line);
    }

    /** Types a number on the main screen and presses call: the call screen it opens. */
    static CallActivity dial(MainActivity main, String number) {
        ((EditText) main.findViewById(R.id.number)).setText(number);
        // The press places the call and starts the call screen, which openedCall builds from that
        // intent.
        main.findViewById(R.id.call_button).performClick();
        return openedCall(main);
    }

    static CallActivity connectedCall(MainActivity main) {
        CallActivity call = dial(main, "1001");
        // Simulates the far end answering; the wait lets the state change reach the screen.
        MainActivity.currentCall.remoteAnswer();
        idleUntil(() -> text(call, R.id.call_status).equals("CONNECTED"));
        return call;
    }

    @Test
    public void startSetsUpLoggingPermissionsSipAndProvisioning() throws Exception {
        MainActivity main = startMain();
        // After start the installed logger is AndroidLogger, the last permission asked for is
        // READ_CONTACTS, and the phone and record-audio request is flagged in its own preferences.
        assertTrue(Logger.instance instanceof AndroidLogger);
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(main.getSharedPreferences("permission_preferences", 0).getBoolean("permission_phone_write_record_audio", false));
        log("started");
        // A pjsua line must land in LogBuffer, which shows that the endpoint's log output feeds
        // it.
        assertTrue(LogBuffer.messages.contains("started"));
        assertEquals("Registering sip:1000@127.0.0.1", text(main, R.id.status));
    }

    @Test
    public void provisioningStoresAndAppliesTheSettings() throws Exception {
        MainActivity main = startMain();
        // retryCount=1 from the served settings is stored as an int preference.
        assertEquals(1, MainActivity.appPrefs.getInt(MainActivity.retryCountKey, 0));
        assertEquals("sip:1000@127.0.0.1", MainActivity.account.getInfo().getUri());
        assertEquals(1, MainActivity.adsStatus);
        assertTrue(MainActivity.buddies.containsKey("sip:1001@127.0.0.1"));
    }

    @Test
    public void deadProvisioningHostHandsOnThroughTheRoutesToTheProxyList() throws Exception {
        int dead = freePort();
        // Provisioning on the dead port fails, so the app must walk proxyList. Nothing listens on
        // the first entry, and the second reaches the tunnel server.
        prefs("provPort", "" + dead, "proxyList", "127.0.0.2:" + dead + ",127.0.0.1:" + port);
        MainActivity main = startMain();
        // The address that worked is kept as savedDnsAddress, and proxyIndex is expected to end at
        // 2.
        assertEquals("127.0.0.1", MainActivity.appPrefs.getString("savedDnsAddress", null));
        assertEquals(2, ProvisioningWorker.proxyIndex);
        idleUntil(() -> text(main, R.id.status).startsWith("Registering"));
    }

    @Test
    public void signalNotCreatedReprovisionsRebuildsTheTunnelAndRegisters() throws Exception {
        startMain();
        // The next provisioning answer carries sipUser 2000, which proves that a new round ran.
        serve("sipServer=127.0.0.1\nsipUser=2000\n");
        SettingsTunnel.signalTunnelUp = false;
        log("Signal not created");
        // Checked without idling, so the tunnel is rebuilt inside the log call itself; the new
        // user appears only after the posted work runs.
        assertTrue(SettingsTunnel.signalTunnelUp);
        idleUntil(() -> "2000".equals(MainActivity.appPrefs.getString("sipUser", null)));
    }

    @Test
    public void balanceArrivesAfterACallThatConnected() throws Exception {
        MainActivity main = startMain();
        CallActivity call = connectedCall(main);
        Thread.sleep(5);
        call.findViewById(R.id.call_hangup).performClick();
        idleUntil(() -> text(main, R.id.status).equals("Balance: 12.50"));
    }

    @Test
    public void outgoingCallFollowsItsStateAndCountsItsDuration() throws Exception {
        MainActivity main = startMain();
        CallActivity call = dial(main, "1001");
        // The typed number travels as the intent extra, and the SIP URI adds the served sipServer.
        assertEquals("1001", call.getIntent().getStringExtra("number"));
        assertEquals("sip:1001@127.0.0.1", MainActivity.currentCall.getInfo().getRemoteUri());
        // remoteRinging and remoteAnswer drive the call state from the far side, and each change
        // reaches the screen through the looper.
        MainActivity.currentCall.remoteRinging();
        idleUntil(() -> text(call, R.id.call_status).equals("PROGRESS..."));
        MainActivity.currentCall.remoteAnswer();
        idleUntil(() -> text(call, R.id.call_duration).equals("00:01"));
        assertEquals("CONNECTED", text(call, R.id.call_status));
    }

    @Test
    public void incomingCallShowsTheContactAndIsAnswered() throws Exception {
        MainActivity main = startMain();
        MainActivity.account.incomingCall("sip:1001@127.0.0.1");
        // Set synchronously by incomingCall, before the main looper runs.
        assertTrue(MainActivity.ringingFlag);
        shadowOf(main.getMainLooper()).idle();
        CallActivity call = openedCall(main);
        assertEquals("Incoming call..", text(call, R.id.call_status));
        // The name comes from the stub contacts provider and arrives later, hence the wait.
        idleUntil(() -> text(call, R.id.call_name).equals("Alice"));
        assertEquals("1001", text(call, R.id.call_number));
        call.findViewById(R.id.call_incoming_receive).performClick();
        shadowOf(main.getMainLooper()).idle();
        assertEquals("CONNECTED", text(call, R.id.call_status));
        call.findViewById(R.id.call_hangup).performClick();
        Cursor c = callLogs();
        assertTrue(c.moveToFirst());
        // Type 1 for an answered incoming call.
        assertEquals(1, c.getInt(2));
    }

    @Test
    public void inCallControlsDriveAudioTheCallAndBluetooth() throws Exception {
        MainActivity main = startMain();
        CallActivity call = connectedCall(main);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        call.findViewById(R.id.speaker).performClick();
        call.findViewById(R.id.mic).performClick();
        // Both toggles act directly on the system AudioManager.
        assertTrue(audio.isSpeakerphoneOn() && audio.isMicrophoneMute());
        // Pressing hold twice gives local hold, then active again.
        call.findViewById(R.id.hold).performClick();
        assertEquals(pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD, MainActivity.currentCall.getInfo().getMedia().get(0).getStatus());
        call.findViewById(R.id.hold).performClick();
        assertEquals(pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE, MainActivity.currentCall.getInfo().getMedia().get(0).getStatus());
        call.findViewById(R.id.dtmf_dialpad_button).performClick();
        assertEquals(View.VISIBLE, call.findViewById(R.id.dialpad_view).getVisibility());
        call.findViewById(R.id.five).performClick();
        // The digit goes both to the call's DTMF buffer and to the digits on screen.
        assertEquals("5", MainActivity.currentCall.dtmfDigits.toString());
        assertEquals("5", text(call, R.id.digits));
        call.findViewById(R.id.bluetooth).performClick();
        // With an adapter present, the tap asks the system to enable Bluetooth.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(call).getNextStartedActivity().getAction());
    }

    @Test
    public void hangUpLogsTheCallAndClosesTheScreen() throws Exception {
        MainActivity main = startMain();
        CallActivity call = connectedCall(main);
        SipCall sipCall = MainActivity.currentCall;
        call.findViewById(R.id.call_hangup).performClick();
        // A local hangup sends DECLINE even on a connected call.
        assertEquals(pjsip_status_code.PJSIP_SC_DECLINE, sipCall.lastStatusCode);
        assertTrue(call.isFinishing());
        Cursor c = callLogs();
        assertTrue(c.moveToFirst());
        assertEquals("1001", c.getString(0));
        assertEquals(0, c.getInt(2));
        // Type 0 marks this outgoing call, and the duration is stored as its MM:SS text.
        assertEquals("00:01", c.getString(3));
        assertEquals(2, UsageTracker.lastPacket[0]);

        CallActivity second = connectedCall(main);
        // A far-side hangup must show the disconnect text before the screen finishes on its own.
        MainActivity.currentCall.remoteHangup();
        idleUntil(() -> text(second, R.id.call_status).equals("Call disconnected"));
        idleUntil(second::isFinishing);
    }

    @Test
    public void missedCallLineWritesARowWithTheContactsName() throws Exception {
        startMain();
        // The missed-call line takes its number from SettingsTunnel.userName, which the stub
        // contacts resolve to a name.
        SettingsTunnel.userName = "1001";
        log("Adding Missed Call Number");
        Cursor c = callLogs();
        assertTrue(c.moveToFirst());
        assertEquals("Alice", c.getString(1));
        // Type 2 marks a missed call.
        assertEquals(2, c.getInt(2));
    }

    @Test
    public void callLimitIsShownOnceAfterACallEnded() throws Exception {
        MainActivity main = startMain();
        // setUp leaves callEnded true, so the first limit line is shown.
        log("STATUS_CALL_LIMIT_REACHED");
        shadowOf(main.getMainLooper()).idle();
        assertEquals("Call limit reached", text(main, R.id.status));
        main.statusView.setText("");
        // Repeated with no call ending in between, the line changes nothing.
        log("STATUS_CALL_LIMIT_REACHED");
        shadowOf(main.getMainLooper()).idle();
        assertEquals("", text(main, R.id.status));
        MainActivity.ringingFlag = true;
        // audioChannelUpdate is false from setUp, so this line clears ringingFlag; CallRulesTest
        // checks the opposite case.
        log("Audio channel update");
        assertFalse(MainActivity.ringingFlag);
    }

    static void vpnActive(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // Capabilities with a VPN transport, set on the active network, make the app see a VPN in
        // use.
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @Test
    public void watchdogDestroysTheSignalTunnelUnderARequiredVpn() throws Exception {
        // vpnRequired and watchdogEnabled come from the served settings, and the VPN is marked
        // active before startMain.
        serve("sipUser=1000\nvpnRequired=true\nwatchdogEnabled=true\n");
        vpnActive(app);
        startMain();
        // The watchdog takes the signal tunnel down, so the wait ends once signalTunnelUp turns
        // false.
        idleUntil(() -> !SettingsTunnel.signalTunnelUp);
    }

    @Test
    public void permissionAskedBeforeOffersTheAppSettingsPage() throws Exception {
        MainActivity main = startMain();
        // Code 7 with no listener: the dialog's allow button opens the app's details settings page
        // instead of making a system request.
        new PermissionHelper(main, 7, null).checkPermission();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_positive).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The data URI names the app's own package.
        assertEquals("package:com.pritelor.TpSmart", intent.getDataString());
    }

    @Test
    public void buddysPresenceChangeIsShown() throws Exception {
        MainActivity main = startMain();
        MainActivity.buddies.get("sip:1001@127.0.0.1").presence(pjsip_evsub_state.PJSIP_EVSUB_STATE_ACTIVE,
                pjsua_buddy_status.PJSUA_BUDDY_STATUS_ONLINE, "");
        // The presence change appears on the main status line as the URI followed by the status.
        assertEquals("sip:1001@127.0.0.1: Online", text(main, R.id.status));
    }

    @Test
    public void answeredCallsAudioIsBridgedToTheSoundDevice() throws Exception {
        MainActivity main = startMain();
        connectedCall(main);
        AudioMedia media = (AudioMedia) MainActivity.currentCall.getMedia(0);
        AudDevManager dev = SipRuntime.endpoint.audDevManager();
        // Audio is bridged both ways: from the capture device to the call media, and from the call
        // media to the playback device.
        assertTrue(dev.getCaptureDevMedia().sinks.contains(media));
        assertTrue(media.sinks.contains(dev.getPlaybackDevMedia()));
    }

    @Test
    public void loggerWritesLogcatAndTheBufferPerLevel() throws Exception {
        startMain();
        Logger.instance.debug("debug line");
        Logger.instance.info("info line");
        assertTrue(LogBuffer.messages.contains("debug line") && LogBuffer.messages.contains("info line"));
        // Fatal entries carry the throwable's stack trace, cause chain included, into the buffer
        // text.
        new AndroidLogger().writeFatal(new LogMessage("t", "fatal line", new IllegalStateException("bad", new IOException("root"))));
        assertTrue(LogBuffer.messages.stream().map(String::valueOf).anyMatch(m -> m.startsWith("fatal line")
                && m.contains("IllegalStateException: bad") && m.contains("Caused by: java.io.IOException: root")));
        boolean debugInLogcat = false, infoInLogcat = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The test expects the debug line in logcat at ERROR level and the info line absent
            // from logcat.
            debugInLogcat |= item.msg.equals("debug line") && item.type == Log.ERROR;
            infoInLogcat |= item.msg.equals("info line");
        }
        assertTrue(debugInLogcat);
        assertFalse(infoInLogcat);
    }

    @Test
    public void bannerShowsAndHangUpAsksForAnInterstitial() throws Exception {
        // adsStatus 2 from the served settings shows the banner during a call.
        serve("sipUser=1000\nadsStatus=2\n");
        MainActivity main = startMain();
        CallActivity call = connectedCall(main);
        assertEquals(View.VISIBLE, call.findViewById(R.id.adView1).getVisibility());
        int before = InterstitialAd.loadRequests;
        call.findViewById(R.id.call_hangup).performClick();
        // The hangup asks for exactly one interstitial load.
        assertEquals(before + 1, InterstitialAd.loadRequests);
    }

    @Test
    public void callScreenHoldsAPartialWakeLockThroughTheService() throws Exception {
        MainActivity main = startMain();
        CallActivity call = dial(main, "1001");
        shadowOf(call.getMainLooper()).idle();
        // Opening the call screen binds to the wake service once, and the lock it holds must carry
        // the call tag.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals("TpSmart:call", shadowOf(lock).getTag());
    }
}
