/*
 * Tests for the newrole and modifyrole operations on roles. Both run with no rows and take all
 * their input as option variables holding JSON text. A role's parts are stored in separate tables:
 * function, data, business-unit (BuCa), field and open-scope permissions. PARTS lists those tables
 * together with hrcs_role, so the counts can be compared around a refused operation.
 */
package kd.hr.hrcs.opplugin.web.perm.role;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class RoleSaveOpTest {
    private static final String[] PARTS = {"hrcs_role", "hrcs_rolefuncperm", "hrcs_roledataperm", "hrcs_rolebuca",
        "hrcs_rolefieldperm", "hrcs_roleopenscope"};

    @Before
    public void clear() {
        // Clearing before each test lets exact row counts be asserted.
        DataStore.clear();
    }

    /**
     * variables alternates name and value, and an odd count fails with an index error.
     */
    private static OperationResult run(String key, String... variables) {
        OperateOption option = OperateOption.create();
        for (int i = 0; i < variables.length; i += 2) {
            option.setVariableValue(variables[i], variables[i + 1]);
        }
        return OperationServiceHelper.executeOperate(key, "hrcs_role", new DynamicObject[0], option);
    }

    private static OperationResult newRole(String number) {
        // Function permissions give two rows for e1, and data rule 5 gives one data permission.
        // The BuCa map has 100 and 200, but only 100 is assigned, so one BuCa row is stored, and
        // it takes includesub from the map. The open scope has org 9.
        return run("newrole", "appId", "hrcs", "roleBean", "{'number':'" + number + "','name':'n'}",
                "funcPermDataList", "[{'entity':'e1','permitem':'view'},{'entity':'e1','permitem':'modify'}]",
                "permDataMap", "{'e1':{'appId':'hrcs','dataRuleId':5}}",
                "allHrBuCaMap", "{'100':{'includesub':true},'200':{}}", "assignedHrBuCaSet", "['100']",
                "roleOpenScopeBeanList", "[{'orgId':9,'includeSub':true}]");
    }

    private static int count(String entity) {
        return DataStore.rows(entity).size();
    }

    @Test
    public void newRoleStoresRoleAndParts() {
        assertTrue(newRole("R1").isSuccess());
        DynamicObject role = DataStore.rows("hrcs_role").get(0);
        assertEquals("R1", role.getString("number"));
        assertEquals("hrcs", role.getString("app"));
        assertEquals(2, count("hrcs_rolefuncperm"));
        DynamicObject dataPerm = DataStore.rows("hrcs_roledataperm").get(0);
        assertEquals(role.getPkValue(), dataPerm.get("role.id"));
        assertEquals(5L, dataPerm.getLong("datarule"));
        DynamicObject buCa = DataStore.rows("hrcs_rolebuca").get(0);
        assertEquals(1, count("hrcs_rolebuca"));
        assertEquals("100", buCa.getString("hrbuca"));
        assertTrue(buCa.getBoolean("includesub"));
        assertEquals(9L, DataStore.rows("hrcs_roleopenscope").get(0).getLong("org"));
    }

    @Test
    public void newRoleWithStoredNumberIsRefusedAndWritesNothing() {
        newRole("R1");
        int[] before = new int[PARTS.length];
        for (int i = 0; i < PARTS.length; i++) {
            before[i] = count(PARTS[i]);
        }
        // A second role with the number R1 is refused by name, and every part table keeps the
        // count it had before.
        OperationResult result = newRole("R1");
        assertFalse(result.isSuccess());
        assertEquals("角色编码“R1”已存在。", result.getMessage());
        for (int i = 0; i < PARTS.length; i++) {
            assertEquals(PARTS[i], before[i], count(PARTS[i]));
        }
    }

    @Test
    public void modifyRoleReplacesItsParts() {
        newRole("R1");
        newRole("R2");
        // Each of the two roles starts with two function permissions, one data permission and one
        // open scope.
        Object roleId = DataStore.rows("hrcs_role").get(0).getPkValue();
        OperationResult result = run("modifyrole", "roleContext", "{'roleId':" + roleId + "}",
                "roleBean", "{'number':'R1','name':'m'}", "funcPermDataList", "[{'entity':'e1','permitem':'view'}]",
                "fieldPermData", "{'e1':{'appId':'hrcs','fieldPerms':{'salary':'hide'}}}");
        assertTrue(result.getMessage(), result.isSuccess());
        assertEquals("m", DataStore.load("hrcs_role", roleId).getString("name"));
        DynamicObject funcPerm = DataStore.query("hrcs_rolefuncperm", new kd.bos.orm.query.QFilter("role", "=", roleId)).get(0);
        assertEquals("view", funcPerm.getString("permitem"));
        // R1's two function permissions are replaced by one, while R2 keeps its two, for three in
        // all.
        assertEquals(3, count("hrcs_rolefuncperm"));
        DynamicObject fieldPerm = DataStore.rows("hrcs_rolefieldperm").get(0);
        assertEquals(1, count("hrcs_rolefieldperm"));
        assertEquals(roleId, fieldPerm.get("role.id"));
        assertEquals("salary", fieldPerm.getString("field"));
        assertEquals("hide", fieldPerm.getString("perm"));
        // modifyrole sent no data permissions or open scope, so R1's rows are removed and only
        // R2's remain.
        assertEquals(1, count("hrcs_roledataperm"));
        assertEquals(1, count("hrcs_roleopenscope"));
    }

    @Test
    public void modifyOfUnknownRoleIsRefused() {
        newRole("R1");
        // Role 99 does not exist, so the modify is refused and the stored function permissions are
        // left unchanged.
        OperationResult result = run("modifyrole", "roleContext", "{'roleId':99}", "funcPermDataList", "[{'entity':'x'}]");
        assertFalse(result.isSuccess());
        assertEquals("角色“99”不存在。", result.getMessage());
        assertEquals(2, count("hrcs_rolefuncperm"));
    }
}
