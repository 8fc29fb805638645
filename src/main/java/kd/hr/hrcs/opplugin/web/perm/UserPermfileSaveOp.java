/*
 * Saves perm files after checks by UserPermFilesSaveValidator and, once the transaction ends,
 * keeps hrcs_permfilegrpmember in step with each file's group. Every saved file is judged by its
 * permfilegrp and permfilegrpmember references. With both set, the existing member row is
 * rewritten. With only a group, a new member row is created. With only a member, all member rows
 * for that file are deleted, and a file with neither reference is left alone.
 */
package kd.hr.hrcs.opplugin.web.perm;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hrcs.opplugin.validator.UserPermFilesSaveValidator;

/**
 * @Description: 人员权限档案保存op
 */
@ExcludeFromJacocoGeneratedReport
public final class UserPermfileSaveOp extends HRDataBaseOp {
    /**
     * Field keys used on both the perm file entity and the hrcs_permfilegrpmember entity.
     */
    private static final String PERM_FILE_GRP = "permfilegrp";
    private static final String PERM_FILE = "permfile";
    private static final Log LOGGER = LogFactory.getLog(UserPermfileSaveOp.class);

    /**
     * 操作校验器
     *
     * @param args 操作参数
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new UserPermFilesSaveValidator());
    }

    /**
     * 操作准备表属性事件
     * @param args args
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // Adds importflag to the loaded fields so the entities this operation handles carry that
        // value.
        args.getFieldKeys().add("importflag");
    }

    /**
     * 操作事务结束之后
     * @param e 参数
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] permfiles = e.getDataEntities();
        for (DynamicObject permfile : permfiles) {
            // Group and member are read from the saved entity itself, so the sync follows the
            // values just saved.
            DynamicObject permfilegrp = permfile.getDynamicObject(PERM_FILE_GRP);
            DynamicObject member = permfile.getDynamicObject("permfilegrpmember");
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_permfilegrpmember");
            if (Objects.nonNull(member) && Objects.nonNull(permfilegrp)) {
                LOGGER.debug("modify endOperationTransaction infos : permfilegrpmemberId = {}, userPermfileId = {}, permfilegrpId = {}",
                        member.getLong("id"), permfile.getLong("id"), permfilegrp.getLong("id"));
                // Reloads only id, permfile and permfilegrp of the referenced member row, then
                // points it at this file and its current group.
                DynamicObject dynamicObject = helper.queryOne("id,permfile,permfilegrp", member.get("id"));
                dynamicObject.set(PERM_FILE, permfile.getLong("id"));
                dynamicObject.set(PERM_FILE_GRP, permfilegrp.getLong("id"));
                helper.updateOne(dynamicObject);
                // Skips the remaining checks, which need a null member or group and so could not
                // match anyway.
                continue;
            }
            if (Objects.isNull(member) && Objects.nonNull(permfilegrp)) {
                LOGGER.debug("add endOperationTransaction infos : permfileId = {}, permfilegrpId = {}",
                        permfile.getLong("id"), permfilegrp.getLong("id"));
                DynamicObject permfilegrpmember = helper.generateEmptyDynamicObject();
                permfilegrpmember.set(PERM_FILE, permfile.getLong("id"));
                permfilegrpmember.set(PERM_FILE_GRP, permfilegrp.getLong("id"));
                helper.save(new DynamicObject[]{permfilegrpmember});
            }
            if (Objects.isNull(permfilegrp) && Objects.nonNull(member)) {
                // Deletes by perm file id, not by member id, so every member row for this file
                // goes, not just the referenced one.
                QFilter qfilter = new QFilter(PERM_FILE, "=", permfile.getLong("id"));
                helper.deleteByFilter(new QFilter[]{qfilter});
            }

        }
    }
}
