/*
 * Cancels user-role relations listed as a JSON id array in the toCancelRelatIds variable, logs the
 * cancellation and clears permission caches of the affected perm files. Log parameters are
 * gathered before the cancel call. The log write and cache clearing run only if that call returns
 * true.
 */
package kd.hr.hrcs.opplugin.web.perm;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hbp.opplugin.web.HRDynamicFormOp;
import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
import kd.hr.hrcs.bussiness.service.perm.common.RoleCancelAssignService;
import kd.hr.hrcs.bussiness.service.perm.log.RoleAssignLogService;

/**
 * @Description: 人员角色取消分配操作插件
 */
public class UserRoleCancelOp extends HRDynamicFormOp {
	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {

	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) { //人员角色关联取消完成事件处理
		super.endOperationTransaction(e);
		// pageSource is optional here: when the option lacks it, the log receives an empty string
		// and the variable is never read.
		String pageSource = "";
		if (getOption().containsVariable("pageSource")) {
			pageSource = (String)getOption().getVariableValue("pageSource");
		}
		String toCancelRelatIdsStr = (String)getOption().getVariableValue("toCancelRelatIds");
		List<Long> toCancelRelatIds = SerializationUtils.fromJsonStringToList(toCancelRelatIdsStr, Long.class);
		// 收集关联信息
		List<UserRoleAssignParam> deletePermLogParams = RoleAssignLogService.collectRoleAssignInfos(toCancelRelatIds);
		// 取消分配
		boolean cancelResult = RoleCancelAssignService.roleCancelAssign(toCancelRelatIds);
		// On false, neither the log nor the cache clearing runs.
		if (cancelResult) {
			// 记录操作日志
			RoleAssignLogService.logRoleAssignCancel(deletePermLogParams, pageSource);
			// 清理缓存
			List<Long> permFileIds = this.getPermFileIdsByRelatIds(toCancelRelatIds);
			HRPermCacheMgr.clearAllCacheAndNotifyAsync(permFileIds);
		}
	}

	/**
	 * Maps relation ids to perm file ids through hrcs_userrolerelat, one entry per matching row:
	 * relations 7 and 8 both on perm file 3 give [3, 3], and ids with no row are dropped.
	 */
	private List<Long> getPermFileIdsByRelatIds(List<Long> relatIds) {
		HRBaseServiceHelper userRoleRelatHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
		DynamicObjectCollection customRelatColl = userRoleRelatHelper.queryOriginalCollection(
				"permfile.id",
				new QFilter[] {new QFilter("id", "in", relatIds)});

		return customRelatColl.stream().map(dyna -> dyna.getLong("permfile.id")).collect(Collectors.toList());
	}
}
