/*
 * Stand-in for the host platform's DB: generated string ids, unique in this process.
 */
package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

public class DB {

    private static final AtomicLong SEQUENCE = new AtomicLong(System.currentTimeMillis() * 1000);

    public static String genStringId(String prefix) {
        return prefix + SEQUENCE.incrementAndGet();
    }
}
