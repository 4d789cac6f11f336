/*
 * Writes debug-level log lines under a fixed tag, a given tag, or the caller's simple class name.
 */
package common;

import android.util.Log;

/**
 * Debug logging to android.util.Log.
 */
public abstract class Logger {
    public static void log(String msg) {
        Log.d("ReverseTalk", msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(Object caller, String msg) {
        Log.d(caller.getClass().getSimpleName(), msg);
    }
}
