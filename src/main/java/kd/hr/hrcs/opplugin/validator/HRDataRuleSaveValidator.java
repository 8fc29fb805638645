/*
 * Checks data rule records, on save only. Each rule field must hold JSON that deserializes to a
 * FilterCondition with at least one filter row. An empty rule gets the "configure a rule" error. A
 * rule that fails to parse, or has no rows, gets the format error instead.
 */
package kd.hr.hrcs.opplugin.validator;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * <br/>
 * 动态数据规则校验器
 */
public class HRDataRuleSaveValidator extends HRDataBaseValidator {
    /**
     * 规则字段
     */
    private String fieldRule = "rule";

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntityArr = getDataEntities();
        // 进行操作
        final String operationKey = this.getOperateKey();
        // Operations other than "save" add no errors.
        if(HRStringUtils.equals(operationKey, "save")){
            canSave(dataEntityArr);
        }
    }

    /**
     * 保存前校验
     *
     * @param dataEntityArr 校验对象
     */
    private void canSave(ExtendedDataEntity[] dataEntityArr) {
        for (ExtendedDataEntity dataEntity : dataEntityArr) {
            final DynamicObject dataRuleDyo = dataEntity.getDataEntity();
            String dataRuleStr = dataRuleDyo.getString(fieldRule);
            // An empty rule gets its own message, so checkDataRule is only reached with non-empty
            // text.
            if(HRStringUtils.isEmpty(dataRuleStr)){
                addErrorMessage(dataEntity,ResManager.loadKDString("请配置规则。","HRDataRuleSaveValidator_1","hrmp-hrcs-opplugin"));
            }else {
                boolean isValidRule = checkDataRule(dataRuleDyo.getString(fieldRule));
                // 检查规则公式
                if (!isValidRule) {
                    addErrorMessage(dataEntity,ResManager.loadKDString("规则格式错误，请检查。","HRDataRuleSaveValidator_0","hrmp-hrcs-opplugin"));
                }
            }
        }
    }

    /**
     * 检查规则公式
     *
     * @param ruleStr 校验对象
     */
    private boolean checkDataRule(String ruleStr) {
        // Starts true and turns false on the first failed condition. An unparsable string, or one
        // without rows, returns false.
        boolean checkRst = true;

        if (HRStringUtils.isEmpty(ruleStr)) {
            checkRst = false;
        }
        // Any RuntimeException from deserializing counts as an invalid rule rather than failing
        // the whole operation.
        try {
            FilterCondition filterCondition =
                SerializationUtils.fromJsonString(ruleStr, FilterCondition.class);
            List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
            // For example, valid JSON whose filterRow list is empty still returns false.
            if (Objects.isNull(filterCondition) || CollectionUtils.isEmpty(filterRow)) {
                checkRst = false;
            }
        } catch (RuntimeException exception) {
            checkRst = false;
        }
        return checkRst;
    }

}
