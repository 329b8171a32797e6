package de.zalriza.android.tr064.util;

/**
 * Helpers for exception chains.
 */
public class ExceptionUtil {

	/**
	 * The first throwable of the given type in the chain that starts with e itself, or null.
	 */
	public static <T extends Throwable> T findCause(Throwable e, Class<T> type) {
		for (Throwable cause = e; cause != null; cause = cause.getCause()) {
			if (type.isInstance(cause)) {
				return type.cast(cause);
			}
		}
		return null;
	}
}
