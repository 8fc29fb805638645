/*
 * Tests for the save, audit and delete operations on coordination strategies and the save
 * operation on coordination business objects. Each test hands ScenarioRunner a JSON document of
 * seed rows and a list of operations, reads the per-operation results, and then checks the stored
 * rows through DataStore. The strategy tests check how rule settings create, replace, keep or
 * delete the linked brm_policy_edit policy and its rule entries. The business-object tests check
 * how field groups map onto the output parameters of the scene.
 */
package kd.hr.hrcs.opplugin.web.coordination;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.runner.ScenarioRunner;

public class CoordStrategyBizObjOpTest {
    /**
     * Org 1 and scene 7 are the rows that every strategy and business object in these tests points
     * at. The trailing comma lets run append the caller's entity entries directly.
     */
    private static final String BASE = "'bos_org':[{'id':1}],'brm_scene':[{'id':7,'bizappid':'a1'}],";

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> run(String data, String ops) {
        // The fixtures use single quotes so they can sit inside Java strings. They are turned into
        // JSON quotes before running, so no fixture value may contain an apostrophe.
        String json = "{'data':{" + BASE + data + "},'operations':[" + ops + "]}";
        // The "operations" entry holds one map per operation, in request order, with keys such as
        // success and variables.
        return (List<Map<String, Object>>) ScenarioRunner.run(json.replace('\'', '"')).get("operations");
    }

    /**
     * Returns null for an absent row, which the assertNull checks rely on.
     */
    private static DynamicObject one(String entity, long id) {
        return DataStore.load(entity, id);
    }

    @Test
    public void strategySaveMakesPolicyAndReplacesOneOfAnotherType() {
        // The first operation saves a new decision_set strategy with two filter rows. The second
        // re-saves strategy 31, whose policy 501 is a decision_table, and asks for a decision_set
        // instead.
        List<Map<String, Object>> res = run("'brm_policy_edit':[{'id':501,'number':'P1','policytype':'decision_table'}],"
                + "'hrcs_coordstrategy':[{'id':31,'name':'s','policy':501,'scene':7,'createorg':1,'type':'1'}]",
                "{'entity':'hrcs_coordstrategy','key':'save','rows':[{'name':'n','scene':7,'createorg':1,'type':'2',"
                        + "'isuserule':true,'rulepolicytype':'decision_set','setvalueruleentry':[{'filtercondition':'c1'},{'filtercondition':'c2'}]}]},"
                        + "{'entity':'hrcs_coordstrategy','key':'save','rows':[{'id':31,'isuserule':true,'rulepolicytype':'decision_set'}]}");
        assertEquals(Boolean.TRUE, res.get(0).get("success"));
        // The id of the new policy is read from the first operation's "variables" map under
        // "policy".
        long policyId = Long.parseLong(((Map<?, ?>) res.get(0).get("variables")).get("policy").toString());
        DynamicObject policy = one("brm_policy_edit", policyId);
        // Rule entries follow the order of setvalueruleentry, so the second entry carries filter
        // c2.
        DynamicObjectCollection rules = policy.getDynamicObjectCollection("entryrulelist");
        assertEquals(2, rules.size());
        assertEquals("c2", rules.get(1).getString("filtercondition"));
        // The results text carries the strategy type "2" from the first save, as a JSON value.
        assertTrue(policy.getString("results").contains("\"value\":\"2\"") && policy.getString("results").contains("部分"));
        // Exactly one strategy points at the new policy, so the second save did not reuse it.
        assertEquals(1, DataStore.query("hrcs_coordstrategy", new kd.bos.orm.query.QFilter("policy", "=", policyId)).size());
        // A policy of the wrong type is deleted rather than kept, and strategy 31 gets a policy
        // that differs from both 501 and the first new one.
        assertNull(one("brm_policy_edit", 501));
        long newId = one("hrcs_coordstrategy", 31).getLong("policy.id");
        assertTrue(newId != 0 && newId != 501 && newId != policyId);
    }

    @Test
    public void strategySaveRulesOffClearsAndListSubmitSkips() {
        // Strategy 30 has rules and a table head. Strategy 33 has no policy at all.
        run("'brm_policy_edit':[{'id':500,'policytype':'decision_set'}],'hrcs_coordstrategy':[{'id':30,'name':'s','policy':500,'scene':7,"
                + "'createorg':1,'rulepolicytype':'decision_set','tablehead':'H','setvalueruleentry':[{'id':32,'filtercondition':'c'}]},{'id':33,'name':'t'}]",
                "{'entity':'hrcs_coordstrategy','key':'save','rows':[{'id':30,'isuserule':false}]},"
                        + "{'entity':'hrcs_coordstrategy','key':'save','option':{'isListSubmit':'true'},'rows':[{'id':33,'isuserule':true}]}");
        // Turning rules off empties the rule entries and clears tablehead, yet policy 500 stays
        // linked and stored.
        DynamicObject s = one("hrcs_coordstrategy", 30);
        assertTrue(s.getDynamicObjectCollection("setvalueruleentry").isEmpty());
        assertNull(s.get("tablehead"));
        assertEquals(500L, s.getLong("policy.id"));
        // With isListSubmit set, the save of 33 creates no policy even though isuserule is true,
        // so its policy id stays 0.
        assertEquals(0L, one("hrcs_coordstrategy", 33).getLong("policy.id"));
        assertEquals(1, DataStore.rows("brm_policy_edit").size());
    }

    @Test
    public void strategyAuditLogsAndDeleteRemovesPoliciesAndLogs() {
        // Strategy 30 has type 1 and policy P0. Strategy 31 has no policy. Strategy 34 and its log
        // 42 are bystanders that the delete must not touch.
        String data = "'brm_policy_edit':[{'id':500,'number':'P0'},{'id':502,'number':'P2'}],'hrcs_coordstrategy':[{'id':30,'number':'S0','policy':500,"
                + "'type':'1'},{'id':31,'number':'S1'},{'id':34,'policy':502}],'hrcs_coordstrategylog':[{'id':42,'coordstrategy':34}]";
        run(data, "{'entity':'hrcs_coordstrategy','key':'audit','rows':[{'id':30},{'id':31}]}");
        // Audit gives each strategy a current log that points back at it.
        DynamicObject log = one("hrcs_coordstrategylog", one("hrcs_coordstrategy", 30).getLong("currentlog.id"));
        assertEquals(30L, log.getLong("coordstrategy.id"));
        // basejson holds the header fields, while rulejson holds type and the policy, embedded
        // with its number.
        assertTrue(log.getString("basejson").contains("\"number\":\"S0\""));
        Map<?, ?> rule = com.alibaba.fastjson.JSON.parseObject(log.getString("rulejson"));
        assertEquals("1", rule.get("type"));
        assertTrue(rule.get("policy").toString().contains("P0"));
        // A strategy without a policy gets no policy key in rulejson.
        assertFalse(one("hrcs_coordstrategylog", one("hrcs_coordstrategy", 31).getLong("currentlog.id")).getString("rulejson").contains("policy"));

        // Log 40 belongs to strategy 30 and must go with it, while log 42 belongs to 34 and must
        // stay.
        run(data + ",'hrcs_coordstrategylog':[{'id':40,'coordstrategy':30},{'id':42,'coordstrategy':34}]",
                "{'entity':'hrcs_coordstrategy','key':'delete','rows':[{'id':30},{'id':31}]}");
        // After deleting 30 and 31, only 34, its policy 502 and its log 42 are left.
        assertEquals(1, DataStore.rows("hrcs_coordstrategy").size());
        assertEquals(502L, DataStore.rows("brm_policy_edit").get(0).getLong("id"));
        assertEquals(42L, DataStore.rows("hrcs_coordstrategylog").get(0).getLong("id"));
        assertEquals(1, DataStore.rows("hrcs_coordstrategylog").size());
    }

    @Test
    public void bizObjSaveAddsOutputRows() {
        // Group g1 (type 1) becomes one output named after the group alias. In group g3 (type 3),
        // each dynamicobject field becomes one output named after its field alias, and the text
        // field yields none.
        run("", "{'entity':'hrcs_coordbizobj','key':'save','rows':[{'scene':7,'fieldgroupentry':[{'alias':'g1','grouptype':'1',"
                + "'fieldentry':[{'fieldname':'N','fieldnumber':'name'}]},{'alias':'g3','grouptype':'3','fieldentry':[{'fieldtype':'dynamicobject',"
                + "'fieldalias':'st','fieldnumber':'hrcs_coordstrategy','realfields':'name,coordbizobject,nosuch'},{'fieldtype':'text','fieldalias':'t'}]}]}]}");
        DynamicObjectCollection out = one("brm_scene", 7).getDynamicObjectCollection("sceneoutputparams");
        assertEquals(2, out.size());
        assertEquals("g1", out.get(0).getString("outputnumber"));
        // outputdynprop is a JSON list with one item per field: fName is the field name, Name is
        // the field number, and fDName is "{}".
        assertEquals("[{\"fDName\":\"{}\",\"fName\":\"N\",\"Name\":\"name\"}]", out.get(0).getString("outputdynprop"));
        assertEquals("st", out.get(1).getString("outputnumber"));
        // Of the realfields name, coordbizobject and nosuch, only the two that exist on
        // hrcs_coordstrategy appear. Their fName is the entity name and the field name joined by
        // ".".
        assertEquals("[{\"fDName\":\"{}\",\"fName\":\"协作策略.名称\",\"Name\":\"name\"},"
                + "{\"fDName\":\"{}\",\"fName\":\"协作策略.协作业务对象\",\"Name\":\"coordbizobject\"}]", out.get(1).getString("outputdynprop"));
    }

    @Test
    public void bizObjSaveDropsRemovedGroupAndRebuildsChangedOne() {
        // The scene has outputs g1, g2, x and st. The business object has groups g1, g2 and g3,
        // where g3 holds st. The save sends back only group 21 (g1), now with one field.
        run("'brm_scene':[{'id':7,'sceneoutputparams':[{'id':70,'outputnumber':'g1'},{'id':71,'outputnumber':'g2'},{'id':72,'outputnumber':'x'},"
                + "{'id':73,'outputnumber':'st'}]}],'hrcs_coordbizobj':[{'id':20,'scene':7,'fieldgroupentry':[{'id':21,'alias':'g1','grouptype':'1'},"
                + "{'id':22,'alias':'g2','grouptype':'1'},{'id':23,'alias':'g3','grouptype':'3','fieldentry':[{'fieldtype':'dynamicobject','fieldalias':'st'}]}]}]",
                "{'entity':'hrcs_coordbizobj','key':'save','rows':[{'id':20,'fieldgroupentry':[{'id':21,'fieldentry':[{'fieldname':'A','fieldnumber':'a'}]}]}]}");
        DynamicObjectCollection out = one("brm_scene", 7).getDynamicObjectCollection("sceneoutputparams");
        // Outputs g2 and st go with their removed groups, and g1 is rebuilt with field A. Output x
        // matches no group and is kept.
        assertEquals(2, out.size());
        assertEquals("[{\"fDName\":\"{}\",\"fName\":\"A\",\"Name\":\"a\"}]", out.get(0).getString("outputdynprop"));
        assertEquals("x", out.get(1).getString("outputnumber"));
    }
}
