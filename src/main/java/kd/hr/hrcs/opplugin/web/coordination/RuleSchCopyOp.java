/*
 * Copies every field rule of a source schedule, whose id arrives in the "copyId" option, onto the
 * schedule being saved, all inside the operation transaction. Each source rule becomes a new
 * hrcs_coordfieldrule row plus one or two request beans, one for the value policy and one for the
 * keep-old policy. saveRuleEngine creates all new policies in one batchAddPolicy call to the brm
 * service. The returned ids are then matched back to the rows by policy name, so a policy name is
 * the join key between the two loops, and the rows are saved last.
 */
package kd.hr.hrcs.opplugin.web.coordination;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hrcs.bussiness.service.coordination.RuleSchService;
import kd.hr.hrcs.common.constants.coordination.RuleSchConstants;
import kd.hr.hrcs.common.model.coordination.RuleSchRuleEngineBean;

/**
 * 功能：协同更改规则-复制
 */
public final class RuleSchCopyOp extends HRDataBaseOp implements RuleSchConstants {
	/**
	 * Used only to log the full request list when the batch policy creation fails.
	 */
	private static final Log LOGGER = LogFactory.getLog(RuleSchCopyOp.class);

	/**
	 * Reads the source rules, creates copies of their policies remotely, then saves the new field
	 * rule rows pointing at those copies.
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		// Only the first entity is handled; any further entities in the same batch get no copied
		// rules.
		DynamicObject dataEntity = e.getDataEntities()[0];
		// 协同更改规则复制源ID
		Long copyId = Long.parseLong(this.getOption().getVariableValue("copyId"));

		// Every loop below walks this array, so a source with no field rules saves an empty
		// collection and never calls the brm service.
		DynamicObject[] fieldRuleCol = RuleSchService.getFieldRuleCol(copyId);

		// Id of the schedule receiving the copy, written into coordrulesch of every new row.
		long id = dataEntity.getLong("id");

		// 获取复制源中决策表类型的价值策略ID
		List<Long> policyIdList = Lists.newArrayListWithExpectedSize(fieldRuleCol.length);
		// Only value policies of type decision_table need their table content fetched;
		// decision_set rows travel inside the policy's own entryrulelist, and keep-old policies
		// are never looked up here.
		for (DynamicObject dynamicObject : fieldRuleCol) {
			DynamicObject valuePolicy = dynamicObject.getDynamicObject("valuepolicy");
			if (valuePolicy != null && "decision_table".equals(valuePolicy.getString("policytype"))) {
				policyIdList.add(valuePolicy.getLong("id"));
			}
		}

		// 查询复制源的决策表
		DynamicObject[] decisionTableDataList = RuleSchService.getDecisionTableDataList(policyIdList);
		// Keyed by the owning policy id so addBean can find a table from the source policy id;
		// Collectors.toMap throws IllegalStateException if two tables share one policy id.
		Map<Long, DynamicObject> decisionTableMap = Arrays.stream(decisionTableDataList)
				.collect(Collectors.toMap(ds -> ds.getLong("policyid.id"), ds -> ds));

		// The same helper creates the empty rows in the loop and saves them all at the end.
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_coordfieldrule");
		// 需要复制到的价值策略数据
		List<RuleSchRuleEngineBean> beanList = Lists.newArrayListWithExpectedSize(fieldRuleCol.length);

		// Holds the new rows until the policy ids exist, because the ids are only known after
		// saveRuleEngine returns.
		DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();

		// Field id to the two policy names built for it; if the source had two rules for one
		// field, the later entry overwrites the earlier one.
		Map<Long, String[]> fieldPolicyNameMap = Maps.newHashMapWithExpectedSize(fieldRuleCol.length);
		for (DynamicObject dynamicObject : fieldRuleCol) {
			DynamicObject field = dynamicObject.getDynamicObject("coordbizfield");

			// A new empty row, so the copy gets its own rows and no source row is modified.
			DynamicObject fieldEmptyDyn = serviceHelper.generateEmptyDynamicObject();

			fieldEmptyDyn.set("coordbizfield", field.getLong("id"));
			fieldEmptyDyn.set("coordrulesch", id);
			fieldEmptyDyn.set("isuseoldvalue", dynamicObject.getBoolean("isuseoldvalue"));

			// policyNames[0]=valuePolicy,policyNames[1]=keepOldPolicy
			DynamicObject valuePolicy = dynamicObject.getDynamicObject("valuepolicy");
			// A null slot means the source rule had no policy of that kind, and the second loop
			// then leaves that reference unset.
			String[] policyNames = new String[2];
			if (valuePolicy != null) {
				// The name joins the target schedule name and the field name, for example schedule
				// A and field B give "#A#_#B#_规则设置" with the default text; it has to be unique per
				// policy because ids are later resolved by name.
				String policyName = String.format(ResManager.loadKDString("#%1$s#_#%2$s#_规则设置",
						"RuleSchSaveRuleOp_0", "hrmp-hrcs-opplugin"), dataEntity.getString("name"),
						field.getString("name"));
				// Passing the decision table map lets a decision_table value policy carry its head
				// and body into the copy.
				addBean(beanList, valuePolicy, policyName, decisionTableMap);
				policyNames[0] = policyName;
			}

			DynamicObject keepOldPolicy = dynamicObject.getDynamicObject("keepoldpolicy");
			if (keepOldPolicy != null) {
				String policyName = String.format(ResManager.loadKDString("#%1$s#_#%2$s#_已有档案时保持原值设置",
						"RuleSchSaveRuleOp_1", "hrmp-hrcs-opplugin"), dataEntity.getString("name"),
						field.getString("name"));
				// The map is null here, so a keep-old policy is copied only through its
				// decision_set rows or default result, never through table content.
				addBean(beanList, keepOldPolicy, policyName, null);
				policyNames[1] = policyName;
			}
			// Keyed by field id so the second loop can find the names from the row's
			// coordbizfield.
			fieldPolicyNameMap.put(field.getLong("id"), policyNames);

			dynamicObjectCollection.add(fieldEmptyDyn);
		}
		// One remote call creates every policy and returns new ids keyed by policy name.
		Map<String, Long> nameIdMap = saveRuleEngine(dataEntity, beanList);
		// If no policies were created, the rows are still saved, just without policy references.
		if (!nameIdMap.isEmpty()) {
			for (DynamicObject dynamicObject : dynamicObjectCollection) {
				long fieldId = dynamicObject.getLong("coordbizfield");
				// Every row has an entry here because both collections were filled in the same
				// loop.
				String[] policyNames = fieldPolicyNameMap.get(fieldId);
				String policyName = policyNames[0];
				String oldPolicyName = policyNames[1];
				if (!HRStringUtils.isEmpty(policyName)) {
					// A name missing from the response yields null, and the row is then saved with
					// no value policy.
					Long policyId = nameIdMap.get(policyName);
					dynamicObject.set("valuepolicy", policyId);
				}
				if (!HRStringUtils.isEmpty(oldPolicyName)) {
					Long policyId = nameIdMap.get(oldPolicyName);
					dynamicObject.set("keepoldpolicy", policyId);
				}
			}
		}
		// Runs after the remote call, so if batchAddPolicy fails the exception is thrown before
		// any row is saved.
		serviceHelper.save(dynamicObjectCollection);
	}

	/**
	 * 复制生成复制到的价值策略列表
	 */
	private void addBean(List<RuleSchRuleEngineBean> beanList, DynamicObject policy, String policyName,
			Map<Long, DynamicObject> decisionTableMap) {
		// Turns one source policy into a request bean appended to beanList; decision_set rows are
		// renumbered, and other types copy the decision table found by the source policy id.
		RuleSchRuleEngineBean bean = new RuleSchRuleEngineBean();
		bean.setPolicyName(policyName);

		// The field name "retrundefault" is used exactly as it stands; default results are copied
		// only when this flag is set.
		boolean isDefault = policy.getBoolean("retrundefault");
		if (isDefault) {
			bean.setDefaultResults(policy.getString("results"));
		}

		// Rows keep their source order, so three entries get ruleorder 0, 1 and 2.
		int order = 0;
		String policyType = policy.getString("policytype");
		if ("decision_set".equals(policyType)) {
			DynamicObjectCollection dynamicObjectCollection = policy.getDynamicObjectCollection("entryrulelist");
			List<Map<String, Object>> conditionList = Lists
					.newArrayListWithExpectedSize(dynamicObjectCollection.size());
			for (DynamicObject dynamicObject : dynamicObjectCollection) {
				// Each copied row gets a fresh number from the hrcs_ruledesignconfig code rule.
				// The same number is also used as its rule name, so the source row names are not
				// carried over.
				DynamicObject codeRuleDyn = BusinessDataServiceHelper.newDynamicObject("hrcs_ruledesignconfig");
				CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(codeRuleDyn.getDataEntityType().getName(),
						codeRuleDyn, null);
				String ruleNumber = CodeRuleServiceHelper.getNumber(codeRule, codeRuleDyn);
				Map<String, Object> ruleMap = Maps.newHashMapWithExpectedSize(16);
				// Marks each row for creation rather than update on the policy service side.
				ruleMap.put("modifystatus", "new");
				ruleMap.put("rulenumber", ruleNumber);
				ruleMap.put("rulename", ruleNumber);
				ruleMap.put("ruleorder", order);
				ruleMap.put("filtercondition", dynamicObject.getString("filtercondition"));
				ruleMap.put("filterresult", dynamicObject.getString("filterresult"));
				conditionList.add(ruleMap);
				order++;
			}
			bean.setConditionList(conditionList);
		} else {
			// 根据价值策略查询原价值策略的决策表，并赋值
			if (decisionTableMap != null) {
				// If no table was found, or for a keep-old policy where the map is null, the head
				// and body stay null.
				DynamicObject tableDyn = decisionTableMap.get(policy.getLong("id"));
				if (tableDyn != null) {
					bean.setTableHead(tableDyn.getString("tablehead"));
					bean.setTableBody(tableDyn.getString("tablebody"));
				}
			}
		}
		// The type is copied unchanged, so the service recreates the same kind of policy.
		bean.setPolicyType(policyType);
		beanList.add(bean);

	}

	/**
	 * 保存价值策略
	 */
	private Map<String, Long> saveRuleEngine(DynamicObject config, List<RuleSchRuleEngineBean> beanList) {
		// Builds one request map per bean and sends them all in a single batchAddPolicy call. It
		// returns policy name to new policy id, and the map is empty when there are no beans.
		List<Map<String, Object>> requestList = Lists.newArrayListWithExpectedSize(beanList.size());
		Map<String, String> policyNumberNameMap = Maps.newHashMapWithExpectedSize(requestList.size());
		for (RuleSchRuleEngineBean ruleSchRuleEngineBean : beanList) {
			Map<String, Object> requestMap = Maps.newHashMapWithExpectedSize(16);

			// createorg must be set on the schedule; its id becomes createbu of every policy.
			DynamicObject createBu = config.getDynamicObject("createorg");
			List<Map<String, Object>> entryBuList = Lists.newArrayListWithExpectedSize(2);
			Map<String, Object> buMap = Maps.newHashMapWithExpectedSize(16);
			// Every copied policy is scoped to the HR root org including its sub-orgs, not to the
			// schedule's own org.
			buMap.put("entitybu", OrgServiceUtil.getHRRootOrgId());
			buMap.put("containssub", true);
			entryBuList.add(buMap);

			DynamicObject dynamicObject = BusinessDataServiceHelper
					.newDynamicObject("hrcs_ruleschpolicynumber");
			// Each policy gets a fresh number from the hrcs_ruleschpolicynumber code rule. The
			// service reports results by this number, which is why policyNumberNameMap records
			// number to name.
			CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(dynamicObject.getDataEntityType().getName(),
					dynamicObject, null);
			String policyNum = CodeRuleServiceHelper.getNumber(codeRule, dynamicObject);

			requestMap.put("number", policyNum);
			requestMap.put("entrybulist", entryBuList);
			// FirstMatch mode and enable "1" are fixed for every copied policy regardless of the
			// source.
			requestMap.put("policymode", "FirstMatch");
			requestMap.put("enable", "1");

			String policyName = ruleSchRuleEngineBean.getPolicyName();
			requestMap.put("name", policyName);
			policyNumberNameMap.put(policyNum, policyName);
			requestMap.put("scene", config.getLong("scene.id"));
			requestMap.put("bizappid", config.getString("scene.bizappid.id"));
			requestMap.put("createbu", createBu.getLong("id"));

			List<Map<String, Object>> conditionList = ruleSchRuleEngineBean.getConditionList();
			requestMap.put("entryrulelist", conditionList);
			String defaultResults = ruleSchRuleEngineBean.getDefaultResults();
			requestMap.put("results", defaultResults);
			requestMap.put("policytype", ruleSchRuleEngineBean.getPolicyType());
			requestMap.put("tablehead", ruleSchRuleEngineBean.getTableHead());
			requestMap.put("tablebody", ruleSchRuleEngineBean.getTableBody());
			requestList.add(requestMap);
		}

		Map<String, Long> policyNameIdMap = Maps.newHashMapWithExpectedSize(requestList.size());
		// With no beans, no remote call is made and the empty map is returned.
		if (!requestList.isEmpty()) {
			@SuppressWarnings("unchecked")
			Map<String, Object> responseMap = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("brm",
					"IBRMPolicyService", "batchAddPolicy", new Object[] { requestList });
			// Any resultCode other than 200 logs the request and throws KDBizException with the
			// service's errorMsg, which aborts the operation.
			if (200 != (Integer) responseMap.get("resultCode")) {
				LOGGER.error("saveRuleEngine_error:{}", requestList);
				throw new KDBizException(responseMap.get("errorMsg").toString());
			} else {
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> policyResults = (List<Map<String, Object>>) responseMap.get("policyResults");
				// Each result is turned from number back into name, for example number N1 sent
				// under name X and returned with id 99 gives X to 99.
				for (Map<String, Object> policyResult : policyResults) {
					Long id = (Long) policyResult.get("policyId");
					String number = (String) policyResult.get("policyNumber");
					String name = policyNumberNameMap.get(number);
					policyNameIdMap.put(name, id);
				}
			}
		}
		return policyNameIdMap;
	}

}
