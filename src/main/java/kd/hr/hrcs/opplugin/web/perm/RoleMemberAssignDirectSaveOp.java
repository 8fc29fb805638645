/*
 * Turns a JSON list of user-role assignment parameters, read from the option variable
 * roleUserAssignParams, into role assignments once the operation transaction ends. It then clears
 * permission caches for the perm files those parameters name.
 */
package kd.hr.hrcs.opplugin.web.perm;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hbp.opplugin.web.HRDynamicFormOp;
import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
import kd.hr.hrcs.bussiness.service.perm.common.RoleAssignService;

public class RoleMemberAssignDirectSaveOp extends HRDynamicFormOp {
	/**
	 * No validators are registered by this plugin.
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		String roleUserAssignParamsStr = (String)getOption().getVariableValue("roleUserAssignParams");
		List<UserRoleAssignParam> assignParams = SerializationUtils.fromJsonStringToList(roleUserAssignParamsStr, UserRoleAssignParam.class);
		RoleAssignService.roleAssignUserBatch(assignParams);

		// Runs after the batch assignment so cached permissions are rebuilt from the new
		// assignments; one perm file id is taken per parameter, duplicates kept.
		HRPermCacheMgr.clearAllCacheAndNotifyAsync(assignParams.stream().map(param -> param.getPermFileId()).collect(Collectors.toList()));
	}
}
