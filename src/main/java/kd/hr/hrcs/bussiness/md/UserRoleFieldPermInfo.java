package kd.hr.hrcs.bussiness.md;

import java.util.Map;

/**
 * A role's field permissions on one entity: the application it belongs to and, per field, the
 * permission given.
 */
public class UserRoleFieldPermInfo {
    private String appId;
    private Map<String, String> fieldPerms;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Map<String, String> getFieldPerms() {
        return fieldPerms;
    }

    public void setFieldPerms(Map<String, String> fieldPerms) {
        this.fieldPerms = fieldPerms;
    }

    @Override
    public String toString() {
        return "UserRoleFieldPermInfo{appId=" + appId + ", fieldPerms=" + fieldPerms + "}";
    }
}
