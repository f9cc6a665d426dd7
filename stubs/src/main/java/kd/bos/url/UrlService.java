/*
 * Stand-in for the host platform's UrlService: a stored image path as a full URL on the image
 * server that the setting image.server.url names.
 */
package kd.bos.url;

public class UrlService {

    public static String getImageFullUrl(String path) {
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        String server = System.getProperty("image.server.url", "http://localhost/images/");
        return (server.endsWith("/") ? server : server + "/") + (path.startsWith("/") ? path.substring(1) : path);
    }
}
