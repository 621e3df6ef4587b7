/*
 * Acts as a timeout on a background thread: after sleeping the given seconds, it closes the socket
 * unless it is already closed.
 */
package app.proxy;

import java.io.IOException;
import java.net.Socket;

/** Closes a task's socket after the given seconds if it is still open (the task itself is not needed). */
public class SocketKeeper implements Runnable {

	private final Socket socket;
	private final int seconds;

	public SocketKeeper(Socket socket, HttpTunnelTask task, int seconds) {
		this.socket = socket;
		this.seconds = seconds;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(seconds * 1000L);
		} catch (InterruptedException e) {
			// Interrupting the sleeping thread cancels the close.
			return;
		}
		if (socket != null && !socket.isClosed()) {
			try {
				socket.close();
			} catch (IOException e) {
				// ignored
			}
		}
	}
}
