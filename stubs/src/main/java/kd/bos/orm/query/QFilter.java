/*
 * Stand-in for the host platform's QFilter: conditions on a record's properties, joined with and;
 * a record also matches when any filter joined to it with or matches.
 * A dotted property ("agent.number") reads through a reference, and a reference compares by its
 * primary key. true and "1", false and "0" are one value; numbers compare by value and dates by
 * time. "in" takes a collection or a single value. Operators: = != in < <= > >=.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final List<Object[]> conditions = new ArrayList<>(2);

    private final List<QFilter> alternatives = new ArrayList<>(1);

    public QFilter(String property, String cp, Object value) {
        and(property, cp, value);
    }

    public QFilter and(String property, String cp, Object value) {
        conditions.add(new Object[] {property, cp, value});
        return this;
    }

    public QFilter or(QFilter filter) {
        alternatives.add(filter);
        return this;
    }

    public boolean test(DynamicObject record) {
        return testConditions(record) || alternatives.stream().anyMatch(filter -> filter.test(record));
    }

    private boolean testConditions(DynamicObject record) {
        for (Object[] condition : conditions) {
            Object actual = record;
            for (String part : ((String) condition[0]).split("\\.")) {
                actual = actual instanceof DynamicObject ? ((DynamicObject) actual).get(part) : null;
            }
            if (!matches(normalize(actual), (String) condition[1], condition[2])) {
                return false;
            }
        }
        return true;
    }

    private static boolean matches(Object actual, String cp, Object expected) {
        switch (cp) {
            case "=":
                return compare(actual, normalize(expected)) == 0;
            case "!=":
                return compare(actual, normalize(expected)) != 0;
            case "in":
                Collection<?> values = expected instanceof Collection ? (Collection<?>) expected
                    : Collections.singleton(expected);
                return values.stream().anyMatch(value -> compare(actual, normalize(value)) == 0);
            default:
                if (actual == null || expected == null) {
                    return false;
                }
                int result = compare(actual, normalize(expected));
                switch (cp) {
                    case "<":
                        return result < 0;
                    case "<=":
                        return result <= 0;
                    case ">":
                        return result > 0;
                    case ">=":
                        return result >= 0;
                    default:
                        throw new IllegalArgumentException("unknown operator " + cp);
                }
        }
    }

    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        return value;
    }

    /** 0 when equal, null equal to null only; otherwise the order of the two values. */
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : 1;
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b);
        }
        return a.toString().compareTo(b.toString());
    }
}
