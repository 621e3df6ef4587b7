/*
 * Turns log calls into LogMessage objects and hands each one to an abstract per-level writer that
 * a subclass implements. Calls without a tag get the fixed TAG. The static instance is the logger
 * that other code reaches for.
 */
package util.logging;

/**
 * The app's logger. Each call builds a LogMessage and hands it to the writer of its level, which
 * a subclass such as AndroidLogger provides; instance is the one in use.
 */
public abstract class Logger {
    public static Logger instance;

    static final String TAG = "TpSmart";

    public void debug(String message) {
        writeDebug(new LogMessage(TAG, message, null));
    }

    public void debug(String tag, String message) {
        writeDebug(new LogMessage(tag, message, null));
    }

    public void info(String message) {
        writeInfo(new LogMessage(TAG, message, null));
    }

    /**
     * Any object is accepted. String.valueOf supplies the text, so null logs as "null", and only a
     * Throwable is also attached for the writer.
     */
    public void error(Object error) {
        if (error instanceof Throwable) {
            writeError(new LogMessage(TAG, String.valueOf(error), (Throwable) error));
        } else {
            writeError(new LogMessage(TAG, String.valueOf(error), null));
        }
    }

    protected abstract void writeInfo(LogMessage log);

    protected abstract void writeDebug(LogMessage log);

    protected abstract void writeError(LogMessage log);

    protected abstract void writeFatal(LogMessage log);

    protected abstract void writeVerbose(LogMessage log);

    protected abstract void writeWarning(LogMessage log);
}
