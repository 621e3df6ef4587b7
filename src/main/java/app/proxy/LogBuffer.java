/*
 * One unbounded queue, shared as an interface constant by every class that uses it.
 */
package app.proxy;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** The shared buffer of log messages. */
public interface LogBuffer {
	BlockingQueue<Object> messages = new LinkedBlockingQueue<>();
}
