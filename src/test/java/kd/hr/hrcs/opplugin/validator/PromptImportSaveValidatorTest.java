/*
 * Runs the prompt import scenario. It checks each row's messages, the numbers stored, and that the
 * accepted new rows take their business object, app and cloud from the master object.
 */
package kd.hr.hrcs.opplugin.validator;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import kd.hr.hrcs.opplugin.OpScenario;

public class PromptImportSaveValidatorTest {

    @Test
    public void importFillsNewRowsFromTheMasterObjectAndRefusesMismatchesAndChangedEdits() throws Exception {
        OpScenario run = new OpScenario("prompt.json");

        // Row 2 gets two messages, one for the app missing under the cloud and one for the object
        // missing under the app. Messages follow row order.
        assertEquals(Arrays.asList("1:当前数据的“启用文案”只能选择“自定义文案”。",
            "2:“财务云”云下不存在“人力公共”应用。", "2:“人力公共”应用下不存在“凭证”业务对象。",
            "3:“人力云”云下不存在“总账”应用。",
            "5:当前数据的应用编码为“hrcs”，请修改。", "6:当前数据的应用编码为“HRC”，请修改。",
            "7:当前数据的业务对象编码不允许更新。", "8:当前数据的“启用文案”只能选择“自定义文案”。"), run.messages(0));
        assertEquals(Arrays.asList("P1", "N1", "N5", "N6"), run.column("hrcs_prompt", "number"));
        // Stored rows 1 and 3 are N1 and N6. Both must carry business object E1, app A1 and cloud
        // C1.
        for (int row : new int[] {1, 3}) {
            Map<String, Object> stored = run.stored("hrcs_prompt").get(row);
            assertEquals(Arrays.asList("E1", "A1", "C1"), Arrays.asList(stored.get("businessobject"), stored.get("app"), stored.get("cloud")));
        }
        // Stored row 2, N5, keeps its own cloud C2.
        assertEquals("C2", run.stored("hrcs_prompt").get(2).get("cloud"));
    }
}
