/*
 * Data helpers of the e-sign service's entities.
 */
package kd.hr.hrcs.bussiness.service.esign.util;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class HRCSESignDBServiceServiceHelper {
    /** 公共变量 */
    public static final HRBaseServiceHelper commonVariableService = new HRBaseServiceHelper("hrcs_commonvariable");

    private HRCSESignDBServiceServiceHelper() {
    }
}
