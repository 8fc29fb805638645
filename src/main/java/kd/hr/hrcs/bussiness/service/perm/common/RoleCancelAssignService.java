/* Cancels role assignments: removes user-role relations (hrcs_userrolerelat). */
package kd.hr.hrcs.bussiness.service.perm.common;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class RoleCancelAssignService {
    private RoleCancelAssignService() {
    }

    /** Removes the relations of those ids; false where none of them exists. */
    public static boolean roleCancelAssign(List<Long> relatIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_userrolerelat");
        QFilter[] filters = {new QFilter("id", "in", relatIds)};
        if (!helper.isExists(filters)) {
            return false;
        }
        helper.deleteByFilter(filters);
        return true;
    }
}
