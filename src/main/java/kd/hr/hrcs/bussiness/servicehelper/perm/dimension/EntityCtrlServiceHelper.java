/* Helpers of entity property control: the kind of a business object. */
package kd.hr.hrcs.bussiness.servicehelper.perm.dimension;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRStringUtils;

public class EntityCtrlServiceHelper {
    private EntityCtrlServiceHelper() {
    }

    /** Whether the business object (a bos_entityobject row) is a dynamic form or a virtual entity. */
    public static boolean isDynOrVir(DynamicObject entityObject) {
        String modelType = entityObject.getString("modeltype");
        return HRStringUtils.equals("DynamicFormModel", modelType) || HRStringUtils.equals("VirtualEntityModel", modelType);
    }
}
