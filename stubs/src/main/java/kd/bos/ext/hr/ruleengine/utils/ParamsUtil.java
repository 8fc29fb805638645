/*
 * Stand-in for the rule-engine extension's parameter helper: resolves listed fields of an entity from
 * its metadata to rule parameters (display text and alias.entity.field number, ".id" after a reference).
 */
package kd.bos.ext.hr.ruleengine.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

public final class ParamsUtil {
    private ParamsUtil() {
    }

    /**
     * One map ("text", "number") per listed field ("Name" of each item of propsJson) that the entity's
     * metadata declares, in the listed order; the text is "entity display name.field display name".
     */
    public static List<Map<String, String>> initParamAndType(MainEntityType type, String entityDisplayName, String alias,
            String propsJson, Object extParam) {
        List<Map<String, String>> params = new ArrayList<>();
        for (JSONObject prop : JSON.parseArray(propsJson, JSONObject.class)) {
            DynamicProperty property = type.getProperty(prop.getString("Name"));
            if (property == null) {
                continue;
            }
            Map<String, String> param = new HashMap<>(4);
            param.put("text", entityDisplayName + "." + property.getDisplayName().getLocaleValue());
            param.put("number", alias + "." + type.getName() + "." + property.getName()
                    + (property.getRefEntity() == null ? "" : ".id"));
            params.add(param);
        }
        return params;
    }
}
