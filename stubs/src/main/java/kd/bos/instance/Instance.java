/*
 * Stand-in for the host platform's Instance: the name of the running app, from the setting appName.
 */
package kd.bos.instance;

public class Instance {

    public static String getAppName() {
        return System.getProperty("appName", "bos-usercenter");
    }
}
