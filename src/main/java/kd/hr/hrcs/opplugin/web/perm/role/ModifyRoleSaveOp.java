/*
 * Save operation for an existing role, built on AbstractRoleSaveOp by overriding two hooks that
 * class declares. The after-transaction hook receives the role context, the role bean, and every
 * prepared permission structure: function, data, field and scope data. It logs each one at info
 * level and forwards them to SaveRoleServiceHelper.modifyRole. It returns that helper's
 * Boolean/String tuple unchanged, so the outcome seen by the base class is decided entirely by
 * modifyRole.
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

public class ModifyRoleSaveOp extends AbstractRoleSaveOp {

    /**
     * One logger per subclass, so that log lines name this class and can be told apart from the
     * new-role path that shares the base class.
     */
    private static final Log LOG = LogFactory.getLog(ModifyRoleSaveOp.class);


    /**
     * Gives the base class this class's logger; the same instance is also used directly in the
     * hook below.
     */
    @Override
    Log getLog() {
        return LOG;
    }

    /**
     * 在操作执行事务之后执行本方法，修改角色数据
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
        // Every argument gets its own info line, so the full contents of the permission maps and
        // sets are written to the log on each save. appId is logged here even though modifyRole
        // below does not receive it.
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

        // Arguments are forwarded in the order they arrived, without appId. No check or
        // transformation happens here, so empty or null collections reach modifyRole as they came.
        return SaveRoleServiceHelper.modifyRole(roleContext, roleBean, originalFuncPermDataSet, funcPermDataList,
                permDataMap, allHrBuCaMap, fieldPermData, assignedHrBuCaSet, assignedDim, assignedEntityBuCaFuncMap,
                originalHrBuCaDim, assignedHrBuCaDim, roleOpenScopeBeanList, roleAssignScopeBeanList);
    }
}
