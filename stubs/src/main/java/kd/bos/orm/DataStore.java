/*
 * The stand-in platform's store: in memory, one table per entity, keyed by primary key. Rows handed
 * out are copies marked as coming from the store; a saved row with primary key 0 (and each of its
 * entry rows) gets the next id; references are stored as ids.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class DataStore {
    private static Map<String, Map<Object, DynamicObject>> tables = new HashMap<>();
    private static long nextId = 1;

    private DataStore() {
    }

    public static synchronized void clear() {
        tables = new HashMap<>();
        nextId = 1;
    }

    /** The stored row of that id, or null; for "entity.entry", the entry row of that id in the entity's rows. */
    public static synchronized DynamicObject load(String entity, Object id) {
        int dot = entity.indexOf('.');
        if (dot > 0) {
            Object key = key(entity, id);
            return rows(entity.substring(0, dot)).stream().flatMap(row -> row.getDynamicObjectCollection(entity.substring(dot + 1)).stream())
                    .filter(row -> row.getPkValue().equals(key)).findFirst().orElse(null);
        }
        DynamicObject row = table(entity).get(key(entity, id));
        return row == null ? null : copy(row, false);
    }

    /** The stored rows that every filter accepts (a null filter accepts all). */
    public static List<DynamicObject> query(String entity, QFilter... filters) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : rows(entity)) {
            boolean accepted = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                accepted = accepted && (filter == null || filter.test(row));
            }
            if (accepted) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** Copies of every stored row of the entity. */
    public static synchronized List<DynamicObject> rows(String entity) {
        List<DynamicObject> rows = new ArrayList<>();
        table(entity).values().forEach(row -> rows.add(copy(row, false)));
        return rows;
    }

    /** Stores the row under its entity, giving it and its entry rows ids where they have none. */
    public static synchronized void save(DynamicObject row) {
        String entity = row.getDataEntityType().getName();
        assignIds(row);
        DynamicObject stored = copy(row, true);
        markStored(row);
        markStored(stored);
        table(entity).put(key(entity, row.getPkValue()), stored);
    }

    public static synchronized void delete(String entity, Object id) {
        table(entity).remove(key(entity, id));
    }

    /** Makes sure the next id given is above this one. */
    public static synchronized void noteId(Object id) {
        if (id instanceof Number) {
            nextId = Math.max(nextId, ((Number) id).longValue() + 1);
        }
    }

    /** A copy of the whole store, for putting it back when a transaction fails. */
    public static synchronized Object[] snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new HashMap<>();
        tables.forEach((entity, table) -> {
            Map<Object, DynamicObject> rows = new LinkedHashMap<>();
            table.forEach((id, row) -> rows.put(id, copy(row, false)));
            copy.put(entity, rows);
        });
        return new Object[] {copy, nextId};
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object[] snapshot) {
        tables = (Map<String, Map<Object, DynamicObject>>) snapshot[0];
        nextId = (Long) snapshot[1];
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, name -> new LinkedHashMap<>());
    }

    private static Object key(String entity, Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (EntityMetadataCache.getTypeOrPlain(entity).isStringPk()) {
            return String.valueOf(id);
        }
        String text = String.valueOf(id);
        return id instanceof Number ? (Object) ((Number) id).longValue() : text.matches("-?\\d+") ? (Object) Long.valueOf(text) : text;
    }

    private static void assignIds(DynamicObject row) {
        Object id = row.getPkValue();
        if (id.equals(0L) || "".equals(id)) {
            row.set("id", row.getDataEntityType().isStringPk() ? (Object) String.valueOf(nextId++) : (Object) nextId++);
        } else {
            noteId(id);
        }
        row.values().values().forEach(value -> {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(DataStore::assignIds);
            }
        });
    }

    private static void markStored(DynamicObject row) {
        row.getDataEntityState().setFromDatabase(true);
        row.values().values().forEach(value -> {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(DataStore::markStored);
            }
        });
    }

    /** A deep copy of the row; with refsToIds, referenced rows are kept as their ids. */
    public static DynamicObject copy(DynamicObject row, boolean refsToIds) {
        DynamicObject copy = new DynamicObject(row.getDataEntityType());
        copy.getDataEntityState().setFromDatabase(row.getDataEntityState().getFromDatabase());
        row.values().forEach((name, value) -> copy.values().put(name, copyValue(copy, value, refsToIds)));
        return copy;
    }

    private static Object copyValue(DynamicObject owner, Object value, boolean refsToIds) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), owner);
            rows.forEach(row -> copy.add(copy(row, refsToIds)));
            return copy;
        }
        if (value instanceof DynamicObject) {
            return refsToIds ? ((DynamicObject) value).getPkValue() : copy((DynamicObject) value, false);
        }
        if (value instanceof ILocaleString) {
            OrmLocaleValue copy = new OrmLocaleValue();
            copy.putAll((ILocaleString) value);
            return copy;
        }
        return value instanceof Date ? new Date(((Date) value).getTime()) : value;
    }
}
