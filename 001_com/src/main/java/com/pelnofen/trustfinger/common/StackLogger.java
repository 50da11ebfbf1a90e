/*
 * Instance logger that prefixes each message with the calling thread and source location before
 * writing to android.util.Log. getCallerLocation walks the current stack trace and picks the first
 * frame outside native code, Thread and StackLogger itself; withLocation joins that location to
 * the message, and each level method calls it only when the static enabled flag, shared by all
 * instances and true by default, is set. Each instance carries its own tag, taken from the call
 * stack by the public constructor.
 */
package com.pelnofen.trustfinger.common;

import android.util.Log;

public final class StackLogger {
    private static boolean enabled = true;
    private String tag = "Logger";

    public StackLogger() {
        // The tag is the class name at index 3 of the current thread's stack trace, so it depends
        // on how many frames sit above the constructor call; constructing through a helper method
        // would change the tag.
        tag = Thread.currentThread().getStackTrace()[3].getClassName();
    }

    private StackLogger(String tag) {
        this.tag = tag;
    }

    private String getCallerLocation() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        if (stackTrace == null) {
            return null;
        }
        // Frames are scanned from the top, so the first one not native, not in Thread and not in
        // StackLogger is the nearest caller, giving text such as "[main(1): Foo.java:bar:42]"; if
        // every frame is skipped, null is returned and the message goes out without a location.
        for (StackTraceElement ste : stackTrace) {
            if (ste.isNativeMethod()
                    || ste.getClassName().equals(Thread.class.getName())
                    || ste.getClassName().equals(getClass().getName())) {
                continue;
            } else {
                return "["
                        + Thread.currentThread().getName()
                        + "("
                        + Thread.currentThread().getId()
                        + "): "
                        + ste.getFileName()
                        + ":"
                        + ste.getMethodName()
                        + ":"
                        + ste.getLineNumber()
                        + "]";
            }
        }
        return null;
    }

    private String withLocation(String msg) {
        String location = getCallerLocation();
        if (location == null) {
            return msg;
        }
        return location + " - " + msg;
    }

    private void logInfo(String msg) {
        if (enabled) {
            msg = withLocation(msg);
            Log.i(tag, msg);
        }
    }

    /**
     * The tag parameter shadows the field, so this logs under the given tag without changing the
     * instance tag.
     */
    private void logInfoTagged(String tag, String msg) {
        if (enabled) {
            Log.i(tag, withLocation(msg));
        }
    }

    private void logVerbose(String msg) {
        if (enabled) {
            msg = withLocation(msg);
            Log.v(tag, msg);
        }
    }

    private void logVerboseTagged(String tag, String msg) {
        if (enabled) {
            Log.v(tag, withLocation(msg));
        }
    }

    private void logDebug(String msg) {
        if (enabled) {
            msg = withLocation(msg);
            Log.d(tag, msg);
        }
    }

    private void logDebugTagged(String tag, String msg) {
        if (enabled) {
            Log.d(tag, withLocation(msg));
        }
    }

    private void logError(String msg) {
        if (enabled) {
            msg = withLocation(msg);
            Log.e(tag, msg);
        }
    }

    private void logErrorTagged(String tag, String msg) {
        if (enabled) {
            Log.e(tag, withLocation(msg));
        }
    }

    /**
     * Builds one Log.e entry: the caller location if found, the exception's string form, then one
     * "[ file:line ]" line per stack frame, all separated by CRLF; the frames carry no method
     * names.
     */
    private void logException(Exception exception) {
        if (enabled) {
            StringBuffer buffer = new StringBuffer();
            String location = getCallerLocation();
            StackTraceElement[] stackTrace = exception.getStackTrace();
            if (location != null) {
                buffer.append(location + " - " + exception + "\r\n");
            } else {
                buffer.append(exception + "\r\n");
            }
            if ((stackTrace != null) && (stackTrace.length > 0)) {
                for (StackTraceElement element : stackTrace) {
                    if (element != null) {
                        buffer.append("[ " + element.getFileName() + ":" + element.getLineNumber() + " ]" + "\r\n");
                    }
                }
            }
            Log.e(tag, buffer.toString());
        }
    }

    private void logWarning(String msg) {
        if (enabled) {
            msg = withLocation(msg);
            Log.w(tag, msg);
        }
    }

    private void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Static, so it switches logging for every instance at once.
     */
    private static void setEnabled(boolean enabled) {
        StackLogger.enabled = enabled;
    }
}
