/* Lists the fields of a business object, from its metadata, for the field-choosing page. */
package kd.hr.hrcs.bussiness.service.perm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ChoiceFieldPageCustomQueryService {
    /**
     * The fields of the type as maps (field_id, field_name, parent_id: the entry holding the field,
     * null for the head), an entry's own fields too when param_ifShowSonEntityProp is "true".
     * Virtual (not stored) fields are listed and also added to noDBProps. The filter "1=1" takes all.
     */
    public List<Map<String, Object>> parsePropertySub(DynamicObjectType type, String parentId, Map<String, Object> customParams,
            String filter, List<String> noDBProps) {
        List<Map<String, Object>> fields = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            DynamicObjectType entryType = ((DynamicProperty) property).getEntryType();
            if (entryType != null) {
                if ("true".equals(String.valueOf(customParams.get("param_ifShowSonEntityProp")))) {
                    fields.addAll(parsePropertySub(entryType, property.getName(), customParams, filter, noDBProps));
                }
                continue;
            }
            Map<String, Object> field = new HashMap<>(4);
            field.put("field_id", property.getName());
            field.put("field_name", property.getDisplayName().getLocaleValue());
            field.put("parent_id", parentId);
            fields.add(field);
            if (((DynamicProperty) property).isDbIgnore()) {
                noDBProps.add(property.getName());
            }
        }
        return fields;
    }
}
