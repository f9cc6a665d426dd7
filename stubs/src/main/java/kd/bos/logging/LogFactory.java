/*
 * Stand-in for the host platform's LogFactory: a Log for a class.
 */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new Log(java.util.logging.Logger.getLogger(clazz.getName()));
    }
}
