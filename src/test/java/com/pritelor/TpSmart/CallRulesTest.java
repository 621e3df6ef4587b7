/*
 * Covers edge rules of the call screen, permission prompts, buddy presence text, pjsua log
 * triggers and the ad banner on top of the shared host. Calls are driven through
 * MainActivity.currentCall and the account's incomingCall, and screens are built from the intents
 * the app starts. idle runs the main looper so that posted work lands before each assertion.
 * events records permission callbacks in order, and overHead is reset after each test because the
 * tick test changes it.
 */
package com.pritelor.TpSmart;

import static org.junit.Assert.*;
import static org.pjsip.pjsua2.pjsip_evsub_state.*;
import static org.pjsip.pjsua2.pjsua_buddy_status.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.SettingsTunnel;
import org.pjsip.pjsua2.pjsip_status_code;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.proxy.Config;
import app.proxy.ConnectionState;
import app.proxy.UsageTracker;

/** Rules of the call screen, permissions, presence, log triggers and ads, beyond the job paths. */
public class CallRulesTest extends AppTestBase {
    /**
     * Gets a 'g' for each onGranted and a 'd' for each onDenied, so its text shows how many
     * callbacks fired and in what order.
     */
    final StringBuilder events = new StringBuilder();
    final PermissionHelper.PermissionListener listener = new PermissionHelper.PermissionListener() {
        public void onGranted() { events.append('g'); }
        public void onDenied() { events.append('d'); }
    };

    @After
    public void resetOverhead() {
        SettingsTunnel.overHead = 0;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    CallActivity incoming(MainActivity main, String uri) {
        // incomingCall posts the screen start to the main looper, so idle must run before the
        // intent can be read.
        MainActivity.account.incomingCall(uri);
        idle();
        return openedCall(main);
    }

    /** Lets the default ringtone play. */
    void ringtoneCanPlay() {
        // Registers a 1000 ms clip with no preparation delay under the default ringtone URI,
        // giving the shadow player media it can play there.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** A second update before the answer keeps the one ringtone, and answering stops it. */
    @Test
    public void answerStopsTheRingtoneAfterASecondUpdate() throws Exception {
        ringtoneCanPlay();
        MainActivity main = startMain();
        CallActivity call = incoming(main, "sip:1001@127.0.0.1");
        // The first ringtone's player. The RINGING answer below must not start a second one, and
        // answering must stop this one.
        MediaPlayer first = call.ringtonePlayer;
        CallOpParam ringing = new CallOpParam();
        ringing.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
        MainActivity.currentCall.answer(ringing);
        idle();
        call.findViewById(R.id.call_incoming_receive).performClick();
        idle();
        assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(first).getState());
    }

    /** A screen destroyed without hangup stops its ringtone; one made again mid-call shows the running call. */
    @Test
    public void recreatedCallScreenStopsTheOldRingtoneAndShowsTheConnectedCall() throws Exception {
        ringtoneCanPlay();
        MainActivity main = startMain();
        MainActivity.account.incomingCall("sip:1001@127.0.0.1");
        idle();
        ActivityController<CallActivity> screen = Robolectric.buildActivity(CallActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        MediaPlayer ringtone = screen.get().ringtonePlayer;
        // recreate destroys the screen without a hangup before building a new one.
        screen.recreate();
        assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(ringtone).getState());
        screen.get().findViewById(R.id.call_incoming_receive).performClick();
        idle();
        // Recreated after answering, the new screen must pick up the running call, counting to
        // 00:01 with the in-call buttons shown.
        CallActivity again = screen.recreate().get();
        idleUntil(() -> text(again, R.id.call_duration).equals("00:01"));
        assertEquals(View.VISIBLE, again.findViewById(R.id.incall_buttons).getVisibility());
    }

    /** Without Bluetooth the call screen opens, and a Bluetooth tap leaves it off. */
    @Test
    public void callScreenWorksWithoutBluetooth() throws Exception {
        // Set before startMain so the app sees a device with no Bluetooth adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        CallActivity call = JobsTest.connectedCall(startMain());
        call.findViewById(R.id.bluetooth).performClick();
        assertFalse(call.bluetoothActive);
    }

    /** Rejecting an unknown caller shows its number as name, declines, logs type 3, reports no usage. */
    @Test
    public void rejectedUnknownCallerIsDeclinedAndLoggedWithoutUsage() throws Exception {
        MainActivity main = startMain();
        // 1002 is not among the stub contacts, so no name is found.
        CallActivity call = incoming(main, "sip:1002@127.0.0.1");
        idleUntil(() -> text(call, R.id.call_name).equals("1002"));
        assertEquals(View.GONE, call.findViewById(R.id.call_number).getVisibility());
        SipCall sipCall = MainActivity.currentCall;
        call.findViewById(R.id.call_incoming_hangup).performClick();
        // Rejecting sends DECLINE, the same code that hanging up a connected call sends in
        // JobsTest.
        assertEquals(pjsip_status_code.PJSIP_SC_DECLINE, sipCall.lastStatusCode);
        Cursor c = callLogs();
        assertTrue(c.moveToFirst());
        assertEquals("1002", c.getString(0));
        // Type 3 marks a rejected call, against 0 for an outgoing call and 1 for an answered one
        // in JobsTest.
        assertEquals(3, c.getInt(2));
        // The first byte of lastPacket stays 1; after a connected call it is 2.
        assertEquals(1, UsageTracker.lastPacket[0]);
    }

    /** A remote URI without '@' skips the rest of onCreate, so hanging up writes no call_logs row. */
    @Test
    public void uriWithoutAtLeavesNoLogRow() throws Exception {
        MainActivity main = startMain();
        CallActivity call = incoming(main, "sip:anonymous");
        // The status text is already set when the missing '@' ends onCreate, so it still shows.
        assertEquals("Incoming call..", text(call, R.id.call_status));
        call.findViewById(R.id.call_hangup).performClick();
        assertTrue(call.isFinishing());
        assertEquals(0, callLogs().getCount());
    }

    /** Durations show MM:SS, with an hours field from an hour up. */
    @Test
    public void formatDurationAddsHoursPastAnHour() {
        // 125 s is 2 min 5 s. 3725 s is 1 h 2 min 5 s, so the hours field appears.
        assertEquals("02:05", CallActivity.formatDuration(125));
        assertEquals("01:02:05", CallActivity.formatDuration(3725));
    }

    /** Answers a call, waits, and checks the shown count against the expected tick interval. */
    static void assertTickInterval(MainActivity main, long intervalMs) throws Exception {
        CallActivity call = JobsTest.dial(main, "1001");
        // Timing starts before the answer, so expected includes the delay before the first tick.
        // The window allows up to 1.6 fewer ticks but only 0.6 more.
        long t0 = System.nanoTime();
        MainActivity.currentCall.remoteAnswer();
        idleUntil(() -> text(call, R.id.call_status).equals("CONNECTED"));
        Thread.sleep(2500);
        idle();
        // Elapsed milliseconds over the interval: about 2600 ms at 500 ms gives an expected 5.2.
        double expected = (System.nanoTime() - t0) / 1e6 / intervalMs;
        String[] f = text(call, R.id.call_duration).split(":");
        // MM:SS turned back into a count, less one. With an expected 5.2 the check accepts 4 or 5,
        // anything between 3.6 and 5.8.
        int ticks = Integer.parseInt(f[0]) * 60 + Integer.parseInt(f[1]) - 1;
        call.findViewById(R.id.call_hangup).performClick();
        assertTrue(ticks + " ticks, expected ~" + expected, ticks > expected - 1.6 && ticks < expected + 0.6);
    }

    /** Tick interval: type 1 from the overhead, type 2 from pref_key_ratepermin, else 1 s when skipped. */
    @Test
    public void durationTickFollowsTheOverheadType() throws Exception {
        MainActivity main = startMain();
        // Type 1 with an overhead of 30 is expected to tick every 500 ms.
        SettingsTunnel.overHead = 30;
        Config.overheadType = 1;
        assertTickInterval(main, 500);
        // The overhead changes to 60 while the expected interval stays 500 ms, so under type 2 the
        // interval must follow pref_key_ratepermin.
        SettingsTunnel.overHead = 60;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("pref_key_ratepermin", 500).commit();
        Config.overheadType = 2;
        assertTickInterval(main, 500);
        SettingsTunnel.overHead = 30;
        Config.overheadType = 0;
        // With type 0 and skipOverhead set, the tick falls back to one second whatever the
        // overhead.
        Config.skipOverhead = true;
        assertTickInterval(main, 1000);
    }

    /** A held permission reports onGranted only; write contacts is asked for by itself after read contacts. */
    @Test
    public void heldPermissionIsGrantedAndWriteContactsIsAskedAfterReadContacts() throws Exception {
        MainActivity main = startMain();
        // Granted before the check, so helper 1 reports at once, with no dialog and no system
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        new PermissionHelper(main, 1, listener).checkPermission();
        assertEquals("g", events.toString());
        assertNull(ShadowDialog.getLatestDialog());
        // Request code 2 is still the one from startMain, which shows that helper 1 asked for
        // nothing.
        assertEquals(2, shadowOf(main).getLastRequestedPermission().requestCode);
        // Helper 3 asks the system directly with its own code 3, and events stays "g" because no
        // result has come back.
        new PermissionHelper(main, 3, listener).checkPermission();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(3, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals("g", events.toString());
    }

    /** With a rationale due, allow makes the system request with the code and deny reports onDenied. */
    @Test
    public void rationaleDialogRequestsOnAllowAndDeniesOnDeny() throws Exception {
        MainActivity main = startMain();
        // With a rationale due, checkPermission shows a dialog first and makes no request until a
        // button is pressed.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        PermissionHelper helper = new PermissionHelper(main, 1, listener);
        helper.checkPermission();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(2, shadowOf(main).getLastRequestedPermission().requestCode);
        dialog.findViewById(R.id.dialog_positive).performClick();
        PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        assertFalse(dialog.isShowing());
        // A second check on the same helper shows a new dialog, and its deny button reports
        // onDenied.
        helper.checkPermission();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_negative).performClick();
        assertEquals("d", events.toString());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // Code 8 maps to the camera permission, whose dialog title is checked.
        new PermissionHelper(main, 8, listener).checkPermission();
        assertEquals("Allow camera access", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString());
    }

    /** Status text: custom online text, Offline, Unknown, "" unsubscribed, "?" unreadable. */
    @Test
    public void buddyStatusTextFollowsSubscriptionAndPresence() throws Exception {
        startMain();
        SipBuddy buddy = MainActivity.buddies.get("sip:1001@127.0.0.1");
        // Empty before any presence event arrives.
        assertEquals("", buddy.getStatusText());
        buddy.presence(PJSIP_EVSUB_STATE_ACTIVE, PJSUA_BUDDY_STATUS_ONLINE, "In a meeting");
        assertEquals("In a meeting", buddy.getStatusText());
        buddy.presence(PJSIP_EVSUB_STATE_ACTIVE, PJSUA_BUDDY_STATUS_OFFLINE, "In a meeting");
        assertEquals("Offline", buddy.getStatusText());
        buddy.presence(PJSIP_EVSUB_STATE_ACTIVE, PJSUA_BUDDY_STATUS_UNKNOWN, "");
        assertEquals("Unknown", buddy.getStatusText());
        buddy.presence(PJSIP_EVSUB_STATE_TERMINATED, PJSUA_BUDDY_STATUS_ONLINE, "x");
        assertEquals("", buddy.getStatusText());
        assertEquals("?", new SipBuddy().getStatusText());
    }

    /** Log triggers: kept ringing flag, call limit re-armed by an ended call, no reconnect without connection. */
    @Test
    public void logTriggersRespectTheirGuards() throws Exception {
        MainActivity main = startMain();
        // With audioChannelUpdate set, the line must leave ringingFlag alone; JobsTest shows the
        // default clearing it.
        Config.audioChannelUpdate = true;
        MainActivity.ringingFlag = true;
        JobsTest.log("Audio channel update");
        assertTrue(MainActivity.ringingFlag);

        String before = text(main, R.id.status);
        // With callEnded false the limit line is ignored until a call ends, as the remote hangup
        // below does.
        CallActivity.callEnded = false;
        JobsTest.log("STATUS_CALL_LIMIT_REACHED");
        idle();
        assertEquals(before, text(main, R.id.status));
        CallActivity call = JobsTest.dial(main, "1001");
        MainActivity.currentCall.remoteHangup();
        idleUntil(call::isFinishing);
        JobsTest.log("STATUS_CALL_LIMIT_REACHED");
        idle();
        assertEquals("Call limit reached", text(main, R.id.status));

        ConnectionState saved = ConnectionState.connection;
        // There is no connection to rebuild, so the line must not bring the signal tunnel back up.
        ConnectionState.connection = null;
        SettingsTunnel.signalTunnelUp = false;
        JobsTest.log("Signal not created");
        // Restored before the assertion, so a failure cannot leave the static null for later
        // tests.
        ConnectionState.connection = saved;
        assertFalse(SettingsTunnel.signalTunnelUp);
    }

    /** The banner stays hidden when adsStatus is 0, and under an active VPN. */
    @Test
    public void bannerHiddenWithAdsOffOrUnderVpn() throws Exception {
        // Served before startMain so that provisioning brings adsStatus 0.
        serve("sipUser=1000\nadsStatus=0\n");
        MainActivity main = startMain();
        assertEquals(View.GONE, JobsTest.dial(main, "1001").findViewById(R.id.adView1).getVisibility());
        // Turning ads back on is not enough by itself: an active VPN keeps the banner hidden.
        MainActivity.adsStatus = 1;
        JobsTest.vpnActive(app);
        assertEquals(View.GONE, JobsTest.dial(main, "1001").findViewById(R.id.adView1).getVisibility());
    }
}
