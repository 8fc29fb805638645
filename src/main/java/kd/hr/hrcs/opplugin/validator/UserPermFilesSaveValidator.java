/*
 * Checks perm files being saved: each needs its user, and a user holds one perm file, so a user
 * with another stored perm file, or twice in the saved rows, is refused.
 */
package kd.hr.hrcs.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class UserPermFilesSaveValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_permfile");
        Set<Long> userIds = new HashSet<>();
        for (ExtendedDataEntity extDataEntity : getDataEntities()) {
            DynamicObject permFile = extDataEntity.getDataEntity();
            DynamicObject user = permFile.getDynamicObject("user");
            if (user == null) {
                addErrorMessage(extDataEntity, ResManager.loadKDString("请填写用户。", "UserPermFilesSaveValidator_0", "hrmp-hrcs-opplugin"));
                continue;
            }
            QFilter filter = new QFilter("user", "=", user.getPkValue()).and("id", "!=", permFile.getPkValue());
            if (!userIds.add(user.getLong("id")) || helper.isExists(new QFilter[] {filter})) {
                addErrorMessage(extDataEntity, ResManager.loadKDString("用户“%s”已有人员权限档案。", "UserPermFilesSaveValidator_1",
                        "hrmp-hrcs-opplugin", user.getString("name")));
            }
        }
    }
}
