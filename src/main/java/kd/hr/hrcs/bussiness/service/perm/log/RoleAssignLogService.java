/*
 * Operation log of role assignments: reads the parameters of user-role relations before they go
 * and stores one hrcs_roleassignlog row per cancelled relation.
 */
package kd.hr.hrcs.bussiness.service.perm.log;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;

public class RoleAssignLogService {
    private RoleAssignLogService() {
    }

    /** The assignment parameters of the stored relations of those ids. */
    public static List<UserRoleAssignParam> collectRoleAssignInfos(List<Long> relatIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_userrolerelat");
        return helper.queryOriginalCollection("id,permfile.id,role.id,validstart,validend",
                new QFilter[] {new QFilter("id", "in", relatIds)}).stream().map(relat -> {
                    UserRoleAssignParam param = new UserRoleAssignParam();
                    param.setRelateId(relat.getLong("id"));
                    param.setPermFileId(relat.getLong("permfile.id"));
                    param.setRoleId(relat.getLong("role.id"));
                    param.setValidStart(relat.getDate("validstart"));
                    param.setValidEnd(relat.getDate("validend"));
                    return param;
                }).collect(Collectors.toList());
    }

    /** Stores one cancel log row per parameter, with the page the cancel came from. */
    public static void logRoleAssignCancel(List<UserRoleAssignParam> params, String pageSource) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_roleassignlog");
        Date now = new Date();
        helper.save(params.stream().map(param -> {
            DynamicObject log = helper.generateEmptyDynamicObject();
            log.set("optype", "cancel");
            log.set("relat", param.getRelateId());
            log.set("permfile", param.getPermFileId());
            log.set("role", param.getRoleId());
            log.set("pagesource", pageSource);
            log.set("operator", RequestContext.get().getCurrUserId());
            log.set("optime", now);
            return log;
        }).toArray(DynamicObject[]::new));
    }
}
