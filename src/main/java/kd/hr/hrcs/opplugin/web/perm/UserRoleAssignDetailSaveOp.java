/*
 * Saves user-role assignments from the JSON variable roleUserAssignParams, choosing between
 * updating existing relations and creating new ones. It then clears permission caches for the perm
 * files involved.
 */
package kd.hr.hrcs.opplugin.web.perm;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hbp.opplugin.web.HRDynamicFormOp;
import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
import kd.hr.hrcs.bussiness.service.perm.common.RoleAssignService;

public class UserRoleAssignDetailSaveOp extends HRDynamicFormOp {
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);

		String roleUserAssignParamsStr = (String)getOption().getVariableValue("roleUserAssignParams");
		List<UserRoleAssignParam> assignParams = SerializationUtils.fromJsonStringToList(roleUserAssignParamsStr, UserRoleAssignParam.class);
		// The first parameter alone decides the path for the whole batch; an empty list makes
		// get(0) throw.
		Long beforeRelateId = assignParams.get(0).calBeforeRelateId();
		// The literal 0l is boxed to Long, so Objects.equals compares by value: a before-relation
		// id of 0 or null means a fresh assignment, while for example 42 sends the batch to the
		// update call.
		if (!Objects.isNull(beforeRelateId) && !Objects.equals(beforeRelateId, 0l)) {
			RoleAssignService.roleAssignUserUpdateBatch(assignParams, null);
		} else {
			RoleAssignService.roleAssignUserBatch(assignParams);
		}

		HRPermCacheMgr.clearAllCacheAndNotifyAsync(assignParams.stream().map(param -> param.getPermFileId()).collect(Collectors.toList()));
	}
}
