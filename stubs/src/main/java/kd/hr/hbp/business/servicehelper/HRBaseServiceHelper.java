/*
 * Stand-in for the HR base platform's data helper of one entity: reads and writes the stand-in
 * store. Queries hand out whole rows, whatever fields are asked for.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getTypeOrPlain(entityName));
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return DataStore.query(entityName, filters).toArray(new DynamicObject[0]);
    }

    /**
     * The orderBy argument is ignored here, so rows come back in the store's insertion order,
     * whereas the HR platform's helper sorts the queried rows by it.
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return query(selectFields, filters);
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return first(DataStore.query(entityName, filter));
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        return first(DataStore.query(entityName, filters));
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        return DataStore.load(entityName, pk);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return query(selectFields, filters);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getTypeOrPlain(entityName), null);
        rows.addAll(DataStore.query(entityName, filters));
        return rows;
    }

    public DynamicObject loadOne(String selectFields, QFilter filter) {
        return queryOne(selectFields, filter);
    }

    public DynamicObject loadOne(QFilter[] filters) {
        return first(DataStore.query(entityName, filters));
    }

    public DynamicObject[] load(String selectFields, QFilter[] filters) {
        return query(selectFields, filters);
    }

    public DynamicObject[] load(QFilter[] filters) {
        return query("", filters);
    }

    public DynamicObject loadSingle(Object pk) {
        return DataStore.load(entityName, pk);
    }

    public boolean isExists(QFilter[] filters) {
        return !DataStore.query(entityName, filters).isEmpty();
    }

    public Object saveOne(DynamicObject row) {
        DataStore.save(row);
        return row;
    }

    public Object[] save(DynamicObject[] rows) {
        Arrays.stream(rows).forEach(DataStore::save);
        return rows;
    }

    public Object[] save(DynamicObjectCollection rows) {
        return save(rows.toArray(new DynamicObject[0]));
    }

    public void update(DynamicObject[] rows) {
        save(rows);
    }

    public void updateOne(DynamicObject row) {
        saveOne(row);
    }

    public void deleteByFilter(QFilter[] filters) {
        DataStore.query(entityName, filters).forEach(row -> DataStore.delete(entityName, row.getPkValue()));
    }

    public void delete(Object[] pks) {
        Arrays.stream(pks).forEach(pk -> DataStore.delete(entityName, pk));
    }

    private static DynamicObject first(List<DynamicObject> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }
}
