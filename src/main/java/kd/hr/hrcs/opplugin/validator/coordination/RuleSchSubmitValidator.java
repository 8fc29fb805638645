/*
 * Rejects submission of a rule schedule when fields that share a must-input group are configured
 * inconsistently. It first loads the field-rule entries of every submitted schedule and keeps only
 * those whose business field has a must-input group. It then loads the related fields of those
 * groups and compares, per schedule, whether each field carries a value policy. Offending field
 * ids are collected per group id, with names kept in maps shared across schedules. The final loop
 * turns each flagged group into one fatal error on its schedule.
 */
package kd.hr.hrcs.opplugin.validator.coordination;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.hrcs.bussiness.service.coordination.RuleSchService;
import kd.hr.hrcs.common.constants.coordination.RuleSchConstants;

public class RuleSchSubmitValidator extends HRDataBaseValidator implements RuleSchConstants {
    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        // 规则调度ID集合
        List<Long> ruleSchIdList = Lists.newArrayListWithExpectedSize(dataEntities.length);
        // All ids are gathered first so that entries for every submitted schedule come back from a
        // single service call.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long ruleSchId = dataEntity.getDataEntity().getLong("id");
            ruleSchIdList.add(ruleSchId);
        }

        // 查询规则条目分录数据
        DynamicObject[] fieldRuleCol = RuleSchService.getFieldRuleCol(ruleSchIdList);
        // 值必填分组集合
        Set<String> groupSet = Sets.newHashSetWithExpectedSize(fieldRuleCol.length);
        // 字段ID集合
        Set<Long> fieldIdSet = Sets.newHashSetWithExpectedSize(fieldRuleCol.length);
        // 规则调度分组字段DynamicObject对象
        Map<Long, List<DynamicObject>> fieldRuleGroup = Maps.newHashMapWithExpectedSize(fieldRuleCol.length);
        for (DynamicObject dynamicObject : fieldRuleCol) {
            DynamicObject field = dynamicObject.getDynamicObject("coordbizfield");
            String group = field.getString("mustinputgroup");
            // Entries whose field has no must-input group are dropped here and never checked
            // again; only the kept entries feed groupSet and fieldIdSet for the field query below.
            if (!HRStringUtils.isEmpty(group)) {
                long ruleSchId = dynamicObject.getLong("coordrulesch.id");
                List<DynamicObject> fieldRuleList = fieldRuleGroup.computeIfAbsent(ruleSchId,k->Lists.newArrayListWithExpectedSize(10));
                fieldRuleList.add(dynamicObject);
                groupSet.add(group);
                fieldIdSet.add(field.getLong("id"));
            }
        }
        // 查询字段
        DynamicObject[] fields = RuleSchService.getFields(groupSet, fieldIdSet);
        // 值必填分组字段DynamicObject对象
        Map<String, List<DynamicObject>> groupFieldGroup = Maps.newHashMapWithExpectedSize(fields.length);
        // Indexes the returned fields by must-input group string; a group with no returned fields
        // gives null at the lookup inside the loop below.
        for (DynamicObject field : fields) {
            String group = field.getString("mustinputgroup");
            List<DynamicObject> fieldList = groupFieldGroup.computeIfAbsent(group,k->Lists.newArrayListWithExpectedSize(10));
            fieldList.add(field);
        }
        // 规则调度-分组ID-字段ID集合
        Map<Long,Map<Long,Set<Long>>> schGroupIdFieldIdMap = Maps.newHashMapWithExpectedSize(fieldRuleGroup.size());
        // 字段ID-字段名称
        Map<Long,String> fieldNameMap = Maps.newHashMapWithExpectedSize(fieldRuleCol.length);
        // 分组ID-分组名称
        Map<Long,String> groupNameMap = Maps.newHashMapWithExpectedSize(fieldRuleCol.length);

        // groupFieldMap and groupIdFieldMap are rebuilt for each schedule, so consistency is only
        // compared among entries of the same schedule, while fieldNameMap and groupNameMap are
        // shared by all schedules.
        for (Map.Entry<Long, List<DynamicObject>> entry : fieldRuleGroup.entrySet()) {
            // 值必填分组-字段ID-是否设置值策略
            Map<String, Map<Long, Boolean>> groupFieldMap = Maps.newHashMapWithExpectedSize(entry.getValue().size());
            // 分组ID-字段ID集合
            Map<Long, Set<Long>> groupIdFieldMap = Maps.newHashMapWithExpectedSize(entry.getValue().size());
            for (DynamicObject dynamicObject : entry.getValue()) {
                DynamicObject policy = dynamicObject.getDynamicObject("valuepolicy");
                DynamicObject field = dynamicObject.getDynamicObject("coordbizfield");
                long fieldId = field.getLong("id");
                // Errors are keyed by this group id rather than by the must-input group string, so
                // each error message names one group and lists all flagged fields under it.
                long groupId = field.getLong("group.id");
                String mustInputGroup = field.getString("mustinputgroup");
                List<DynamicObject> fieldList = groupFieldGroup.get(mustInputGroup);

                // 若值必填分组下存在未在规则中的字段，且当前值策略不为空，将此分组这些字段和当前字段加入错误字段对象
                if (policy != null && fieldList != null) {
                    // Every returned field of the group is flagged together with the current
                    // field, and its name is stored so the message can show it.
                    for (DynamicObject groupField : fieldList) {
                        Set<Long> errorFieldIdSet = groupIdFieldMap.computeIfAbsent(groupId, k->Sets.newHashSetWithExpectedSize(10));
                        errorFieldIdSet.add(fieldId);
                        errorFieldIdSet.add(groupField.getLong("id"));
                        fieldNameMap.put(groupField.getLong("id"),groupField.getString("name"));
                        groupNameMap.put(groupId,field.getString("group.name"));
                    }
                }

                // 若当前字段是分组字段：
                // 1、分组下的其他字段，值策略设置情况和当前字段不一致时，将当前字段和不一致的字段加入错误字段对象；
                // 2、记录当前字段是否设置了值策略
                Map<Long, Boolean> fieldIdMap = groupFieldMap.computeIfAbsent(mustInputGroup, k->Maps.newHashMapWithExpectedSize(entry.getValue().size()));
                // Compares against fields of the same must-input group already seen in this
                // schedule and stops at the first one whose policy state differs. For example, if
                // A with a policy is seen before B without one, the map holds A=true when B
                // arrives, so the first branch flags both A and B.
                for (Map.Entry<Long, Boolean> fieldEntry : fieldIdMap.entrySet()) {
                    Boolean value = fieldEntry.getValue();
                    if(value && policy == null) {
                        Set<Long> errorFieldIdSet = groupIdFieldMap.computeIfAbsent(groupId, k->Sets.newHashSetWithExpectedSize(10));
                        errorFieldIdSet.add(fieldId);
                        errorFieldIdSet.add(fieldEntry.getKey());
                        break;
                    } else if(!value && policy != null) {
                        Set<Long> errorFieldIdSet = groupIdFieldMap.computeIfAbsent(groupId, k->Sets.newHashSetWithExpectedSize(10));
                        errorFieldIdSet.add(fieldId);
                        errorFieldIdSet.add(fieldEntry.getKey());
                        break;
                    }
                }
                // Recorded only after the comparison so a field is never compared with itself; a
                // repeated field id overwrites its earlier state.
                fieldIdMap.put(fieldId, policy != null);

                fieldNameMap.put(fieldId,field.getString("name"));
                groupNameMap.put(groupId,field.getString("group.name"));
            }
            Long ruleSchId = entry.getKey();
            schGroupIdFieldIdMap.put(ruleSchId,groupIdFieldMap);
        }

        // One fatal message is added per flagged group id of the schedule; schedules with no
        // flagged groups get none.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long ruleSchId = dataEntity.getDataEntity().getLong("id");
            Map<Long, Set<Long>> groupIdFieldMap = schGroupIdFieldIdMap.get(ruleSchId);
            if(groupIdFieldMap != null) {
                for (Map.Entry<Long, Set<Long>> entry : groupIdFieldMap.entrySet()) {
                    Long groupId = entry.getKey();
                    String groupName = groupNameMap.get(groupId);
                    List<String> fieldNameList = Lists.newArrayListWithExpectedSize(entry.getValue().size());
                    for (Long fieldId : entry.getValue()) {
                        String fieldName = fieldNameMap.get(fieldId);
                        fieldNameList.add(fieldName);
                    }
                    // The separator comes from the resource bundle, and the names follow the
                    // iteration order of the HashSet, not the order of the entries.
                    String fieldNamesStr = String.join(ResManager.loadKDString("、","RuleSchSubmitValidator_2",
                            "hrmp-hrcs-opplugin"), fieldNameList);
                    addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("“%1$s”如需设置规则，“%2$s”需同时设置，请检查。",
                            "RuleSchSubmitValidator_0", "hrmp-hrcs-opplugin"), groupName, fieldNamesStr));
                }
            }

        }
    }
}
