/*
 * Removes, inside the delete transaction, the data that hangs off coordination strategies being
 * deleted. The strategy ids are collected first. delRuleEngine looks the strategies up through
 * RuleSchService and deletes every linked decision-rule policy, and delLog deletes all audit log
 * rows that reference those ids.
 */
package kd.hr.hrcs.opplugin.web.coordination;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hrcs.bussiness.service.coordination.RuleSchService;
import kd.hr.hrcs.common.constants.coordination.CoordStrategyConstants;
import kd.hr.hrcs.common.constants.coordination.RuleSchConstants;

public final class CoordStrategyDelOp extends HRDataBaseOp implements RuleSchConstants, CoordStrategyConstants {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 获取 策略id列表
        List<Long> idList = Lists.newArrayListWithExpectedSize(e.getDataEntities().length);
        for (DynamicObject dataEntity : e.getDataEntities()) {
            idList.add(dataEntity.getLong("id"));
        }
        //删除决策规则
        this.delRuleEngine(idList);
        //删除日志
        this.delLog(idList);
    }

    /**
     * 删除决策规则
     *
     * @param idList 策略id列表
     */
    private void delRuleEngine(List<Long> idList) {
        // 查询策略
        DynamicObject[] strategy = RuleSchService.getStrategy(idList);
        // 决策规则表ID 列表
        List<Long> policyIdList = Lists.newArrayListWithExpectedSize(strategy.length);
        for (DynamicObject dynamicObject : strategy) {
            long policyId = dynamicObject.getLong("policy.id");
            // A policy id of 0 means no policy is linked, so only real ids reach delPolicy.
            if (policyId != 0L) {
                policyIdList.add(policyId);
            }
        }
        // 删除决策规则
        RuleSchService.delPolicy(policyIdList);
    }

    /**
     * 删除日志
     *
     * @param idList 策略id列表
     */
    private void delLog(List<Long> idList) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_coordstrategylog");
        // One "in" filter deletes the logs of every strategy in the batch in a single call.
        serviceHelper.deleteByFilter(new QFilter[]{new QFilter("coordstrategy", "in", idList)});
    }
}
