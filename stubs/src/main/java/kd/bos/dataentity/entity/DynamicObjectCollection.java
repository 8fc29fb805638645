/* Stand-in for the host platform's entry rows of a data row. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final transient DynamicObjectType type;
    private final transient DynamicObject parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DynamicObjectType type, DynamicObject parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    /** Adds and returns a new empty row of this entry. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type == null ? new DynamicObjectType("entry") : type);
        add(row);
        return row;
    }

    /** The rows added since the row holding them was loaded. */
    public List<DynamicObject> getInsertRows() {
        return stream().filter(row -> !row.getDataEntityState().getFromDatabase()).collect(Collectors.toList());
    }
}
