/* Stand-in for the host platform's entity metadata: its row type and its operations. */
package kd.bos.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private final Map<String, Operation> operations = new HashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    /** The operation of that key, or null where the entity has none. */
    public Operation getOperation(String key) {
        return operations.get(key);
    }

    public Map<String, Operation> getOperations() {
        return operations;
    }

    /** An operation: its type (save, submit, audit, delete, or none) with its plug-ins and validators. */
    public static class Operation {
        public String type;
        public List<String> plugins;
        public List<String> validators;
    }
}
