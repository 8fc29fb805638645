/*
 * Delete operation plugin that asks the platform to load the name field of each entity being
 * deleted and registers DynaItemDelValidator, so that the validator can check each entity before
 * the delete runs.
 */
package kd.hr.hrcs.opplugin.web.perm.dyna;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hrcs.opplugin.validator.perm.dyna.DynaItemDelValidator;

public final class DynaItemDeleteOp extends HRDataBaseOp {

    /**
     * 设置操作的字段名
     * @param e 参数
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // The name field is added to the loaded properties so that the data entities handed to the
        // validator carry it.
        fieldKeys.add("name");
    }

    /**
     * 增加自定义的删除校验
     * @param e 参数
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        HRDataBaseValidator dynaItemDelValidator = new DynaItemDelValidator();
        // Each delete builds a new validator instance; the platform runs it before the delete
        // executes.
        e.addValidator(dynaItemDelValidator);
    }
}
