/*
 * Static wrapper around android.util.Log with one shared default tag and one enabled flag; because
 * the flag starts false and setEnabled only ever stores false, every gated method is a no-op.
 */
package com.pelnofen.trustfinger.common;

import android.util.Log;

public final class PelnofenLogger {
    private static String tag = "Pelnofen_LOG";
    private static boolean enabled;

    // 日志始终保持关闭，参数被忽略
    public static void setEnabled(boolean enable) {
        enabled = false;
    }

    private static void logInfo(String msg) {
        if (enabled) {
            Log.i(tag, msg);
        }
    }

    public static void logInfoTagged(String tag, String msg) {
        if (enabled) {
            Log.i(tag, msg);
        }
    }

    private static void logVerbose(String msg) {
        if (enabled) {
            Log.v(tag, msg);
        }
    }

    private static void logVerboseTagged(String tag, String msg) {
        if (enabled) {
            Log.v(tag, msg);
        }
    }


    public static void logError(String msg) {
        if (enabled) {
            Log.e(tag, msg);
        }
    }

    public static void logErrorTagged(String tag, String msg) {
        if (enabled) {
            Log.e(tag, msg);
        }
    }

    /**
     * Unlike the other methods, both throwable variants skip the enabled check and always write to
     * Log.e.
     */
    private static void logErrorThrowable(String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }

    private static void logErrorTaggedThrowable(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
