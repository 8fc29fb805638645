/*
 * Shared save logic for project strategies: when a strategy is saved, each entry whose hrbu
 * changed pushes the new hrbu down to its child strategy entries. Within the operation
 * transaction, the incoming entries are matched with the stored strategy, fetched through
 * getOldStrategyDy, by bussinessfield id. For each changed entry, child entry ids come from
 * ProjStrategyServiceHelper. The child entries are then loaded in batches through
 * getEntryEntityServiceHelper, logged, given the new hrbu and one shared effdt, and updated.
 * Subclasses choose the entities.
 */
package kd.hr.hrcs.opplugin.web.projteam;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hrcs.bussiness.service.ProjStrategyServiceHelper;
import kd.hr.hrcs.bussiness.service.StrategyLogServiceHelper;

@ExcludeFromJacocoGeneratedReport
public abstract class ProjManageStrategySaveOp extends HRDataBaseOp {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);

        // The operation key is lower-cased with Locale.ROOT so the save check does not depend on
        // the server locale.
        String operationKey = args.getOperationKey().toLowerCase(Locale.ROOT);
        // Only the first data entity is synchronised, and the length check keeps an empty batch
        // from reaching the array access.
        if ("save".equals(operationKey) && args.getDataEntities().length > 0) {
            synchronousChildrenStrategy(args.getDataEntities()[0]);
        }
    }

    /**
     * Collectors.toMap throws IllegalStateException when two entries share a bussinessfield id, so
     * such duplicates in either the new or the stored strategy fail the save.
     */
    protected void synchronousChildrenStrategy(DynamicObject newStrategyDy) {
        DynamicObjectType dynamicObjectType = newStrategyDy.getDynamicObjectType();
        //子策略修改同步
        // 所有策略条目
        DynamicObjectCollection newStrategyEntities = newStrategyDy.getDynamicObjectCollection("entryentity");
        //条目根据业务字段区分
        Map<Long, DynamicObject> newStrategyDysConvertToMap =
                newStrategyEntities.stream().collect(Collectors.toMap(dy -> dy.getLong("bussinessfield.id"), Function.identity()));
        // 所有旧策略条目; a new strategy has no stored version and so no old entries
        DynamicObject oldStrategyDy = getOldStrategyDy(newStrategyDy.getLong("id"));
        DynamicObjectCollection oldStrategyEntities =
                oldStrategyDy == null ? new DynamicObjectCollection() : oldStrategyDy.getDynamicObjectCollection("entryentity");
        //条目根据业务字段区分
        Map<Long, DynamicObject> oldStrategyDysConvertToMap =
                oldStrategyEntities.stream().collect(Collectors.toMap(dy -> dy.getLong("bussinessfield.id"), Function.identity()));
        //人力业务单元发生变化的策略条目
        List<DynamicObject> changeStrategyEntityList = Lists.newArrayListWithExpectedSize(newStrategyDysConvertToMap.size());
        //新旧策略中都有的条目，判断hrbu是否相同、相同的话不作任何处理、不同的话调用接口处理下面所有子策略hrbu
        for (Map.Entry<Long, DynamicObject> entry : oldStrategyDysConvertToMap.entrySet()) {
            // Entries found only in the stored strategy are skipped, and entries found only in the
            // new one never enter this loop, so only entries present on both sides can trigger a
            // sync.
            if (newStrategyDysConvertToMap.get(entry.getKey()) == null) {
                continue;
            }
            Long newHrbuId = newStrategyDysConvertToMap.get(entry.getKey()).getLong("entryhrbu.id");
            Long oldHrbuId = oldStrategyDysConvertToMap.get(entry.getKey()).getLong("entryhrbu.id");
            // Example: a stored entry with hrbu 5 and a new entry with hrbu 7 for the same
            // bussinessfield is collected; equal ids leave the children untouched.
            if (oldHrbuId.intValue() != newHrbuId.intValue()) {
                //修改后的策略条目
                changeStrategyEntityList.add(newStrategyDysConvertToMap.get(entry.getKey()));
            }
        }
        //当前时间
        Date date = new Date();
        //修改子策略信息
        for (DynamicObject strategyEntity : changeStrategyEntityList) {
            //子策略条目id
            List<Long> childStrategyEntryIds = Lists.newArrayListWithCapacity(16);
            // 业务字段ID
            Long bussinessFieldRealId = strategyEntity.getLong("bussinessfield.id");
            // 组织项目ID
            Long projTeamId = strategyEntity.getLong("entryorgteam.id");
            // The id and name are read from the new entry: the id is written into the children and
            // the name goes into the log record.
            Long hrbuId = strategyEntity.getLong("entryhrbu.id");
            String hrbuName = strategyEntity.getString("entryhrbu.name");
            // childStrategyEntryIds starts empty and is filled by this call; the ids it gathers
            // are matched against orgteam.id in the load below.
            ProjStrategyServiceHelper.getChildStrategyEntrysDys(bussinessFieldRealId, 0L, projTeamId, childStrategyEntryIds,
                    getEntryEntityServiceHelper());
            // Batches of at most 1000 ids bound the size of each IN filter; for example, 2500 ids
            // give three loads and updates of 1000, 1000 and 500.
            Lists.partition(childStrategyEntryIds, 1000).forEach(ids -> {
                DynamicObject[] oldDy = getEntryEntityServiceHelper().load("orgteam,parent,strategy,hrbu,inheritedorg,effdt,bussinessfield",
                        new QFilter[]{new QFilter("orgteam.id", "in", ids).and("bussinessfield.id", "=", bussinessFieldRealId)});
                // Returning here skips only the current batch; the other batches and changed
                // entries still run.
                if (oldDy == null || oldDy.length == 0) {
                    return;
                }
                // The log is written before the fields are overwritten, so it receives the child
                // entries in their stored state together with the new hrbu name.
                StrategyLogServiceHelper.writeLogSimple(oldDy, hrbuName, StrategyLogServiceHelper.StrategyLogEnum.INHERITEDORG_MODIFY, dynamicObjectType);
                //所有子策略条目都修改上人力业务单元、生效日期
                Arrays.stream(oldDy).forEach(dy -> {
                    // All children in every batch get the same timestamp, captured once before the
                    // loop.
                    dy.set("effdt", date);
                    dy.set("hrbu", hrbuId);
                });
                getEntryEntityServiceHelper().update(oldDy);
            });

        }
    }


    /**
     * 根据id获取原策略
     */
    protected abstract DynamicObject getOldStrategyDy(Long strategyId);

    /**
     * The entry helper is used both to gather child entry ids and to load and update them, so its
     * entity must carry the orgteam, bussinessfield, hrbu and effdt fields.
     */
    protected abstract HRBaseServiceHelper getEntryEntityServiceHelper();

    /**
     * 获取策略类型
     */
    protected abstract String getStrategyType();

}
