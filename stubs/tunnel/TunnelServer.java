// Stand-in tunnel server for local runs: answers settings and balance requests over the app's HTTP tunnel.
package tunnel;

import app.proxy.Encryptor;
import app.proxy.PacketDecryptor;
import app.proxy.PacketWrapper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/**
 * A plain HTTP server on 127.0.0.1, one request per connection. Type 1 gets the settings file,
 * type 2 the balance of the packet's user from the balance file. Both files are read on each
 * request. A mode-1 request (text/plain, its body Base64) gets its reply Base64-encoded.
 */
public class TunnelServer {

	private final int port;
	private final File settings;
	private final File balance;
	private ServerSocket server;

	public TunnelServer(int port, File settings, File balance) {
		this.port = port;
		this.settings = settings;
		this.balance = balance;
	}

	/** Binds, then serves on a daemon thread. */
	public void start() {
		try {
			server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		} catch (IOException e) {
			throw new IllegalStateException("tunnel server cannot listen on " + port, e);
		}
		Thread t = new Thread(this::acceptLoop, "TunnelServer-" + port);
		t.setDaemon(true);
		t.start();
	}

	public void stop() {
		try {
			if (server != null)
				server.close();
		} catch (IOException e) {
			// ignored
		}
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				Thread t = new Thread(() -> serve(s));
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed by stop(), or a failed accept
			}
		}
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			socket.setSoTimeout(10000);
			PacketWrapper wrapper = new PacketWrapper();
			byte[] msg = wrapper.readPacket(socket.getInputStream(), 0, 0);
			if (msg == null)
				return;
			byte[] body = wrapper.unwrap(msg);
			String head = new String(msg, 0, msg.length - body.length, StandardCharsets.US_ASCII);
			boolean xEncoded = head.toLowerCase().contains("\r\nx-encoded:");
			if (xEncoded)
				body = PacketDecryptor.decrypt(body, body.length);
			boolean base64 = head.toLowerCase().contains("\r\ncontent-type: text/plain") && !wellFormed(body);
			if (base64)
				body = Base64.decodeBase64(body);
			// a non-direct packet arrives encrypted already
			if (!wellFormed(body))
				body = PacketDecryptor.decrypt(body, body.length);
			if (!wellFormed(body)) {
				reply(socket.getOutputStream(), "400 Bad Request", new byte[0]);
				return;
			}
			Map<String, String> conf = readPairs(settings);
			byte[] out;
			if (body[0] == 1) {
				out = Files.readAllBytes(settings.toPath());
				if (xEncoded || !"true".equals(conf.get("altPacketMode")))
					Encryptor.encrypt(out, out.length);
			} else {
				String user = new String(body, 4, body.length - 4, StandardCharsets.UTF_8);
				String value = readPairs(balance).get(user);
				if (value == null) {
					reply(socket.getOutputStream(), "404 Not Found", new byte[0]);
					return;
				}
				out = value.getBytes(StandardCharsets.UTF_8);
				Encryptor.encrypt(out, out.length);
				if ("true".equals(conf.get("directSend")))
					Encryptor.encrypt(out, out.length);
			}
			reply(socket.getOutputStream(), "200 OK", base64 ? Base64.encodeBase64(out) : out);
		} catch (Exception e) {
			System.err.println("TunnelServer: " + e);
		}
	}

	/** length >= 4, byte 1 is 0, the length field equals the length, type 1 or 2. */
	private static boolean wellFormed(byte[] p) {
		if (p.length < 4 || p[1] != 0 || (p[0] != 1 && p[0] != 2))
			return false;
		return (((p[2] & 0xFF) << 8) | (p[3] & 0xFF)) == p.length;
	}

	private static void reply(OutputStream out, String status, byte[] body) throws IOException {
		String head = "HTTP/1.1 " + status + "\r\nContent-Type: application/octet-stream\r\nContent-Length: "
				+ body.length + "\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		out.flush();
	}

	/** key=value lines. */
	private static Map<String, String> readPairs(File f) throws IOException {
		Map<String, String> map = new HashMap<>();
		for (String line : new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split("\r?\n")) {
			int eq = line.indexOf('=');
			if (eq > 0)
				map.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
		}
		return map;
	}

	/** Arguments: port, settings file, balance file. */
	public static void main(String[] args) throws InterruptedException {
		if (args.length != 3) {
			System.err.println("usage: TunnelServer <port> <settings file> <balance file>");
			System.exit(2);
		}
		new TunnelServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2])).start();
		System.out.println("tunnel server on 127.0.0.1:" + args[0]);
		Thread.currentThread().join();
	}
}
