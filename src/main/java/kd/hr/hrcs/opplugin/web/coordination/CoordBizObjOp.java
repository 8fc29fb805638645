/*
 * Keeps the output parameters of a rule-engine scene ("brm_scene") in step with the field group
 * entries of a coordination business object when that object is saved. beginOperationTransaction
 * reacts only to the "save" key. It loads the stored copy of the object when the object already
 * exists and passes the new and old group entries to modifyScene. modifyScene adds output rows for
 * groups inserted in this save, drops rows whose group alias has disappeared, refreshes the
 * property JSON of surviving type "1" groups, and then saves the scene. The genDynProp overloads
 * build that property JSON from getPropMap entries.
 */
package kd.hr.hrcs.opplugin.web.coordination;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.ext.hr.ruleengine.utils.ParamsUtil;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hrcs.bussiness.coordination.CoordBizObjService;
import kd.hr.hrcs.common.constants.coordination.CoordBizObjConstants;

/**
 * 协作业务对象服务操作插件
 */
public final class CoordBizObjOp extends HRDataBaseOp implements CoordBizObjConstants {

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String key = e.getOperationKey();
        if ("save".equals(key)) {
            // Only the first data entity is handled, so a save is expected to carry a single
            // business object.
            final DynamicObject newBizObjDy = e.getDataEntities()[0];
            DynamicObjectCollection groupEntry = newBizObjDy.getDynamicObjectCollection("fieldgroupentry");
            if (null != groupEntry) {
                final long id = newBizObjDy.getLong("id");
                // A nonzero id means the object is already stored, so its stored group entries are
                // loaded to detect removals. A zero id is a new object: null is passed, and
                // modifyScene only adds rows and saves.
                if (0L != id) {
                    DynamicObject oldBizObjDy = CoordBizObjService.load(id);
                    modifyScene(newBizObjDy.getDynamicObject("scene").getLong("id"), groupEntry,
                            oldBizObjDy.getDynamicObjectCollection("fieldgroupentry"));
                } else {
                    // 新增
                    modifyScene(newBizObjDy.getDynamicObject("scene").getLong("id"), groupEntry, null);
                }
            }
        }

    }

    /**
     * Turns each field entry row into a property map (fieldname as fName, fieldnumber as Name) and
     * serialises the list. An empty entry gives an empty JSON array.
     */
    private String genDynProp(final DynamicObjectCollection fieldEntry) {
        List<Map<String, String>> propMapList = new ArrayList<>();
        for (DynamicObject fieldDy : fieldEntry) {
            propMapList.add(getPropMap(fieldDy.getString("fieldname"), fieldDy.getString("fieldnumber")));
        }
        return SerializationUtils.toJsonString(propMapList);
    }

    /**
     * Resolves a comma-separated list of field names against the metadata of entityNumber under
     * alias, using ParamsUtil, and returns the resolved text/number pairs as JSON. If either props
     * or entityNumber is empty, the result is an empty JSON array.
     */
    private String genDynProp(String entityNumber, String alias, String props) {
        List<Map<String, String>> propMapList = new ArrayList<>(10);
        if (StringUtils.isEmpty(props) || StringUtils.isEmpty(entityNumber)) {
            return SerializationUtils.toJsonString(propMapList);
        }
        // Each raw field name is wrapped as a property map with an empty fName, which is the JSON
        // shape passed to initParamAndType.
        List<Map<String, String>> propList = Arrays.stream(props.split(",")).map(str -> {
            return this.getPropMap("", str);
        }).collect(Collectors.toList());
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);

        List<Map<String, String>> maps = ParamsUtil.initParamAndType(dataEntityType,
                dataEntityType.getDisplayName().getLocaleValue(), alias,
                SerializationUtils.toJsonString(propList), null);

        for (Map<String, String> propMap : maps) {
            // Each returned number is trimmed by getNumber. For example, with alias "a" and entity
            // "ent", the number "a.ent.org.id" becomes "org".
            propMapList.add(getPropMap(propMap.get("text"), getNumber(propMap.get("number"), alias + "." + entityNumber + ".")));
        }
        return SerializationUtils.toJsonString(propMapList);
    }

    /**
     * fDName is always the literal "{}". Only fName and Name vary between calls.
     */
    private Map<String, String> getPropMap(final String fName, final String name) {
        Map<String, String> propMap = new HashMap<>(4);
        propMap.put("fDName", "{}");
        propMap.put("fName", fName);
        propMap.put("Name", name);
        return propMap;
    }

    private String getNumber(final String numberPath, final String prefix) {
        // replaceFirst treats prefix as a regular expression, so every dot in it matches any
        // single character.
        String number = numberPath.replaceFirst(prefix, "");
        // A trailing ".id" (three characters) is cut, so "org.id" yields "org". Values without
        // that suffix are returned unchanged.
        return number.endsWith(".id") ? number.substring(0, number.length() - 3) : number;
    }

    /**
     * Reads and modifies sceneDy's output collection in memory and persists it with a single
     * saveOne on either exit path.
     */
    private void modifyScene(final long sceneId, final DynamicObjectCollection newGroupEntry, final DynamicObjectCollection oldGroupEntry) {

        HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("brm_scene");

        DynamicObject sceneDy = sceneHelper.loadSingle(sceneId);
        DynamicObjectCollection outputColls = sceneDy.getDynamicObjectCollection("sceneoutputparams");

        List<String> addAliasList = new ArrayList<>(10);
        // getInsertRows yields only the group rows added in this save. Their aliases are recorded
        // so the later refresh loop skips rows that were just built.
        for (DynamicObject groupDy : newGroupEntry.getInsertRows()) {
            addAliasList.add(groupDy.getString("alias"));
            // Group type "1" contributes one dynamicObject output row keyed by the group alias,
            // with properties taken from the group's own field entry.
            if ("1".equals(groupDy.getString("grouptype"))) {
                DynamicObject sceneOutDy = outputColls.addNew();
                sceneOutDy.set("outputnumber", groupDy.getString("alias"));
                sceneOutDy.set("outputname", groupDy.getString("groupname"));
                sceneOutDy.set("outputparamstype", "dynamicObject");
                sceneOutDy.set("outputobject", groupDy.getString("groupnumber"));
                sceneOutDy.set("outputissyspreset", groupDy.getString("groupissyspreset"));
                sceneOutDy.set("outputdynprop", genDynProp(groupDy.getDynamicObjectCollection("fieldentry")));
            } else if ("3".equals(groupDy.getString("grouptype"))) {
                DynamicObjectCollection fieldEntry = groupDy.getDynamicObjectCollection("fieldentry");
                for (DynamicObject fieldDy : fieldEntry) {
                    if ("dynamicobject".equals(fieldDy.getString("fieldtype"))) {
                        DynamicObject sceneOutDy = outputColls.addNew();
                        sceneOutDy.set("outputnumber", fieldDy.getString("fieldalias"));
                        sceneOutDy.set("outputname", fieldDy.getString("fieldname"));
                        sceneOutDy.set("outputparamstype", "dynamicObject");
                        sceneOutDy.set("outputobject", fieldDy.getString("fieldnumber"));
                        sceneOutDy.set("outputissyspreset", fieldDy.getString("issyspresetfield"));
                        sceneOutDy.set("outputdynprop", genDynProp(fieldDy.getString("fieldnumber"), fieldDy.getString("fieldalias")
                                , fieldDy.getString("realfields")));
                    }
                }
            }
        }

        // With no stored groups there is nothing to remove or refresh, so the additions are saved
        // and the method ends.
        if (oldGroupEntry == null || oldGroupEntry.isEmpty()) {
            sceneHelper.saveOne(sceneDy);
            return;
        }

        List<String> newAliasList = newGroupEntry.stream().map((dy) -> {
            return dy.getString("alias");
        }).collect(Collectors.toList());

        List<String> deleteAliasList = new ArrayList<>(newAliasList.size());

        // An old alias that is missing from the new entry counts as a deleted group. A deleted type
        // "3" group's output rows carry the aliases of its dynamicobject fields, so those count too.
        oldGroupEntry.forEach(dy -> {
            if (!newAliasList.contains(dy.getString("alias"))) {
                deleteAliasList.add(dy.getString("alias"));
                if ("3".equals(dy.getString("grouptype"))) {
                    dy.getDynamicObjectCollection("fieldentry").stream().filter(fieldDy -> "dynamicobject".equals(fieldDy.getString("fieldtype")))
                            .forEach(fieldDy -> deleteAliasList.add(fieldDy.getString("fieldalias")));
                }
            }
        });
        // Every output row whose outputnumber equals a deleted alias is removed from the scene.
        outputColls.removeIf((dy) -> deleteAliasList.contains(dy.getString("outputnumber")));

        // Groups that already existed keep their output row, but a type "1" group has its
        // outputdynprop rebuilt so that field edits reach the scene.
        for (DynamicObject groupDy : newGroupEntry) {
            if (addAliasList.contains(groupDy.getString("alias"))) {
                continue;
            }
            if ("1".equals(groupDy.getString("grouptype"))) {
                // findAny updates one matching row. If no output row carries the alias, nothing is
                // changed.
                outputColls.stream().filter(
                        dy -> groupDy.getString("alias").equals(dy.getString("outputnumber"))
                ).findAny().ifPresent(sceneOutDy -> sceneOutDy.set("outputdynprop", genDynProp(groupDy.getDynamicObjectCollection("fieldentry"))));
            }
        }
        sceneHelper.saveOne(sceneDy);
    }
}
