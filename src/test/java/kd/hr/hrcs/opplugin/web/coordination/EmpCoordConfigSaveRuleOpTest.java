/*
 * Tests for the save operation of employee coordination configs. The save keeps a policy in step
 * with the config's entry rows: each row with filtering enabled gets one rule in the policy, and
 * the row points back at that rule. The policy number is built from the business object number,
 * and the save also copies chgrecordstarttime into the scene config's latestpulldate. Turning
 * change records off removes the policy, and a refusal from the rule service rolls back the whole
 * save.
 */
package kd.hr.hrcs.opplugin.web.coordination;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.runner.ScenarioRunner;

public class EmpCoordConfigSaveRuleOpTest {
    /**
     * Business object 20 has number BIZ and scene 7, which gives the policy code
     * EmpCoordConfig_BIZ. Scene config 60 receives the pull date.
     */
    private static final String DATA = "'bos_org':[{'id':1}],'brm_scene':[{'id':7}],'hrcs_coordbizobj':[{'id':20,'number':'BIZ','scene':7}],"
            + "'hrcs_coordsceneconf':[{'id':60}]";
    /**
     * Rows 51 and 53 have filtering enabled and row 52 does not, so the save produces two rules.
     */
    private static final String FIRST = "{'entity':'hrcs_empcoordconfig','key':'save','rows':[{'id':50,'coordbizobject':20,'sceneconf':60,"
            + "'isgeneratechgrecord':true,'chgrecordstarttime':'2026-01-02','entryentity':[{'id':51,'enablefilter':true,'filtercondition':'f0'},"
            + "{'id':52},{'id':53,'enablefilter':true,'filtercondition':'f2'}]}]}";

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> run(String data, String ops) {
        String json = "{'data':{" + DATA + data + "},'operations':[" + ops + "]}";
        return (List<Map<String, Object>>) ScenarioRunner.run(json.replace('\'', '"')).get("operations");
    }

    @Test
    public void saveKeepsPolicyRulesInStepWithEnabledRows() {
        run("", FIRST);
        DynamicObject config = DataStore.load("hrcs_empcoordconfig", 50);
        DynamicObject policy = config.getDynamicObject("policy");
        assertEquals("EmpCoordConfig_BIZ", policy.getString("number"));
        DynamicObjectCollection rules = policy.getDynamicObjectCollection("entryrulelist");
        DynamicObjectCollection rows = config.getDynamicObjectCollection("entryentity");
        // Rows 51, 52 and 53 map to rules 0, none and 1, and row 52's rule.id stays 0.
        assertEquals(2, rules.size());
        assertEquals(rules.get(0).getLong("id"), rows.get(0).getLong("rule.id"));
        assertEquals(0L, rows.get(1).getLong("rule.id"));
        assertEquals(rules.get(1).getLong("id"), rows.get(2).getLong("rule.id"));
        assertEquals("2026-01-02", new java.text.SimpleDateFormat("yyyy-MM-dd")
                .format(DataStore.load("hrcs_coordsceneconf", 60).getDate("latestpulldate")));

        long kept = rules.get(0).getLong("id");
        // This replays FIRST and then re-saves with row 53 disabled. Rule 0, which belongs to row
        // 51, keeps its id and is updated in place, while row 53's rule is dropped.
        run("", FIRST + ",{'entity':'hrcs_empcoordconfig','key':'save','rows':[{'id':50,'entryentity':[{'id':51},{'id':52},"
                + "{'id':53,'enablefilter':false}]}]}");
        // The policy is loaded again from the store, because the earlier object holds the state
        // from before the second save.
        rules = DataStore.load("brm_policy_edit", policy.getPkValue()).getDynamicObjectCollection("entryrulelist");
        assertEquals(1, rules.size());
        assertEquals(kept, rules.get(0).getLong("id"));

        // Setting isgeneratechgrecord to false clears the config's policy link and deletes the
        // policy.
        run("", FIRST + ",{'entity':'hrcs_empcoordconfig','key':'save','rows':[{'id':50,'isgeneratechgrecord':false}]}");
        assertNull(DataStore.load("hrcs_empcoordconfig", 50).get("policy"));
        assertEquals(0, DataStore.rows("brm_policy_edit").size());
    }

    @Test
    public void saveTakesOverAnUnboundPolicyOfTheSameCodeWithoutItsRules() {
        // Policy 61 already has the code EmpCoordConfig_BIZ and scene 7 but no config points at
        // it. Its own rule 62 is discarded.
        run(",'brm_policy_edit':[{'id':61,'number':'EmpCoordConfig_BIZ','name':'p','scene':7,'entryrulelist':[{'id':62,'ruleorder':1}]}]", FIRST);
        DynamicObject config = DataStore.load("hrcs_empcoordconfig", 50);
        assertEquals(61L, config.getLong("policy.id"));
        // The adopted policy ends up with only the two rules built from the enabled rows.
        assertEquals(2, config.getDynamicObject("policy").getDynamicObjectCollection("entryrulelist").size());
        assertEquals(0L, config.getDynamicObjectCollection("entryentity").get(1).getLong("rule.id"));
    }

    @Test
    public void refusalByTheRuleServiceFailsTheSaveAndLeavesTheStoreAsItWas() {
        // Business object 21 has no scene, so the rule service refuses the policy.
        List<Map<String, Object>> results = run(",'hrcs_coordbizobj':[{'id':21,'number':'NOSCENE'}]",
                FIRST.replace("'coordbizobject':20", "'coordbizobject':21"));
        assertEquals(false, results.get(0).get("success"));
        assertEquals("policy scene is required", results.get(0).get("message"));
        // Nothing from the failed save remains: no config, no policy and no pull date.
        assertNull(DataStore.load("hrcs_empcoordconfig", 50));
        assertEquals(0, DataStore.rows("brm_policy_edit").size());
        assertNull(DataStore.load("hrcs_coordsceneconf", 60).get("latestpulldate"));
    }
}
