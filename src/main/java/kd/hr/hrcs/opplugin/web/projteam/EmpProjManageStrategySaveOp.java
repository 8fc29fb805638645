/*
 * Binds the shared project strategy save logic to the hrcs_projempstrategy header entity and the
 * hrcs_projempstrentry entry entity, with type code emp.
 */
package kd.hr.hrcs.opplugin.web.projteam;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

/**
 * 人员项目经营管理策略保存操作插件
 */
@ExcludeFromJacocoGeneratedReport
public final class EmpProjManageStrategySaveOp extends ProjManageStrategySaveOp {

    @Override
    protected DynamicObject getOldStrategyDy(Long strategyId) {
        // A new helper is built on each call; the strategy it loads is the stored version that the
        // save compares against.
        return new HRBaseServiceHelper("hrcs_projempstrategy").loadSingle(strategyId);
    }

    @Override
    protected HRBaseServiceHelper getEntryEntityServiceHelper() {
        return new HRBaseServiceHelper("hrcs_projempstrentry");
    }

    @Override
    protected String getStrategyType() {
        return "emp";
    }
}
