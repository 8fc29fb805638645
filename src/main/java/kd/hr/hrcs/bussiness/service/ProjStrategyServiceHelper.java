/*
 * Services of the project management strategies: the strategy entries of the org teams below a team.
 */
package kd.hr.hrcs.bussiness.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class ProjStrategyServiceHelper {
    private ProjStrategyServiceHelper() {
    }

    /**
     * Adds to childOrgTeamIds, all levels down, the org teams whose strategy entries of that business
     * field (read through entryHelper) have orgTeamId as parent; level is the depth of orgTeamId below
     * the team first given (0).
     */
    public static void getChildStrategyEntrysDys(Long bussinessFieldId, Long level, Long orgTeamId, List<Long> childOrgTeamIds,
            HRBaseServiceHelper entryHelper) {
        DynamicObject[] children = entryHelper.query("orgteam,parent", new QFilter[] {
            new QFilter("parent.id", "=", orgTeamId), new QFilter("bussinessfield.id", "=", bussinessFieldId)});
        for (DynamicObject child : children) {
            Long childOrgTeamId = child.getLong("orgteam.id");
            if (!childOrgTeamIds.contains(childOrgTeamId)) {
                childOrgTeamIds.add(childOrgTeamId);
                getChildStrategyEntrysDys(bussinessFieldId, level + 1, childOrgTeamId, childOrgTeamIds, entryHelper);
            }
        }
    }
}
