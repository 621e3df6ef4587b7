/*
 * Copies every log level into the shared message queue, and sends debug, error and warning entries
 * to the Android system log as well. Info and fatal entries get the throwable's stack trace
 * appended when one is attached, while verbose, info and fatal never reach the system log. Each
 * level method stands alone, so a change to one level leaves the others as they are. When a put is
 * interrupted, the exception is printed and the thread's interrupt flag is set again instead of
 * being rethrown.
 */
package com.pritelor.TpSmart;

import android.util.Log;

import app.proxy.LogBuffer;
import util.logging.LogMessage;
import util.logging.Logger;

public class AndroidLogger extends Logger implements LogBuffer {

    @Override
    protected void writeInfo(LogMessage log) {
        // With a throwable, the message is queued with the throwable's type, text, stack and causes.
        if (log.throwable != null) {
            try {
                messages.put(log.message + "\n" + Log.getStackTraceString(log.throwable));
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Setting the interrupt flag again lets the calling thread still see the
                // interruption, but this message is not queued.
                Thread.currentThread().interrupt();
            }
        } else {
            try {
                messages.put(log.message);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    protected void writeDebug(LogMessage log) {
        // Debug is written at error priority, and any attached throwable is neither logged nor
        // queued here.
        Log.e(log.tag, log.message);
        try {
            messages.put(log.message);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    @Override
    protected void writeError(LogMessage log) {
        Log.e(log.tag, log.message);
        try {
            messages.put(log.message);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    @Override
    protected void writeFatal(LogMessage log) {
        // Same as writeInfo: with a throwable, its stack trace string follows the message after a
        // newline.
        if (log.throwable != null) {
            try {
                messages.put(log.message + "\n" + Log.getStackTraceString(log.throwable));
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        } else {
            try {
                messages.put(log.message);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    protected void writeVerbose(LogMessage log) {
        // Verbose entries only feed the queue.
        try {
            messages.put(log.message);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    @Override
    protected void writeWarning(LogMessage log) {
        // Warnings are the only level written at warning priority.
        Log.w(log.tag, log.message);
        try {
            messages.put(log.message);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

}
