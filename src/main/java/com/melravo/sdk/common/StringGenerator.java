/*
 * Builds random strings from SecureRandom, picking one character of the alphabet at random for
 * each position.
 */
package com.melravo.sdk.common;

import java.security.SecureRandom;

/**
 * Random strings over an alphabet, for show ids and auction ids.
 */
public class StringGenerator {
    private static final SecureRandom RANDOM = new SecureRandom();

    public enum AlphaBet {
        ALPHANUMERIC("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789");

        private final String characters;

        AlphaBet(String characters) {
            this.characters = characters;
        }
    }

    public static String generate(AlphaBet alphaBet, int length) {
        StringBuilder result = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // nextInt over the alphabet's length gives an index from 0 to 61 for ALPHANUMERIC; a
            // length of zero gives an empty string.
            result.append(alphaBet.characters.charAt(RANDOM.nextInt(alphaBet.characters.length())));
        }
        return result.toString();
    }
}
