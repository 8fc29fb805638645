/*
 * Binds the shared project strategy save logic to the hrcs_projorgstrategy header entity and the
 * hrcs_projorgstrentry entry entity, with type code org.
 */
package kd.hr.hrcs.opplugin.web.projteam;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

/**
 * 组织项目经营管理策略保存操作插件
 */
@ExcludeFromJacocoGeneratedReport
public final class OrgProjManageStrategySaveOp extends ProjManageStrategySaveOp { // NOSONAR

    @Override
    protected DynamicObject getOldStrategyDy(Long strategyId) {
        // Loads the stored strategy by id, which the base class then compares with the incoming
        // one.
        return new HRBaseServiceHelper("hrcs_projorgstrategy").loadSingle(strategyId);
    }

    @Override
    protected HRBaseServiceHelper getEntryEntityServiceHelper() {
        return new HRBaseServiceHelper("hrcs_projorgstrentry");
    }

    @Override
    protected String getStrategyType() {
        return "org";
    }
}
