/*
 * Exercises the HTTP tunnel task, its packet wrapping, its cipher and its fallback rules against
 * in-process servers on the loopback address. Srv records every request it reads and can answer
 * with an HTTP 200 that carries the handler's bytes. The other helpers build encrypted payloads,
 * read back the stored sipUser and drive the main looper. Static proxy and stop state is cleared
 * around every test, and balance tasks run on their own threads until stop ends them.
 */
package app.proxy;

import static app.proxy.ConnectionMode.*;
import static app.proxy.FallbackMode.*;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;
import com.pritelor.TpSmart.*;
import java.io.ByteArrayInputStream;
import java.net.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import org.apache.commons.codec.binary.Base64;
import org.junit.*;

public class TunnelRulesTest extends AppTestBase {
	static final String ST = "127.0.0.1";
	/**
	 * Accepts one connection at a time on a daemon thread, reads one packet per connection and
	 * records it. A non-null handler result goes back as an HTTP reply. Failures are swallowed,
	 * and closing the socket ends the loop because accept then throws.
	 */
	static class Srv implements AutoCloseable {
		final ServerSocket ss;
		/**
		 * The server thread writes this list while the test thread reads it, hence the
		 * copy-on-write list.
		 */
		final List<byte[]> got = new CopyOnWriteArrayList<>();
		Srv(Function<byte[], byte[]> h) throws Exception {
			ss = new ServerSocket(0, 50, InetAddress.getByName(ST));
			Thread t = new Thread(() -> {
				while (!ss.isClosed()) try (Socket s = ss.accept()) {
					byte[] m = new PacketWrapper().readPacket(s.getInputStream(), 0, 0);
					got.add(m);
					byte[] b = h.apply(m);
					if (b != null) s.getOutputStream().write(http(b));
				} catch (Exception e) {
				}
			});
			t.setDaemon(true);
			t.start();
		}

		int port() { return ss.getLocalPort(); }
		public void close() throws Exception { ss.close(); }
	}

	static byte[] http(byte[] b) {
		// ISO-8859-1 gives one byte per char, so Content-Length matches the body. For a 5-byte
		// body the header is 38 bytes and the result is 43.
		byte[] h = ("HTTP/1.1 200 OK\r\nContent-Length: " + b.length + "\r\n\r\n").getBytes(ISO_8859_1);
		byte[] o = Arrays.copyOf(h, h.length + b.length);
		System.arraycopy(b, 0, o, h.length, b.length);
		return o;
	}

	static byte[] enc(byte[] b) {
		// Cloned because Encryptor.encrypt works in place, as lengthCipherAndHexDumpRules shows,
		// so callers keep their plaintext.
		b = b.clone();
		Encryptor.encrypt(b, b.length);
		return b;
	}

	static byte[] enc(String s) { return enc(s.getBytes(ISO_8859_1)); }
	static String str(byte[] b) { return new String(b, ISO_8859_1); }
	static String user() { return MainActivity.appPrefs.getString("sipUser", null); }
	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
	static HttpTunnelTask prov(int port, FallbackMode f) { return new HttpTunnelTask(UsageTracker.lastPacket, ST, port, PROV, f); }

	static Thread balance(int port) {
		// Runs on its own thread because the balance task keeps going in rounds; callers must end
		// it with stop.
		Thread t = new Thread(new HttpTunnelTask(UsageTracker.newPacket(2), ST, port, BALANCE, NONE));
		t.start();
		return t;
	}

	static void stop(Thread t) throws Exception {
		// Sets the stop flag, then interrupts and waits in 20 ms slices until the thread ends, so
		// a task sleeping between rounds wakes and sees the flag.
		Config.balanceStopped = true;
		while (t.isAlive()) {
			t.interrupt();
			t.join(20);
		}
	}

	/**
	 * Runs both before and after each test, because activeProxies and stopRequested are statics
	 * that would otherwise carry over.
	 */
	@Before
	@After
	public void reset() {
		HttpTunnelTask.activeProxies.clear();
		Config.stopRequested = false;
	}

	/** Two attempts per retry count (0 as 1), at most four, alternating "/t" and "/". */
	@Test
	public void provisioningAttemptsFollowRetryCountUpToFour() throws Exception {
		startMain();
		// The handler never replies, so every attempt fails and the task uses all the attempts it
		// is allowed.
		try (Srv s = new Srv(m -> null)) {
			for (int n : new int[] {0, 3}) {
				MainActivity.appPrefs.edit().putInt(MainActivity.retryCountKey, n).commit();
				prov(s.port(), NONE).run();
				// got accumulates across both runs: n = 0 counts as 1 and gives 2 posts, while n =
				// 3 would give 6 but is capped at 4, so the total is 2 + 4 = 6.
				assertEquals(n == 0 ? 2 : 6, s.got.size());
			}
			// The second run starts at index 2, so /t sits at every even index in both runs.
			for (int k = 0; k < 6; k++) assertTrue(str(s.got.get(k)).startsWith(k % 2 == 0 ? "POST /t " : "POST / "));
		}
	}

	/** An already queued provisioning proxy posts message 14 at once and never connects. */
	@Test
	public void queuedProxyPostsMessage14WithoutConnecting() throws Exception {
		MainActivity main = startMain();
		try (Srv s = new Srv(m -> null)) {
			// Marking the loopback host as already queued is what makes the task skip the
			// connection.
			HttpTunnelTask.activeProxies.add(ST);
			prov(s.port(), PROV_PROXY_EX).run();
			idle();
			assertEquals("No provisioning proxy left", text(main, R.id.status));
			assertEquals(0, s.got.size());
		}
	}

	/** EACCES on a non-direct send: permissionDenied, message 0 shows the error, no fallback. */
	@Test
	public void permissionErrorPostsMessage0WithoutFallback() throws Exception {
		MainActivity main = startMain();
		try (Srv s = new Srv(m -> null)) {
			prefs("signalPort", "" + s.port());
			// The bracketed host makes the send fail with a permission error. The fallback mode is
			// DNS_EX, yet no fallback may follow.
			new HttpTunnelTask(UsageTracker.lastPacket, "[EACCES]", port, PROV, DNS_EX).run();
			idle();
			assertTrue(FallbackHandler.permissionDenied);
			assertTrue(FallbackHandler.errorMessage.startsWith("Permission Denied"));
			assertEquals(FallbackHandler.errorMessage, text(main, R.id.status));
			// Gives any background fallback send time to reach the server before the count is
			// checked.
			Thread.sleep(300);
			assertEquals(0, s.got.size());
		}
	}

	/** A failed non-direct send resends the encrypted last packet to hardCodedList, or hardCodedNewList. */
	@Test
	public void failedSendResendsLastPacketToHardCodedLists() throws Exception {
		startMain();
		int dead = freePort();
		try (Srv s = new Srv(m -> null)) {
			// Srv is listed first and never answers, so the new sipUser can only come from the
			// tunnel server listed second.
			String list = ST + ":" + s.port() + "," + ST + ":" + port;
			prefs("signalPort", "" + dead, "hardCodedList", list);
			serve("sipUser=2000\n");
			// First phase: a reconnect through hardCodedList, where the tunnel server's answer
			// sets sipUser 2000.
			ConnectionState.connection.reconnect(ConnectionState.connection);
			idleUntil(() -> "2000".equals(user()));
			FallbackHandler.preferHardCoded = true;
			// Second phase: hardCodedList is emptied, so with preferHardCoded the entries come
			// from hardCodedNewList after the send to the dead port fails.
			prefs("hardCodedList", "", "hardCodedNewList", list);
			serve("sipUser=3000\n");
			new HttpTunnelTask(new byte[] {2, 0, 0, 4}, ST, dead, PROV, HARD_CODED_EX).run();
			idleUntil(() -> "3000".equals(user()));
			// One request per phase reached Srv. Each carries the encrypted ConnectionState
			// packet, not the bytes handed to the task, and no X-Encoded header.
			assertEquals(2, s.got.size());
			for (byte[] m : s.got) {
				assertFalse(str(m).contains("X-Encoded"));
				assertArrayEquals(enc(ConnectionState.connection.packet), new PacketWrapper().unwrap(m));
			}
		}
	}

	/** A stop requested while the server answers drops the reply, provisioning or not. */
	@Test
	public void stopDuringRequestDropsReply() throws Exception {
		startMain();
		int[] n = {0};
		try (Srv s = new Srv(m -> {
			// The flag is true for the first two requests (n was 0, then 1) and false for the
			// third, because 2 < 2 is false.
			Config.stopRequested = n[0]++ < 2;
			return enc("sipUser=4000\n");
		})) {
			for (int k = 0; k < 3; k++) {
				// Cleared before each run, since the handler sets it only while serving a request.
				Config.stopRequested = false;
				prov(s.port(), k == 1 ? HARD_CODED_EX : NONE).run();
				idle();
				// Exactly one request per run shows that a dropped reply ends the run. sipUser
				// stays 1000 from the base settings until the third run applies 4000.
				assertEquals(k + 1, s.got.size());
				assertEquals(k < 2 ? "1000" : "4000", user());
			}
		}
	}

	/** Mode 1 sends the packet as Base64 and Base64-decodes the reply. */
	@Test
	public void mode1SendsAndReadsBase64() throws Exception {
		startMain();
		try (Srv s = new Srv(m -> Base64.encodeBase64(enc("sipUser=5000\n")))) {
			HttpTunnelTask t = prov(s.port(), NONE);
			// The request is Base64 first and then encrypted, so decrypting the body yields the
			// Base64 text of lastPacket. The reply is encrypted settings in Base64.
			t.setMode(1);
			t.run();
			idle();
			byte[] m = s.got.get(0), body = new PacketWrapper().unwrap(m);
			assertTrue(str(m).contains("X-Encoded: 1"));
			assertArrayEquals(Base64.encodeBase64(UsageTracker.lastPacket), PacketDecryptor.decrypt(body, body.length));
			assertEquals("5000", user());
		}
	}

	/** A call ending during balance rounds only flags a reset, which the task consumes. */
	@Test
	public void callEndDuringBalanceOnlyResetsRounds() throws Exception {
		MainActivity main = startMain();
		Thread t = balance(port);
		// Waits for balanceState 1, the state in which a call end must only flag a reset.
		idleUntil(() -> FallbackHandler.balanceState == 1);
		byte[] last = UsageTracker.lastPacket;
		new UsageTracker().onCallEnded();
		assertEquals(1, FallbackHandler.balanceReset);
		// The same array is still in place, so the call end built no new usage packet.
		assertSame(last, UsageTracker.lastPacket);
		// The task clears the flag itself, keeps running and still reports the balance.
		idleUntil(() -> FallbackHandler.balanceReset == 0);
		assertTrue(t.isAlive());
		idleUntil(() -> text(main, R.id.status).equals("Balance: 12.50"));
		stop(t);
	}

	/** rawMode and directSend balance replies are decoded for the main screen. */
	@Test
	public void rawAndDirectBalanceRepliesShown() throws Exception {
		MainActivity main = startMain();
		// Only encoded requests get an answer, so the balance appears only if rawMode sends with
		// X-Encoded: 1.
		try (Srv s = new Srv(m -> str(m).contains("X-Encoded: 1") ? enc("12.50") : null)) {
			Config.rawMode = true;
			Thread t = balance(s.port());
			idleUntil(() -> text(main, R.id.status).equals("Balance: 12.50"));
			stop(t);
		}
		// stop left balanceStopped set, so it is cleared before the second task starts.
		Config.rawMode = Config.balanceStopped = false;
		Config.directSend = true;
		serve("directSend=true\n");
		((TextView) main.findViewById(R.id.status)).setText("");
		// The status was blanked just above, so the wait needs a fresh balance from this
		// directSend task through the tunnel server.
		Thread t = balance(port);
		idleUntil(() -> text(main, R.id.status).equals("Balance: 12.50"));
		stop(t);
	}

	/** wrap, readPacket, unwrap round trip; X-Encoded only when encoded. */
	@Test
	public void packetWrapperRoundTrip() throws Exception {
		// five is d cut to 5 bytes, the length handed to wrap, so only the first five bytes are
		// sent.
		byte[] d = {1, 0, 0, 6, 'a', 'b'}, five = Arrays.copyOf(d, 5);
		PacketWrapper w = new PacketWrapper();
		for (boolean e : new boolean[] {true, false}) {
			w.encoded = e;
			// Two copies back to back check that readPacket stops at the end of one message and
			// returns null at the end of the stream.
			byte[] m = w.wrap(d, 5, e ? 0 : 1, e), two = Arrays.copyOf(m, 2 * m.length);
			System.arraycopy(m, 0, two, m.length, m.length);
			ByteArrayInputStream in = new ByteArrayInputStream(two);
			assertArrayEquals(m, w.readPacket(in, 0, 0));
			assertArrayEquals(m, w.readPacket(in, 0, 0));
			assertNull(w.readPacket(in, 0, 0));
			String s = str(m);
			assertTrue(s.startsWith(e ? "POST / " : "POST /t "));
			// Content-Length is 5 whether encoded or not, so encryption keeps the length.
			assertTrue(s.contains(e ? "application/octet-stream" : "text/plain") && s.contains("Content-Length: 5\r\n"));
			assertEquals(e, s.contains("X-Encoded: 1\r\n"));
			// unwrap returns the body as sent, which is the encrypted five bytes when encoded.
			assertArrayEquals(e ? enc(five) : five, w.unwrap(m));
		}
		byte[] r = http(d);
		// With 1 as the second argument, a complete 200 response is read back whole, and the same
		// response with a 404 status yields null.
		assertArrayEquals(r, w.readPacket(new ByteArrayInputStream(r), 1, 0));
		assertNull(w.readPacket(new ByteArrayInputStream(str(r).replace("200", "404").getBytes(ISO_8859_1)), 1, 0));
		assertNull(w.readPacket(new ByteArrayInputStream(r, 0, r.length - 1), 0, 0));
	}

	/** Big-endian length, cipher round trip and -1, hex dump lines of 20. */
	@Test
	public void lengthCipherAndHexDumpRules() {
		// Reads two bytes big-endian from the offset: at offset 1 that is 1*256 + 2 = 258. The
		// 0xFF case gives 65281, so the high byte is taken unsigned.
		assertEquals(258, new LengthReader().readLength(new byte[] {9, 1, 2}, 1));
		assertEquals(0xFF01, new LengthReader().readLength(new byte[] {(byte) 0xFF, 1}, 0));
		byte[] p = "settings".getBytes(ISO_8859_1), c = p.clone();
		assertEquals(8, Encryptor.encrypt(c, 8));
		assertFalse(Arrays.equals(p, c));
		assertArrayEquals(p, PacketDecryptor.decrypt(c, 8));
		// Asking for 9 bytes of an 8-byte array returns -1.
		assertEquals(-1, Encryptor.encrypt(c, 9));
		byte[] b = new byte[25];
		// The values 240..264 wrap as bytes to f0..ff and then 00..08.
		for (int i = 0; i < 25; i++) b[i] = (byte) (i + 240);
		String[] lines = HttpTunnelTask.toHexDump(b, 25).split("\n", -1);
		// The dump starts with a newline, so the first line is empty. Twenty bytes of three chars
		// each make 60 chars, ending at 259, shown as 03. The last five bytes form a final line
		// with no trailing newline.
		assertEquals(3, lines.length);
		assertEquals("", lines[0]);
		assertTrue(lines[1].startsWith("f0 f1 ") && lines[1].endsWith("02 03 ") && lines[1].length() == 60);
		assertEquals("04 05 06 07 08 ", lines[2]);
		// A length past the array gives the fixed failure text rather than an exception.
		assertEquals("failed to print hexdump", HttpTunnelTask.toHexDump(b, 26));
	}
}
