/*
 * Holds static state shared by tunnel threads and the UI, and starts each fallback route as a
 * tunnel task on a new thread. Signal fallbacks go first to the saved DNS address, then through
 * two comma-separated host lists. Each list cursor advances only when an entry was actually
 * started, and ConnectionState.reconnect rewinds both cursors. Settings are read through
 * MainActivity.setting, so appPrefs must exist before any route runs.
 */
package app.proxy;

import com.pritelor.TpSmart.MainActivity;

import java.net.Socket;

/**
 * Shared tunnel state, the signal fallback routes (saved DNS address, then the hard-coded
 * lists), and the small helpers every route uses: reading a port and starting a task.
 */
public class FallbackHandler {

	public static boolean offline;
	public static Socket currentSocket;
	public static int balanceState, balanceReset;
	public static boolean permissionDenied;
	/**
	 * Shown on the status line when MainActivity handles message 0.
	 */
	public static String errorMessage;
	public static boolean preferHardCoded;

	/** The next entry of hardCodedList and of hardCodedNewList; reset by ConnectionState.reconnect. */
	public static int hardCodedIndex, hardCodedNewIndex;

	static final String HOST = "127.0.0.1", PORT = "18080";

	/** The saved DNS address at the signal port. */
	public void retryDnsFallback(byte[] packet) {
		startTask(packet, MainActivity.setting("savedDnsAddress", HOST), port("signalPort"),
				ConnectionMode.PROV, FallbackMode.HARD_CODED_EX);
	}

	/** The next host of hardCodedList; nothing when the list has ended. */
	public void retryHardCoded(byte[] packet) {
		// The class lock makes read, start and increment one step, so two failing tasks never take
		// the same entry.
		synchronized (FallbackHandler.class) {
			if (startListEntry(packet, "hardCodedList", hardCodedIndex, FallbackMode.HARD_CODED_EX))
				hardCodedIndex++;
		}
	}

	/** The next host of hardCodedNewList; nothing when the list has ended. */
	public void retryHardCodedNew(byte[] packet) {
		synchronized (FallbackHandler.class) {
			if (startListEntry(packet, "hardCodedNewList", hardCodedNewIndex, FallbackMode.HARD_CODED_EX))
				hardCodedNewIndex++;
		}
	}

	/** A port setting, default 18080. */
	public static int port(String key) {
		// trim allows spaces around the number. A non-numeric setting throws NumberFormatException
		// to the caller.
		return Integer.parseInt(MainActivity.setting(key, PORT).trim());
	}

	/** Starts an HttpTunnelTask on its own thread, in the mode of the setting tunnelMode. */
	public static void startTask(byte[] packet, String host, int port,
			ConnectionMode connectionMode, FallbackMode kind) {
		HttpTunnelTask task = new HttpTunnelTask(packet, host, port, connectionMode, kind);
		// tunnelMode defaults to 0 and is parsed on every start, so a changed setting applies to
		// the next task.
		task.setMode(Integer.parseInt(MainActivity.setting("tunnelMode", "0").trim()));
		new Thread(task).start();
	}

	/**
	 * Starts a PROV task to entry index of the "host:port,host:port" list in the setting listKey
	 * (an entry without a port uses 18080); false when the list has no such entry.
	 */
	public static boolean startListEntry(byte[] packet, String listKey, int index, FallbackMode kind) {
		String[] entries = MainActivity.setting(listKey, "").split(",");
		int n = 0;
		// Example: with "a:1, ,b" and index 1, the blank entry is skipped, "a:1" counts as entry
		// 0, and b is started on port 18080. Index 2 returns false.
		for (String e : entries) {
			String entry = e.trim();
			if (entry.isEmpty())
				continue;
			if (n++ < index)
				continue;
			// Splitting on the last colon makes only the text after it the port. A non-numeric
			// port throws NumberFormatException out of this method.
			int colon = entry.lastIndexOf(':');
			String host = colon < 0 ? entry : entry.substring(0, colon).trim();
			int port = Integer.parseInt(colon < 0 ? PORT : entry.substring(colon + 1).trim());
			startTask(packet, host, port, ConnectionMode.PROV, kind);
			return true;
		}
		return false;
	}
}
