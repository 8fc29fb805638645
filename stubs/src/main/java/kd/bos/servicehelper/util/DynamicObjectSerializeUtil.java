/* Stand-in for the host platform's row serializer: rows as a JSON array (references as ids, entries as arrays). */
package kd.bos.servicehelper.util;

import java.util.Arrays;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.runner.ScenarioRunner;

public class DynamicObjectSerializeUtil {
    private DynamicObjectSerializeUtil() {
    }

    public static String serialize(Object[] rows, DynamicObjectType type) {
        return JSON.toJSONString(Arrays.stream(rows).map(row -> ScenarioRunner.toJson((DynamicObject) row))
                .collect(Collectors.toList()));
    }
}
