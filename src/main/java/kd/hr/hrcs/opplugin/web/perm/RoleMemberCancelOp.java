/*
 * Cancels user-role relations whose ids arrive as a JSON list in the option variable
 * toCancelRelatIds. Log parameters for those relations are collected before the cancel call. Only
 * when that call reports success does it write the cancel log, tagged with the pageSource
 * variable, and clear permission caches for the perm files those relations point to, found through
 * getPermFileIdsByRelatIds.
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

public class RoleMemberCancelOp extends HRDynamicFormOp {
	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {

	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) { //取消分配完成事件处理
		super.endOperationTransaction(e);
		String pageSource = (String)getOption().getVariableValue("pageSource");
		String toCancelRelatIdsStr = (String)getOption().getVariableValue("toCancelRelatIds");
		List<Long> toCancelRelatIds = SerializationUtils.fromJsonStringToList(toCancelRelatIdsStr, Long.class);
		// 收集关联信息
		List<UserRoleAssignParam> deletePermLogParams = RoleAssignLogService.collectRoleAssignInfos(toCancelRelatIds);
		// 取消分配
		boolean cancelResult = RoleCancelAssignService.roleCancelAssign(toCancelRelatIds);
		// A false result skips both the log and the cache clearing, so nothing is recorded for a
		// cancel that did not succeed.
		if (cancelResult) {
			// 记录操作日志
			RoleAssignLogService.logRoleAssignCancel(deletePermLogParams, pageSource);
			// 清理缓存
			List<Long> permFileIds = this.getPermFileIdsByRelatIds(toCancelRelatIds);
			HRPermCacheMgr.clearAllCacheAndNotifyAsync(permFileIds);
		}
	}

	/**
	 * Reads permfile.id from hrcs_userrolerelat for each given relation id, one entry per row
	 * found: relations 11 and 12 on perm file 5 yield [5, 5], and ids with no row add nothing.
	 */
	private List<Long> getPermFileIdsByRelatIds(List<Long> relatIds) {
		HRBaseServiceHelper userRoleRelatHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
		DynamicObjectCollection customRelatColl = userRoleRelatHelper.queryOriginalCollection(
				"permfile.id",
				new QFilter[] {new QFilter("id", "in", relatIds)});

		return customRelatColl.stream().map(dyna -> dyna.getLong("permfile.id")).collect(Collectors.toList());
	}
}
