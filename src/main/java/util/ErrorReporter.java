/*
 * Logs a caught throwable with its stack at error level under the tag "alipay".
 */
package util;

import android.util.Log;

/**
 * Reports an error the kit caught and goes on from.
 */
public class ErrorReporter {

    public static void report(Throwable t) {
        Log.e("alipay", "error", t);
    }
}
