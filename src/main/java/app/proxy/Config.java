/*
 * Turns tunnel replies into text and posts them to the main screen's handler as message 11
 * (settings) or 12 (balance). Its static fields carry flags that MainActivity.applySettings sets
 * and other tunnel classes read.
 */
package app.proxy;

import android.os.Message;

import com.pritelor.TpSmart.MainActivity;

import java.nio.charset.StandardCharsets;

/**
 * The tunnel's flags (set from the settings or by the app's lifecycle) and the handler of
 * replies: a reply is decrypted unless encoding is normal, then posted to the main screen.
 */
public class Config {

	public static boolean stopRequested, balanceStopped, directSend, rawMode,
			watchdogEnabled, audioChannelUpdate, muted, skipOverhead;
	public static int overheadType;

	public static final int SETTINGS_REPLY = 11, BALANCE_REPLY = 12;

	/**
	 * Per instance: toText decrypts every reply unless this field is switched to normal.
	 */
	public PacketWrapper.Encoding encoding = PacketWrapper.Encoding.encrypted;

	/** A settings reply; arg1 is 1 when it came through the provisioning path. */
	public void deliverResponse(byte[] data, int len, boolean provisioning) {
		post(SETTINGS_REPLY, provisioning ? 1 : 0, toText(data, len));
	}

	/** A balance reply. */
	public void deliverResponseSimple(byte[] data, int len) {
		post(BALANCE_REPLY, 0, toText(data, len));
	}

	private String toText(byte[] data, int len) {
		if (encoding == PacketWrapper.Encoding.normal)
			return new String(data, 0, len, StandardCharsets.UTF_8);
		// The decrypted copy has exactly len bytes, so the string covers the whole reply and data
		// is left unchanged.
		byte[] plain = PacketDecryptor.decrypt(data, len);
		return new String(plain, 0, len, StandardCharsets.UTF_8);
	}

	private static void post(int what, int arg1, String text) {
		// Replies that arrive before MainActivity.onCreate has made the handler are dropped, not
		// queued.
		if (MainActivity.mainHandler != null)
			Message.obtain(MainActivity.mainHandler, what, arg1, 0, text).sendToTarget();
	}
}
