/*
 * Records an audit history entry for each coordination strategy in "hrcs_coordstrategylog" and
 * points the strategy's currentlog at that entry. onPreparePropertys loads the fields that the
 * snapshot reads and writes. beginOperationTransaction then calls saveLog inside the transaction.
 * saveLog builds one log per entity from serializeBaseInfo and serializeRuleInfo and saves all
 * logs in one batch.
 */
package kd.hr.hrcs.opplugin.web.coordination;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hrcs.common.constants.coordination.CoordStrategyConstants;
import kd.hr.hrcs.common.constants.coordination.RuleSchConstants;

public final class CoordStrategyAuditOp extends HRDataBaseOp implements RuleSchConstants, CoordStrategyConstants {

    private static final Log LOGGER = LogFactory.getLog(CoordStrategyAuditOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Each listed key is loaded with the entities, so the serialisers can read it and
        // currentlog can be assigned.
        super.onPreparePropertys(e);
        // 协作业务对象
        e.getFieldKeys().add("coordbizobject");
        // 描述
        e.getFieldKeys().add("description");
        // 适用范围
        e.getFieldKeys().add("type");
        // 使用决策规则
        e.getFieldKeys().add("isuserule");
        // 规则策略类型
        e.getFieldKeys().add("rulepolicytype");
        // 决策规则
        e.getFieldKeys().add("policy");
        // 当前记录日志 字段
        e.getFieldKeys().add("currentlog");
        // 例外控制策略
        e.getFieldKeys().add("ctrlstrategy");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 记日志
        this.saveLog(e);
    }

    /**
     * 记录审核历史
     *
     * @param e BeginOperationTransactionArgs
     */
    private void saveLog(BeginOperationTransactionArgs e) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_coordstrategylog");
        DynamicObjectCollection col = new DynamicObjectCollection();
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // A fresh empty log object is created for every audited entity, so each strategy gets
            // its own history row.
            DynamicObject log = serviceHelper.generateEmptyDynamicObject();
            // 策略
            log.set("coordstrategy", dataEntity.getLong("id"));
            // 序列化 基本信息
            log.set("basejson", serializeBaseInfo(dataEntity));
            // 序列化 策略规则信息
            log.set("rulejson", SerializationUtils.toJsonString(serializeRuleInfo(dataEntity)));
            col.add(log);
            // The audited entity now references the log built for it in this pass.
            dataEntity.set("currentlog", log);
        }
        // The logs are saved together after the loop rather than one at a time.
        serviceHelper.save(col);
    }

    /**
     * 序列化基本信息
     *
     * @param dataEntity 协作策略数据实体
     */
    private String serializeBaseInfo(DynamicObject dataEntity) {
        Map<String, Object> baseInfoMap = Maps.newHashMapWithExpectedSize(6);
        // Reference fields are read through their ".id" paths, so the snapshot keeps ids rather
        // than names.
        baseInfoMap.put("createorg", dataEntity.getLong("createorg.id"));
        baseInfoMap.put("number", dataEntity.getString("number"));
        baseInfoMap.put("name", dataEntity.getString("name"));
        baseInfoMap.put("coordbizobject", dataEntity.getLong("coordbizobject.id"));
        baseInfoMap.put("ctrlstrategy", dataEntity.getString("ctrlstrategy"));
        baseInfoMap.put("description", dataEntity.getString("description"));
        return SerializationUtils.toJsonString(baseInfoMap);
    }

    /**
     * 序列化规则结果
     *
     * @param dataEntity DynamicObject
     * @return Map
     */
    private Map<String, Object> serializeRuleInfo(DynamicObject dataEntity) {
        Map<String, Object> ruleInfoMap = Maps.newHashMapWithExpectedSize(6);
        ruleInfoMap.put("type", dataEntity.getString("type"));
        ruleInfoMap.put("isuserule", dataEntity.getString("isuserule"));
        ruleInfoMap.put("rulepolicytype", dataEntity.getString("rulepolicytype"));

        DynamicObject policy = dataEntity.getDynamicObject("policy");
        // When no policy is linked, the "policy" key is simply left out of the map.
        if (policy != null) {
            // 序列化策略实体
            String serializeStr = DynamicObjectSerializeUtil.serialize(new Object[]{policy}, policy.getDynamicObjectType());
            ruleInfoMap.put("policy", serializeStr);
        }
        return ruleInfoMap;
    }
}
