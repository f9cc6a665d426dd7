/*
 * Stand-in for the host platform's ORM CollectionUtils: an empty-map check.
 */
package kd.bos.orm.util;

import java.util.Map;

public class CollectionUtils {

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
