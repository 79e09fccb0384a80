/*
 * Runtime checks that throw IllegalStateException with the given message when a condition fails.
 */
package rs.lib.util;

import android.os.Looper;

public class Assert {
    public static void notNull(Object value, String message) {
        isTrue(value != null, message);
    }

    public static void isTrue(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    public static void checkMainThread() {
        // A thread without a looper gets null here, which never equals the main looper, so the
        // check fails there too.
        isTrue(Looper.myLooper() == Looper.getMainLooper(), "Not the main thread");
    }
}
