/*
 * Stand-in for the host platform's login SystemPropertyUtils: reads the same settings as the
 * session one.
 */
package kd.bos.login.utils;

public class SystemPropertyUtils {

    public static String getProptyByTenant(String key, String tenantId) {
        return kd.bos.session.SystemPropertyUtils.getProptyByTenant(key, tenantId);
    }
}
