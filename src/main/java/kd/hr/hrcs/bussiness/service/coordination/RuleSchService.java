/*
 * Data access of coordination rule schedules (field rules, fields, app configs) and strategies, and
 * their value policies in the rule service (brm IBRMPolicyService).
 */
package kd.hr.hrcs.bussiness.service.coordination;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.hr.hrcs.common.model.coordination.RuleSchRuleEngineBean;

public final class RuleSchService {
    /**
     * One helper of hrcs_coordfieldrule shared by the field-rule reads, deletes and saves; the
     * other entities get a fresh helper per call.
     */
    private static final HRBaseServiceHelper FIELD_RULE = new HRBaseServiceHelper("hrcs_coordfieldrule");

    private RuleSchService() {
    }

    public static DynamicObject[] getFieldRuleCol(long ruleSchId) {
        // A single schedule id is wrapped in a one-element list so both overloads run the same
        // "in" query.
        return getFieldRuleCol(Collections.singletonList(ruleSchId));
    }

    public static DynamicObject[] getFieldRuleCol(Collection<Long> ruleSchIds) {
        return FIELD_RULE.query("", new QFilter[] {new QFilter("coordrulesch", "in", ruleSchIds)});
    }

    /** The fields of these must-input groups that are not among fieldIds. */
    public static DynamicObject[] getFields(Collection<String> groups, Collection<Long> fieldIds) {
        // Both filters must hold: a field of one of these groups is returned only when its id is
        // not already in fieldIds.
        return new HRBaseServiceHelper("hrcs_coordbizfield").query("", new QFilter[] {
                new QFilter("mustinputgroup", "in", groups), new QFilter("id", "not in", fieldIds)});
    }

    public static void delFieldRuleCol(Collection<Long> ruleSchIds) {
        // Deletes by schedule, not by rule: every field rule of each listed schedule goes.
        FIELD_RULE.deleteByFilter(new QFilter[] {new QFilter("coordrulesch", "in", ruleSchIds)});
    }

    public static void saveFieldRuleDyn(DynamicObject fieldRule) {
        FIELD_RULE.saveOne(fieldRule);
    }

    /** The app-config rows of these orgs for these business objects. */
    public static DynamicObject[] getAppCfg(Collection<Long> orgIds, Collection<Long> bizObjIds) {
        // A row matches only when its org is among orgIds and its business object is among
        // bizObjIds.
        return new HRBaseServiceHelper("hrcs_coordappcfg").query("", new QFilter[] {
                new QFilter("org", "in", orgIds), new QFilter("coordbizobject", "in", bizObjIds)});
    }

    public static void saveAppCfg(DynamicObjectCollection appCfgs) {
        new HRBaseServiceHelper("hrcs_coordappcfg").save(appCfgs);
    }

    public static DynamicObject[] getStrategy(Collection<Long> ids) {
        return new HRBaseServiceHelper("hrcs_coordstrategy").query("", new QFilter[] {new QFilter("id", "in", ids)});
    }

    public static DynamicObject[] getDecisionTableDataList(Collection<Long> policyIds) {
        return new HRBaseServiceHelper("brm_decisiontable").query("",
                new QFilter[] {new QFilter("policyid", "in", policyIds)});
    }

    /** Deletes the policies and their decision tables. */
    public static void delPolicy(Collection<Long> policyIds) {
        // With no ids, neither delete runs.
        if (!policyIds.isEmpty()) {
            new HRBaseServiceHelper("brm_policy_edit").deleteByFilter(new QFilter[] {new QFilter("id", "in", policyIds)});
            // The decision tables are matched through their policyid, with the same ids that
            // removed the policies.
            new HRBaseServiceHelper("brm_decisiontable").deleteByFilter(
                    new QFilter[] {new QFilter("policyid", "in", policyIds)});
        }
    }

    /**
     * The rule requests for the rows of the entry: "modify" for a row whose rule belongs to the bound
     * policy, "new" (with a number of the hrcs_ruledesignconfig code rule) otherwise, then "delete"
     * for the policy's rules that no row keeps. Rule order is the row's index.
     */
    public static List<Map<String, Object>> buildConditionList(DynamicObject entity, DynamicObject policy,
            String entryName) {
        // Rule id to rule of the bound policy; with no policy the map is empty, so every row
        // becomes "new". A rule id appearing twice in entryrulelist makes toMap throw
        // IllegalStateException.
        Map<Long, DynamicObject> existing = policy == null ? new HashMap<>()
                : policy.getDynamicObjectCollection("entryrulelist").stream()
                        .collect(Collectors.toMap(rule -> rule.getLong("id"), rule -> rule));
        DynamicObjectCollection rows = entity.getDynamicObjectCollection(entryName);
        // Room for one request per row plus one delete per rule of the policy.
        List<Map<String, Object>> conditionList = Lists.newArrayListWithExpectedSize(rows.size() + existing.size());
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            Map<String, Object> ruleMap = Maps.newHashMapWithExpectedSize(8);
            // remove claims the rule, so a kept rule is not deleted later and a second row with
            // the same rule id becomes "new". Example: policy rules 11 and 12, rows holding 11 and
            // 99 give modify 11, new, then delete 12.
            DynamicObject rule = existing.remove(row.getLong("rule"));
            String ruleNumber;
            if (rule != null) {
                ruleMap.put("id", rule.getLong("id"));
                ruleMap.put("modifystatus", "modify");
                ruleNumber = rule.getString("rulenumber");
            } else {
                ruleMap.put("modifystatus", "new");
                // An empty hrcs_ruledesignconfig object only drives the code rule to give a
                // number; it is never saved.
                DynamicObject codeRuleDyn = BusinessDataServiceHelper.newDynamicObject("hrcs_ruledesignconfig");
                CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule("hrcs_ruledesignconfig", codeRuleDyn, null);
                ruleNumber = CodeRuleServiceHelper.getNumber(codeRule, codeRuleDyn);
            }
            ruleMap.put("rulenumber", ruleNumber);
            ruleMap.put("rulename", ruleNumber);
            // Order follows the row's place in the entry, counting from 0.
            ruleMap.put("ruleorder", i);
            ruleMap.put("filtercondition", row.getString("filtercondition"));
            ruleMap.put("filterresult", row.getString("filterresult"));
            conditionList.add(ruleMap);
        }
        // Rules left in the map were kept by no row; their requests carry only id and status.
        for (Long ruleId : existing.keySet()) {
            Map<String, Object> delMap = Maps.newHashMapWithExpectedSize(2);
            delMap.put("id", ruleId);
            delMap.put("modifystatus", "delete");
            conditionList.add(delMap);
        }
        return conditionList;
    }

    /**
     * Sends the bean to the rule service, modifyPolicy for a bound policy, addPolicy otherwise (numbered by
     * the hrcs_ruleschpolicynumber code rule, for the HR root org and its sub-orgs); the policy id.
     */
    @SuppressWarnings("unchecked")
    public static Long saveRuleEngine(DynamicObject entity, DynamicObject policy, RuleSchRuleEngineBean bean) {
        Map<String, Object> requestMap = Maps.newHashMapWithExpectedSize(16);
        // Defaults to modifyPolicy and switches to addPolicy when no policy is bound.
        String method = "modifyPolicy";
        if (policy != null) {
            requestMap.put("id", policy.getLong("id"));
        } else {
            method = "addPolicy";
            Map<String, Object> buMap = Maps.newHashMapWithExpectedSize(2);
            // A new policy is given to the HR root org with its sub-orgs.
            buMap.put("entitybu", OrgServiceUtil.getHRRootOrgId());
            buMap.put("containssub", true);
            DynamicObject numberDyn = BusinessDataServiceHelper.newDynamicObject("hrcs_ruleschpolicynumber");
            CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule("hrcs_ruleschpolicynumber", numberDyn, null);
            // Number, business units, FirstMatch mode and enable "1" go only into an add request.
            requestMap.put("number", CodeRuleServiceHelper.getNumber(codeRule, numberDyn));
            requestMap.put("entrybulist", Lists.newArrayList(buMap));
            requestMap.put("policymode", "FirstMatch");
            requestMap.put("enable", "1");
        }
        // From here on the fields are sent for both add and modify: scene, app and creating org
        // from the entity, the rest from the bean.
        requestMap.put("name", bean.getPolicyName());
        requestMap.put("scene", entity.getLong("scene.id"));
        requestMap.put("bizappid", entity.getString("scene.bizappid.id"));
        requestMap.put("createbu", entity.getLong("createorg.id"));
        requestMap.put("entryrulelist", bean.getConditionList());
        requestMap.put("results", bean.getDefaultResults());
        requestMap.put("policytype", bean.getPolicyType());
        requestMap.put("tablehead", bean.getTableHead());
        requestMap.put("tablebody", bean.getTableBody());
        // The request map is the single argument of the named method of the brm IBRMPolicyService;
        // the answer is read as a map.
        Map<String, Object> responseMap = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("brm",
                "IBRMPolicyService", method, new Object[] {requestMap});
        // Any resultCode other than 200 stops the save with the service's errorMsg as the message.
        if (200 != (Integer) responseMap.get("resultCode")) {
            throw new KDBizException(String.valueOf(responseMap.get("errorMsg")));
        }
        // On success the service's policyId is returned, the new one on add or the bound one on
        // modify.
        return (Long) responseMap.get("policyId");
    }
}
