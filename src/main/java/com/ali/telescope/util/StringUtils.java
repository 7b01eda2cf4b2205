/*
 * Null-safe string check: null or zero length counts as empty, but whitespace does not.
 */
package com.ali.telescope.util;

public class StringUtils {

    public static boolean isEmpty(String string) {
        return string == null  || string.length() <= 0;
    }
}
