/*
 * A single test deletes a system-preset dynamic item and a custom item together. The preset item
 * is refused with a message naming it, while the custom item is deleted.
 */
package kd.hr.hrcs.opplugin.web.perm.dyna;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class DynaItemDeleteOpTest {
    @Test
    public void deleteRefusesAPresetItemByNameAndDeletesTheOther() {
        DataStore.clear();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dynaitem");
        DynamicObject[] items = {helper.generateEmptyDynamicObject(), helper.generateEmptyDynamicObject()};
        items[0].set("name", "所属组织");
        items[0].set("issyspreset", true);
        items[1].set("name", "自定义项");
        // Saving assigns primary keys, which the delete and the final check rely on.
        helper.save(items);

        OperationResult result = OperationServiceHelper.executeOperate("delete", "hrcs_dynaitem", items, OperateOption.create());

        assertEquals("“所属组织”为系统预置数据，不能删除。", result.getAllErrorInfo().get(0).getMessage());
        // A query with no filter returns every stored item, and only the preset one is left.
        assertEquals(Arrays.asList(items[0].getPkValue()), Arrays.asList(Arrays.stream(helper.query("id", null)).map(DynamicObject::getPkValue).toArray()));
    }
}
