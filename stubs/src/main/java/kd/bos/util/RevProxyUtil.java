/*
 * Stand-in for the host platform's RevProxyUtil: a URL with one trailing slash; null stays null.
 */
package kd.bos.util;

public class RevProxyUtil {

    public static String addSlash(String url) {
        if (url == null || url.endsWith("/")) {
            return url;
        }
        return url + "/";
    }
}
