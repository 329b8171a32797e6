package de.zalriza.android.tr064.util;

/**
 * String helpers of the TR-064 library.
 */
public class StringUtil {

	/**
	 * True for null and for the empty string.
	 */
	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}
}
