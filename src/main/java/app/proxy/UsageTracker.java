/*
 * Builds the request packets that start tunnel tasks, and sends the balance request once a call
 * ends. lastPacket is shared state: MainActivity's proxy retry resends it, and
 * ConnectionState.reconnect overwrites it.
 */
package app.proxy;

import com.pritelor.TpSmart.MainActivity;

import java.nio.charset.StandardCharsets;

/** Builds request packets and asks for the balance after a call. */
public class UsageTracker {

	/** The last request packet built or sent. */
	public static byte[] lastPacket;

	/** [type][0][total length, 2 bytes big-endian][user name, UTF-8]; kept in lastPacket. */
	public static byte[] newPacket(int type) {
		byte[] user = MainActivity.setting("userName", "1000").getBytes(StandardCharsets.UTF_8);
		// Example: userName "1000" gives total 8, so the packet is type, 0, 0, 8, then the four
		// name bytes.
		int total = 4 + user.length;
		byte[] p = new byte[total];
		p[0] = (byte) type;
		p[1] = 0;
		p[2] = (byte) (total >> 8);
		p[3] = (byte) total;
		System.arraycopy(user, 0, p, 4, user.length);
		lastPacket = p;
		return p;
	}

	/** Asks for the balance, or restarts the rounds of a balance task that is still running. */
	public void onCallEnded() {
		// While balanceState is 1, only the reset flag is set, so no second balance task is
		// started from here.
		if (FallbackHandler.balanceState == 1) {
			FallbackHandler.balanceReset = 1;
			return;
		}
		byte[] p = newPacket(2);
		FallbackHandler.startTask(p, MainActivity.setting("balanceHost", FallbackHandler.HOST),
				FallbackHandler.port("balancePort"), ConnectionMode.BALANCE, FallbackMode.NONE);
	}
}
