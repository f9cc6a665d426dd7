/*
 * Stand-in for the host platform's CacheLoginData: sign-in values by type and key, each kept for
 * the seconds it was given.
 */
package kd.bos.login;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheLoginData {

    private static final Map<String, Object[]> VALUES = new ConcurrentHashMap<>();

    public static void setAttribute(String type, String key, String value, int seconds) {
        VALUES.put(type + "\u0000" + key, new Object[] {value, System.currentTimeMillis() + seconds * 1000L});
    }

    public static String getAttribute(String type, String key) {
        Object[] entry = VALUES.get(type + "\u0000" + key);
        if (entry == null || (Long) entry[1] < System.currentTimeMillis()) {
            return null;
        }
        return (String) entry[0];
    }
}
