package kd.hr.hrcs.common.constants.perm;

/**
 * A role's data permission on one entity: the application it belongs to and the data rule that
 * limits the rows the role sees.
 */
public class RoleDataPermModel {
    private String appId;
    private Long dataRuleId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Long getDataRuleId() {
        return dataRuleId;
    }

    public void setDataRuleId(Long dataRuleId) {
        this.dataRuleId = dataRuleId;
    }

    @Override
    public String toString() {
        return "RoleDataPermModel{appId=" + appId + ", dataRuleId=" + dataRuleId + "}";
    }
}
