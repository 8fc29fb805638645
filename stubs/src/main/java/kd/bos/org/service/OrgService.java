/* Stand-in for the host platform's org service: the root org is the bos_org row with no parent. */
package kd.bos.org.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class OrgService {
    public long getRootOrgId() {
        for (DynamicObject org : DataStore.rows("bos_org")) {
            if (org.getLong("parent.id") == 0L) {
                return org.getLong("id");
            }
        }
        return 0L;
    }
}
