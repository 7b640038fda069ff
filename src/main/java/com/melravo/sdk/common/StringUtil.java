/*
 * Text made only of whitespace counts as not empty.
 */
package com.melravo.sdk.common;

public class StringUtil {
    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
