/*
 * Stand-in for the host platform's Row: one flat row of a DataSet, where a reference reads as its
 * id. It reads through to the record, so the conversions are the record's own.
 */
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject record;

    public Row(DynamicObject record) {
        this.record = record;
    }

    public Long getLong(String field) {
        return record.get(field) == null ? null : record.getLong(field);
    }

    public String getString(String field) {
        return record.getString(field);
    }

    public Boolean getBoolean(String field) {
        return record.getBoolean(field);
    }
}
