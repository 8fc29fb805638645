/* Stand-in for the HR base platform's org helper: the HR root org is the bos_org row with no parent. */
package kd.hr.hbp.business.util;

import kd.bos.orm.DataStore;

public class OrgServiceUtil {
    private OrgServiceUtil() {
    }

    /** The id of the bos_org row with no parent, or null when there is none. */
    public static Long getHRRootOrgId() {
        return DataStore.rows("bos_org").stream().filter(org -> org.getLong("parent.id") == 0L)
                .map(org -> org.getLong("id")).findFirst().orElse(null);
    }
}
