/*
 * Runs the commonvariable scenario. Operation 0 is a save refused per row for a clashing number,
 * name or both within the same scene. Operation 1 is a delete refused for variables that contract
 * templates map. The test then checks which numbers stay stored.
 */
package kd.hr.hrcs.opplugin.validator;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import kd.hr.hrcs.opplugin.OpScenario;

public class CommonVariableValidatorTest {

    @Test
    public void saveRefusesNumberOrSameLanguageNameUsedInSceneAndDeleteRefusesMappedVariables() throws Exception {
        OpScenario run = new OpScenario("commonvariable.json");

        assertEquals(Arrays.asList("0:“合同”场景下，“编码”值“V1”已存在，请输入其他值。",
            "1:“合同”场景下，“名称”值“简体中文 姓名、English No”已存在，请输入其他值。",
            "2:“合同”场景下，编码、名称均已存在。"), run.messages(0));
        assertEquals(Arrays.asList("0:姓名：删除失败，已被合同模板”劳动合同”、”保密协议”设置了取值关系。",
            "1:工号：删除失败，已被合同模板”保密协议”设置了取值关系。"), run.messages(1));
        // These are the numbers stored after both operations, in stored order.
        assertEquals(Arrays.asList("V1", "V2", "V8"), run.column("hrcs_commonvariable", "number"));
    }
}
