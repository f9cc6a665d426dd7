/*
 * Stand-in for the host platform's ResManager. The texts behind the resource keys are not in this
 * repository, so getKDString answers with the key, and loadKDString with the text it is given.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String getKDString(String resourceId, String systemType, Object... args) {
        return resourceId;
    }

    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        return description;
    }
}
