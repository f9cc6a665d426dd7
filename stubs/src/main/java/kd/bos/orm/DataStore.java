/*
 * Stand-in for the host platform's database: one in-memory store of records by entity and Long
 * primary key, behind the ORM and the service helpers. A reference is kept as the id of the record
 * it points to and resolved again on every load, and every load hands out a copy.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    private static final Map<String, Map<Long, Map<String, Object>>> TABLES = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);

    private DataStore() {
    }

    /** A stored reference: the entity and primary key of the record it points to. */
    private static final class Ref {
        private final String entity;
        private final Object id;

        private Ref(String entity, Object id) {
            this.entity = entity;
            this.id = id;
        }
    }

    public static synchronized void save(DynamicObject obj) {
        if (obj.getPkValue() == null) {
            obj.set("id", IDS.incrementAndGet());
        }
        Map<String, Object> row = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : obj.getValues().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                value = new Ref(ref.getDataEntityType().getName(), ref.getPkValue());
            } else if (value instanceof LocaleString) {
                value = new LocaleString((LocaleString) value);
            }
            row.put(entry.getKey(), value);
        }
        TABLES.computeIfAbsent(obj.getDataEntityType().getName(), k -> new ConcurrentHashMap<>())
            .put(((Number) obj.getPkValue()).longValue(), row);
        obj.getDataEntityState().setFromDatabase(true);
    }

    public static DynamicObject load(String entity, Object pk) {
        if (!(pk instanceof Number)) {
            return null;
        }
        Map<String, Object> row = TABLES.getOrDefault(entity, Map.of()).get(((Number) pk).longValue());
        if (row == null) {
            return null;
        }
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Ref) {
                value = load(((Ref) value).entity, ((Ref) value).id);
            } else if (value instanceof LocaleString) {
                value = new LocaleString((LocaleString) value);
            }
            obj.set(entry.getKey(), value);
        }
        obj.getDataEntityState().setFromDatabase(true);
        return obj;
    }

    /**
     * The records that pass every filter, ordered by the fields of orderBy ("number", "number desc").
     */
    public static List<DynamicObject> query(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (Long pk : TABLES.getOrDefault(entity, Map.of()).keySet()) {
            DynamicObject obj = load(entity, pk);
            boolean matches = obj != null;
            for (int i = 0; matches && filters != null && i < filters.length; i++) {
                matches = filters[i] == null || filters[i].test(obj);
            }
            if (matches) {
                result.add(obj);
            }
        }
        result.sort(Comparator.comparing(obj -> (Long) obj.getPkValue()));
        if (orderBy != null && !orderBy.isBlank()) {
            String[] order = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> byField = Comparator.comparing(obj -> String.valueOf(obj.get(order[0])));
            result.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? byField.reversed() : byField);
        }
        return result;
    }

    /** A copy of the record where each reference reads as its primary key. */
    public static DynamicObject flat(DynamicObject obj) {
        DynamicObject row = new DynamicObject(obj.getDataEntityType());
        obj.getValues().forEach((key, value) ->
            row.set(key, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
        return row;
    }

    /** Empties the store and starts its ids again, as a host does for a new database. */
    public static synchronized void clear() {
        TABLES.clear();
        IDS.set(100000L);
    }
}
