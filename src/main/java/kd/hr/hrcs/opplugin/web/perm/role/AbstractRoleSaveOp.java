/*
 * Base of the role save operations. After the operation's transaction it reads the application id,
 * the role context, the role bean and every permission and scope structure from the option variables
 * named like the hook's parameters (JSON; an absent one is empty), hands them to the subclass's hook,
 * and fails the operation with the hook's message when the hook answers false.
 */
package kd.hr.hrcs.opplugin.web.perm.role;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.Tuple;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.hr.hbp.common.model.perm.op.RoleAssignScopeBean;
import kd.hr.hbp.common.model.perm.op.RoleBean;
import kd.hr.hbp.common.model.perm.op.RoleContext;
import kd.hr.hbp.common.model.perm.op.RoleOpenScopeBean;
import kd.hr.hbp.opplugin.web.HRDynamicFormOp;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * The base class does the reading, logging and failing. A subclass supplies only its log and the
 * hook that acts on the parsed values.
 */
public abstract class AbstractRoleSaveOp extends HRDynamicFormOp {

    /**
     * The log is used once per save, to record the hook's flag and message.
     */
    abstract Log getLog();

    /**
     * The hook returns a pair. Item 1 is the success flag and item 2 is the message. Any item 1
     * other than Boolean.TRUE, including null, fails the operation with item 2 as the text.
     */
    abstract Tuple<Boolean, String> doAfterExecuteOperationTransaction(String appId, RoleContext roleContext, RoleBean roleBean,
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
                                                                       List<RoleAssignScopeBean> roleAssignScopeBeanList);

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // The parent's after-transaction step runs first, before the hook sees any values.
        super.afterExecuteOperationTransaction(e);
        // appId is read as a raw string with default "". Every other argument is parsed from JSON,
        // with "{}" as the default for objects and maps and "[]" for sets and lists. For example,
        // a missing assignedHrBuCaSet becomes an empty Set rather than null. The anonymous
        // TypeReference subclasses keep the generic arguments, so fastjson builds map values as
        // RoleDataPermModel or UserRoleFieldPermInfo rather than as plain maps.
        Tuple<Boolean, String> result = doAfterExecuteOperationTransaction(getOption().getVariableValue("appId", ""),
                read("roleContext", "{}", new TypeReference<RoleContext>() {}),
                read("roleBean", "{}", new TypeReference<RoleBean>() {}),
                read("originalFuncPermDataSet", "[]", new TypeReference<Set<Map<String, String>>>() {}),
                read("funcPermDataList", "[]", new TypeReference<List<Map<String, String>>>() {}),
                read("permDataMap", "{}", new TypeReference<Map<String, RoleDataPermModel>>() {}),
                read("allHrBuCaMap", "{}", new TypeReference<Map<String, Map<String, Object>>>() {}),
                read("fieldPermData", "{}", new TypeReference<Map<String, UserRoleFieldPermInfo>>() {}),
                read("assignedHrBuCaSet", "[]", new TypeReference<Set<String>>() {}),
                read("assignedDim", "{}", new TypeReference<Map<String, Map<String, String>>>() {}),
                read("assignedEntityBuCaFuncMap", "{}", new TypeReference<Map<String, Map<String, String>>>() {}),
                read("originalHrBuCaDim", "{}", new TypeReference<Map<String, Map<String, Map<String, Object>>>>() {}),
                read("assignedHrBuCaDim", "{}", new TypeReference<Map<String, Map<String, Map<String, Object>>>>() {}),
                read("roleOpenScopeBeanList", "[]", new TypeReference<List<RoleOpenScopeBean>>() {}),
                read("roleAssignScopeBeanList", "[]", new TypeReference<List<RoleAssignScopeBean>>() {}));
        // Logging comes before the check, so failed results are recorded too.
        getLog().info("Role saved: {}, {}.", result.getItem1(), result.getItem2());
        // Boolean.TRUE.equals treats a null flag as failure and does not throw a
        // NullPointerException.
        if (!Boolean.TRUE.equals(result.getItem1())) {
            throw new KDBizException(result.getItem2());
        }
    }

    /**
     * getVariableValue returns the given default when the option has no such variable, and
     * parseObject then builds a value of the requested generic type.
     */
    private <T> T read(String name, String empty, TypeReference<T> type) {
        return JSON.parseObject(getOption().getVariableValue(name, empty), type);
    }
}
