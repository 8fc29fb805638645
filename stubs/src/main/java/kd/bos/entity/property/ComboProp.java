/* Stand-in for the host platform's combo field: its items with their names. */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicProperty {
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp(String name, String displayName) {
        super(name, displayName);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
