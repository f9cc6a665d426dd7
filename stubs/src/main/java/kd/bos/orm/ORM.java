/*
 * Stand-in for the host platform's ORM: queries the in-memory record store into a DataSet, sorted
 * and paged. A length of 0 or less means all rows from the start.
 */
package kd.bos.orm;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
        String orderBy, int from, int length) {
        List<Row> rows = DataStore.query(entityName, filters, orderBy).stream()
            .skip(Math.max(from, 0)).limit(length > 0 ? length : Long.MAX_VALUE)
            .map(record -> new Row(DataStore.flat(record))).collect(Collectors.toList());
        return new DataSet() {
            @Override
            public Iterator<Row> iterator() {
                return rows.iterator();
            }

            @Override
            public void close() {
            }
        };
    }
}
