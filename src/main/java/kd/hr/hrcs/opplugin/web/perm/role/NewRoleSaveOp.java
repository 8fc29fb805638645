/*
 * Save operation for a newly created role, built on AbstractRoleSaveOp by overriding two hooks
 * that class declares. The after-transaction hook receives the application id, role context, role
 * bean and all prepared permission and scope structures. It logs each at info level and passes
 * everything, appId included, to SaveRoleServiceHelper.newRole. It returns that helper's
 * Boolean/String tuple as is, so whatever newRole reports is what the base class sees.
 */
package kd.hr.hrcs.opplugin.web.perm.role;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.model.perm.op.RoleAssignScopeBean;
import kd.hr.hbp.common.model.perm.op.RoleBean;
import kd.hr.hbp.common.model.perm.op.RoleContext;
import kd.hr.hbp.common.model.perm.op.RoleOpenScopeBean;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.servicehelper.perm.SaveRoleServiceHelper;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

public class NewRoleSaveOp extends AbstractRoleSaveOp {

    /**
     * A separate logger for this subclass keeps its log lines distinguishable from those of
     * ModifyRoleSaveOp, which logs the same messages.
     */
    private static final Log LOG = LogFactory.getLog(NewRoleSaveOp.class);


    /**
     * Supplies the base class with this class's logger, which is the same instance used for the
     * argument dump below.
     */
    @Override
    Log getLog() {
        return LOG;
    }

    /**
     * 在操作执行事务之后执行本方法，新增角色数据
     */
    @Override
    Tuple<Boolean, String> doAfterExecuteOperationTransaction(String appId, RoleContext roleContext, RoleBean roleBean,
                                                              Set<Map<String, String>> originalFuncPermDataSet,
                                                              List<Map<String, String>> funcPermDataList,
                                                              Map<String, RoleDataPermModel> permDataMap,
                                                              Map<String, Map<String, Object>> allHrBuCaMap,
                                                              Map<String, UserRoleFieldPermInfo> fieldPermData,
                                                              Set<String> assignedHrBuCaSet,
                                                              Map<String, Map<String, String>> assignedDim,
                                                              Map<String, Map<String, String>> assignedEntityBuCaFuncMap,
                                                              Map<String, Map<String, Map<String, Object>>> originalHrBuCaDim,
                                                              Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim,
                                                              List<RoleOpenScopeBean> roleOpenScopeBeanList,
                                                              List<RoleAssignScopeBean> roleAssignScopeBeanList) {
        // Logging is done one argument per line at info level, which writes the whole contents of
        // every permission collection on each role creation.
        LOG.info("Got appId: {}, roleContext: {}, roleBean: {}.", appId, roleContext, roleBean);
        LOG.info("Got originalFuncPermDataSet: {}.", originalFuncPermDataSet);
        LOG.info("Got funcPermDataList: {}.", funcPermDataList);
        LOG.info("Got permDataMap: {}.", permDataMap);
        LOG.info("Got allHrBuCaMap: {}.", allHrBuCaMap);
        LOG.info("Got fieldPermData: {}.", fieldPermData);
        LOG.info("Got assignedHrBuCaSet: {}.", assignedHrBuCaSet);
        LOG.info("Got assignedDim: {}.", assignedDim);
        LOG.info("Got assignedEntityBuCaFuncMap: {}.", assignedEntityBuCaFuncMap);
        LOG.info("Got originalHrBuCaDim: {}.", originalHrBuCaDim);
        LOG.info("Got assignedHrBuCaDim: {}.", assignedHrBuCaDim);
        LOG.info("Got roleOpenScopeBeanList: {}.", roleOpenScopeBeanList);
        LOG.info("Got roleAssignScopeBeanList: {}.", roleAssignScopeBeanList);

        // Unlike the modify path, appId is passed first here, followed by the other arguments in
        // their received order. The returned tuple goes back unchanged, and null or empty inputs
        // are not filtered before the call.
        return SaveRoleServiceHelper.newRole(appId, roleContext, roleBean, originalFuncPermDataSet, funcPermDataList,
                permDataMap, allHrBuCaMap, fieldPermData, assignedHrBuCaSet, assignedDim, assignedEntityBuCaFuncMap,
                originalHrBuCaDim, assignedHrBuCaDim, roleOpenScopeBeanList, roleAssignScopeBeanList);
    }
}
