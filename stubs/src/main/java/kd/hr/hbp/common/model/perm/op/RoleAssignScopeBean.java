/* Stand-in for the HR base platform's assign scope of a role: an HR business unit it may be assigned in. */
package kd.hr.hbp.common.model.perm.op;

public class RoleAssignScopeBean {
    private Long bizUnitId;
    private boolean includeSub;

    public Long getBizUnitId() {
        return bizUnitId;
    }

    public void setBizUnitId(Long bizUnitId) {
        this.bizUnitId = bizUnitId;
    }

    public boolean isIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(boolean includeSub) {
        this.includeSub = includeSub;
    }

    @Override
    public String toString() {
        return "RoleAssignScopeBean{bizUnitId=" + bizUnitId + ", includeSub=" + includeSub + "}";
    }
}
