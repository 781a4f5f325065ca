package org.tellerex.rakkyo;

import java.security.SecureRandom;

/** Random proxy passwords. */
public abstract class Passwords {
    public static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
    public static final SecureRandom RANDOM = new SecureRandom();

    /** 24 characters from ALPHABET, about 140 bits. */
    public static String generate() {
        StringBuilder sb = new StringBuilder(24);
        for (int i = 0; i < 24; i++) {
            sb.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        return sb.toString();
    }
}
