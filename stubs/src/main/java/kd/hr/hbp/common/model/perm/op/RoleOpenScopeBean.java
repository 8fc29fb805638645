/* Stand-in for the HR base platform's open scope of a role: an organization the role is open to. */
package kd.hr.hbp.common.model.perm.op;

public class RoleOpenScopeBean {
    private Long orgId;
    private boolean includeSub;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public boolean isIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(boolean includeSub) {
        this.includeSub = includeSub;
    }

    @Override
    public String toString() {
        return "RoleOpenScopeBean{orgId=" + orgId + ", includeSub=" + includeSub + "}";
    }
}
