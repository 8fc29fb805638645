/*
 * Deletes everything tied to the selected schedules inside the operation transaction. The order of
 * steps matters: the value and keep-old policies go first, then the field rule rows, then the
 * schedule logs. Policy ids are read from the field rule rows, so deleting those rows first would
 * lose them.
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
import kd.hr.hrcs.common.constants.coordination.RuleSchConstants;

/**
 * 功能：协同更改规则-删除
 *
 */
public final class RuleSchDelOp extends HRDataBaseOp implements RuleSchConstants {

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);

		// 协同更改规则IDlist
		List<Long> ruleSchIdList = Lists.newArrayListWithExpectedSize(e.getDataEntities().length);
		// Collects all selected ids so each cleanup step runs once for the whole batch.
		for (DynamicObject dataEntity : e.getDataEntities()) {
			ruleSchIdList.add(dataEntity.getLong("id"));
		}

		// 删除价值规则
		delRuleEngine(ruleSchIdList);

		// 删除字段配置
		delRuleFieldRule(ruleSchIdList);

		// 删除日志
		delLog(ruleSchIdList);

	}

	/**
	 * Gathers every policy referenced by the schedules' field rules and deletes them in one call.
	 */
	private void delRuleEngine(List<Long> ruleSchIdList) {
		DynamicObject[] fieldRuleCol = RuleSchService.getFieldRuleCol(ruleSchIdList);
		// PolicyIdList
		List<Long> policyIdList = Lists.newArrayListWithExpectedSize(fieldRuleCol.length);
		for (DynamicObject dynamicObject : fieldRuleCol) {
			// An id of 0 means the row has no policy of that kind, so it is skipped rather than
			// passed to delPolicy.
			long policyId = dynamicObject.getLong("valuepolicy.id");
			long oldPolicyId = dynamicObject.getLong("keepoldpolicy.id");
			if (policyId != 0L) {
				policyIdList.add(policyId);
			}
			if (oldPolicyId != 0L) {
				policyIdList.add(oldPolicyId);
			}
		}
		// 价值策略删除
		RuleSchService.delPolicy(policyIdList);

	}

	private void delRuleFieldRule(List<Long> ruleSchIdList) {
		RuleSchService.delFieldRuleCol(ruleSchIdList);
	}

	private void delLog(List<Long> ruleSchIdList) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_coordruleschlog");
		// Removes every hrcs_coordruleschlog row whose coordrulesch is one of the selected
		// schedules.
		serviceHelper.deleteByFilter(new QFilter[] { new QFilter("coordrulesch", "in", ruleSchIdList) });
	}

}
