/*
 * Writes warnings and errors to the Android log, tagged with the caller's origin and prefixed by
 * the current thread name. Exception logging goes through logExceptionDetail into logError. When
 * ThemeCycle.enabled is set, stack frames are added, and each error is also copied into
 * ThemeCycle's error buffer with the session player's location. setVibrator and setSession fill
 * static state that logError reads, and a set vibrator buzzes for one second on every error.
 */
package com.cyrodor.android.debug;

import android.os.Vibrator;
import android.util.Log;

import com.cyrodor.android.novel.database.DataStore;
import com.cyrodor.android.novel.database.condition.ScriptPlayer;

/**
 * This class will output debugging and error information to the Android log.
 *
 */
public final class DebugLog {

    /**
     * A stack frame starting with either of these prefixes has that prefix stripped, which
     * shortens the trace.
     */
    private static String packagePrefix = "com.cyrodor.";
    private static String alternatePrefix = "com.evvevia.android.";

    private static Vibrator vibrator = null;

    private static DataStore session;

    public static final void setVibrator(Vibrator v){
        vibrator = v;
    }

    public static final void setSession(DataStore s){
        session = s;
    }

    public static final void logException(String origin, Exception e){
        logExceptionDetail(origin, "", e);
    }

    public static final void warn(String origin, String message){
        // Uses the same thread-name prefix as logError, but at warning level and without the
        // vibration or the ThemeCycle copy.
        Log.w(origin, Thread.currentThread().getName()+")"+message);
    }

    public static final void logExceptionDetail(String origin, String message, Exception e){
        // With an empty message, as passed by logException, the text begins with ": ".
        StringBuffer m = new StringBuffer(message).append(": ").append(e.toString());
        if (ThemeCycle.enabled){
            StackTraceElement[] traces = e.getStackTrace();
            for (int i = 0, length = traces.length; i < length; ++i){
                m.append("\n  ");
                String trace = traces[i].toString();
                // indexOf(...) == 0 tests for a prefix. The checks are exclusive, so only the
                // first matching prefix is removed.
                if (trace.indexOf(packagePrefix) == 0){
                    m.append(trace.substring(packagePrefix.length(), trace.length()));
                } else if (trace.indexOf(alternatePrefix) == 0){
                    m.append(trace.substring(alternatePrefix.length(), trace.length()));
                } else {
                    m.append(trace);
                }
            }
        }
        logError(origin, m.toString());
    }

    public static final void logError(String origin, String message){
        String m = Thread.currentThread().getName()+")"+message;
        Log.e(origin, m);
        // The same text is logged a second time with a null tag.
        Log.e(null, m);
        // When debugging is enabled, session must have been set first, or reading its player
        // throws.
        if (ThemeCycle.enabled){
            ScriptPlayer player = session.player;
            // With no player, only the origin and the message are recorded.
            String p = (player == null ? "" : player.getLocationKey()+"\n");
            ThemeCycle.appendError(new StringBuffer("[").append(origin).append("]")
                    .append(p)
                    .append(m)
                    .toString());
        }
        if (vibrator != null){
            vibrator.vibrate(1000L);
        }
    }

}
