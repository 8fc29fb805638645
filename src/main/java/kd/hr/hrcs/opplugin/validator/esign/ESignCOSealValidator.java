/*
 * Validates enterprise e-signature seal records according to the operation being run. On save,
 * only the first record is checked: its Simplified Chinese name is required. A record already in
 * the database is refused while its third-party audit status is "0", which the messages treat as
 * under review. A new record is refused if it is a legal-representative seal, or if a seal already
 * exists for the same provider, corporate and seal type. On delete, disable and enable, the audit
 * status and use state decide whether the operation may go on.
 */
package kd.hr.hrcs.opplugin.validator.esign;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.hrcs.bussiness.service.esign.constant.ESignCOSealEditPage;
import kd.hr.hrcs.bussiness.service.esign.util.HRCSESignSPMgrServiceHelper;

/**
 * 电子签署-中台企业印章
 */
public class ESignCOSealValidator extends HRDataBaseValidator implements ESignCOSealEditPage{

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String operationKey = this.getOperateKey();

        // Any other operation key passes with no checks.
        if (HRStringUtils.equals(operationKey, "save")) {
            checkAddOrUpd(dataEntities);
        } else if (HRStringUtils.equals(operationKey, "delete")
                || HRStringUtils.equals(operationKey, "disable")
                || HRStringUtils.equals(operationKey, "enable")) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject dataDyn = dataEntity.getDataEntity();

                // 第三方审核状态
                String thirdAuditStatus = dataDyn.getString("thirdauditstatus");
                // With status "0", enable passes, while disable and delete are each refused with
                // their own message.
                if ("0".equals(thirdAuditStatus)) {
                    if (HRStringUtils.equals(operationKey, "disable")) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("当前印章审核中，不允许禁用。", "ESignCOSealValidator_6",
                                "hrmp-hrcs-business"));
                    } else if (HRStringUtils.equals(operationKey, "delete")) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("仅可删除使用状态为禁用或第三方审核状态为审核不通过的印章。",
                                "ESignCOSealValidator_7", "hrmp-hrcs-business"));
                    }
                } else if ("1".equals(thirdAuditStatus)) {
                    // With status "1", only delete is checked, and it needs an enable value of
                    // "0". Any other audit status passes all three operations.
                    if (HRStringUtils.equals(operationKey, "delete")) {
                        if (!"0".equals(dataDyn.getString("enable"))) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("仅可删除使用状态为禁用或第三方审核状态为审核不通过的印章。",
                                    "ESignCOSealValidator_7", "hrmp-hrcs-business"));
                        }
                    }
                }
            }
        }
    }

    /**
     * 印章保存时的校验
     * @param dataEntities 待保存的数据，仅校验第一条
     */
    private void checkAddOrUpd(ExtendedDataEntity[] dataEntities) {
        // Only the first entity is read, so the array must be non-empty and any further records go
        // unchecked.
        ExtendedDataEntity dataEntity = dataEntities[0];
        DynamicObject dataDyn = dataEntity.getDataEntity();

        // 名称
        OrmLocaleValue sealNameOrm = (OrmLocaleValue) dataDyn.get("name");
        // A missing or blank Chinese name adds an error but does not stop the checks that follow,
        // so several messages can pile up on one record.
        if (sealNameOrm == null || StringUtils.isBlank(sealNameOrm.getLocaleValue_zh_CN())) {
            addErrorMessage(dataEntity, ResManager.loadKDString("目前暂只支持简体中文。", "ESignCOSealValidator_1", "hrmp-hrcs-business"));
        }

        // 电子签署服务商
        DynamicObject eSignSP = dataDyn.getDynamicObject("esignsp");

        // Existing records are only checked for audit status; the return skips the seal-type and
        // uniqueness checks, which apply to new records only.
        if (dataDyn.getDataEntityState().getFromDatabase()) {
            // 已存在的数据：第三方审核中时不允许保存
            String thirdAuditStatus = dataDyn.getString("thirdauditstatus");
            if ("0".equals(thirdAuditStatus)) {
                long eSignSPId = eSignSP.getLong("id");
                String eSignSPName = eSignSP.getString("name");
                // The provider id picks the message: one provider gets a detailed message with its
                // name and review hours, and all others get a generic one.
                if (HRCSESignSPMgrServiceHelper.isFdd(eSignSPId)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("当前印章在%s未审核通过，请在审核通过且印章ID回写后，再进行印章授权（法大大印章审核时间：工作日9:00~12:00、13:30~18:30）。", "ESignCOSealValidator_3", "hrmp-hrcs-business"), eSignSPName));
                } else {
                    addErrorMessage(dataEntity, ResManager.loadKDString("当前印章在第三方还未审核通过。", "ESignCOSealValidator_2", "hrmp-hrcs-business"));
                }
            }

            return;
        }

        // 印章类型
        String sealsortradiogrp = dataDyn.getString("sealsortradiogrp");
        // A legal-representative seal is refused outright, and no uniqueness query is run for it.
        if ("larseal".equals(sealsortradiogrp)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("法人章只有企业法人才能新增，请联系企业法人去第三方平台进行法人章新增操作。", "ESignCOSealValidator_4", "hrmp-hrcs-business"));
        } else {
            // 在同一个电子签服务商下同一个法人企业一个印章类型只允许维护一个印章。
            List<QFilter> qFilters = new ArrayList<>(4);
            qFilters.add(HRQFilterHelper.buildEql("esignsp", eSignSP));
            qFilters.add(HRQFilterHelper.buildEql("corporate", dataDyn.getDynamicObject("corporate")));
            qFilters.add(HRQFilterHelper.buildEql("sealtype", dataDyn.getDynamicObject("sealtype")));
            // Only records whose enable value is "1" or "0" count as duplicates. The record being
            // checked is not yet stored, so it can never match itself.
            qFilters.add(HRQFilterHelper.buildIn("enable", new Object[] {"1", "0"}));
            HRBaseServiceHelper dbService = HRBaseServiceHelper.create("hrcs_esigncoseal");
            boolean exists = dbService.isExists(qFilters.toArray(new QFilter[0]));
            if (exists) {
                addErrorMessage(dataEntity, ResManager.loadKDString("在同一个电子签服务商下同一个法人企业一个印章类型只允许维护一个印章。", "ESignCOSealValidator_5", "hrmp-hrcs-business"));
            }
        }
    }
}
