/*
 * Starts the server, builds the activity, then alternates sleeping and draining the main looper
 * until MainActivity.account is set, so the test thread both waits for background work and runs
 * the callbacks that work posts back to the main thread.
 */
package com.pritelor.TpSmart;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tunnel.TunnelServer;

/**
 * Starts the app as its host would, and asserts nothing: the stub tunnel server on
 * 127.0.0.1:18080 (the settings' default), then MainActivity under Robolectric; it lets the app
 * provision and register, and prints what the main screen shows. Run it with
 * mvn -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void run() throws Exception {
        TunnelServer server = new TunnelServer(18080, new File("stubs/tunnel/settings.txt"),
                new File("stubs/tunnel/balance.txt"));
        server.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = (TextView) main.findViewById(R.id.status);
        // At most 200 passes of 50 ms each, about 10 seconds; if account is still null after that,
        // the loop gives up and the status text is printed anyway.
        for (int i = 0; i < 200 && MainActivity.account == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Main screen status: " + status.getText());
        server.stop();
    }
}
