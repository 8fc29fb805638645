/*
 * Runs the operations of the scenario in projstrategy.json and checks the results. All three
 * operations must succeed. In hrcs_projorgstrentry, the first three rows must hold hrbu 2 and one
 * shared effective date, while the last two keep hrbu 1 and no date. hrcs_strategylog must hold
 * one row for each orgteam 1001 to 1003, and its first row must record BU-B, old hrbu 1 and
 * hrcs_projorgstrategy.
 */
package kd.hr.hrcs.opplugin.web.projteam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.hr.hrcs.opplugin.OpScenario;

public class ProjManageStrategySaveOpTest {

    @Test
    public void changedHrbuIsPushedToChildTeamsOfEveryLevelWithALogRowEach() throws Exception {
        OpScenario run = new OpScenario("projstrategy.json");

        assertEquals(Arrays.asList(true, true, true), Arrays.asList(run.op(0).get("success"), run.op(1).get("success"), run.op(2).get("success")));
        assertEquals(Arrays.asList(2L, 2L, 2L, 1L, 1L), run.column("hrcs_projorgstrentry", "hrbu"));
        List<Object> effdt = run.column("hrcs_projorgstrentry", "effdt");
        // This is checked first so that the list comparison below cannot pass when all five dates
        // are null.
        assertNotNull(effdt.get(0));
        assertEquals(Arrays.asList(effdt.get(0), effdt.get(0), effdt.get(0), null, null), effdt);
        assertEquals(Arrays.asList(1001L, 1002L, 1003L), run.column("hrcs_strategylog", "orgteam"));
        Map<String, Object> log = run.stored("hrcs_strategylog").get(0);
        assertEquals(Arrays.asList("BU-B", 1L, "hrcs_projorgstrategy"),
            Arrays.asList(log.get("newhrbuname"), log.get("oldhrbu"), log.get("strategyentity")));
    }
}
