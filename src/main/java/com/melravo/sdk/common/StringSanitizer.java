package com.melravo.sdk.common;

/**
 * Makes a text safe for one log line: null becomes empty, line breaks and other control
 * characters become spaces, and the ends are trimmed.
 */
public class StringSanitizer {
    public static String sanitize(String text) {
        return text == null ? "" : text.replaceAll("\\p{Cntrl}", " ").trim();
    }
}
