/*
 * Saving a coordination strategy also creates or updates its decision-rule policy through
 * RuleSchService and stores the returned policy id on the strategy. beginOperationTransaction
 * drops a policy whose type no longer matches and clears rule data when rules are off. It then
 * builds a RuleSchRuleEngineBean from either conditions or table head/body, plus a localized name
 * and default results, and saves it. The policy id is passed to endOperationTransaction through
 * the option variable "policy", which writes it to the stored record if that record lacks one.
 * Both steps do nothing when the option "isListSubmit" is "true".
 */
package kd.hr.hrcs.opplugin.web.coordination;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.ext.hr.ruleengine.infos.ResultInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleResultInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hrcs.bussiness.service.coordination.RuleSchService;
import kd.hr.hrcs.common.constants.coordination.CoordStrategyConstants;
import kd.hr.hrcs.common.constants.coordination.RuleSchConstants;
import kd.hr.hrcs.common.model.coordination.RuleSchRuleEngineBean;

/**
 * 协作策略信息维护保存操作
 */
public final class CoordStrategySaveOp extends HRDataBaseOp implements RuleSchConstants, CoordStrategyConstants {

    private static final Log LOGGER = LogFactory.getLog(CoordStrategySaveOp.class);

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 如果是列表的其它操作，则不处理
        String isListSubmit = getOption().getVariableValue("isListSubmit", "");
        if (Boolean.TRUE.toString().equals(isListSubmit)) {
            return;
        }

        // Only the first entity is processed, so the save is expected to carry one strategy.
        DynamicObject dataEntity = e.getDataEntities()[0];
        DynamicObject policy = dataEntity.getDynamicObject("policy"); // 决策规则表(策略)
        String policyType = dataEntity.getString("rulepolicytype");
        if (policy != null) {
            String rePolicyType = policy.getString("policytype");
            // If the rule policy type was switched, the old policy is deleted and policy becomes
            // null, so saveRuleEngine builds a new one instead of updating a policy of the wrong
            // type.
            if (!HRStringUtils.equals(policyType, rePolicyType)) {
                RuleSchService.delPolicy(Lists.newArrayList(policy.getLong("id")));
                policy = null;
            }
        }
        // "使用决策规则"信息
        if (!dataEntity.getBoolean("isuserule")) { // 未使用决策规则
            // 规则条件
            DynamicObjectCollection ruleCol = dataEntity.getDynamicObjectCollection("setvalueruleentry");
            ruleCol.clear();
            dataEntity.set("tablehead", null);
            dataEntity.set("tablebody", null);
        }
        // The two placeholders are filled with the strategy name and the localized "协作处理策略" label.
        String policyName = String.format(ResManager.loadKDString("#%1$s#_#%2$s#_规则设置", "RuleSchSaveRuleOp_0", "hrmp-hrcs-opplugin", new Object[0]), dataEntity.getString("name"), ResManager.loadKDString("协作处理策略", "CoordStrategyFormPlugin_0", "hrmp-hrcs-formplugin", new Object[0]));

        List<Map<String, Object>> conditionList = null;
        String tableHead = null;
        String tableBody = null;

        // "decision_set" builds conditions from setvalueruleentry and leaves table head/body null.
        // Every other type passes the stored table text and leaves conditionList null.
        if ("decision_set".equals(policyType)) {
            conditionList = RuleSchService.buildConditionList(dataEntity, policy, "setvalueruleentry");
        } else {
            tableHead = dataEntity.getString("tablehead");
            tableBody = dataEntity.getString("tablebody");
        }

        ComboProp comboProp = (ComboProp) dataEntity.getDataEntityType().getProperties().get("type");
        String displayValue = null;
        // Looks up the localized display name of the "type" combo value. If no item matches,
        // displayValue stays null.
        for (ValueMapItem comboItem : comboProp.getComboItems()) {
            if (HRStringUtils.equals(dataEntity.getString("type"), comboItem.getValue())) {
                displayValue = comboItem.getName().getLocaleValue();
            }
        }

        String defaultResults = this.buildDefaultResultsJson(dataEntity.getString("type"), displayValue);
        RuleSchRuleEngineBean ruleSchRuleEngineBean = new RuleSchRuleEngineBean(conditionList, tableHead, tableBody, policyName, defaultResults, policyType);
        // 保存规则
        Long policyId = RuleSchService.saveRuleEngine(dataEntity, policy, ruleSchRuleEngineBean);
        // The returned id is set on the entity so that this save writes the link.
        dataEntity.set("policy", policyId);

        // Stored as a string option variable because endOperationTransaction has to read it back
        // from the option.
        getOption().setVariableValue("policy", policyId.toString());

    }

    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // 如果是列表的其它操作，则不处理
        String isListSubmit = getOption().getVariableValue("isListSubmit", "");
        if (Boolean.TRUE.toString().equals(isListSubmit)) {
            return;
        }
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrcs_coordstrategy");
        // Reloads only the policy field of the strategy that was just saved.
        DynamicObject dynamicObject = hrBaseServiceHelper.loadOne("policy", new QFilter("id", "=", e.getDataEntities()[0].getLong("id")));
        DynamicObject policy = dynamicObject.getDynamicObject("policy");
        // The id is written only when the stored record has no policy, and it is parsed from the
        // variable set in beginOperationTransaction.
        if (policy == null) {
            String variableValue = this.getOption().getVariableValue("policy");
            dynamicObject.set("policy", Long.valueOf(variableValue));
            hrBaseServiceHelper.saveOne(dynamicObject);
        }
    }

    /**
     * 构建默认的结果信息
     *
     * @param value        类型code
     * @param displayValue 类型name
     */
    private String buildDefaultResultsJson(String value, String displayValue) {
        // Builds one default result: parameter "coordstrategy" of type string, operator "==", with
        // the type code as its value and the combo name as its display value, serialised to JSON.
        RuleResultInfo ruleResultInfo = new RuleResultInfo();
        ResultInfo resultInfo = new ResultInfo();
        resultInfo.setParam("coordstrategy");
        resultInfo.setParamType("string");
        resultInfo.setDisplayParam(ResManager.loadKDString("协作处理策略", "CoordStrategyFormPlugin_0", "hrmp-hrcs-formplugin", new Object[0]));
        resultInfo.setOperators("==");
        resultInfo.setValueType("2");
        resultInfo.setValue(value);
        resultInfo.setDisplayValue(displayValue);
        ruleResultInfo.setResultList(Lists.newArrayList(resultInfo));
        return SerializationUtils.toJsonString(ruleResultInfo);
    }
}
