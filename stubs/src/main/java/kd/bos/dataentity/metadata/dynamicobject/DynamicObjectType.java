/*
 * Stand-in for the host platform's row type: the entity (or entry) name, its display name, its
 * primary key type and the fields its metadata declares. Fields it does not declare hold plain values.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private final String name;
    private LocaleString displayName;
    private boolean stringPk;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
        this.displayName = new LocaleString(name);
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public boolean isStringPk() {
        return stringPk;
    }

    public void setStringPk(boolean stringPk) {
        this.stringPk = stringPk;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The declared field of that name, or null for a plain one. */
    public DynamicProperty getProperty(String name) {
        IDataEntityProperty property = properties.get(name);
        return property instanceof DynamicProperty ? (DynamicProperty) property : null;
    }
}
