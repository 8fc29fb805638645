/*
 * Validates saves of entity-property permission control configurations, where each record names an
 * entity type and has entry rows that map a property key to a dimension, an auth range and a
 * required flag. validate() runs only for the "save" operation. It first loads, in one batch for
 * all submitted entities, the disabled dimensions, the stored rows, each entity's model kind and
 * the virtual-field control lists. It then checks each entity's rows against that data.
 * getEntityFields decides which property keys are legal for an entity. Entities that pass yield a
 * before/after change record, and all records are written as JSON to the operation option
 * "entityCtrlModels".
 */
package kd.hr.hrcs.opplugin.validator.perm;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.hrcs.bussiness.service.perm.ChoiceFieldPageCustomQueryService;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.EntityCtrlServiceHelper;
import kd.hr.hrcs.common.constants.perm.log.EntityCtrlEntryRowModel;
import kd.hr.hrcs.common.constants.perm.log.EntityCtrlModel;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * @desc: 业务对象属性控权配置-保存服务端校验。
 */
@ExcludeFromJacocoGeneratedReport
public class EntityControlSaveValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        // "importtype" is read from the operation options. When it is empty the save is
        // interactive; when it is set it turns on the import-only checks (disabled dimensions,
        // duplicate keys, id conflicts), and the value "new" also rejects keys that are already
        // stored.
        String importType = this.getOption().getVariableValue("importtype", null);
        String operateKey = this.getOperateKey();
        // 保存
        if (HRStringUtils.equals("save", operateKey)) {
            // Other operation keys skip these checks entirely; only the base validation above runs
            // for them.
            validate(this.getDataEntities(), importType);
        }
    }

    private void validate(ExtendedDataEntity[] dataEntities, String importType) {
        // 查询停用维度
        List<String> disableDimensions = this.queryDisableDimension();
        // 业务对象ids
        List<String> entityNumbers = Arrays.stream(dataEntities).map(it -> it.getDataEntity().getDynamicObject("entitytype").getString("number")).collect(Collectors.toList());
        // 查询已有的属性范围编码、维度配置
        Map<String, List<String>> entityProps = new HashMap<>(16);
        // entityProps is filled as a side output with every stored propkey per entity. The
        // returned map is keyed "entity#entryId", for example "hr_person#1001", and holds that
        // stored row's values.
        Map<String, Map<String, String>> existEntityCtrl = this.queryExistEntityCtrl(entityNumbers, entityProps);
        // 查询业务对象类型
        Map<String, Boolean> entityModelTypes = this.queryEntityModelType(entityNumbers);
        // 虚拟单表所有动态表单数据控制配置信息
        Map<String, List<String>> allDynaFormCtrl = this.queryAllDynaFormCtrl(entityNumbers);
        // 控件定制客户查询部件实现类
        ChoiceFieldPageCustomQueryService customQuery = new ChoiceFieldPageCustomQueryService();
        // 参数
        Map<String, Object> customParams = new HashMap<>(0);
        // The single custom parameter handed to parsePropertySub for every ordinary entity; the
        // same map is reused across all entities.
        customParams.put("param_ifShowSonEntityProp", Boolean.TRUE.toString());
        // 日志
        List<EntityCtrlModel> entityCtrlModels = Lists.newArrayListWithExpectedSize(dataEntities.length);
        // 遍历dataEntities
        for (ExtendedDataEntity extDataEntity : dataEntities) {
            // dataEntity
            DynamicObject dataEntity = extDataEntity.getDataEntity();
            // entity
            DynamicObject entityType = dataEntity.getDynamicObject("entitytype");
            String entity = entityType.getString("number");
            // entryEntity
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            // 分录为空
            if (entryEntity.isEmpty()) {
                // 请填写维度映射数据。
                addErrorMessage(extDataEntity, ResManager.loadKDString("请填写维度映射数据。", "EntityControlSaveValidator_16", "hrmp-hrcs-opplugin", new Object[0]));
                // An entity with no rows gets only this error; none of the later checks run for it
                // and it produces no change record.
                continue;
            }
            // 获取字段
            List<String> allProps = new ArrayList<>(10);
            List<String> noDBProps = new ArrayList<>(10);
            // Fills allProps with the legal property keys and noDBProps with the virtual ones. On
            // failure it records its own error and leaves allProps empty.
            this.getEntityFields(entity, entityModelTypes.get(entity), allDynaFormCtrl, customQuery, customParams, extDataEntity, allProps, noDBProps);
            if (CollectionUtils.isEmpty(allProps)) {
                // An empty allProps means getEntityFields found no keys, so the row checks are
                // skipped instead of flagging every row as a missing field.
                continue;
            }
            // 当前分录id
            Set<Long> currentEntryIds = new HashSet<>(entryEntity.size());
            for (DynamicObject entryRow : entryEntity) {
                // New rows carry id 0, so this set holds the stored ids still present on the form.
                // A preset row counts as deleted when its id is absent here.
                currentEntryIds.add(entryRow.getLong("id"));
            }
            // 预置数据不能删除
            for (Map.Entry<String, Map<String, String>> existEntry : existEntityCtrl.entrySet()) {
                // 当前实体数据
                if (!existEntry.getKey().startsWith(entity + "#")) {
                    // Matching on the "entity#" prefix rather than the bare number keeps entity
                    // "ab" from picking up keys such as "ab_x#7" that belong to entity "ab_x".
                    continue;
                }
                Map<String, String> existRow = existEntry.getValue();
                // 是系统预置
                if (HRStringUtils.equals("true", existRow.get("issyspreset"))) {
                    // Takes the text after the last "#", so "hr_person#1001" yields 1001. One
                    // error is added for each missing preset row.
                    String entryIdStr = existEntry.getKey().substring(existEntry.getKey().lastIndexOf("#") + "#".length());
                    long existEntryId = Long.parseLong(entryIdStr);
                    if (!currentEntryIds.contains(existEntryId)) {
                        // 预置数据无法删除。
                        addErrorMessage(extDataEntity, ResManager.loadKDString("预置数据无法删除。", "EntityControlSaveValidator_15", "hrmp-hrcs-opplugin", new Object[0]));
                    }
                }
            }
            // 临时变量
            List<String> propKeys = new ArrayList<>(entryEntity.size());
            boolean errorFlag = false;
            StringBuilder errMsg = new StringBuilder();
            // All row problems of one entity are appended to this single message, prefixed with
            // the entity number, and reported together after the loop.
            errMsg.append(ResManager.loadKDString("【%s】", "EntityControlSaveValidator_12", "hrmp-hrcs-opplugin", new Object[]{entity}));
            // 日志
            List<EntityCtrlEntryRowModel> beforeOpData = Lists.newArrayListWithExpectedSize(entryEntity.size());
            List<EntityCtrlEntryRowModel> afterOpData = Lists.newArrayListWithExpectedSize(entryEntity.size());
            // Stays 4010 unless at least one submitted row matches a stored row by id, which
            // switches it to 4015 for this entity's change record.
            long logType = 4010L;
            // 遍历分录
            for (DynamicObject entryRow : entryEntity) {
                long entryId = entryRow.getLong("id");
                // dimensionNumber
                DynamicObject dimension = entryRow.getDynamicObject("dimension");
                if (dimension == null) {
                    // continue如果该字段为空,说明分录行没有填写任何内容,可以直接认为是添加为空行,需要能保存成功
                    continue;
                }
                String dimNumber = dimension.getString("number");
                String propKey = entryRow.getString("propkey");
                String authRange = entryRow.getString("authrange");
                // 引入时判断维度是否启用。
                if (!HRStringUtils.isEmpty(importType) && disableDimensions.contains(dimNumber)) {
                    errorFlag = true;
                    errMsg.append(ResManager.loadKDString("维度编码“%s”已禁用，不允许导入。", "EntityControlSaveValidator_10", "hrmp-hrcs-opplugin", new Object[]{dimNumber}));
                }
                // 字段不存在 不允许保存
                if (!allProps.contains(propKey)) {
                    errorFlag = true;
                    errMsg.append(ResManager.loadKDString("字段%s不存在。", "EntityControlSaveValidator_2", "hrmp-hrcs-opplugin", new Object[]{propKey}));
                }
                // 存在属性范围编码重复的情况 不允许导入
                if (!HRStringUtils.isEmpty(importType)) {
                    List<String> props = entityProps.get(entity);
                    // Rejects a key repeated within the submitted rows. For importType "new" it
                    // also rejects a key already stored for this entity, using entityProps from
                    // queryExistEntityCtrl.
                    if (propKeys.contains(propKey)
                            || (HRStringUtils.equals(importType, "new") && CollectionUtils.isNotEmpty(props) && props.contains(propKey))) {
                        errorFlag = true;
                        errMsg.append(ResManager.loadKDString("存在重复的业务对象字段“%s”，请检查。", "EntityControlSaveValidator_11", "hrmp-hrcs-opplugin", new Object[]{propKey}));
                    }
                }
                // 虚拟字段，控权范围只能为基础资料选择范围
                if (noDBProps.contains(propKey) && !HRStringUtils.equals(authRange, "2")) {
                    errorFlag = true;
                    errMsg.append(ResManager.loadKDString("“%s”字段的控权范围应设置为“基础资料选择范围”。", "EntityControlSaveValidator_7", "hrmp-hrcs-opplugin", new Object[]{propKey}));
                }
                // Added after the duplicate check, so the first occurrence of a key passes and
                // only later repeats are flagged.
                propKeys.add(propKey);
                // 日志 - afterData
                EntityCtrlEntryRowModel afterOpRow = new EntityCtrlEntryRowModel(propKey, dimension.getString("name"), authRange, entryRow.getBoolean("ismust"));
                // Every row, new or existing, goes into the after-state list used for the change
                // record.
                afterOpData.add(afterOpRow);
                // Rows with id 0 have no stored counterpart, so the id-conflict checks below do
                // not apply to them.
                if (0L == entryId) {
                    // 不存在内码
                    continue;
                }
                // 内码一致但是属性范围code、维度code不一致, 无法保存
                String entityEntryKey = entity + "#" + entryId;
                Map<String, String> existRow = existEntityCtrl.get(entityEntryKey);
                // 判断分录行id是否存在
                if (MapUtils.isNotEmpty(existRow)) {
                    // A matched stored row marks this as a change to existing data for the log
                    // type, whether or not the save is an import.
                    logType = 4015L;
                    // 内码一致但属性范围或维度code不一致，不允许导入。
                    if (HRStringUtils.isEmpty(importType)) {
                        // Outside import, changing the key or dimension of an existing row is
                        // allowed; the comparison below runs only on import.
                        continue;
                    }
                    StringBuilder fields = new StringBuilder();
                    if (!HRStringUtils.equals(propKey, existRow.get("propkey"))) {
                        // 属性范围
                        errorFlag = true;
                        fields.append(ResManager.loadKDString("字段、", "EntityControlSaveValidator_13", "hrmp-hrcs-opplugin", new Object[0]));
                    }
                    if (!HRStringUtils.equals(dimNumber, existRow.get("dimension"))) {
                        // 维度
                        errorFlag = true;
                        fields.append(ResManager.loadKDString("维度、", "EntityControlSaveValidator_14", "hrmp-hrcs-opplugin", new Object[0]));
                    }
                    if (fields.length() > 0) {
                        // The trailing list separator is removed before formatting. A row whose
                        // key and dimension both differ therefore reports "字段、维度" together with
                        // its entry id.
                        errMsg.append(String.format(ResManager.loadKDString("不允许更新内码“%1$s”的%2$s。如需更改，请在系统删除记录后再更新。\n", "EntityControlSaveValidator_4", "hrmp-hrcs-opplugin",
                            new Object[0]), entryId, fields.deleteCharAt(fields.length() - 1)));
                    }
                }
            }
            // Either all errors for the entity are reported together, or, if there are none, a
            // change record may be built. An entity with errors never contributes a log entry.
            if (errorFlag) {
                addErrorMessage(extDataEntity, errMsg.toString());
            } else {
                // 日志 - beforeData
                for (Map.Entry<String, Map<String, String>> entry : existEntityCtrl.entrySet()) {
                    // 实体数据
                    if (!entry.getKey().startsWith(entity + "#")) {
                        continue;
                    }
                    Map<String, String> existRow = entry.getValue();
                    EntityCtrlEntryRowModel beforeOpRow =
                        new EntityCtrlEntryRowModel(existRow.get("propkey"), existRow.get("dimensionName"), existRow.get("authrange"), HRStringUtils.equals("true", existRow.get("ismust")));
                    beforeOpData.add(beforeOpRow);
                }
                // Order-insensitive comparison by element equality. When the before and after rows
                // match, no change record is added.
                if (!CollectionUtils.isEqualCollection(beforeOpData, afterOpData)) {
                    EntityCtrlModel entityCtrlModel = new EntityCtrlModel(entity);
                    entityCtrlModel.setBeforeEntryRows(beforeOpData);
                    entityCtrlModel.setAfterEntryRows(afterOpData);
                    entityCtrlModel.setLogType(logType);
                    entityCtrlModels.add(entityCtrlModel);
                }
            }
        }
        // 添加日志的变量
        this.getOption().setVariableValue("entityCtrlModels", JSONArray.toJSONString(entityCtrlModels));
    }

    /**
     * Results go into the caller's lists rather than a return value. The early returns below add
     * an error and leave allProps empty, which makes the caller skip the entity.
     */
    private void getEntityFields(String entity, Boolean modelType, Map<String, List<String>> allDynaFormCtrl, ChoiceFieldPageCustomQueryService customQuery,
        Map<String, Object> customParams, ExtendedDataEntity extDataEntity, List<String> allProps, List<String> noDBProps) {
        // modelType comes from queryEntityModelType and is true for dynamic or virtual entities,
        // whose keys come only from the virtual-field control config.
        if (modelType) {
            // 动态或虚拟
            List<String> props = allDynaFormCtrl.get(entity);
            if (CollectionUtils.isEmpty(props)) {
                // 请在“虚字段数据控权配置”中维护相关数据，以配置属性。
                addErrorMessage(extDataEntity,
                    ResManager.loadKDString("请在“虚字段数据控权配置”中维护相关数据，以配置属性。", "EntityControlSaveValidator_5", "hrmp-hrcs-opplugin", new Object[] {entity}));
                return;
            }
            allProps.addAll(props);
        } else {
            // 普通
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entity);
            if (ObjectUtils.isEmpty(dataEntityType)) {
                addErrorMessage(extDataEntity, ResManager.loadKDString("不存在业务对象.编码=?的业务对象。", "EntityControlSaveValidator_6", "hrmp-hrcs-opplugin",
                    new Object[] {entity}));
                return;
            }

            // parsePropertySub also receives noDBProps and adds to it, with "1=1" as its filter
            // argument. The "field_id" of each returned map becomes an allowed key.
            List<String> list =
                (List)customQuery.parsePropertySub(dataEntityType, null, customParams, "1=1", noDBProps).stream().map(it -> it.get("field_id")).collect(Collectors.toList());
            allProps.addAll(list);
        }
    }

    /**
     * Loads the stored configurations for all given entity types in one query and flattens each
     * entry row into a string map.
     */
    private Map<String, Map<String, String>> queryExistEntityCtrl(List<String> entityNumbers, Map<String, List<String>> entityProps) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_entityctrl");
        DynamicObject[] entityCtrls = serviceHelper.query(
            "entitytype,entryentity.id,entryentity.ismust,entryentity.dimension,entryentity.propkey,entryentity.authrange,entryentity.desc,entryentity.issyspreset",
            new QFilter[] {new QFilter("entitytype", "in", entityNumbers)});
        // 已有分录配置
        Map<String, Map<String, String>> existEntityCtrl = new HashMap<>(entityCtrls.length);
        // entity - propkeys
        Map<String, List<String>> entityPropsTemp = new HashMap<>(16);

        for (DynamicObject entityCtrl : entityCtrls) {
            // Keys use entitytype.id while the filter and the callers use entity numbers, so the
            // prefix checks in validate depend on these being the same strings.
            String entity = entityCtrl.getString("entitytype.id");
            List<String> props = entityPropsTemp.computeIfAbsent(entity, key -> new ArrayList<>(10));

            // 每一行的分录
            for (DynamicObject row : entityCtrl.getDynamicObjectCollection("entryentity")) {
                String entryId = row.getString("id");
                String propKey = row.getString("propkey");
                Map<String, String> rowInfo = new HashMap<>(5);
                // 属性范围
                props.add(propKey);
                rowInfo.put("propkey", propKey);
                // 维度
                rowInfo.put("dimension", row.getString("dimension.number"));
                rowInfo.put("dimensionName", row.getString("dimension.name"));
                // 控权范围
                rowInfo.put("authrange", row.getString("authrange"));
                // 是否必填
                rowInfo.put("ismust", row.getString("ismust"));
                // 是否系统预置
                rowInfo.put("issyspreset", row.getString("issyspreset"));
                existEntityCtrl.put(entity + "#" + entryId, rowInfo);
            }
        }
        // Copied into the caller's map only after the loop, so the caller sees one key list per
        // entity containing every stored propkey, duplicates included.
        entityProps.putAll(entityPropsTemp);
        return existEntityCtrl;
    }

    /**
     * Maps each entity id to whether EntityCtrlServiceHelper.isDynOrVir accepts it; entities
     * missing from bos_entityobject get no entry.
     */
    private Map<String, Boolean> queryEntityModelType(List<String> entityNumbers) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_entityobject");
        DynamicObjectCollection dynamicObjects = serviceHelper.queryOriginalCollection("id,number,modeltype", new QFilter[] {new QFilter("id", "in", entityNumbers)});
        Map<String, Boolean> dynOrVirMap = Maps.newHashMapWithExpectedSize(dynamicObjects.size());
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (EntityCtrlServiceHelper.isDynOrVir(dynamicObject)) {
                dynOrVirMap.put(dynamicObject.getString("id"), Boolean.TRUE);
            } else {
                dynOrVirMap.put(dynamicObject.getString("id"), Boolean.FALSE);
            }
        }
        return dynOrVirMap;
    }

    private Map<String, List<String>> queryAllDynaFormCtrl(List<String> entityNumbers) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dynaformctrl");
        DynamicObject[] dynaForms = serviceHelper.query("entitytype.id,entryentity.propkey", new QFilter[] {new QFilter("entitytype", "in", entityNumbers)});
        // When two records share an entity type, the list from the later record is kept.
        return Arrays.stream(dynaForms).collect(Collectors.toMap(it -> it.getString("entitytype.id"),
            it -> it.getDynamicObjectCollection("entryentity").stream().map(rs -> rs.getString("propkey")).collect(Collectors.toList()), (oldVal, newVal) -> newVal));
    }

    private List<String> queryDisableDimension() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dimension");
        // Dimensions whose enable field equals "0" are collected; only their numbers are returned,
        // for the membership test during import.
        DynamicObjectCollection dimensionCol = serviceHelper.queryOriginalCollection("number,enable", new QFilter[] {new QFilter("enable", "=", "0")});
        return dimensionCol.stream().map(it -> it.getString("number")).collect(Collectors.toList());
    }
}
