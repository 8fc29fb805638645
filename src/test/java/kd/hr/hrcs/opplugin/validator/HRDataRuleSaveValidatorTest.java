/*
 * Saves four data rules in one call through the operation service against an emptied DataStore. It
 * checks that only the rule with filter rows is stored. Empty text, non-JSON text and an empty
 * filterRow array are each refused under their own index.
 */
package kd.hr.hrcs.opplugin.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRDataRuleSaveValidatorTest {

    @Test
    public void saveStoresRulesWithFilterRowsAndRefusesEmptyOrMalformedOnes() {
        // Clearing first means the final query sees only the rows this test saves.
        DataStore.clear();
        // Row 0 is valid, row 1 is empty, row 2 is not JSON, and row 3 has an empty filterRow
        // array.
        DynamicObject[] rows = {rule("{\"filterRow\":[{\"fieldName\":\"number\"}]}"), rule(""), rule("number = 1"),
            rule("{\"filterRow\":[]}")};

        OperationResult result = OperationServiceHelper.executeOperate("save", "hrcs_datarule", rows, OperateOption.create());

        // One refused row makes the whole result unsuccessful, yet row 0 is still stored, as the
        // last assertion shows, so refusal works per row.
        assertFalse(result.isSuccess());
        List<String> messages = result.getAllErrorInfo().stream()
            .map(error -> error.getDataEntityIndex() + ":" + error.getMessage()).collect(Collectors.toList());
        // getDataEntityIndex is the row's position in rows, so "1:" is the empty rule and "2:" and
        // "3:" are the malformed ones.
        assertEquals(Arrays.asList("1:请配置规则。", "2:规则格式错误，请检查。", "3:规则格式错误，请检查。"), messages);
        // The stored ids must be exactly row 0's key, so the save gave that row its key and stored
        // none of the others.
        assertEquals(Arrays.asList(rows[0].getPkValue()),
            Arrays.stream(new HRBaseServiceHelper("hrcs_datarule").query("id", null)).map(DynamicObject::getPkValue)
                .collect(Collectors.toList()));
    }

    /**
     * Builds an empty hrcs_datarule object in which only the rule text is set.
     */
    private static DynamicObject rule(String text) {
        DynamicObject row = new HRBaseServiceHelper("hrcs_datarule").generateEmptyDynamicObject();
        row.set("rule", text);
        return row;
    }
}
