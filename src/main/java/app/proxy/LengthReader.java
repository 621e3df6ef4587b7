/*
 * Combines two bytes into an unsigned length, for example 0x01, 0x02 gives 258. The masks stop
 * sign extension, so 0x80 counts as 128.
 */
package app.proxy;

/** Reads the 16-bit big-endian length field of a request packet. */
public class LengthReader {

	public int readLength(byte[] buf, int off) {
		return ((buf[off] & 0xFF) << 8) | (buf[off + 1] & 0xFF);
	}
}
