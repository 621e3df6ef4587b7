/*
 * Static shortcuts onto the shared Logger. Logger.instance must be set first, as AppInit.init
 * does.
 */
package app.util.logging;

import util.logging.Logger;

/**
 * Static shortcuts onto Logger.instance for the tunnel client.
 */
public class Log2 {
    public static void info(String message) {
        Logger.instance.info(message);
    }

    public static void error(String message) {
        Logger.instance.error(message);
    }
}
