/*
 * Saves the rule settings of one field, the tree node selected on the page, for the current
 * schedule. It finds or creates that field's hrcs_coordfieldrule row and creates, updates or drops
 * its value policy and keep-old policy according to the page flags. Dropped policy ids are
 * gathered and deleted together before the row is saved.
 */
package kd.hr.hrcs.opplugin.web.coordination;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hrcs.bussiness.service.coordination.RuleSchService;
import kd.hr.hrcs.common.constants.coordination.RuleSchConstants;
import kd.hr.hrcs.common.model.coordination.RuleSchRuleEngineBean;

/**
 * 功能：协同更改规则-保存规则设置
 *
 */
public final class RuleSchSaveRuleOp extends HRDataBaseOp implements RuleSchConstants {
	private static final Log LOGGER = LogFactory.getLog(RuleSchSaveRuleOp.class);


	@SuppressWarnings("unchecked")
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		// Only the first entity is processed; the operation works on a single schedule at a time.
		DynamicObject dataEntity = e.getDataEntities()[0];

		// CACHE_CURRENT_NODE 存放当前选中节点的id、名称
		String nodeMap = getOption().getVariableValue("CACHE_CURRENT_NODE");
		// The cached node holds the selected field's "id" and "name"; the id chooses the field
		// rule row, and the name goes into policy names.
		Map<String, String> treeNodeMap = (Map<String, String>) SerializationUtils.fromJsonString(nodeMap, Map.class);

		// 查询当前协同规则设置，该字段的字段配置，是否存在
		DynamicObject policy = null;
		DynamicObject oldPolicy = null;
		DynamicObject[] fieldRuleCol = RuleSchService.getFieldRuleCol(dataEntity.getLong("id"));
		DynamicObject fieldRuleDyn = null;
		// Finds the existing row for the selected field; policy and oldPolicy stay null when none
		// exists.
		for (DynamicObject dynamicObject : fieldRuleCol) {
			String fieldId = dynamicObject.getString("coordbizfield.id");
			if (HRStringUtils.equals(fieldId, treeNodeMap.get("id"))) {
				policy = dynamicObject.getDynamicObject("valuepolicy");
				oldPolicy = dynamicObject.getDynamicObject("keepoldpolicy");
				fieldRuleDyn = dynamicObject;
				break;
			}
		}

		// 如果不存在，生成
		if (fieldRuleDyn == null) {
			// A new row is needed when the field has never been configured; it is saved only at
			// the end.
			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_coordfieldrule");
			fieldRuleDyn = serviceHelper.generateEmptyDynamicObject();
			fieldRuleDyn.set("coordbizfield", Long.parseLong(treeNodeMap.get("id")));
			fieldRuleDyn.set("coordrulesch", dataEntity.getLong("id"));

		}

		// 是否已有档案时保持原值
		fieldRuleDyn.set("isuseoldvalue", dataEntity.getBoolean("isuseold"));

		List<Long> policyIdList = Lists.newArrayListWithExpectedSize(2);
		boolean isDelete = false;
		// 如果两个都没有，且原来有值，则删除价值策略
		if (!dataEntity.getBoolean("isusedefvalue") && !dataEntity.getBoolean("isuserule") && policy != null) {
			// With neither default value nor rule enabled, an existing value policy is queued for
			// deletion and its reference cleared.
			isDelete = true;
			policyIdList.add(policy.getLong("id"));
			fieldRuleDyn.set("valuepolicy", null);
		} else if (dataEntity.getBoolean("isusedefvalue") || dataEntity.getBoolean("isuserule")) {
			//规则实体转价值策略
			Long policyId = synRule(dataEntity, policy, treeNodeMap);
			fieldRuleDyn.set("valuepolicy", policyId);
		}

		// isAll is true only when useoldtype equals "0"; in that case, as when isuseold is off, no
		// keep-old policy is kept.
		boolean isAll = HRStringUtils.equals(dataEntity.getString("useoldtype"), "0");

		// 如果不保持原值或全部保持原值，且原来有值，则删除已有档案时保持原值对应的自定义价值策略
		if ((!dataEntity.getBoolean("isuseold") || isAll) && oldPolicy != null) {
			// The existing keep-old policy is queued for deletion and unlinked from the row.
			isDelete = true;
			policyIdList.add(oldPolicy.getLong("id"));
			fieldRuleDyn.set("keepoldpolicy", null);
		} else if (dataEntity.getBoolean("isuseold") && !isAll) {
			// Keeping old values per rule always produces a decision_set policy built from the
			// useoldruleentry rows, with no table and no default result.
			String policyName = String.format(ResManager.loadKDString("#%1$s#_#%2$s#_已有档案时保持原值设置",
					"RuleSchSaveRuleOp_1", "hrmp-hrcs-opplugin"), dataEntity.getString("name"),
					treeNodeMap.get("name"));
			List<Map<String, Object>> oldConditionList = RuleSchService.buildConditionList(dataEntity, oldPolicy,
					"useoldruleentry");
			RuleSchRuleEngineBean ruleSchRuleEngineBean = new RuleSchRuleEngineBean(oldConditionList, null, null,
					policyName, null, "decision_set");
			Long policyId = RuleSchService.saveRuleEngine(dataEntity, oldPolicy, ruleSchRuleEngineBean);
			fieldRuleDyn.set("keepoldpolicy", policyId);
		}

		// 删除价值策略
		if (isDelete) {
			// Policies are deleted only after the row references were cleared, so the row saved
			// next points at nothing deleted.
			RuleSchService.delPolicy(policyIdList);
		}

		// 保存字段配置
		RuleSchService.saveFieldRuleDyn(fieldRuleDyn);

	}

	/**
	 * 规则实体转价值策略
	 */
	private Long synRule(DynamicObject dataEntity, DynamicObject policy, Map<String, String> treeNodeMap) {
		// Builds and saves the value policy from the page fields and returns its id. If the rule
		// type changed, the old policy is deleted and null is passed, so saveRuleEngine does not
		// receive the old policy.
		String policyType = dataEntity.getString("rulepolicytype");
		// 如果不使用规则配置，清空决策集和决策表数据
		if (!dataEntity.getBoolean("isuserule")) {
			// With rules off, only the default value remains, so rule rows and table content are
			// cleared before the bean is built.
			DynamicObjectCollection ruleCol = dataEntity.getDynamicObjectCollection("setvalueruleentry");
			ruleCol.clear();
			dataEntity.set("tablehead", null);
			dataEntity.set("tablebody", null);
		} else if (policy != null) {
			// Comparing the stored type with the selected one catches a switch between decision
			// set and decision table.
			String rePolicyType = policy.getString("policytype");
			if (!HRStringUtils.equals(policyType, rePolicyType)) {
				RuleSchService.delPolicy(Lists.newArrayList(policy.getLong("id")));
				policy = null;
			}
		}

		if (!dataEntity.getBoolean("isusedefvalue")) {
			// Clearing the default JSON keeps a stale default out of the saved policy.
			dataEntity.set("defaultresultjson", null);
		}

		String policyName = String.format(ResManager.loadKDString("#%1$s#_#%2$s#_规则设置",
				"RuleSchSaveRuleOp_0", "hrmp-hrcs-opplugin"), dataEntity.getString("name"),
				treeNodeMap.get("name"));

		// 页面上决策集和决策表字段内容
		List<Map<String, Object>> conditionList = null;
		String tableHead = dataEntity.getString("tablehead");
		String tableBody = dataEntity.getString("tablebody");
		// 如果是决策集，构建决策集条件数据
		if ("decision_set".equals(policyType)) {
			// Only decision_set builds condition rows; for other types conditionList stays null
			// and the table head and body carry the content.
			conditionList = RuleSchService.buildConditionList(dataEntity, policy, "setvalueruleentry");
		}
		RuleSchRuleEngineBean ruleSchRuleEngineBean = new RuleSchRuleEngineBean(conditionList, tableHead, tableBody,
				policyName, dataEntity.getString("defaultresultjson"), policyType);
		return RuleSchService.saveRuleEngine(dataEntity, policy, ruleSchRuleEngineBean);

	}
}
