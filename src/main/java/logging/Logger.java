/*
 * Eagerly created singleton that writes to the Android log under the tag "alipay": exceptions at
 * error level with their stack, and durations at info level as the message, a colon and the
 * milliseconds.
 */
package logging;

import android.util.Log;

public class Logger {

    private static final Logger instance = new Logger();

    public static Logger getInstance() {
        return instance;
    }

    public void logException(Throwable t, String message) {
        Log.e("alipay", message, t);
    }

    public void logDuration(long millis, String message) {
        Log.i("alipay", message + ": " + millis + " ms");
    }
}
