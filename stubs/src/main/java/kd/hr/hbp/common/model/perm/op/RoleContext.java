/* Stand-in for the HR base platform's context of a role operation: the id of the role worked on. */
package kd.hr.hbp.common.model.perm.op;

public class RoleContext {
    private Long roleId;

    public Long getRoleId() {
        return roleId;
    }

    public void setRoleId(Long roleId) {
        this.roleId = roleId;
    }

    @Override
    public String toString() {
        return "RoleContext{roleId=" + roleId + "}";
    }
}
