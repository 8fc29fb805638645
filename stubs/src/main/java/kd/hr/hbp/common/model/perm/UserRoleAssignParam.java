/* Stand-in for the HR base platform's parameter of one user-role assignment: a perm file, a role, the validity and the relation it was made from. */
package kd.hr.hbp.common.model.perm;

import java.util.Date;

public class UserRoleAssignParam {
    private Long permFileId;
    private Long roleId;
    private Date validStart;
    private Date validEnd;
    private Long relateId;

    public Long getPermFileId() {
        return permFileId;
    }

    public void setPermFileId(Long permFileId) {
        this.permFileId = permFileId;
    }

    public Long getRoleId() {
        return roleId;
    }

    public void setRoleId(Long roleId) {
        this.roleId = roleId;
    }

    public Date getValidStart() {
        return validStart;
    }

    public void setValidStart(Date validStart) {
        this.validStart = validStart;
    }

    public Date getValidEnd() {
        return validEnd;
    }

    public void setValidEnd(Date validEnd) {
        this.validEnd = validEnd;
    }

    public Long getRelateId() {
        return relateId;
    }

    public void setRelateId(Long relateId) {
        this.relateId = relateId;
    }

    /** The id of the user-role relation this parameter was made from; null or 0 for a new assignment. */
    public Long calBeforeRelateId() {
        return relateId;
    }
}
