/*
 * Carries one entry's tag, text and optional throwable from a Logger call to the writer for its
 * level.
 */
package util.logging;

/**
 * One log line as the writers of a Logger receive it.
 */
public class LogMessage {
    public String tag;
    public String message;
    public Throwable throwable;

    public LogMessage(String tag, String message, Throwable throwable) {
        this.tag = tag;
        this.message = message;
        this.throwable = throwable;
    }
}
