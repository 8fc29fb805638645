/* Stand-in for the host platform's business data helper. */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

public class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    /** A new empty row of the entity. */
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getTypeOrPlain(entityName));
    }
}
