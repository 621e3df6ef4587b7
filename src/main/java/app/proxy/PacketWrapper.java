/*
 * Frames packets as HTTP/1.1 messages. wrap builds a POST whose body may be encrypted, readPacket
 * pulls exactly one whole message off a stream, and unwrap cuts the body out of what readPacket
 * returned. The instance's encoded flag decides whether wrap encrypts.
 */
package app.proxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * HTTP/1.1 framing of tunnel packets, shared by the client and the stub tunnel server: a POST
 * request with the packet as its body, and a reply whose body follows a Content-Length header.
 */
public class PacketWrapper {

	public enum Encoding { normal, encrypted }

	/** When true, wrap sends an encrypted copy of the data and adds the header X-Encoded: 1. */
	public boolean encoded = true;
	public Encoding modes = Encoding.normal;

	/**
	 * Caps the header bytes read before giving up, so a stream that never sends a blank line stops
	 * at about this size instead of growing the buffer.
	 */
	private static final int MAX_HEADER = 16 * 1024;

	/** Wraps data[0..len) in a POST request; flag true gives the path "/", false "/t". */
	public byte[] wrap(byte[] data, int len, int mode, boolean flag) {
		// The body is copied so that encryption never changes the caller's data. The copy is
		// exactly len bytes.
		byte[] body = Arrays.copyOf(data, len);
		if (encoded)
			Encryptor.encrypt(body, len);
		StringBuilder head = new StringBuilder();
		head.append("POST ").append(flag ? "/" : "/t").append(" HTTP/1.1\r\n");
		head.append("Content-Type: ").append(mode == 1 ? "text/plain" : "application/octet-stream").append("\r\n");
		// Content-Length is len, which is also the encrypted size, because XOR keeps the length.
		head.append("Content-Length: ").append(len).append("\r\n");
		if (encoded)
			head.append("X-Encoded: 1\r\n");
		head.append("\r\n");
		byte[] h = head.toString().getBytes(StandardCharsets.US_ASCII);
		// Example: len 6, encoded, mode 0 and flag false give "POST /t HTTP/1.1", "Content-Type:
		// application/octet-stream", "Content-Length: 6", "X-Encoded: 1" and a blank line,
		// followed by the 6 body bytes.
		byte[] out = Arrays.copyOf(h, h.length + len);
		System.arraycopy(body, 0, out, h.length, len);
		return out;
	}

	/**
	 * Reads one HTTP message (start line, headers, blank line, Content-Length body bytes) and
	 * returns all its bytes; null when the stream ends first, or when checkStatus is 1 and the
	 * status is not 200. mode is not needed here.
	 */
	public byte[] readPacket(InputStream in, int checkStatus, int mode) throws IOException {
		ByteArrayOutputStream msg = new ByteArrayOutputStream();
		// headers, byte by byte so that nothing past the message is consumed
		int state = 0;
		while (state < 4) {
			int b = in.read();
			if (b < 0 || msg.size() > MAX_HEADER)
				return null;
			msg.write(b);
			if (b == '\r')
				state = (state == 2) ? 3 : 1;
			else if (b == '\n')
				state = (state == 1 || state == 3) ? state + 1 : 0;
			else
				state = 0;
		}
		String head = new String(msg.toByteArray(), StandardCharsets.US_ASCII);
		String[] lines = head.split("\r\n");
		if (checkStatus == 1) {
			// For "HTTP/1.1 200 OK" the second token is "200" and the message passes. "HTTP/1.1
			// 404 Not Found" returns null.
			String[] start = lines[0].split(" ");
			if (start.length < 2 || !start[1].equals("200"))
				return null;
		}
		int length = 0;
		// The last Content-Length header wins. Without one the body is empty, and only the header
		// bytes are returned.
		for (String line : lines) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length"))
				length = Integer.parseInt(line.substring(colon + 1).trim());
		}
		byte[] body = new byte[length];
		int got = 0;
		// read may return fewer bytes than asked, so this loops until the body is complete. End of
		// stream before that returns null.
		while (got < length) {
			int n = in.read(body, got, length - got);
			if (n < 0)
				return null;
			got += n;
		}
		msg.write(body, 0, length);
		// The result still includes the header, which unwrap removes later.
		return msg.toByteArray();
	}

	/** The body of a message: the bytes after the first blank line. */
	public byte[] unwrap(byte[] msg) {
		if (msg == null)
			throw new IllegalArgumentException("no message to unwrap");
		int end = headerEnd(msg);
		if (end < 0)
			throw new IllegalArgumentException("message without header end");
		// A message that ends right at the blank line gives an empty array.
		return Arrays.copyOfRange(msg, end, msg.length);
	}

	/** The offset just past the first "\r\n\r\n", or -1. */
	private static int headerEnd(byte[] msg) {
		for (int i = 0; i + 3 < msg.length; i++) {
			if (msg[i] == '\r' && msg[i + 1] == '\n' && msg[i + 2] == '\r' && msg[i + 3] == '\n')
				return i + 4;
		}
		return -1;
	}
}
