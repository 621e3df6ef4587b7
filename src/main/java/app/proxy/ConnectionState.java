/*
 * Keeps the plain settings request so that it can be sent again to the signal host, with both
 * hard-coded list cursors rewound.
 */
package app.proxy;

import com.pritelor.TpSmart.MainActivity;

/** The last signal request, sent again (non-direct, DNS_EX) when the signal is lost. */
public class ConnectionState {

	/**
	 * Set by ProvisioningWorker.start and null until then.
	 */
	public static ConnectionState connection;

	/** The request packet, plain. */
	public final byte[] packet;

	public ConnectionState(byte[] packet) {
		this.packet = packet;
	}

	/** Sends state's packet, encrypted, to the signal host; the hard-coded lists start over. */
	public void reconnect(ConnectionState state) {
		UsageTracker.lastPacket = state.packet;
		// encrypt works in place, so the clone keeps state.packet plain for the next reconnect.
		byte[] copy = state.packet.clone();
		Encryptor.encrypt(copy, copy.length);
		// This is the same lock that FallbackHandler's list retries hold, so a retry never
		// advances a cursor halfway through the reset.
		synchronized (FallbackHandler.class) {
			FallbackHandler.hardCodedIndex = 0;
			FallbackHandler.hardCodedNewIndex = 0;
		}
		FallbackHandler.startTask(copy, MainActivity.setting("signalHost", FallbackHandler.HOST),
				FallbackHandler.port("signalPort"), ConnectionMode.PROV, FallbackMode.DNS_EX);
	}
}
