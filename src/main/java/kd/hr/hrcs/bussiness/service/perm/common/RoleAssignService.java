/*
 * Assigns roles to users: each assignment parameter becomes (or rewrites) a user-role relation,
 * a row of hrcs_userrolerelat holding its perm file, role and validity.
 */
package kd.hr.hrcs.bussiness.service.perm.common;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;

public class RoleAssignService {
    private RoleAssignService() {
    }

    /** Stores one new relation per parameter. */
    public static void roleAssignUserBatch(List<UserRoleAssignParam> assignParams) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_userrolerelat");
        DynamicObject[] relats = assignParams.stream().map(param -> fill(helper.generateEmptyDynamicObject(), param))
                .toArray(DynamicObject[]::new);
        helper.save(relats);
    }

    /**
     * Rewrites, from each parameter, the relation it was made from (calBeforeRelateId), taken from
     * beforeRelats where given, else read from the store.
     */
    public static void roleAssignUserUpdateBatch(List<UserRoleAssignParam> assignParams, DynamicObject[] beforeRelats) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_userrolerelat");
        for (UserRoleAssignParam param : assignParams) {
            Long relateId = param.calBeforeRelateId();
            DynamicObject relat = beforeRelats == null ? helper.loadSingle(relateId)
                    : Arrays.stream(beforeRelats).filter(before -> before.getPkValue().equals(relateId)).findFirst().orElse(null);
            if (relat == null) {
                throw new KDBizException("user-role relation " + relateId + " does not exist");
            }
            helper.saveOne(fill(relat, param));
        }
    }

    private static DynamicObject fill(DynamicObject relat, UserRoleAssignParam param) {
        relat.set("permfile", param.getPermFileId());
        relat.set("role", param.getRoleId());
        relat.set("validstart", param.getValidStart());
        relat.set("validend", param.getValidEnd());
        return relat;
    }
}
