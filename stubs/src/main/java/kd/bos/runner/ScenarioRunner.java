/*
 * The host's part of a run, nothing more: reads a scenario file, fills the stand-in store from its
 * "data", runs its "operations" through OperationServiceHelper as the user "user", and prints as JSON
 * each operation's result and then the stored rows of the entities in "show". An operation row whose
 * id is stored starts from the stored row and takes the given fields over it; any other row is new.
 */
package kd.bos.runner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ScenarioRunner {
    public static void main(String[] args) throws IOException {
        String scenario = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        System.out.println(JSON.toJSONString(run(scenario), SerializerFeature.PrettyFormat,
                SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect));
    }

    /** Runs the scenario on an emptied store; answers the operations' results and the rows shown. */
    public static Map<String, Object> run(String scenarioJson) {
        JSONObject scenario = JSON.parseObject(scenarioJson, Feature.OrderedField);
        DataStore.clear();
        RequestContext.get().setCurrUserId(scenario.getLongValue("user"));
        JSONObject data = scenario.getJSONObject("data");
        if (data != null) {
            for (String entity : data.keySet()) {
                for (Object row : data.getJSONArray(entity)) {
                    DataStore.save(toRow(EntityMetadataCache.getTypeOrPlain(entity), (JSONObject) row, null));
                }
            }
        }
        Map<String, Object> output = new LinkedHashMap<>();
        JSONArray results = new JSONArray();
        JSONArray operations = scenario.getJSONArray("operations");
        for (Object item : operations == null ? new JSONArray() : operations) {
            results.add(operate((JSONObject) item));
        }
        output.put("operations", results);
        Map<String, Object> stored = new LinkedHashMap<>();
        JSONArray show = scenario.getJSONArray("show");
        for (Object entity : show == null ? new JSONArray() : show) {
            JSONArray rows = new JSONArray();
            DataStore.rows((String) entity).forEach(row -> rows.add(toJson(row)));
            stored.put((String) entity, rows);
        }
        output.put("stored", stored);
        return output;
    }

    private static Map<String, Object> operate(JSONObject operation) {
        String entity = operation.getString("entity");
        String key = operation.getString("key");
        OperateOption option = OperateOption.create();
        JSONObject variables = operation.getJSONObject("option");
        if (variables != null) {
            variables.forEach((name, value) -> option.setVariableValue(name,
                    value instanceof String ? (String) value : JSON.toJSONString(value)));
        }
        JSONArray rowsJson = operation.getJSONArray("rows");
        DynamicObject[] rows = new DynamicObject[rowsJson == null ? 0 : rowsJson.size()];
        for (int i = 0; i < rows.length; i++) {
            JSONObject rowJson = rowsJson.getJSONObject(i);
            DynamicObject base = rowJson.get("id") == null ? null : DataStore.load(entity, rowJson.get("id"));
            rows[i] = toRow(EntityMetadataCache.getTypeOrPlain(entity), rowJson, base);
        }
        OperationResult result = OperationServiceHelper.executeOperate(key, entity, rows, option);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("entity", entity);
        out.put("key", key);
        out.put("success", result.isSuccess());
        out.put("message", result.getMessage());
        JSONArray messages = new JSONArray();
        for (ValidationErrorInfo error : result.getAllErrorInfo()) {
            Map<String, Object> message = new LinkedHashMap<>();
            message.put("row", error.getDataEntityIndex());
            message.put("level", error.getLevel());
            message.put("message", error.getMessage());
            messages.add(message);
        }
        out.put("validation", messages);
        out.put("variables", option.getVariables());
        return out;
    }

    /** A row of the type from its JSON, over the stored row base where there is one. */
    private static DynamicObject toRow(DynamicObjectType type, JSONObject json, DynamicObject base) {
        DynamicObject row = base == null ? new DynamicObject(type) : base;
        for (Map.Entry<String, Object> field : json.entrySet()) {
            String name = field.getKey();
            Object value = field.getValue();
            DynamicProperty property = type.getProperty(name);
            if (value instanceof JSONArray && isRows((JSONArray) value)) {
                DynamicObjectType entryType = property != null && property.getEntryType() != null
                        ? property.getEntryType() : new DynamicObjectType(name);
                DynamicObjectCollection old = base == null ? new DynamicObjectCollection() : row.getDynamicObjectCollection(name);
                DynamicObjectCollection rows = new DynamicObjectCollection(entryType, row);
                for (Object entryJson : (JSONArray) value) {
                    Object id = ((JSONObject) entryJson).get("id");
                    DynamicObject start = old.stream().filter(r -> id != null && String.valueOf(r.getPkValue()).equals(String.valueOf(id)))
                            .findFirst().orElse(null);
                    rows.add(toRow(entryType, (JSONObject) entryJson, start));
                }
                value = rows;
            } else if (value instanceof JSONObject || (property != null && property.isMultiLang() && value instanceof String)) {
                OrmLocaleValue text = new OrmLocaleValue();
                if (value instanceof JSONObject) {
                    ((JSONObject) value).forEach((lang, langText) -> text.put(lang, (String) langText));
                } else {
                    text.put(ILocaleString.CURRENT_LANG, (String) value);
                }
                value = text;
            } else if (value instanceof Integer) {
                value = ((Integer) value).longValue();
            }
            if ("id".equals(name)) {
                DataStore.noteId(value);
            }
            row.values().put(name, value);
        }
        return row;
    }

    private static boolean isRows(JSONArray array) {
        return array.stream().allMatch(item -> item instanceof JSONObject);
    }

    /** The row as JSON: references as ids, entries as arrays of rows. */
    public static Map<String, Object> toJson(DynamicObject row) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", row.getPkValue());
        row.values().forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                ((List<DynamicObject>) value).forEach(entry -> rows.add(toJson(entry)));
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof Date) {
                value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            }
            json.put(name, value);
        });
        return json;
    }
}
