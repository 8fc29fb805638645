/*
 * Stand-in for the rule service's policy API (brm IBRMPolicyService): policies in brm_policy_edit with
 * their rules in entryrulelist, decision tables in brm_decisiontable. A wrong request is refused.
 */
package kd.hr.brm.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class BRMPolicyService {
    private static final String[] FIELDS = {"number", "name", "scene", "bizappid", "createbu", "policymode", "enable",
            "policytype", "results"};
    private final HRBaseServiceHelper policies = new HRBaseServiceHelper("brm_policy_edit");
    private final HRBaseServiceHelper tables = new HRBaseServiceHelper("brm_decisiontable");

    public Map<String, Object> addPolicy(Map<String, Object> request) {
        String error = check(request, new HashSet<>());
        return error != null ? answer(400, "errorMsg", error) : store(null, request);
    }

    public Map<String, Object> modifyPolicy(Map<String, Object> request) {
        DynamicObject policy = policies.loadSingle(request.get("id"));
        if (policy == null) {
            return answer(400, "errorMsg", "policy " + request.get("id") + " does not exist");
        }
        String error = checkNameAndScene(request);
        return error != null ? answer(400, "errorMsg", error) : store(policy, request);
    }

    public Map<String, Object> batchAddPolicy(List<Map<String, Object>> requests) {
        Set<String> numbers = new HashSet<>();
        for (Map<String, Object> request : requests) {
            String error = check(request, numbers);
            if (error != null) {
                return answer(400, "errorMsg", error);
            }
        }
        List<Map<String, Object>> results = new ArrayList<>();
        for (Map<String, Object> request : requests) {
            Map<String, Object> result = store(null, request);
            result.put("policyNumber", request.get("number"));
            results.add(result);
        }
        return answer(200, "policyResults", results);
    }

    private String check(Map<String, Object> request, Set<String> numbers) {
        Object number = request.get("number");
        String error = checkNameAndScene(request);
        if (error != null) {
            return error;
        }
        if (isBlank(number)) {
            return "policy number is required";
        }
        if (!numbers.add((String) number) || policies.isExists(new QFilter[] {new QFilter("number", "=", number)})) {
            return "policy number " + number + " already exists";
        }
        return null;
    }

    private static String checkNameAndScene(Map<String, Object> request) {
        if (isBlank(request.get("name"))) {
            return "policy name is required";
        }
        Object scene = request.get("scene");
        return scene == null || "0".equals(scene.toString()) ? "policy scene is required" : null;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> store(DynamicObject stored, Map<String, Object> request) {
        DynamicObject policy = stored == null ? policies.generateEmptyDynamicObject() : stored;
        for (String field : FIELDS) {
            if (request.containsKey(field)) {
                policy.set(field, request.get(field));
            }
        }
        policy.set("retrundefault", !isBlank(policy.getString("results")));
        if (request.get("entrybulist") != null) {
            DynamicObjectCollection bus = policy.getDynamicObjectCollection("entrybulist");
            bus.clear();
            ((List<Map<String, Object>>) request.get("entrybulist")).forEach(bu -> bu.forEach(bus.addNew()::set));
        }
        DynamicObjectCollection rules = policy.getDynamicObjectCollection("entryrulelist");
        for (Map<String, Object> rule : (List<Map<String, Object>>) ObjectUtils.defaultIfNull(request.get("entryrulelist"), new ArrayList<>())) {
            String status = (String) rule.get("modifystatus");
            DynamicObject row = "new".equals(status) ? rules.addNew()
                    : rules.stream().filter(r -> r.getPkValue().equals(rule.get("id"))).findFirst().orElse(null);
            if (row == null) {
                return answer(400, "errorMsg", "rule " + rule.get("id") + " is not in policy " + policy.getPkValue());
            } else if ("delete".equals(status)) {
                rules.remove(row);
            } else {
                rule.forEach((key, value) -> {
                    if (!"id".equals(key) && !"modifystatus".equals(key)) {
                        row.set(key, value);
                    }
                });
            }
        }
        policies.saveOne(policy);
        if ("decision_table".equals(policy.getString("policytype"))) {
            DynamicObject table = tables.loadOne(new QFilter[] {new QFilter("policyid", "=", policy.getPkValue())});
            table = table == null ? tables.generateEmptyDynamicObject() : table;
            table.set("policyid", policy.getPkValue());
            table.set("tablehead", request.get("tablehead"));
            table.set("tablebody", request.get("tablebody"));
            tables.saveOne(table);
        }
        return answer(200, "policyId", policy.getPkValue());
    }

    private static Map<String, Object> answer(int code, String key, Object value) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("resultCode", code);
        answer.put(key, value);
        return answer;
    }

    private static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }
}
