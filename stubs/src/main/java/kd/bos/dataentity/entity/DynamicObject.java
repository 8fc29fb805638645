/*
 * Stand-in for the host platform's data row: field values by name, read by dotted paths through
 * references and entries. A reference holds a row or its id; an id is resolved to the stored row when
 * read, and "<ref>_id" reads the id. An entry never set reads as an empty collection that stays on
 * the row.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.DataStore;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** The stand-in's own view of the stored values, as set (references as rows or ids). */
    public Map<String, Object> values() {
        return values;
    }

    @Override
    public Object getPkValue() {
        Object id = values.get("id");
        if (id == null) {
            return type.isStringPk() ? "" : (Object) 0L;
        }
        return id instanceof Number ? (Object) ((Number) id).longValue() : id;
    }

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return getField(path);
        }
        Object head = getField(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if (head instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) head;
            head = rows.isEmpty() ? null : rows.get(0);
        }
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        // an id kept in a field the metadata does not declare as a reference
        return "id".equals(rest) ? head : null;
    }

    private Object getField(String name) {
        if ("id".equals(name)) {
            return getPkValue();
        }
        DynamicProperty property = type.getProperty(name);
        if (property == null && name.endsWith("_id")) {
            DynamicProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref != null && ref.getRefEntity() != null) {
                Object value = values.get(ref.getName());
                return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            }
        }
        Object value = values.get(name);
        if (property == null) {
            return value;
        }
        if (property.getEntryType() != null && value == null) {
            value = new DynamicObjectCollection(property.getEntryType(), this);
            values.put(name, value);
        } else if (property.getRefEntity() != null && value != null && !(value instanceof DynamicObject)) {
            DynamicObject row = DataStore.load(property.getRefEntity(), value);
            if (row != null) {
                values.put(name, row);
            }
            return row;
        }
        return value;
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property != null && property.isMultiLang() && value instanceof String) {
            value = new OrmLocaleValue((String) value);
        }
        values.put(name, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public String getString(String path) {
        Object value = get(path);
        if (value == null) {
            return null;
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return String.valueOf(value);
    }

    public String getString(IDataEntityProperty property) {
        return getString(property.getName());
    }

    public long getLong(String path) {
        Object value = get(path);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).isEmpty()) {
            return Long.parseLong((String) value);
        }
        return 0L;
    }

    public int getInt(String path) {
        return (int) getLong(path);
    }

    public BigDecimal getBigDecimal(String path) {
        Object value = get(path);
        return value == null ? BigDecimal.ZERO : new BigDecimal(String.valueOf(value));
    }

    public boolean getBoolean(String path) {
        Object value = get(path);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return "1".equals(value) || "true".equals(value);
    }

    public Date getDate(String path) {
        Object value = get(path);
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof String && !((String) value).isEmpty()) {
            String text = (String) value;
            try {
                return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
            } catch (ParseException e) {
                throw new IllegalArgumentException("not a date: " + text, e);
            }
        }
        return (Date) value;
    }

    public DynamicObject getDynamicObject(String path) {
        Object value = get(path);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        Object value = get(path);
        if (value == null && path.indexOf('.') < 0) {
            // an entry the metadata does not declare
            value = new DynamicObjectCollection(new DynamicObjectType(path), this);
            values.put(path, value);
        }
        return (DynamicObjectCollection) value;
    }

    public ILocaleString getLocaleString(String path) {
        Object value = get(path);
        if (value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return value == null ? new OrmLocaleValue() : new OrmLocaleValue(String.valueOf(value));
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
