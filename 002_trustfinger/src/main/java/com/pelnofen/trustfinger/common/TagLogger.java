package com.pelnofen.trustfinger.common;

import android.util.Log;

/**
 * Android log wrapper. One static switch turns every instance on or off, and each message is
 * prefixed with the caller's thread and source position.
 */
public final class TagLogger {

	/**
	 * 
	 * @see TagLogger#setTag(String)
	 */
	private String tag = "Logger";

	/**
	 * 
	 * @see TagLogger#setEnabled(boolean)
	 */
	private static boolean enabled = true;

	/**
	 * <p>Constructs a TagLogger. The tag used with the logger is inferred from the calling
	 * object.</p>
	 * 
	 * @see TagLogger#TagLogger(String)
	 */
	public TagLogger() {

		// Index 3 assumes a fixed frame layout: the trace call and this constructor come first, so
		// the class calling the constructor becomes the tag. Wrapping this call in another method
		// shifts the result.
		tag = Thread.currentThread().getStackTrace()[3].getClassName();
	}

	/**
	 * <p>Constructs a TagLogger with the specified tag.</p>
	 * 
	 * @param tag - A label.
	 * 
	 * @see TagLogger#setTag(String)
	 */
	public TagLogger(String tag) {

		this.tag = tag;
	}

	/**
	 * <p>Describes the location from which the logger is called.</p>
	 * 
	 * @return The function signature as a string.
	 */
	private String callerLocation() {

		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		if (stackTrace == null) {
			return null;
		}
		// The first frame that is not native, not Thread and not this logger is taken as the
		// caller. If every frame is filtered out, the result is null.
		for (StackTraceElement stackElement : stackTrace) {
			if (!stackElement.isNativeMethod()
					&& !stackElement.getClassName().equals(Thread.class.getName())
					&& !stackElement.getClassName().equals(this.getClass().getName())) {
				// Example result: "[main(1): Foo.java:bar:42]".
				StringBuffer sb = new StringBuffer();
				sb.append("[");
				sb.append(Thread.currentThread().getName());
				sb.append("(");
				sb.append(Thread.currentThread().getId());
				sb.append(")");
				sb.append(": ");
				sb.append(stackElement.getFileName());
				sb.append(":");
				sb.append(stackElement.getMethodName());
				sb.append(":");
				sb.append(stackElement.getLineNumber());
				sb.append("]");
				return sb.toString();
			}
		}
		return null;
	}

	/**
	 * <p>Appends the function signature from which the logger was called into the given message
	 * string.</p>
	 * 
	 * @param message - A string.
	 * 
	 * @return The specified string with caller information appended.
	 * 
	 * @see TagLogger#callerLocation()
	 */
	private String withLocation(String message) {
		String location = callerLocation();
		// Without a location, the message is logged unchanged.
		if (location == null) {
			return message;
		} else {
			return location + " - " + message;
		}
	}

	/**
	 * <p>Logs the given string at the INFO level.</p>
	 * 
	 * @param message - A string.
	 */
	private void info(String message) {
		// The check comes first so that a disabled logger skips the stack walk entirely.
		if (!enabled) {
			return;
		}
		Log.i(tag, withLocation(message));
	}

	/**
	 * <p>Logs the given string at the INFO level with the specified tag.</p>
	 * 
	 * <p>This function does not associate this TagLogger with the given tag.</p>
	 * 
	 * @param tag - A label.
	 * @param message - A string.
	 */
	private void info(String tag, String message) {
		// This parameter shadows the field, so the logger's own tag is left as it is.
		if (!enabled) {
			return;
		}
		Log.i(tag, withLocation(message));
	}

	/**
	 * <p>Logs the given string at the VERBOSE level.</p>
	 * 
	 * @param message - A string.
	 */
	private void verbose(String message) {
		if (!enabled) {
			return;
		}
		Log.v(tag, withLocation(message));
	}

	/**
	 * <p>Logs the given string at the VERBOSE level with the specified tag.</p>
	 * 
	 * @param tag - A label.
	 * @param message - A string.
	 */
	private void verbose(String tag, String message) {
		if (!enabled) {
			return;
		}
		Log.v(tag, withLocation(message));
	}

	/**
	 * <p>Logs the given string at the DEBUG level.</p>
	 * 
	 * @param message - A string.
	 */
	private void debug(String message) {
		if (!enabled) {
			return;
		}
		Log.d(tag, withLocation(message));
	}

	/**
	 * <p>Logs the given string at the DEBUG level with the specified tag.</p>
	 * 
	 * @param tag - A label.
	 * @param message - A string.
	 */
	private void debug(String tag, String message) {
		if (!enabled) {
			return;
		}
		Log.d(tag, withLocation(message));
	}

	/**
	 * <p>Logs the given string at the ERROR level.</p>
	 * 
	 * @param message - A string.
	 */
	public void error(String message) {
		if (!enabled) {
			return;
		}
		Log.e(tag, withLocation(message));
	}

	/**
	 * <p>Logs the given string at the ERROR level with the specified tag.</p>
	 * 
	 * @param tag - A label.
	 * @param message - A string.
	 */
	private void error(String tag, String message) {
		if (!enabled) {
			return;
		}
		Log.e(tag, withLocation(message));
	}

	/**
	 * <p>Logs the given Exception object at the ERROR level.</p>
	 * 
	 * @param e - An exception.
	 * 
	 * @see TagLogger#error(String)
	 */
	private void logException(Exception e) {
		if (!enabled) {
			return;
		}
		StringBuffer sb = new StringBuffer();
		String messageWithLocation = null;
		String location = callerLocation();
		StackTraceElement stackTrace[] = e.getStackTrace();
		if (location != null) {
			messageWithLocation = location + " - " + e + "\r\n";
			sb.append(messageWithLocation);
		} else {
			sb.append(e + "\r\n");
		}
		// Each frame is written as "[ File.java:42 ]" on its own line. Method names are not
		// included.
		if (stackTrace != null && stackTrace.length > 0) {
			for (StackTraceElement stackTraceElement : stackTrace) {
				if (stackTraceElement != null) {
					sb.append("[ ");
					sb.append(stackTraceElement.getFileName());
					sb.append(":");
					sb.append(stackTraceElement.getLineNumber());
					sb.append(" ]\r\n");
				}
			}
		}
		Log.e(tag, sb.toString());
	}

	/**
	 * <p>Logs the given string at the WARN level.</p>
	 * 
	 * @param message - A string.
	 */
	private void warn(String message) {
		if (!enabled) {
			return;
		}
		Log.w(tag, withLocation(message));
	}

	/**
	 * <p>Sets the tag used to label messages logged by this TagLogger.</p>
	 * 
	 * @param tag - A label.
	 */
	private void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * <p>Specifies whether or not log messages should be shown.</p>
	 * 
	 * <p>The value of this parameter will be shared across all TagLoggers.</p>
	 * 
	 * @param enabled - Whether or not logging is enabled.
	 */
	public static void setEnabled(boolean enabled) {
		// This is static, so it affects every TagLogger. TrustFinger.initialize sets it to false.
		TagLogger.enabled = enabled;
	}
}
