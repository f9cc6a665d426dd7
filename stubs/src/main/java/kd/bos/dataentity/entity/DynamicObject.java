/*
 * Stand-in for the host platform's DynamicObject: a record of an entity type as property values.
 * Property names are case-insensitive (beginDate and begindate are one property). A reference
 * holds the DynamicObject it points to; the primary key is the property "id". A multi-language
 * property without a value reads as an empty LocaleString.
 */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** The values by lower-case property name. */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String property) {
        return values.get(property.toLowerCase(Locale.ROOT));
    }

    public void set(String property, Object value) {
        values.put(property.toLowerCase(Locale.ROOT), value);
    }

    public Object getPkValue() {
        return get("id");
    }

    public String getString(String property) {
        Object value = get(property);
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String property) {
        Object value = get(property);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }

    public int getInt(String property) {
        return (int) getLong(property);
    }

    public boolean getBoolean(String property) {
        Object value = get(property);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String property) {
        return (Date) get(property);
    }

    public DynamicObject getDynamicObject(String property) {
        return (DynamicObject) get(property);
    }

    public LocaleString getLocaleString(String property) {
        Object value = get(property);
        if (value instanceof LocaleString) {
            return (LocaleString) value;
        }
        return value == null ? new LocaleString() : new LocaleString(value.toString());
    }
}
