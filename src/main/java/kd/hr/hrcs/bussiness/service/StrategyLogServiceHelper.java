/*
 * The change log of strategy entries (hrcs_strategylog).
 */
package kd.hr.hrcs.bussiness.service;

import java.util.Arrays;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class StrategyLogServiceHelper {
    private StrategyLogServiceHelper() {
    }

    /** The kinds of change logged. */
    public enum StrategyLogEnum {
        INHERITEDORG_MODIFY("1");

        private final String code;

        StrategyLogEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * Stores one log row per strategy entry: its stored state (org team, business field, hrbu,
     * effective date), the new hrbu name, the kind of change and the strategy entity.
     */
    public static void writeLogSimple(DynamicObject[] entries, String newHrbuName, StrategyLogEnum logType, DynamicObjectType strategyType) {
        HRBaseServiceHelper logHelper = new HRBaseServiceHelper("hrcs_strategylog");
        Date now = new Date();
        logHelper.save(Arrays.stream(entries).map(entry -> {
            DynamicObject log = logHelper.generateEmptyDynamicObject();
            log.set("entryid", entry.getPkValue());
            log.set("orgteam", entry.getLong("orgteam.id"));
            log.set("bussinessfield", entry.getLong("bussinessfield.id"));
            log.set("oldhrbu", entry.getLong("hrbu.id"));
            log.set("oldeffdt", entry.getDate("effdt"));
            log.set("newhrbuname", newHrbuName);
            log.set("changetype", logType.getCode());
            log.set("strategyentity", strategyType.getName());
            log.set("creator", RequestContext.get().getCurrUserId());
            log.set("createtime", now);
            return log;
        }).toArray(DynamicObject[]::new));
    }
}
