/*
 * Acts as the app's hub. onCreate sets up the preferences, the main-thread handler and pjsua2,
 * then starts the tunnel watchdog and the settings request. Tunnel threads post replies to
 * mainHandler: handleMessage stores a settings reply through applySettings, registers the SIP
 * account, and shows balances and errors on the status line. pjsua2 events arrive through
 * SipListener and are moved to the UI thread before views or currentCall change. The static fields
 * are read by the tunnel and SIP classes, so onCreate must run before they are used.
 */
package com.pritelor.TpSmart;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.TimeVal;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

import app.proxy.Config;
import app.proxy.FallbackHandler;
import app.proxy.UsageTracker;
import util.logging.Logger;

/**
 * The launcher: a number field, a call button and one status line. It starts logging, pjsua2, the
 * signal tunnel watchdog and provisioning, applies the settings the tunnel brings back and hands
 * call events to CallActivity.
 */
public class MainActivity extends AppCompatActivity implements SipListener, Handler.Callback {

    /**
     * Static so that tunnel and SIP classes can reach the app without an activity reference. Set
     * in onCreate.
     */
    public static Context appContext;
    public static SharedPreferences appPrefs;
    /**
     * retryCount is stored as an int, not as text, so it must be read with getInt. setting() would
     * throw ClassCastException on it.
     */
    public static final String retryCountKey = "retryCount";
    public static Handler mainHandler;
    public static SipCall currentCall;
    /**
     * The connect duration of the last call that ended, set in onCallState.
     */
    public static TimeVal callDuration = new TimeVal();
    public static int adsStatus;
    public static boolean vpnRequired, ringingFlag, altPacketMode;

    /**
     * Created once by registerSip, then reused for every later registration and outgoing call.
     */
    static SipAccount account;
    /**
     * Keyed by buddy URI so that each buddy is subscribed only once. Entries are never removed
     * here.
     */
    static final Map<String, SipBuddy> buddies = new HashMap<String, SipBuddy>();

    boolean contactsAsked;
    TextView statusView;
    EditText numberField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Logging is set up first so that the error handlers below have a logger.
        AppInit.init();
        appContext = getApplicationContext();
        // appPrefs must be set before anything reads settings through setting(), including
        // ProvisioningWorker.start below.
        appPrefs = getSharedPreferences("settings", MODE_PRIVATE);
        // Bound to the main looper, so the replies that tunnel threads post are handled here on
        // the UI thread.
        mainHandler = new Handler(Looper.getMainLooper(), this);
        // The flag is static and outlives a destroyed activity, so each start clears it again.
        Config.stopRequested = false;
        statusView = (TextView) findViewById(R.id.status);
        numberField = (EditText) findViewById(R.id.number);
        findViewById(R.id.call_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                placeCall(numberField.getText().toString().trim());
            }
        });

        new PermissionHelper(this, 7, null).checkPermission();
        new PermissionHelper(this, 2, null).checkPermission();
        contactsAsked = true;

        // A SIP start failure is only logged. The watchdog and provisioning still start.
        try {
            SipRuntime.start(this);
        } catch (Exception e) {
            Logger.instance.error(e);
        }
        new SignalTunnelWatchdog(this).start();
        // Provisioning starts last. Its reply arrives later as message 11 and triggers SIP
        // registration.
        ProvisioningWorker.start();
    }

    @Override
    protected void onDestroy() {
        // Other threads see the stop through this shared flag. Nothing here waits for them.
        Config.stopRequested = true;
        super.onDestroy();
    }

    void placeCall(String number) {
        // An empty number does nothing. The click handler has already trimmed it.
        if (number.length() == 0) {
            return;
        }
        try {
            currentCall = new SipCall(account, -1);
            currentCall.makeCall("sip:" + number + "@" + setting("sipServer", "127.0.0.1"), new CallOpParam(true));
        } catch (Exception e) {
            Logger.instance.error(e);
        }
        // The call screen opens even when makeCall threw, after the error has been logged.
        startActivity(new Intent(this, CallActivity.class).putExtra("number", number));
    }

    @Override
    public boolean handleMessage(Message m) {
        // Cases not listed here return false, which leaves the message to the Handler's own
        // handling.
        switch (m.what) {
            case 0:
                statusView.setText(FallbackHandler.errorMessage);
                break;
            case 14:
                // Message 14 sends the last request packet to the next entry of proxyList. A false
                // result means the list is used up.
                if (!ProvisioningWorker.tryNextSipProxy(UsageTracker.lastPacket)) {
                    statusView.setText("No provisioning proxy left");
                }
                break;
            case 17:
                statusView.setText("Call limit reached");
                break;
            case Config.SETTINGS_REPLY:
                // The settings are stored first, so registerSip and sipUri read the new values.
                applySettings((String) m.obj);
                registerSip();
                statusView.setText("Registering " + sipUri());
                break;
            case Config.BALANCE_REPLY:
                statusView.setText("Balance: " + m.obj);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Stores each key=value line of a settings reply and copies the flags the app reads.
     */
    static void applySettings(String reply) {
        SharedPreferences.Editor editor = appPrefs.edit();
        // Lines are split on \n, and trim removes a trailing \r, so CRLF replies work too.
        // Example: "sipUser=100\nretryCount=3" stores the text 100 and the int 3.
        for (String line : reply.split("\n")) {
            int eq = line.indexOf('=');
            // Skips lines with no '=' and lines that start with one, since they have no key.
            if (eq <= 0) {
                continue;
            }
            String key = line.substring(0, eq).trim(), value = line.substring(eq + 1).trim();
            if (key.equals(retryCountKey)) {
                // A non-numeric retryCount throws NumberFormatException before commit, so none of
                // the reply is saved.
                editor.putInt(retryCountKey, Integer.parseInt(value));
            } else {
                editor.putString(key, value);
            }
        }
        // commit writes synchronously, so the flags below and later setting() calls see the whole
        // reply.
        editor.commit();
        // A flag is true only when its stored text is "true", in any case. A missing key reads as
        // false.
        vpnRequired = flag("vpnRequired");
        altPacketMode = flag("altPacketMode");
        // A non-numeric adsStatus or overheadType throws NumberFormatException out through
        // handleMessage.
        adsStatus = Integer.parseInt(setting("adsStatus", "0"));
        Config.directSend = flag("directSend");
        Config.rawMode = flag("rawMode");
        Config.watchdogEnabled = flag("watchdogEnabled");
        Config.audioChannelUpdate = flag("audioChannelUpdate");
        Config.skipOverhead = flag("skipOverhead");
        Config.balanceStopped = flag("balanceStopped");
        Config.overheadType = Integer.parseInt(setting("overheadType", "0"));
        FallbackHandler.preferHardCoded = flag("preferHardCoded");
    }

    /** A setting; every setting is text. */
    public static String setting(String key, String defaultValue) {
        // Throws ClassCastException when the key holds a value that is not a string, such as
        // retryCount.
        return appPrefs.getString(key, defaultValue);
    }

    static boolean flag(String key) {
        return Boolean.parseBoolean(setting(key, "false"));
    }

    static String sipUri() {
        return "sip:" + setting("sipUser", "") + "@" + setting("sipServer", "127.0.0.1");
    }

    /**
     * Creates the SIP account from the settings, or registers the existing one again, and
     * subscribes to each buddy of the buddies setting.
     */
    public static void registerSip() {
        try {
            // An existing account keeps the URI and credentials it was created with. A later
            // settings reply only renews its registration.
            if (account == null) {
                AccountConfig config = new AccountConfig();
                config.setIdUri(sipUri());
                config.getRegConfig().setRegistrarUri("sip:" + setting("sipServer", "127.0.0.1"));
                // The realm "*" lets this credential answer a challenge from any realm.
                config.getSipConfig().getAuthCreds().add(new AuthCredInfo("digest", "*",
                        setting("sipUser", ""), 0, setting("sipPassword", "")));
                account = new SipAccount();
                account.create(config);
            } else {
                account.setRegistration(true);
            }
            // Buddies come from a comma-separated list. Blank entries and URIs already subscribed
            // are skipped.
            for (String uri : setting("buddies", "").split(",")) {
                uri = uri.trim();
                if (uri.length() == 0 || buddies.containsKey(uri)) {
                    continue;
                }
                SipBuddy buddy = new SipBuddy();
                buddy.config = new BuddyConfig();
                buddy.config.setUri(uri);
                buddy.config.setSubscribe(true);
                // The buddy is created before it is stored, so a failure leaves its URI out of the
                // map and the next registerSip tries it again.
                buddy.create(account, buddy.config);
                buddies.put(uri, buddy);
            }
        } catch (Exception e) {
            Logger.instance.error(e);
        }
    }

    public static boolean isVpnActive(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, or no capabilities for it, counts as no VPN.
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    @Override
    public void onStatusError(final pjsip_status_code code, final String text, int accId) {
        // Views may only be changed on the UI thread, so the update is posted there.
        runOnUiThread(new Runnable() {
            public void run() {
                statusView.setText(code.swigValue() + " " + text);
            }
        });
    }

    /**
     * Hands the call's state to the call screen, opens it for a new incoming call, and keeps the
     * connect time of a call that ended. The current call is cleared on the main thread after the
     * caller of a hang-up has read it.
     */
    @Override
    public void onCallState(final SipCall call) {
        final CallInfo info;
        try {
            // If the call's info cannot be read, the event is dropped.
            info = call.getInfo();
        } catch (Exception e) {
            return;
        }
        // The handler is read once, so it cannot change between the null check and the send.
        Handler callScreen = CallActivity.activeCallHandler;
        if (callScreen != null) {
            // Message what 2 carries the CallInfo to the call screen. Without an open call screen,
            // this update is not delivered.
            Message.obtain(callScreen, 2, info).sendToTarget();
        }
        mainHandler.post(new Runnable() {
            public void run() {
                // The state comes from the snapshot taken above, not from the live call.
                if (info.getState() == pjsip_inv_state.PJSIP_INV_STATE_INCOMING) {
                    startActivity(new Intent(MainActivity.this, CallActivity.class));
                } else if (info.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                    callDuration = info.getConnectDuration();
                    // currentCall is cleared only while it is still this call, so a newer call set
                    // in the meantime stays current.
                    if (currentCall == call) {
                        currentCall = null;
                    }
                }
            }
        });
    }

    @Override
    public void onCallMediaState(SipCall call) {
    }

    @Override
    public void onBuddyState(final SipBuddy buddy) {
        runOnUiThread(new Runnable() {
            public void run() {
                statusView.setText(buddy.config.getUri() + ": " + buddy.getStatusText());
            }
        });
    }
}
