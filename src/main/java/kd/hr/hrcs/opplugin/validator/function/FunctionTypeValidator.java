/*
 * Blocks deleting function categories that still have functions in them, and only acts on the
 * "delete" operation. All selected category keys go into one query on the function entity. The
 * group ids of the functions found are kept in a set, and each category whose key is in that set
 * gets an error.
 */
package kd.hr.hrcs.opplugin.validator.function;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 功能描述：函数分类操作校验器
 *
 */
public class FunctionTypeValidator extends HRDataBaseValidator {

    private static final HRBaseServiceHelper FUNCTION_HELPER = new HRBaseServiceHelper("hrcs_function");

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void validate() {
        super.validate();
        String operateKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if ("delete".equals(operateKey)) {
            Object[] ids = Stream.of(dataEntities).map(ExtendedDataEntity::getDataEntity).map(DataEntityBase::getPkValue).toArray();
            // A single "in" query over all selected category ids replaces one query per row. For
            // example, deleting categories 1 and 2 when only category 2 holds functions yields the
            // set {2}.
            DynamicObject[] functions = FUNCTION_HELPER.queryOriginalArray("id,group.id",new QFilter[]{new QFilter("group.id", "in",ids)});
            Set<Long> typeIds = Stream.of(functions).map(dy -> dy.getLong("group.id")).collect(Collectors.toSet());
            for (ExtendedDataEntity dataEntity : dataEntities) {
                checkDelete(dataEntity,typeIds);
            }
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void checkDelete(ExtendedDataEntity dataEntity,Set<Long> typeIds) {
        DynamicObject dy = dataEntity.getDataEntity();
        // The key is cast to Long so it can be compared with the Long group ids in the set.
        Long id = (Long)dy.getPkValue();
        if (typeIds.contains(id)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("该分类下存在未删除的函数配置，不允许删除该分类。",
                "FunctionTypeValidator_0", "hrmp-hrcs-opplugin"));
        }
    }
}
