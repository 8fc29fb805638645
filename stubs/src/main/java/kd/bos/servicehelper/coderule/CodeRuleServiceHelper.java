/*
 * Stand-in for the host platform's code rule service: a running number, kept in the store per entity,
 * after the prefix that the entity's metadata gives as "codeRulePrefix".
 */
package kd.bos.servicehelper.coderule;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.google.common.io.ByteStreams;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class CodeRuleServiceHelper {
    private static final HRBaseServiceHelper SERIALS = new HRBaseServiceHelper("bos_coderuleserial");

    private CodeRuleServiceHelper() {
    }

    /** The entity's code rule, or null when its metadata gives none. */
    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject row, String orgId) {
        try (InputStream in = CodeRuleServiceHelper.class.getClassLoader()
                .getResourceAsStream("metadata/" + entityNumber + ".json")) {
            String prefix = in == null ? null
                    : JSON.parseObject(new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8)).getString("codeRulePrefix");
            return prefix == null ? null : new CodeRuleInfo(entityNumber, prefix);
        } catch (IOException e) {
            throw new IllegalStateException("metadata of " + entityNumber, e);
        }
    }

    /** The next number of the code rule, or null without one. */
    public static String getNumber(CodeRuleInfo codeRule, DynamicObject row) {
        if (codeRule == null) {
            return null;
        }
        DynamicObject serial = SERIALS.loadOne(new QFilter[] {new QFilter("entity", "=", codeRule.getEntity())});
        if (serial == null) {
            serial = SERIALS.generateEmptyDynamicObject();
            serial.set("entity", codeRule.getEntity());
        }
        long next = serial.getLong("serial") + 1;
        serial.set("serial", next);
        SERIALS.saveOne(serial);
        return codeRule.getPrefix() + String.format("%04d", next);
    }
}
