/*
 * Stand-in for the host platform's metadata cache: reads metadata/<entity>.json from the class path.
 * A file declares the display name, a string primary key ("pk": "string"), the fields that are more
 * than plain values (reference, entry, combo, multi-language, virtual "dbIgnore", display name) and the operations.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.common.io.ByteStreams;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.ComboProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();
    private static final MainEntityType NONE = new MainEntityType("");

    private EntityMetadataCache() {
    }

    /** The entity's metadata, or null for an entity with no metadata file. */
    public static MainEntityType getDataEntityType(String name) {
        MainEntityType type = CACHE.computeIfAbsent(name, EntityMetadataCache::read);
        return type == NONE ? null : type;
    }

    /** The entity's metadata, or a plain table's type for an entity with no metadata file. */
    public static MainEntityType getTypeOrPlain(String name) {
        MainEntityType type = getDataEntityType(name);
        return type == null ? new MainEntityType(name) : type;
    }

    private static MainEntityType read(String name) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + name + ".json")) {
            if (in == null) {
                return NONE;
            }
            JSONObject json = JSON.parseObject(new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8));
            MainEntityType type = new MainEntityType(name);
            type.setStringPk("string".equals(json.getString("pk")));
            if (json.containsKey("displayName")) {
                type.setDisplayName(new LocaleString(json.getString("displayName")));
            }
            readFields(type, json.getJSONObject("fields"));
            JSONObject operations = json.getJSONObject("operations");
            if (operations != null) {
                for (String key : operations.keySet()) {
                    type.getOperations().put(key, operations.getObject(key, MainEntityType.Operation.class));
                }
            }
            return type;
        } catch (IOException e) {
            throw new IllegalStateException("metadata of " + name, e);
        }
    }

    private static void readFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (String field : fields.keySet()) {
            JSONObject spec = fields.getJSONObject(field);
            String displayName = spec.getString("displayName");
            DynamicProperty property;
            if (spec.containsKey("combo")) {
                ComboProp combo = new ComboProp(field, displayName);
                JSONObject items = spec.getJSONObject("combo");
                for (String value : items.keySet()) {
                    combo.getComboItems().add(new ValueMapItem(value, new LocaleString(items.getString(value))));
                }
                property = combo;
            } else {
                property = new DynamicProperty(field, displayName);
            }
            property.setRefEntity(spec.getString("ref"));
            property.setMultiLang(spec.getBooleanValue("multilang"));
            property.setDbIgnore(spec.getBooleanValue("dbIgnore"));
            if (spec.containsKey("entry")) {
                DynamicObjectType entryType = new DynamicObjectType(field);
                readFields(entryType, spec.getJSONObject("entry"));
                property.setEntryType(entryType);
            }
            type.getProperties().add(property);
        }
    }
}
