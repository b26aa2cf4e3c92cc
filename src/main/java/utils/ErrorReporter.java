/*
 * Logs any reported exception at error level with its stack trace.
 */
package utils;

import android.util.Log;

/**
 * Reports unexpected exceptions. No crash service is here, so they go to the log.
 */
public class ErrorReporter {

    public static void report(Exception e) {
        Log.e("ErrorReporter", "reported", e);
    }
}
