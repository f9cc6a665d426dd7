/*
 * Stand-in for the host platform's QueryServiceHelper: the first matching record of the in-memory
 * store as a flat row, where a reference reads as its id.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(entityName, filters);
        return obj == null ? null : DataStore.flat(obj);
    }
}
