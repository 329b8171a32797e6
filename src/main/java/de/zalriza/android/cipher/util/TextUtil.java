/*
 * Reports whether a character sequence is null or has length zero, treating both cases as empty.
 */
package de.zalriza.android.cipher.util;

import android.support.annotation.Nullable;

public class TextUtil {

    public static boolean isNullOrEmpty(@Nullable final CharSequence charSequence) {
        if (charSequence == null || charSequence.length() == 0) {
            return true;
        }
        return false;
    }
}
