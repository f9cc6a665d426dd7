/*
 * Stand-in for the host platform's SaveServiceHelper: writes records to the in-memory store. A new
 * record gets a Long primary key, set on the object itself.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject... dataEntities) {
        for (DynamicObject obj : dataEntities) {
            DataStore.save(obj);
        }
        return dataEntities;
    }

    public static void update(DynamicObject... dataEntities) {
        save(dataEntities);
    }
}
