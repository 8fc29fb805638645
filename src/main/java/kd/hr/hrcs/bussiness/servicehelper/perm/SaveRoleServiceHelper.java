/*
 * Creates or rewrites a role (hrcs_role) and its permission parts, and answers with a Boolean and
 * a text in a Tuple. newRole refuses a number that is already stored, otherwise it builds an empty
 * role with number and app. modifyRole loads the role by the context's id and deletes every part
 * row pointing at it. Both then hand the role to saveRole, which saves the role first and then
 * writes one part row per item through savePart, each row pointing back through "role".
 * ROLE_HELPER is the one helper of hrcs_role shared by these methods.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.perm.op.RoleAssignScopeBean;
import kd.hr.hbp.common.model.perm.op.RoleBean;
import kd.hr.hbp.common.model.perm.op.RoleContext;
import kd.hr.hbp.common.model.perm.op.RoleOpenScopeBean;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * Stores a role (hrcs_role) and its parts, each part row pointing at the role through "role":
 * function permissions, data permissions, HR BU/CA scope, field permissions, dimensions, and the
 * open and assign scopes. Answers true with the role's id, or false with the reason nothing was stored.
 */
public class SaveRoleServiceHelper {
    private static final HRBaseServiceHelper ROLE_HELPER = new HRBaseServiceHelper("hrcs_role");
    /**
     * The part entities that modifyRole clears before rewriting; each entity that saveRole writes
     * appears here, so a new kind of part must be added both here and in saveRole, or a modified
     * role keeps its old rows beside the new ones.
     */
    private static final String[] PART_ENTITIES = {"hrcs_rolefuncperm", "hrcs_roledataperm", "hrcs_rolebuca",
        "hrcs_rolefieldperm", "hrcs_roledim", "hrcs_roleentitybucafunc", "hrcs_rolebucadim", "hrcs_roleopenscope",
        "hrcs_roleassignscope"};

    private SaveRoleServiceHelper() {
    }

    public static Tuple<Boolean, String> newRole(String appId, RoleContext roleContext, RoleBean roleBean,
            Set<Map<String, String>> originalFuncPermDataSet, List<Map<String, String>> funcPermDataList,
            Map<String, RoleDataPermModel> permDataMap, Map<String, Map<String, Object>> allHrBuCaMap,
            Map<String, UserRoleFieldPermInfo> fieldPermData, Set<String> assignedHrBuCaSet,
            Map<String, Map<String, String>> assignedDim, Map<String, Map<String, String>> assignedEntityBuCaFuncMap,
            Map<String, Map<String, Map<String, Object>>> originalHrBuCaDim,
            Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim,
            List<RoleOpenScopeBean> roleOpenScopeBeanList, List<RoleAssignScopeBean> roleAssignScopeBeanList) {
        // Only the number is checked for uniqueness; on a clash nothing is stored and the message
        // has the number filled into its %s.
        if (ROLE_HELPER.isExists(new QFilter[] {new QFilter("number", "=", roleBean.getNumber())})) {
            return new Tuple<>(false, ResManager.loadKDString("角色编码“%s”已存在。", "SaveRoleServiceHelper_0",
                    "hrmp-hrcs-business", roleBean.getNumber()));
        }
        // Only number and app are set here; name and description come from the bean in saveRole,
        // which modifyRole shares.
        DynamicObject role = ROLE_HELPER.generateEmptyDynamicObject();
        role.set("number", roleBean.getNumber());
        role.set("app", appId);
        return saveRole(role, roleBean, funcPermDataList, permDataMap, allHrBuCaMap, fieldPermData, assignedHrBuCaSet,
                assignedDim, assignedEntityBuCaFuncMap, assignedHrBuCaDim, roleOpenScopeBeanList, roleAssignScopeBeanList);
    }

    public static Tuple<Boolean, String> modifyRole(RoleContext roleContext, RoleBean roleBean,
            Set<Map<String, String>> originalFuncPermDataSet, List<Map<String, String>> funcPermDataList,
            Map<String, RoleDataPermModel> permDataMap, Map<String, Map<String, Object>> allHrBuCaMap,
            Map<String, UserRoleFieldPermInfo> fieldPermData, Set<String> assignedHrBuCaSet,
            Map<String, Map<String, String>> assignedDim, Map<String, Map<String, String>> assignedEntityBuCaFuncMap,
            Map<String, Map<String, Map<String, Object>>> originalHrBuCaDim,
            Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim,
            List<RoleOpenScopeBean> roleOpenScopeBeanList, List<RoleAssignScopeBean> roleAssignScopeBeanList) {
        // A modified role keeps its stored number and app, since only saveRole's fields are
        // rewritten.
        DynamicObject role = ROLE_HELPER.loadOne(new QFilter[] {new QFilter("id", "=", roleContext.getRoleId())});
        if (role == null) {
            return new Tuple<>(false, ResManager.loadKDString("角色“%s”不存在。", "SaveRoleServiceHelper_1",
                    "hrmp-hrcs-business", roleContext.getRoleId()));
        }
        // Old part rows of all nine entities are removed so that saveRole writes the complete new
        // set rather than adding to the old one.
        for (String entity : PART_ENTITIES) {
            new HRBaseServiceHelper(entity).deleteByFilter(new QFilter[] {new QFilter("role", "=", role.getPkValue())});
        }
        return saveRole(role, roleBean, funcPermDataList, permDataMap, allHrBuCaMap, fieldPermData, assignedHrBuCaSet,
                assignedDim, assignedEntityBuCaFuncMap, assignedHrBuCaDim, roleOpenScopeBeanList, roleAssignScopeBeanList);
    }

    private static Tuple<Boolean, String> saveRole(DynamicObject role, RoleBean roleBean,
            List<Map<String, String>> funcPermDataList, Map<String, RoleDataPermModel> permDataMap,
            Map<String, Map<String, Object>> allHrBuCaMap, Map<String, UserRoleFieldPermInfo> fieldPermData,
            Set<String> assignedHrBuCaSet, Map<String, Map<String, String>> assignedDim,
            Map<String, Map<String, String>> assignedEntityBuCaFuncMap,
            Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim,
            List<RoleOpenScopeBean> roleOpenScopeBeanList, List<RoleAssignScopeBean> roleAssignScopeBeanList) {
        role.set("name", roleBean.getName());
        role.set("description", roleBean.getDescription());
        // The role is saved before its parts so that the key read next can be set on each part
        // row.
        ROLE_HELPER.saveOne(role);
        Object roleId = role.getPkValue();
        // Each map of a function permission is copied field by field into its own row.
        funcPermDataList.forEach(funcPerm -> savePart("hrcs_rolefuncperm", roleId, funcPerm));
        permDataMap.forEach((entity, dataPerm) -> savePart("hrcs_roledataperm", roleId, null, "entity", entity,
                "app", dataPerm.getAppId(), "datarule", dataPerm.getDataRuleId()));
        // A BU/CA row starts from the values stored for that key in allHrBuCaMap; a key missing
        // there gives null, so the row gets only hrbuca and role.
        assignedHrBuCaSet.forEach(buCa -> savePart("hrcs_rolebuca", roleId, allHrBuCaMap.get(buCa), "hrbuca", buCa));
        // One row per entity and field; a null field map counts as empty, so that entity adds no
        // rows. Example: {e1: {f1: r, f2: w}} gives two rows, both with e1 and e1's app.
        fieldPermData.forEach((entity, info) -> (info.getFieldPerms() == null ? Collections.<String, String>emptyMap()
                : info.getFieldPerms()).forEach((field, perm) -> savePart("hrcs_rolefieldperm", roleId, null,
                "entity", entity, "app", info.getAppId(), "field", field, "perm", perm)));
        assignedDim.forEach((dim, values) -> savePart("hrcs_roledim", roleId, values, "dimension", dim));
        assignedEntityBuCaFuncMap.forEach((entity, values) -> savePart("hrcs_roleentitybucafunc", roleId, values,
                "entity", entity));
        // One row per BU/CA and dimension pair, e.g. two BU/CAs with three dimensions each give
        // six rows.
        assignedHrBuCaDim.forEach((buCa, dims) -> dims.forEach((dim, values) -> savePart("hrcs_rolebucadim", roleId,
                values, "hrbuca", buCa, "dimension", dim)));
        roleOpenScopeBeanList.forEach(scope -> savePart("hrcs_roleopenscope", roleId, null, "org", scope.getOrgId(),
                "includesub", scope.isIncludeSub()));
        roleAssignScopeBeanList.forEach(scope -> savePart("hrcs_roleassignscope", roleId, null,
                "bizunit", scope.getBizUnitId(), "includesub", scope.isIncludeSub()));
        // The id goes back as text in the Tuple's second place, where the failures above put their
        // message.
        return new Tuple<>(true, String.valueOf(roleId));
    }

    /** Stores a row of the part entity for the role: the values given, then the named fields. */
    private static void savePart(String entity, Object roleId, Map<String, ?> values, Object... fields) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject row = helper.generateEmptyDynamicObject();
        // Without values only the named fields and the role are set.
        if (values != null) {
            values.forEach(row::set);
        }
        // fields are read as name, value pairs, so they must come in even numbers; e.g. ("entity",
        // "e1", "app", "a1") sets entity=e1 and app=a1. They are set after values and so win over
        // a value of the same name.
        for (int i = 0; i < fields.length; i += 2) {
            row.set((String) fields[i], fields[i + 1]);
        }
        // Set last, so it overrides any "role" key in values or fields.
        row.set("role", roleId);
        // Each part row is saved on its own through a fresh helper of its entity.
        helper.saveOne(row);
    }
}
