/*
 * Wraps android.util.Log so that each level writes only when the debug flag is on. The flag is
 * copied from BrisatoSettings.isDebug once, when this class is initialized, so later changes to
 * that field do not switch logging.
 */
package com.brisato.payment.gen.util;

import android.util.Log;

public final class LogUtil
{

    private static boolean enabled = BrisatoSettings.isDebug;

    public static void info(String tag, String msg)
    {
        if (enabled)
            Log.i(tag, msg);
    }

    public static void debug(String tag, String msg)
    {
        if (enabled)
            Log.d(tag, msg);
    }

    public static void error(String tag, String msg)
    {
        if (enabled)
            Log.e(tag, msg);
    }

    public static void warning(String tag, String msg)
    {
        if (enabled)
            Log.w(tag, msg);
    }

    public static void verbose(String tag, String msg)
    {
        if (enabled)
            Log.v(tag, msg);
    }
}
