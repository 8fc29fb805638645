/*
 * Runs the function scenario. A function type still holding functions cannot be deleted. Save rows
 * are refused by each body and definition rule. A function that a formula quotes cannot be
 * deleted. Finally the test checks the defines and type ids left stored.
 */
package kd.hr.hrcs.opplugin.validator.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.hr.hrcs.opplugin.OpScenario;

public class FunctionValidatorTest {

    @Test
    public void typeDeleteSaveRulesAndDeleteOfQuotedFunction() throws Exception {
        OpScenario run = new OpScenario("function.json");

        assertEquals(Arrays.asList("0:该分类下存在未删除的函数配置，不允许删除该分类。"), run.messages(0));
        List<String> messages = run.messages(1);
        // The compile error's text comes from the JDK compiler and can vary, so the eighth message
        // is taken out and checked loosely: it must belong to row 8 and mention "plus".
        String compileError = messages.remove(7);
        assertTrue(compileError, compileError.startsWith("8:") && compileError.contains("plus"));
        // Once the compile error is removed, the rest must match exactly in row order. Rows 10 and
        // 12 have no message.
        assertEquals(Arrays.asList("1:编码不能包含特殊字符、空格。", "2:[描述]字段存在非法XSS攻击文本请修改",
            "3:参数第[1]行的[参数描述]字段存在非法XSS攻击文本请修改", "4:函数体不能维护query、drop和delete等关键字。",
            "5:函数体不能维护关键方法System.exit。", "6:函数体不能维护执行脚本相关的关键词。", "7:函数体内缺少返回值。",
            "9:函数定义值重复，请修改后重试。", "11:函数体中返回值类型与单据头中维护的不一致。"), messages);
        assertEquals(Arrays.asList("0:该函数在“计算公式”中被公式工资引用，不允许删除。"), run.messages(2));
        // the body with only an imported class not found passes
        assertEquals(Arrays.asList("ROUNDUP", "fA", "fK"), run.column("hrcs_function", "define"));
        // Only function type 1 remains after operation 0's refused delete.
        assertEquals(Arrays.asList(1L), run.column("hrcs_functiontype", "id"));
    }
}
