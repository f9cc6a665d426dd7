/*
 * Stand-in for the host platform's ListView: a list of an entity's records, reloaded from the
 * store on refresh.
 */
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;

public class ListView extends FormView {

    private final String entityName;
    private List<DynamicObject> rows;
    private int refreshCount;

    public ListView(String entityName) {
        super(null);
        this.entityName = entityName;
        this.rows = DataStore.query(entityName, null, "number");
    }

    public void refresh() {
        rows = DataStore.query(entityName, null, "number");
        refreshCount++;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    public int getRefreshCount() {
        return refreshCount;
    }
}
