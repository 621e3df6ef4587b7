/*
 * XORs bytes in place with a key stream built from a fixed key and the byte position, so applying
 * it twice restores the input.
 */
package app.proxy;

/**
 * The tunnel cipher: XOR with a fixed key stream, so encrypting twice gives the plain bytes back
 * and PacketDecryptor is the same operation on a copy.
 */
public class Encryptor {

	private static final byte[] KEY = "TpSmart-tunnel-key".getBytes(java.nio.charset.StandardCharsets.US_ASCII);

	/** Encrypts buf[0..len) in place; returns len, or -1 when len does not fit buf. */
	public static int encrypt(byte[] buf, int len) {
		if (len < 0 || len > buf.length)
			return -1;
		// The key byte depends on the absolute position i, so a buffer must be processed from
		// offset 0 to decrypt correctly.
		for (int i = 0; i < len; i++)
			buf[i] ^= keyAt(i);
		return len;
	}

	// Never 0 at position 1, so an encrypted packet never looks like a plain one (byte 1 is 0).
	private static byte keyAt(int i) {
		return (byte) (KEY[i % KEY.length] ^ (i * 7));
	}
}
