/*
 * Runs after an audit commits and does two things in order. synAppCfg, only when the AUDIT_EXT_TAG
 * option is empty, makes each audited scheme the coordination rule of its creating org in the app
 * config: it updates existing config rows whose scheme is missing or not enabled, then creates
 * rows for orgs that had none for the scheme's business object. saveLog then marks earlier logs
 * of these schemes as not current and saves a new current log holding JSON snapshots of the base
 * fields and field rules.
 */
package kd.hr.hrcs.opplugin.web.coordination;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hrcs.bussiness.service.coordination.RuleSchService;
import kd.hr.hrcs.common.constants.coordination.RuleSchConstants;

/**
 * the plugin for reviewing coordination rules
 */
public final class RuleSchAuditOp extends HRDataBaseOp implements RuleSchConstants {

    private static final Log LOGGER = LogFactory.getLog(RuleSchAuditOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // Adds these fields to the loaded properties, because synAppCfg reads coordbizobject and
        // serializeBaseInfo reads description.
        e.getFieldKeys().add("coordbizobject");
        e.getFieldKeys().add("description");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        //同步至作用界面
        synAppCfg(e);
        //记录日志
        saveLog(e);
    }

    /**
     * 同步至作用界面,以创建组织为作用组织
     *
     * @param e 操作事务结束事件参数
     */
    private void synAppCfg(EndOperationTransactionArgs e) {

        // A non-empty tag skips syncing the app config; logs are still written either way.
        String auditExtTag = getOption().getVariableValue("AUDIT_EXT_TAG", ""); // 扩展标识

        LOGGER.info("RuleSchAuditOp_auditExtTag:{}", auditExtTag);

        // 扩展标识为空时才同步作用界面
        if (HRStringUtils.isEmpty(auditExtTag)) {

            // 先获取所有主业务组织  id
            Set<Long> buIdList = Sets.newHashSetWithExpectedSize(e.getDataEntities().length);
            // 业务组织 id 协同关系表, keyed by org id and business object id
            Map<String, DynamicObject> buSchMap = Maps.newHashMapWithExpectedSize(buIdList.size());
            // 业务id
            Set<Long> bizObjIds = Sets.newHashSetWithExpectedSize(e.getDataEntities().length);
            // For each org and business object, the first audited scheme is kept by putIfAbsent.
            for (DynamicObject dataEntity : e.getDataEntities()) {
                long buId = dataEntity.getLong("createorg.id");
                buIdList.add(buId);
                buSchMap.putIfAbsent(buId + "_" + dataEntity.getLong("coordbizobject.id"), dataEntity);
                bizObjIds.add(dataEntity.getLong("coordbizobject.id"));
            }

            // 获取当前所有符合条件的实体
            DynamicObject[] appCfg = RuleSchService.getAppCfg(buIdList, bizObjIds);
            DynamicObjectCollection dynamicObjects = new DynamicObjectCollection(); // 已有组织
            Set<String> newKeys = Sets.newHashSet(buSchMap.keySet());

            // Every org and business object that already has a config row is dropped from newKeys,
            // even when its enabled scheme is left untouched, so no second row is created for it.
            // A row of an org and a business object that no audited scheme pairs is left alone.
            for (DynamicObject cfg : appCfg) {
                String key = cfg.getLong("org.id") + "_" + cfg.getLong("coordbizobject.id");
                DynamicObject ruleSch = cfg.getDynamicObject("coordrulesch");
                // 协同规则为空或未启用时才允许保存
                if (buSchMap.containsKey(key) && (ruleSch == null || !"1".equals(ruleSch.getString("enable")))) {
                    DynamicObject sch = buSchMap.get(key);
                    cfg.set("coordrulesch", sch);
                    // A row whose current scheme is enabled is not added here, so an enabled
                    // scheme is never replaced.
                    dynamicObjects.add(cfg);
                }
                // 已经设置过，不需要再处理
                newKeys.remove(key);
            }

            // 先处理已经有作用界面的组织
            RuleSchService.saveAppCfg(dynamicObjects);
            // The orgs and business objects still in newKeys had no config row and get a new
            // enabled one pointing at their scheme.
            DynamicObjectCollection newDynamicObjects = new DynamicObjectCollection();
            for (String key : newKeys) {
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_coordappcfg");
                DynamicObject cfg = serviceHelper.generateEmptyDynamicObject();
                DynamicObject sch = buSchMap.get(key);
                cfg.set("org", sch.getLong("createorg.id"));
                cfg.set("coordrulesch", sch);
                // The business object is copied from the scheme that this org's new config row
                // points to.
                cfg.set("coordbizobject", sch.getDynamicObject("coordbizobject"));
                cfg.set("enable", "1");
                cfg.set("createtime", new Date());
                cfg.set("modifytime", new Date());
                cfg.set("creator", RequestContext.get().getCurrUserId());
                newDynamicObjects.add(cfg);
            }

            // 再进行保存没组织作用的实体
            RuleSchService.saveAppCfg(newDynamicObjects);
        }

    }

    /**
     * Old current logs are saved as false before the new ones are inserted, so each audited scheme
     * ends with exactly one current log.
     */
    private void saveLog(EndOperationTransactionArgs e) {
        List<Long> ruleSchIdList = Lists.newArrayListWithExpectedSize(e.getDataEntities().length);
        for (DynamicObject dataEntity : e.getDataEntities()) {
            ruleSchIdList.add(dataEntity.getLong("id"));
        }

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_coordruleschlog");
        // 将该协同规则原有的日志改成否,即非当前
        DynamicObject[] currentLogs = serviceHelper.load("iscurrent,coordrulesch", new QFilter[]{
                new QFilter("coordrulesch", "in", ruleSchIdList),
                new QFilter("iscurrent", "=", true)
        });

        for (DynamicObject currentLog : currentLogs) {
            currentLog.set("iscurrent", false);
        }

        serviceHelper.save(currentLogs);

        // 日志数据,分录
        DynamicObject[] fieldRuleCol = RuleSchService.getFieldRuleCol(ruleSchIdList);
        // Groups the field rules by their owning scheme id so each log takes only its own scheme's
        // rules.
        Map<Long, List<DynamicObject>> fieldRuleGroup = Arrays.stream(fieldRuleCol).collect(Collectors.groupingBy(fieldRule -> fieldRule.getLong("coordrulesch.id")));

        DynamicObjectCollection col = new DynamicObjectCollection();
        for (DynamicObject dataEntity : e.getDataEntities()) {
            DynamicObject log = serviceHelper.generateEmptyDynamicObject();
            log.set("iscurrent", true);
            log.set("coordrulesch", dataEntity.getLong("id"));
            // 基本信息
            String baseInfoStr = serializeBaseInfo(dataEntity);
            log.set("basejson", baseInfoStr);

            // A scheme with no field rules gets a log without rulejson.
            List<DynamicObject> fieldRuleList = fieldRuleGroup.get(dataEntity.getLong("id"));
            if (fieldRuleList != null) {
                List<Map<String, Object>> ruleSerStrList = Lists.newArrayListWithExpectedSize(fieldRuleList.size());
                for (DynamicObject fieldRule : fieldRuleList) {
                    ruleSerStrList.add(serializeRuleInfo(fieldRule));
                }
                log.set("rulejson", SerializationUtils.toJsonString(ruleSerStrList));
            }
            col.add(log);
        }

        serviceHelper.save(col);
    }

    /**
     * Reference fields are stored as bare ids, so the snapshot keeps no names of the org or
     * business object.
     */
    private String serializeBaseInfo(DynamicObject dataEntity) {
        Map<String, Object> baseInfoMap = Maps.newHashMapWithExpectedSize(6);
        baseInfoMap.put("createorg", dataEntity.getLong("createorg.id"));
        baseInfoMap.put("number", dataEntity.getString("number"));
        baseInfoMap.put("name", dataEntity.getString("name"));
        baseInfoMap.put("coordbizobject", dataEntity.getLong("coordbizobject.id"));
        baseInfoMap.put("ctrlstrategy", dataEntity.getString("ctrlstrategy"));
        baseInfoMap.put("description", dataEntity.getString("description"));
        return SerializationUtils.toJsonString(baseInfoMap);
    }

    private Map<String, Object> serializeRuleInfo(DynamicObject fieldRule) {
        Map<String, Object> ruleInfoMap = Maps.newHashMapWithExpectedSize(6);

        long fieldId = fieldRule.getLong("coordbizfield.id");
        boolean isUseOldVal = fieldRule.getBoolean("isuseoldvalue");

        ruleInfoMap.put("coordbizfield", fieldId);
        ruleInfoMap.put("isuseoldvalue", isUseOldVal);

        DynamicObject valuePolicy = fieldRule.getDynamicObject("valuepolicy");
        DynamicObject oldPolicy = fieldRule.getDynamicObject("keepoldpolicy");

        // DynamicObject对象序列化成字符串存进去
        if (valuePolicy != null) {
            // Each policy object is serialized with its own type and stored as a string inside the
            // map, so rulejson holds these strings nested in the JSON.
            String serializeStr = DynamicObjectSerializeUtil.serialize(new Object[]{valuePolicy}, valuePolicy.getDynamicObjectType());
            ruleInfoMap.put("valuepolicy", serializeStr);
        }

        if (oldPolicy != null) {
            String serializeStr = DynamicObjectSerializeUtil.serialize(new Object[]{oldPolicy}, oldPolicy.getDynamicObjectType());
            ruleInfoMap.put("keepoldpolicy", serializeStr);
        }
        return ruleInfoMap;
    }
}
