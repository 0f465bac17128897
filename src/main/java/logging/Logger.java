/*
 * Formats messages with String.format and writes them to Android's log under one fixed tag, at
 * debug or error level.
 */
package logging;

import android.util.Log;

/**
 * Formats a message with its arguments and writes it to Android's log.
 */
public final class Logger {
    private static final String TAG = "Invaders";

    private Logger() {
    }

    public static void debug(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, String.format(format, args));
    }

    public static void exception(Throwable throwable) {
        // A throwable with no message is logged with the text null, followed by its stack trace.
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}
