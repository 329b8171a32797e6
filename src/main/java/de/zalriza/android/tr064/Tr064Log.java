/*
 * Thin static wrappers over android.util.Log at info, warning and debug level. Each uses the enum
 * constant's name as the log tag, and the variants that take a Throwable log its stack trace as
 * well.
 */
package de.zalriza.android.tr064;

import android.util.Log;

/**
 * Logging of the TR-064 library, one tag per part.
 */
public class Tr064Log {

	public enum LogTag {
		BoxFinder, Soap
	}

	public static void log(LogTag tag, String message) {
		Log.i(tag.name(), message);
	}

	public static void log(LogTag tag, String message, Throwable t) {
		Log.i(tag.name(), message, t);
	}

	public static void warn(LogTag tag, String message) {
		Log.w(tag.name(), message);
	}

	public static void warn(LogTag tag, String message, Throwable t) {
		Log.w(tag.name(), message, t);
	}

	public static void debug(LogTag tag, String message) {
		Log.d(tag.name(), message);
	}

	public static void debug(LogTag tag, String message, Throwable t) {
		Log.d(tag.name(), message, t);
	}
}
