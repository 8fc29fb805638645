/*
 * Keeps a rule-engine decision table in step with the form's pre-filter rows on save. When change
 * records are to be generated and at least one row has its filter enabled, buildConditionList
 * turns each enabled row into a new or modified rule and marks leftover rules for deletion.
 * syncToRuleEngine then sends the whole set to the brm IBRMPolicyService, and writeBackRuleIds
 * copies the resulting rule ids back onto the rows by rule order. Otherwise any bound policy is
 * deleted and the field is cleared. After the transaction, the linked scene config's
 * latestpulldate is set from chgrecordstarttime.
 */
package kd.hr.hrcs.opplugin.web.coordination;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.service.OrgService;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hrcs.bussiness.service.coordination.RuleSchService;
import kd.hr.hrcs.common.constants.coordination.EmpCoordConfigConstants;
import kd.hr.hrcs.common.constants.coordination.RuleSchConstants;

/**
 * 人员协同配置-保存规则组插件
 */
public final class EmpCoordConfigSaveRuleOp extends HRDataBaseOp implements EmpCoordConfigConstants, RuleSchConstants {
    private static final Log LOGGER = LogFactory.getLog(EmpCoordConfigSaveRuleOp.class);

    private static final String POLICY_CODE_PREFIX = "EmpCoordConfig_";
    private static final String RULE_CODE_SEGMENT = "rule";
    private static final long CREATE_ORG_ID = 100000L;

    // 字段标识常量
    private static final String FIELD_POLICY = "policy";
    private static final String FIELD_RULE = "rule";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Only the first data entity is handled; in a batch save, the records after index 0 are
        // not processed here.
        DynamicObject dataEntity = e.getDataEntities()[0];
        boolean isGenerate = dataEntity.getBoolean("isgeneratechgrecord");
        DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("entryentity");
        DynamicObject policy = dataEntity.getDynamicObject("policy");
        // A missing policy is recorded as 0, which the else branch reads as nothing to delete.
        long currentPolicyId = policy == null ? 0L : dataEntity.getDynamicObject("policy").getLong("id");

        // 校验是否存在预过滤条件
        boolean hasEntries = false;
        // One enabled row is enough to need a decision table; for example, isGenerate true but
        // every row disabled still takes the delete branch.
        for (DynamicObject entry : entries) {
            boolean enableFilter = entry.getBoolean("enablefilter");
            if (enableFilter) {
                hasEntries = true;
                break;
            }
        }

        if (isGenerate && hasEntries) {
            // 是否生成变动表+预过滤条件不为空，生成决策表
            String policyCode = POLICY_CODE_PREFIX + dataEntity.getString("coordbizobject.number");

            // 根据分录构建决策表规则条件
            List<Map<String, Object>> conditionList = buildConditionList(entries, policy, policyCode);

            // 封装决策表规则数据，传递到ruleserv进行保存
            Long policyId = syncToRuleEngine(dataEntity, policy, policyCode, conditionList);

            // 把ruleserv中生成的policyid、和规则id保存在实体中
            dataEntity.set(FIELD_POLICY, policyId);
            // Must run after syncToRuleEngine, because it reads the saved rule details back from
            // brm_policy_edit by the returned policy id.
            writeBackRuleIds(entries, policyId);
        } else {
            // 是否生成变动表为false 或者 预过滤条件为空，删除关联关系决策表
            if (currentPolicyId != 0L) {
                LOGGER.info("EmpCoordConfigSaveRuleOp delete policy, policyId:{}", currentPolicyId);
                // The policy is removed in the rule service before the field and the rows' rules
                // are nulled, so the form is never left pointing at a deleted table or rule.
                RuleSchService.delPolicy(Lists.newArrayList(currentPolicyId));
                dataEntity.set(FIELD_POLICY, null);
                entries.forEach(entry -> entry.set(FIELD_RULE, null));
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject dataEntity = e.getDataEntities()[0];
        DynamicObject sceneConfig = dataEntity.getDynamicObject("sceneconf");
        // Without a scene config there is nothing to update, so the save itself still completes.
        if (sceneConfig == null) {
            LOGGER.warn("EmpCoordConfigSaveRuleOp endOperationTransaction: sceneconf is null, skip update latestpulldate");
            return;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_coordsceneconf");
        // The change-record start time becomes the scene's latest pull date; a null start time is
        // written as null.
        sceneConfig.set("latestpulldate", dataEntity.getDate("chgrecordstarttime"));
        // The scene config is a referenced record, so it is saved through its own
        // hrcs_coordsceneconf helper.
        serviceHelper.saveOne(sceneConfig);
    }

    // ========== 1. 构建规则条件列表 ==========

    /**
     * 构建规则条件列表
     * 遍历分录，找出 enablefilter=true 的行，封装为 ruleserv 规则结构
     *
     * @param entries     表单分录
     * @param brmPolicy   已绑定的决策表（可能为null）
     * @param policyCode  决策表编码前缀
     * @return 规则条件列表
     */
    private List<Map<String, Object>> buildConditionList(DynamicObjectCollection entries,
                                                          DynamicObject brmPolicy, String policyCode) {
        // 1.1 先把决策表中已有的规则明细收集到一个Set中，用于后续比对
        Set<Long> existingRuleIds = new HashSet<>();
        // With no bound policy the set stays empty, so every enabled row is sent as "new".
        if (brmPolicy != null) {
            DynamicObjectCollection entryRuleList = brmPolicy.getDynamicObjectCollection("entryrulelist");
            if (entryRuleList != null) {
                for (DynamicObject rule : entryRuleList) {
                    existingRuleIds.add(rule.getLong("id"));
                }
            }
        }

        List<Map<String, Object>> conditionList = Lists.newArrayListWithExpectedSize(entries.size() + existingRuleIds.size());
        Set<Long> matchedRuleIds = new HashSet<>();

        // 1.2 遍历表单分录中的已启用预过滤配置行(未启用预过滤配置行忽略)
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            boolean enableFilter = entry.getBoolean("enablefilter");
            if (enableFilter) {
                Map<String, Object> ruleMap = Maps.newHashMapWithExpectedSize(8);

                // 判断这条表单分录是否已经在决策表中存在对应的规则
                // 若已存在 → 标记为"修改"；没有 → 标记为"新增"
                DynamicObject rule = entry.getDynamicObject("rule");
                long storedRuleId = rule == null ? 0L : rule.getLong("id");
                // A row counts as "modify" only when its stored rule id is nonzero and belongs to
                // the bound policy; an id that is not in that policy is sent as "new" instead.
                if (storedRuleId != 0L && existingRuleIds.contains(storedRuleId)) {
                    ruleMap.put("id", storedRuleId);
                    ruleMap.put("modifystatus", "modify");
                    matchedRuleIds.add(storedRuleId);
                } else {
                    ruleMap.put("modifystatus", "new");
                }

                // Built from the row index over all rows, including disabled ones, so codes and
                // orders can have gaps. For example, row 2 under business object ABC gives
                // EmpCoordConfig_ABCrule2 with ruleorder 2. writeBackRuleIds relies on ruleorder
                // equalling the row index.
                String ruleCode = policyCode + RULE_CODE_SEGMENT + i;
                ruleMap.put("rulenumber", ruleCode);
                ruleMap.put("rulename", ruleCode);
                ruleMap.put("ruleorder", i);
                ruleMap.put("filtercondition", entry.getString("filtercondition"));

                // 规则结果固定为 isgenerate == true
                ruleMap.put("filterresult", "{\"resultList\":[{\"index\":0,\"displayParam\":\"isgenerate\",\"param\":\"isgenerate\",\"paramType\":\"boolean\",\"operators\":\"==\",\"valueType\":\"2\",\"displayValue\":\"yes\",\"value\":\"true\",\"dateFormat\":\"\"}]}");
                // Only enabled rows reach the list; disabled rows produce no rule and their
                // existing rule, if any, falls to the delete pass below.
                conditionList.add(ruleMap);
            }
        }

        // 1.3 已存在但本次未匹配到的规则 → 标记为"删除"
        for (Long existingId : existingRuleIds) {
            // Rules in the bound policy that no enabled row claimed are appended after the new and
            // modified rules as bare id plus "delete" entries.
            if (!matchedRuleIds.contains(existingId)) {
                Map<String, Object> delMap = Maps.newHashMapWithExpectedSize(2);
                delMap.put("id", existingId);
                delMap.put("modifystatus", "delete");
                conditionList.add(delMap);
            }
        }

        return conditionList;
    }

    // ========== 2. 同步到规则引擎（ruleserv） ==========

    /**
     * 将决策表及其明细规则保存到规则引擎
     * 如果决策表已存在则修改，否则新增
     *
     * @param dataEntity 表单数据实体
     * @param brmPolicy  已绑定的决策表（可能为null）
     * @param policyCode 决策表编码前缀
     * @param conditionList 规则条件列表
     * @return         成功后决策表在ruleserv中的ID
     */
    private Long syncToRuleEngine(DynamicObject dataEntity, DynamicObject brmPolicy,
                                  String policyCode, List<Map<String, Object>> conditionList) {
        Map<String, Object> requestMap = Maps.newHashMapWithExpectedSize(16);

        // 2.1 根据brmPolicy对象是否存在，及同编码决策表是否存在
        // 确定是走修改还是新增，以及请求数据
        String method;

        // The group root org serves both as the creating org and as the single applicable org of a
        // newly added policy.
        OrgService orgService = new OrgService();
        // 获取集团根组织
        long rootOrgId = orgService.getRootOrgId();

        // 2.2 如果已绑定决策表，获取对应决策表id，走modify接口
        if (brmPolicy != null) {
            requestMap.put("id", brmPolicy.getLong("id"));
            method = "modifyPolicy";
        } else {
            // 2.3 brmPolicy为空，需查询brm_policy_edit里面是否有编码重复的决策表
            // 若有则切换modify接口，否则走新增
            HRBaseServiceHelper brmHelper = new HRBaseServiceHelper("brm_policy_edit");
            // Looks for an existing table with the same code that the form does not reference;
            // reusing it through modifyPolicy avoids adding a second table with the same number.
            // No row refers to its rules, so they are all marked for deletion.
            DynamicObject orphanPolicy = brmHelper.queryOne("id, entryrulelist.id",
                    new QFilter("number", "=", policyCode));
            if (orphanPolicy != null) {
                LOGGER.warn("EmpCoordConfigSaveRuleOp syncToRuleEngine: found orphan policy, code:{}, id:{}, switch to modifyPolicy",
                        policyCode, orphanPolicy.getLong("id"));
                requestMap.put("id", orphanPolicy.getLong("id"));
                for (DynamicObject rule : orphanPolicy.getDynamicObjectCollection("entryrulelist")) {
                    Map<String, Object> delMap = Maps.newHashMapWithExpectedSize(2);
                    delMap.put("id", rule.getLong("id"));
                    delMap.put("modifystatus", "delete");
                    conditionList.add(delMap);
                }
                method = "modifyPolicy";
            } else {
                // A new policy applies to the root org including its subordinates, uses
                // first-match evaluation and is enabled.
                List<Map<String, Object>> entryBuList = Lists.newArrayListWithExpectedSize(1);
                Map<String, Object> buMap = Maps.newHashMapWithExpectedSize(2);
                buMap.put("entitybu", rootOrgId);
                buMap.put("containssub", true);
                entryBuList.add(buMap);
                requestMap.put("number", policyCode);
                requestMap.put("entrybulist", entryBuList);
                requestMap.put("policymode", "FirstMatch");
                requestMap.put("enable", "1");
                method = "addPolicy";
            }
        }
        // The coordination business object must be set, since its scene and app ids are read
        // without a null check.
        DynamicObject coordBizObj = dataEntity.getDynamicObject("coordbizobject");
        Long sceneId = coordBizObj.getLong("scene.id");
        String bizAppId = coordBizObj.getString("coordapp.id");
        requestMap.put("name", policyCode);
        requestMap.put("scene", sceneId);
        requestMap.put("bizappid", bizAppId);
        requestMap.put("createbu", rootOrgId);
        requestMap.put("entryrulelist", conditionList);
        requestMap.put("results", null);
        requestMap.put("policytype", "decision_set");

        // 2.4 调用规则引擎保存决策表
        LOGGER.info("EmpCoordConfigSaveRuleOp syncToRuleEngine, method:{}, policyCode:{}", method, policyCode);
        Map<String, Object> responseMap = (Map<String, Object>) HRMServiceHelper.invokeHRMPService(
                "brm", "IBRMPolicyService",
                method, new Object[]{requestMap});

        // Any result code other than 200 logs the full request and throws a KDBizException with
        // the service's error message, which stops the save.
        if (200 != (int) responseMap.get("resultCode")) {
            LOGGER.error("EmpCoordConfigSaveRuleOp syncToRuleEngine error, request:{}", requestMap);
            throw new KDBizException(responseMap.get("errorMsg").toString());
        }
        // The returned policy id is used whether the table was added or modified, and it becomes
        // the form's policy value.
        return (Long) responseMap.get("policyId");
    }

    // ========== 3. 写回规则ID ==========

    /**
     * 将ruleserv返回的决策表明细规则ID写回对应的表单分录行
     * 按ruleorder将分录行与ruleserv规则明细对齐，回填rule字段
     *
     * @param entries  原分录集合
     * @param policyId 决策表ID（用于回查ruleserv明细）
     */
    private void writeBackRuleIds(DynamicObjectCollection entries, Long policyId) {
        // 3.1 通过policyId查询决策表规则明细
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("brm_policy_edit");
        // Only the rule ids and orders are loaded, which is all the alignment needs.
        DynamicObject brmPolicy = serviceHelper.queryOne(
                "entryrulelist.id, entryrulelist.ruleorder",
                new QFilter("id", "=", policyId));
        // If the table cannot be read back, the rows keep their previous rule values.
        if (brmPolicy == null) {
            LOGGER.warn("EmpCoordConfigSaveRuleOp writeBackRuleIds: brm_policy_edit not found, policyId:{}", policyId);
            return;
        }
        DynamicObjectCollection entryRuleList = brmPolicy.getDynamicObjectCollection("entryrulelist");
        if (entryRuleList == null || entryRuleList.isEmpty()) {
            return;
        }

        // 3.2 将规则ID按ruleorder与分录行对齐，回填rule字段
        Map<Integer, Long> ruleOrderToId = new HashMap<>();
        for (DynamicObject rule : entryRuleList) {
            // Maps each rule order to its rule id; orders come from the row indexes sent in
            // buildConditionList.
            ruleOrderToId.put(rule.getInt("ruleorder"), rule.getLong("id"));
        }
        // Row i takes the id of the rule with order i. For example, if rows 0 and 2 are enabled,
        // rows 0 and 2 take their rules, and row 1, which has none in the table, is cleared.
        for (int i = 0; i < entries.size(); i++) {
            entries.get(i).set(FIELD_RULE, ruleOrderToId.get(i));
        }
    }
}
