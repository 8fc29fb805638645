/*
 * Runs the esign seal scenario of save, delete, disable and enable operations. It checks the
 * messages of operations 0 to 10, the success of operation 7, and the ids and enable values left
 * stored.
 */
package kd.hr.hrcs.opplugin.validator.esign;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.hr.hrcs.opplugin.OpScenario;

public class ESignCOSealValidatorTest {

    @Test
    public void sealRulesOfSaveDeleteDisableAndEnable() throws Exception {
        OpScenario run = new OpScenario("esign.json");

        assertEquals(Arrays.asList("0:目前暂只支持简体中文。", "0:法人章只有企业法人才能新增，请联系企业法人去第三方平台进行法人章新增操作。"),
            run.messages(0));
        assertEquals(Arrays.asList("0:在同一个电子签服务商下同一个法人企业一个印章类型只允许维护一个印章。"), run.messages(1));
        assertEquals(Arrays.asList("0:当前印章在法大大未审核通过，请在审核通过且印章ID回写后，再进行印章授权（法大大印章审核时间：工作日9:00~12:00、13:30~18:30）。"),
            run.messages(2));
        assertEquals(Arrays.asList("0:当前印章在第三方还未审核通过。"), run.messages(3));
        // Operation 4 raises no message.
        assertEquals(Collections.emptyList(), run.messages(4));
        // Every refused delete has the same text, and only the row prefix differs.
        String deleteMsg = ":仅可删除使用状态为禁用或第三方审核状态为审核不通过的印章。";
        assertEquals(Arrays.asList("0" + deleteMsg, "1" + deleteMsg), run.messages(5));
        assertEquals(Arrays.asList("0:当前印章审核中，不允许禁用。"), run.messages(6));
        // The runner reports success as the Boolean true.
        assertEquals(true, run.op(7).get("success"));
        // disable stores 301 and 304 disabled, enable stores 302 enabled: delete then takes 301 and refuses 302
        assertEquals(Arrays.asList("1:当前印章审核中，不允许禁用。"), run.messages(8));
        assertEquals(Collections.emptyList(), run.messages(9));
        assertEquals(Arrays.asList("1" + deleteMsg), run.messages(10));
        // the second row of the first save is not checked (305, then 306); 14, 15 and 301 are deleted
        assertEquals(Arrays.asList(11L, 12L, 13L, 302L, 303L, 304L, 305L, 306L), run.column("hrcs_esigncoseal", "id"));
        // The values line up with the ids above. For example, 304 is "0" (disabled), 302 is "1"
        // (enabled), and 305 and 306 have no enable value.
        assertEquals(Arrays.asList("0", "1", "1", "1", "1", "0", null, null), run.column("hrcs_esigncoseal", "enable"));
    }
}
