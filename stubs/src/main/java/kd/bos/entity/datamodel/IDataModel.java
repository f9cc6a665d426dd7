/*
 * Stand-in for the host platform's IDataModel: the record a form edits, and whether it changed.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {

    DynamicObject getDataEntity();

    void setValue(String name, Object value);

    void setDataChanged(boolean dataChanged);

    boolean isDataChanged();
}
