/*
 * Tests for the saverule, submit, audit, copyrule and delete operations on coordination rule
 * schedules, run directly through OperationServiceHelper on rows built in the store. setUp gives
 * each test org 2 under org 1, scene 7, business object 5, and fields 11 and 12 in field group 31,
 * which share must-input group G1. It also adds schedule 100 (org 2) and schedule 200 (org 1).
 * Field-level settings live in hrcs_coordfieldrule rows, one per schedule and field, linking a
 * value policy and a keep-old policy in brm_policy_edit.
 */
package kd.hr.hrcs.opplugin.web.coordination;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class RuleSchOpTest {
    private static final String SCH = "hrcs_coordrulesch";

    @Before
    public void setUp() {
        // The store is cleared first, so each test, and any manual call to setUp, starts from the
        // same rows.
        DataStore.clear();
        row("bos_org", "id", 1L);
        row("bos_org", "id", 2L, "parent", 1L);
        row("brm_scene", "id", 7L, "bizappid", "APP");
        row("hrcs_coordbizobj", "id", 5L);
        row("hrcs_coordfieldgroup", "id", 31L, "name", "基本信息");
        row("hrcs_coordbizfield", "id", 11L, "name", "姓名", "group", 31L, "mustinputgroup", "G1");
        row("hrcs_coordbizfield", "id", 12L, "name", "工号", "group", 31L, "mustinputgroup", "G1");
        row(SCH, "id", 100L, "name", "A", "createorg", 2L, "coordbizobject", 5L, "scene", 7L);
        row(SCH, "id", 200L, "name", "B", "createorg", 1L, "coordbizobject", 5L, "scene", 7L);
    }

    /**
     * values alternates field name and value, so an odd count fails with an index error. The saved
     * row is returned so callers can add entries and save it again.
     */
    private static DynamicObject row(String entity, Object... values) {
        DynamicObject row = new DynamicObject(EntityMetadataCache.getTypeOrPlain(entity));
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        DataStore.save(row);
        return row;
    }

    /**
     * Only one option variable is set. Operations that need none are passed the dummy pair "x" and
     * "".
     */
    private static OperationResult run(String key, String option, String value, DynamicObject... rows) {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue(option, value);
        return OperationServiceHelper.executeOperate(key, SCH, rows, operateOption);
    }

    private static List<DynamicObject> rows(String entity, String field, Object value) {
        return DataStore.query(entity, new QFilter(field, "=", value));
    }

    /**
     * CACHE_CURRENT_NODE names the field whose field rule is written. The schedule is reloaded on
     * each call and then given the listed field values.
     */
    private static OperationResult saveRule(long field, Object... values) {
        DynamicObject sch = DataStore.load(SCH, 100L);
        for (int i = 0; i < values.length; i += 2) {
            sch.set((String) values[i], values[i + 1]);
        }
        return run("saverule", "CACHE_CURRENT_NODE", "{\"id\":\"" + field + "\",\"name\":\"f\"}", sch);
    }

    /**
     * Each id becomes a rule entry whose filtercondition is "c" followed by the id. An id of 0
     * stands for a new rule, so page(e, 0L, 0L) gives two new entries, both with filter c0.
     */
    private static DynamicObject page(String entry, Long... rules) {
        DynamicObject sch = DataStore.load(SCH, 100L);
        for (Long rule : rules) {
            DynamicObject ruleRow = sch.getDynamicObjectCollection(entry).addNew();
            ruleRow.set("rule", rule);
            ruleRow.set("filtercondition", "c" + rule);
        }
        return sch;
    }

    @Test
    public void saveRuleKeepsRulesInStepWithThePage() {
        DynamicObject sch = page("setvalueruleentry", 0L, 0L);
        // The first save for field 11 creates a decision-set value policy numbered RSP0001, with
        // one rule per page entry.
        assertTrue(saveRule(11, "isuserule", true, "rulepolicytype", "decision_set", "setvalueruleentry",
                sch.getDynamicObjectCollection("setvalueruleentry")).isSuccess());
        DynamicObject policy = rows("hrcs_coordfieldrule", "coordbizfield", 11L).get(0).getDynamicObject("valuepolicy");
        List<DynamicObject> rules = policy.getDynamicObjectCollection("entryrulelist");
        assertEquals(2, rules.size());
        assertEquals("RSP0001", policy.getString("number"));

        // the first rule is kept and modified, the second deleted, a new one added
        sch = page("setvalueruleentry", rules.get(0).getLong("id"), 0L);
        saveRule(11, "isuserule", true, "rulepolicytype", "decision_set", "setvalueruleentry",
                sch.getDynamicObjectCollection("setvalueruleentry"));
        List<DynamicObject> kept = DataStore.load("brm_policy_edit", policy.getPkValue()).getDynamicObjectCollection("entryrulelist");
        // The kept rule has the same id and now carries the new filter, "c" plus its own id. The
        // old second rule is gone.
        assertEquals(rules.get(0).getPkValue(), kept.get(0).getPkValue());
        assertEquals("c" + rules.get(0).getPkValue(), kept.get(0).getString("filtercondition"));
        // The new rule gets RULE0003 because the two earlier rules had already used the first two
        // numbers, and numbers are not reused.
        assertEquals("RULE0003", kept.get(1).getString("rulenumber"));
        assertEquals(2, kept.size());

        // With rules and the default value both off, the field rule loses its value policy and the
        // policy is deleted.
        assertTrue(saveRule(11, "isuserule", false, "isusedefvalue", false).isSuccess());
        assertNull(rows("hrcs_coordfieldrule", "coordbizfield", 11L).get(0).get("valuepolicy"));
        assertTrue(DataStore.rows("brm_policy_edit").isEmpty());
    }

    @Test
    public void saveRuleSendsTableAndKeepOldPolicies() {
        DynamicObject sch = page("useoldruleentry", 0L);
        // A decision_table policy stores its head and body in a brm_decisiontable row keyed by
        // policyid. isuseold with useoldtype 1 builds a keep-old policy from useoldruleentry.
        saveRule(12, "isuserule", true, "rulepolicytype", "decision_table", "tablehead", "H", "tablebody", "B",
                "isuseold", true, "useoldtype", "1", "useoldruleentry", sch.getDynamicObjectCollection("useoldruleentry"));
        DynamicObject fieldRule = rows("hrcs_coordfieldrule", "coordbizfield", 12L).get(0);
        DynamicObject table = rows("brm_decisiontable", "policyid", fieldRule.getLong("valuepolicy.id")).get(0);
        assertEquals("H", table.getString("tablehead"));
        assertEquals(1, fieldRule.getDynamicObject("keepoldpolicy").getDynamicObjectCollection("entryrulelist").size());

        // Switching rules off with useoldtype 0 removes both policies and the table row.
        saveRule(12, "isuserule", false, "isuseold", true, "useoldtype", "0");
        assertTrue(DataStore.rows("brm_policy_edit").isEmpty());
        assertTrue(DataStore.rows("brm_decisiontable").isEmpty());
    }

    @Test
    public void submitChecksMustInputGroups() {
        row("brm_policy_edit", "id", 501L);
        // In schedule 100, field 11 has a value policy and field 12 does not. In schedule 200,
        // neither field has one.
        row("hrcs_coordfieldrule", "coordrulesch", 100L, "coordbizfield", 11L, "valuepolicy", 501L);
        row("hrcs_coordfieldrule", "coordrulesch", 100L, "coordbizfield", 12L);
        row("hrcs_coordfieldrule", "coordrulesch", 200L, "coordbizfield", 11L);
        row("hrcs_coordfieldrule", "coordrulesch", 200L, "coordbizfield", 12L);
        OperationResult result = run("submit", "x", "", DataStore.load(SCH, 100L), DataStore.load(SCH, 200L));
        assertFalse(result.isSuccess());
        // Submitting both schedules yields one error, which names the group and both fields.
        assertEquals(1, result.getAllErrorInfo().size());
        String message = result.getAllErrorInfo().get(0).getMessage();
        assertTrue(message, message.contains("基本信息") && message.contains("姓名") && message.contains("工号"));
        // Schedule 200 alone passes, so the error came from schedule 100, where group G1 is only
        // partly covered.
        assertTrue(run("submit", "x", "", DataStore.load(SCH, 200L)).isSuccess());

        // a field of the group missing from the rules
        setUp();
        row("brm_policy_edit", "id", 501L);
        row("hrcs_coordfieldrule", "coordrulesch", 100L, "coordbizfield", 11L, "valuepolicy", 501L);
        assertFalse(run("submit", "x", "", DataStore.load(SCH, 100L)).isSuccess());
    }

    @Test
    public void auditSetsAppConfigAndLogs() {
        // Schedule 300 is enabled and already holds the org 1 config, while config 72 for org 2
        // points at schedule 999, which does not exist.
        row(SCH, "id", 300L, "enable", "1");
        row("hrcs_coordappcfg", "id", 71L, "org", 1L, "coordrulesch", 300L, "coordbizobject", 5L);
        row("hrcs_coordappcfg", "id", 72L, "org", 2L, "coordrulesch", 999L, "coordbizobject", 5L);
        row("hrcs_coordruleschlog", "id", 81L, "coordrulesch", 100L, "iscurrent", true);
        row("hrcs_coordfieldrule", "coordrulesch", 100L, "coordbizfield", 11L);
        // Schedule 100 belongs to org 2 and schedule 200 to org 1.
        assertTrue(run("audit", "x", "", DataStore.load(SCH, 100L), DataStore.load(SCH, 200L)).isSuccess());
        // Config 71 keeps enabled schedule 300, while config 72 is taken over by schedule 100.
        // Audit creates no extra config rows.
        assertEquals(300L, DataStore.load("hrcs_coordappcfg", 71L).getLong("coordrulesch.id"));
        assertEquals(100L, DataStore.load("hrcs_coordappcfg", 72L).getLong("coordrulesch.id"));
        assertEquals(2, DataStore.rows("hrcs_coordappcfg").size());
        // Earlier log 81 stops being current, and each audited schedule gets one new current log.
        assertFalse(DataStore.load("hrcs_coordruleschlog", 81L).getBoolean("iscurrent"));
        List<DynamicObject> logs = rows("hrcs_coordruleschlog", "iscurrent", true);
        assertEquals(2, logs.size());
        // The first current log is schedule 100's: rulejson lists its field rules and basejson
        // lists its header fields.
        assertTrue(logs.get(0).getString("rulejson").contains("\"coordbizfield\":11"));
        assertTrue(logs.get(0).getString("basejson").contains("\"name\":\"A\""));
    }

    @Test
    public void auditSetsAppConfigOfEachBusinessObject() {
        row("hrcs_coordbizobj", "id", 6L);
        row(SCH, "id", 400L, "name", "C", "createorg", 1L, "coordbizobject", 6L, "scene", 7L);
        // Config 73 covers org 1 and business object 5 but has no schedule yet, and nothing covers
        // business object 6.
        row("hrcs_coordappcfg", "id", 73L, "org", 1L, "coordbizobject", 5L);
        assertTrue(run("audit", "x", "", DataStore.load(SCH, 200L), DataStore.load(SCH, 400L)).isSuccess());
        // Schedule 200 fills config 73, and schedule 400 gets a newly created config for business
        // object 6. This gives one config per org and business object pair.
        assertEquals(200L, DataStore.load("hrcs_coordappcfg", 73L).getLong("coordrulesch.id"));
        assertEquals(400L, rows("hrcs_coordappcfg", "coordbizobject", 6L).get(0).getLong("coordrulesch.id"));
        assertEquals(2, DataStore.rows("hrcs_coordappcfg").size());
    }

    private void source() {
        // Policy 501 is a decision set numbered RSP0002 with results "d" and one rule R1. It
        // serves as the value policy of field 11 and also as the keep-old policy of field 12.
        DynamicObject set = row("brm_policy_edit", "id", 501L, "number", "RSP0002", "name", "p",
                "policytype", "decision_set", "retrundefault", true, "results", "d");
        set.getDynamicObjectCollection("entryrulelist").addNew().set("rulenumber", "R1");
        DataStore.save(set);
        row("brm_policy_edit", "id", 502L, "number", "P2", "policytype", "decision_table");
        // Table policy 502 keeps its head and body in a separate decision table row.
        row("brm_decisiontable", "policyid", 502L, "tablehead", "H", "tablebody", "B");
        row("hrcs_coordfieldrule", "coordrulesch", 100L, "coordbizfield", 11L, "valuepolicy", 501L);
        row("hrcs_coordfieldrule", "coordrulesch", 100L, "coordbizfield", 12L, "valuepolicy", 502L, "keepoldpolicy", 501L);
    }

    @Test
    public void copyRuleCopiesPoliciesOrFailsWhole() {
        source();
        // copyId names the source schedule, and rows holds the target schedule. The copy is
        // refused on the RSP0002 number clash.
        OperationResult refused = run("copyrule", "copyId", "100", DataStore.load(SCH, 200L));
        assertEquals("policy number RSP0002 already exists", refused.getMessage());
        // The refused copy wrote nothing: schedule 200 has no field rules and only the two source
        // policies exist.
        assertTrue(rows("hrcs_coordfieldrule", "coordrulesch", 200L).isEmpty());
        assertEquals(2, DataStore.rows("brm_policy_edit").size());

        DynamicObject set = DataStore.load("brm_policy_edit", 501L);
        // Renumbering 501 removes the clash so the second copy can go through.
        set.set("number", "P1");
        DataStore.save(set);
        assertTrue(run("copyrule", "copyId", "100", DataStore.load(SCH, 200L)).isSuccess());
        List<DynamicObject> copies = rows("hrcs_coordfieldrule", "coordrulesch", 200L);
        assertEquals(2, copies.size());
        DynamicObject setCopy = copies.get(0).getDynamicObject("valuepolicy");
        assertEquals("d", setCopy.getString("results"));
        // The copied set keeps results "d", but its rule is renumbered RULE0001 while the source
        // rule keeps R1.
        assertEquals("RULE0001", setCopy.getString("entryrulelist.rulenumber"));
        assertEquals("R1", DataStore.load("brm_policy_edit", 501L).getString("entryrulelist.rulenumber"));
        assertEquals("B", rows("brm_decisiontable", "policyid", copies.get(1).getLong("valuepolicy.id")).get(0).getString("tablebody"));
        // The keep-old policy is a new copy with an id above the source ids, not a shared
        // reference.
        assertTrue(copies.get(1).getLong("keepoldpolicy.id") > 502L);
        // That makes five policies: the two sources plus three copies. Policy 501 is copied once
        // for each of its two uses, and 502 once.
        assertEquals(5, DataStore.rows("brm_policy_edit").size());
    }

    @Test
    public void deleteRemovesOnlyTheSchedulesRules() {
        source();
        // Policy 503 and the field rule and log of schedule 200 must survive the delete of
        // schedule 100.
        row("brm_policy_edit", "id", 503L);
        row("hrcs_coordfieldrule", "coordrulesch", 200L, "coordbizfield", 11L, "valuepolicy", 503L);
        row("hrcs_coordruleschlog", "coordrulesch", 100L);
        row("hrcs_coordruleschlog", "coordrulesch", 200L);
        assertTrue(run("delete", "x", "", DataStore.load(SCH, 100L)).isSuccess());
        // Policies 501 and 502, the decision table, both field rules of 100 and its log are
        // removed, and only 503 remains.
        assertEquals(1, DataStore.rows("brm_policy_edit").size());
        assertTrue(DataStore.rows("brm_decisiontable").isEmpty());
        assertEquals(1, DataStore.rows("hrcs_coordfieldrule").size());
        assertEquals(200L, DataStore.rows("hrcs_coordruleschlog").get(0).getLong("coordrulesch.id"));
    }
}
