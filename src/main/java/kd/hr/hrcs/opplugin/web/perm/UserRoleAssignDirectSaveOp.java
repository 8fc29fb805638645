/*
 * Turns a JSON list of user-role assignment parameters, read from the option variable
 * roleUserAssignParams, into role assignments after the operation transaction ends. It then clears
 * permission caches for the perm files named by those parameters.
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

/**
 * @Description: 人员角色关联保存操作插件
 */
public class UserRoleAssignDirectSaveOp extends HRDynamicFormOp {
	/**
	 * Registers no validators of its own.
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

		// Clears caches after the assignment so the next permission lookup sees it; ids are taken
		// per parameter, duplicates included.
		HRPermCacheMgr.clearAllCacheAndNotifyAsync(assignParams.stream().map(param -> param.getPermFileId()).collect(Collectors.toList()));
	}


}
