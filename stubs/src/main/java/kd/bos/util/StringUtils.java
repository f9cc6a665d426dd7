/*
 * Stand-in for the host platform's util StringUtils: the checks of commons-lang3 and random words.
 */
package kd.bos.util;

import java.security.SecureRandom;

public class StringUtils extends org.apache.commons.lang3.StringUtils {

    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A random word of letters and digits, of the given length. */
    public static String randomWord(int length) {
        StringBuilder word = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            word.append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
        }
        return word.toString();
    }
}
