/*
 * Decrypts into a fresh array and leaves the caller's bytes as they were.
 */
package app.proxy;

import java.util.Arrays;

/** Undoes Encryptor. */
public class PacketDecryptor {

	/** Returns a new array holding d[0..len) decrypted. */
	public static byte[] decrypt(byte[] d, int len) {
		// If len is larger than d.length, the copy is zero-padded, so the result always has len
		// bytes.
		byte[] out = Arrays.copyOf(d, len);
		// The XOR cipher is its own inverse.
		Encryptor.encrypt(out, len);
		return out;
	}
}
