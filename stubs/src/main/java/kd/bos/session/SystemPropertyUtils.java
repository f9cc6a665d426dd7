/*
 * Stand-in for the host platform's SystemPropertyUtils: a setting of this machine (a Java system
 * property), the same for every tenant; null when it is not set.
 */
package kd.bos.session;

public class SystemPropertyUtils {

    public static String getProptyByTenant(String key, String tenantId) {
        return System.getProperty(key);
    }
}
