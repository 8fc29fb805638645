package kd.hr.hrcs.bussiness.coordination;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 协作业务对象服务
 */
public final class CoordBizObjService {

    private CoordBizObjService() {
    }

    /** The stored coordination business object of that id, with its group and field entries; null if none. */
    public static DynamicObject load(long id) {
        return new HRBaseServiceHelper("hrcs_coordbizobj").loadSingle(id);
    }
}
