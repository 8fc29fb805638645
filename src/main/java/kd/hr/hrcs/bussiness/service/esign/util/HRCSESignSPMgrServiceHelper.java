/*
 * Questions about the e-sign service providers (hrcs_esignsp).
 */
package kd.hr.hrcs.bussiness.service.esign.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class HRCSESignSPMgrServiceHelper {
    private static final String FDD_NUMBER = "fdd";

    private HRCSESignSPMgrServiceHelper() {
    }

    /** Whether the provider of that id is 法大大 (number "fdd"). */
    public static boolean isFdd(long eSignSPId) {
        DynamicObject sp = new HRBaseServiceHelper("hrcs_esignsp").loadSingle(eSignSPId);
        return sp != null && FDD_NUMBER.equalsIgnoreCase(sp.getString("number"));
    }
}
