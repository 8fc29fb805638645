/* Refuses, naming the item, to delete a system-preset dynamic item. */
package kd.hr.hrcs.opplugin.validator.perm.dyna;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class DynaItemDelValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity extDataEntity : getDataEntities()) {
            // Each preset row gets its own message and the loop goes on, so one delete can name
            // several preset items. Rows that are not preset pass without a message.
            if (extDataEntity.getDataEntity().getBoolean("issyspreset")) {
                addErrorMessage(extDataEntity, ResManager.loadKDString("“%s”为系统预置数据，不能删除。", "DynaItemDelValidator_0",
                        "hrmp-hrcs-opplugin", extDataEntity.getDataEntity().getString("name")));
            }
        }
    }
}
