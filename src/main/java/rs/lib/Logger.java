/*
 * Thin wrapper over the platform log for debug and error messages.
 */
package rs.lib;

import android.util.Log;

public class Logger {
    /**
     * Debug builds: more is shown, and some faults throw instead of being logged.
     */
    public static boolean debug = false;

    public static void log(String tag, String message, Object... args) {
        // String.format runs only when arguments are given, so a message holding % with no
        // arguments prints as is.
        Log.d(tag, args.length == 0 ? message : String.format(message, args));
    }

    public static void severe(String message, String details) {
        // Logged at error level under the tag "severe", with the details on the line after the
        // message.
        Log.e("severe", message + "\n" + details);
    }
}
