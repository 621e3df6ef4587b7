/*
 * Base for the app's Robolectric tests. Each test gets a fresh tunnel server whose settings and
 * balance files live in a temporary folder, and preferences that point all three ports at it.
 * setUpHost resets the statics before starting the server, because startMain runs provisioning
 * against it. stopHost stops the server and waits for any balance task to wind down. The helpers
 * poll the main looper, write preferences and read the call log.
 */
package com.pritelor.TpSmart;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.SettingsTunnel;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.proxy.Config;
import app.proxy.FallbackHandler;
import tunnel.TunnelServer;
import com.pritelor.TpSmart.utils.WakeNotificationService;

/**
 * The host's part for the tests: a stub tunnel server on a free port of 127.0.0.1 that the
 * settings point at, the device's contacts (one contact, 1001 "Alice"), and the system's service
 * binding. Statics that outlive a test are set back first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    TunnelServer server;
    File settings;
    protected int port;

    /**
     * Answers every query with the requested columns and adds a row only when the URI's last
     * segment is 1001, so any other number looks up as unknown.
     */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(projection);
            // The row has six values, so the projection must name six columns or MatrixCursor
            // rejects the row.
            if (uri.getLastPathSegment().equals("1001")) c.addRow(new Object[] {1, "k", "Alice", "1001", null, null});
            return c;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MainActivity.account = null;
        MainActivity.buddies.clear();
        MainActivity.currentCall = null;
        MainActivity.adsStatus = 0;
        MainActivity.vpnRequired = MainActivity.ringingFlag = MainActivity.altPacketMode = false;
        CallActivity.activeCallHandler = null;
        CallActivity.callEnded = true;
        Config.directSend = Config.rawMode = Config.watchdogEnabled = Config.audioChannelUpdate = false;
        Config.skipOverhead = Config.balanceStopped = false;
        Config.overheadType = 0;
        FallbackHandler.balanceState = FallbackHandler.balanceReset = 0;
        FallbackHandler.permissionDenied = FallbackHandler.preferHardCoded = false;
        // Starts with the signal tunnel marked up; tests that watch it go down or come back rely
        // on this.
        SettingsTunnel.signalTunnelUp = true;
        port = freePort();
        // Baseline that every test sees: sipUser 1000 and retryCount 1, which tests expect as the
        // values after startMain.
        settings = file("sipServer=127.0.0.1\nsipUser=1000\nbuddies=sip:1001@127.0.0.1\nadsStatus=1\nretryCount=1\n");
        // The second file holds the balance data that tests read back as 12.50 for user 1000.
        server = new TunnelServer(port, settings, file("1000=12.50\n"));
        server.start();
        // Provisioning, balance and signal traffic all go to the one stub server unless a test
        // overrides a port.
        prefs("provPort", "" + port, "balancePort", "" + port, "signalPort", "" + port);
        // Registered under the contacts authority so the app's contact lookups reach the stub.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        WakeNotificationService service = Robolectric.setupService(WakeNotificationService.class);
        // Binding to the service from the app now yields its binder, which the wake-lock test
        // depends on.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WakeNotificationService.class), service.onBind(null));
    }

    @After
    public void stopHost() {
        server.stop();
        Config.balanceStopped = true;
        // A balance task still sleeping between rounds ends at its next round.
        idleUntil(() -> FallbackHandler.balanceState == 0);
    }

    /**
     * Each file is new, and the TemporaryFolder rule deletes it after the test.
     */
    File file(String text) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    /** The settings file the tunnel server answers with. */
    protected void serve(String settingsText) throws Exception {
        // Overwrites the file in place, so the server's next provisioning answer carries the new
        // text.
        Files.write(settings.toPath(), settingsText.getBytes());
    }

    /**
     * Takes key and value pairs and stores every value as a string; an odd count throws on the
     * last key. commit writes synchronously, before the app reads the values.
     */
    protected void prefs(String... keyValues) {
        android.content.SharedPreferences.Editor e = app.getSharedPreferences("settings", 0).edit();
        for (int i = 0; i < keyValues.length; i += 2) e.putString(keyValues[i], keyValues[i + 1]);
        e.commit();
    }

    /**
     * The socket closes on return, so nothing listens on the port afterwards. Tests use it both
     * for new servers and as a dead address.
     */
    protected static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Each of up to 600 rounds advances the looper clock 25 ms, checks the condition, then sleeps
     * 25 ms of real time for background threads, about 15 s before failing. An interrupt returns
     * without failing.
     */
    protected static void idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return;
            }
        }
        fail("timed out");
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** MainActivity as the launcher starts it, once provisioning has registered the account. */
    protected MainActivity startMain() {
        // setup runs create, start and resume; the wait then covers provisioning and account
        // registration.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> MainActivity.account != null);
        return main;
    }

    /** The CallActivity that the app asked to open. */
    static CallActivity openedCall(Activity from) {
        // Builds the screen from the next intent the activity started; each call consumes one
        // intent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(CallActivity.class, intent).setup().get();
    }

    /**
     * Tests read the columns by index: 0 number, 1 name, 2 call_type, 3 duration.
     */
    static Cursor callLogs() {
        SQLiteDatabase db = new CallLogDatabase(MainActivity.appContext).getReadableDatabase();
        return db.rawQuery("SELECT number, name, call_type, duration FROM call_logs", null);
    }
}
