/*
 * Validates prompt rows on import save. Rows are split by number into new rows and edits of
 * existing hrcs_prompt records. New rows first have their cloud, app and business object filled in
 * or replaced from form metadata and entity objects. They must then use selectcontent "2" and form
 * a consistent cloud–app–business object chain. Edit rows may not change business object, app or
 * cloud, and non-preset records must use "2". Two instance maps cache app→cloud and form→app
 * lookups across rows.
 */
package kd.hr.hrcs.opplugin.validator;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class PromptImportSaveValidator extends HRDataBaseValidator {

    /**
     * Cache of app id to cloud id, filled by getCloudId.
     */
    private final Map<String, String> appIdCloudIdMap = new HashMap<>();
    /**
     * Cache of form (entity) id to app id, filled by getAppID.
     */
    private final Map<String, String> form2AppIdMap = new HashMap<>();

    @Override
    public void validate() {
        ExtendedDataEntity[] data = this.getDataEntities();
        // 获取Excel中所有的number
        Set<String> numberSet = Arrays.stream(data)
                .map(e -> e.getDataEntity().getString("number"))
                .collect(Collectors.toSet());
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_prompt");
        DynamicObject[] results = serviceHelper.query("id,number,name,description,businessobject,app,cloud,selectcontent,issyspreset",
                new QFilter[]{new QFilter("number", "in", numberSet)});
        // Keyed by number; if two stored prompts share a number, Collectors.toMap throws
        // IllegalStateException.
        Map<String, DynamicObject> dataBasePromptMap = Arrays.stream(results).collect(Collectors.toMap(e -> e.getString("number"), e -> e));
        List<ExtendedDataEntity> newData = Lists.newArrayListWithExpectedSize(data.length);
        List<ExtendedDataEntity> editData = Lists.newArrayListWithExpectedSize(data.length);
        // 过滤要新增与编辑的数据
        for (ExtendedDataEntity extendedDataEntity : data) {
            String excelNumber = extendedDataEntity.getDataEntity().getString("number");
            // Rows are classified only by whether their number already exists in the database.
            if (dataBasePromptMap.containsKey(excelNumber)) {
                // 编辑
                editData.add(extendedDataEntity);
            } else {
                // 新增
                newData.add(extendedDataEntity);
            }
        }
        // handleEAC runs before validateNewData so the match checks see the filled-in cloud and
        // app; edit rows are not changed by it.
        ExtendedDataEntity[] newDataArray = newData.toArray(new ExtendedDataEntity[0]);
        // 处理EAC标准数据
        handleEAC(newDataArray);
        // 针对新增数据的校验
        validateNewData(newDataArray);
        // 针对编辑数据的校验
        validateEditData(editData.toArray(new ExtendedDataEntity[0]), dataBasePromptMap);
    }

    private void validateNewData(ExtendedDataEntity[] data) {
        for (ExtendedDataEntity extendedDataEntity : data) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // 提示文案只能是自定义
            if (!Objects.equals(dataEntity.getString("selectcontent"), "2")) {
                showErrorMsg(extendedDataEntity, ResManager.loadKDString("当前数据的“启用文案”只能选择“自定义文案”。","PromptSaveValidator_6", "hrmp-hrcs-opplugin"));
                continue;
            }
            // 校验Excel数据
            validateExcelData(extendedDataEntity, dataEntity);
        }
    }


    private void validateEditData(ExtendedDataEntity[] data, Map<String, DynamicObject> dataBasePromptMap) {

        for (ExtendedDataEntity extendedDataEntity : data) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // Every edit row's number was found in the map when it was classified, so this lookup
            // returns a record.
            DynamicObject dataBaseDy = dataBasePromptMap.get(dataEntity.getString("number"));
            // 业务对象不可以修改
            if (!Objects.equals(dataEntity.getString("businessobject.id"), dataBaseDy.getString("businessobject.id"))) {
                showErrorMsg(extendedDataEntity, ResManager.loadKDString("当前数据的业务对象编码不允许更新。","PromptSaveValidator_3", "hrmp-hrcs-opplugin"));
                // 应用与云不可以修改
            } else if (!Objects.equals(dataEntity.getString("app.id"), dataBaseDy.getString("app.id"))) {
                showErrorMsg(extendedDataEntity, ResManager.loadKDString("当前数据的应用编码为“%s”，请修改。","PromptSaveValidator_4", "hrmp-hrcs-opplugin"), dataBaseDy.getString("app.number"));
            } else if (!Objects.equals(dataEntity.getString("cloud.id"), dataBaseDy.getString("cloud.id"))) {
                showErrorMsg(extendedDataEntity, ResManager.loadKDString("当前数据的应用编码为“%s”，请修改。","PromptSaveValidator_5", "hrmp-hrcs-opplugin"), dataBaseDy.getString("cloud.number"));
            } else {
                // 非系统预设数据只能使用自定义文案
                boolean isSysPre = dataBaseDy.getBoolean("issyspreset");
                if (!isSysPre && !Objects.equals(dataEntity.getString("selectcontent"), "2")) {
                    // 提示文案只能是自定义
                    showErrorMsg(extendedDataEntity, ResManager.loadKDString("当前数据的“启用文案”只能选择“自定义文案”。","PromptSaveValidator_6", "hrmp-hrcs-opplugin"));
                }
            }
        }
    }


    /**
     * Runs two independent checks, and both may add an error. First, the app's cloud (via
     * getCloudId) must equal the row's cloud; for example, an app in cloud X with the row set to
     * cloud Y fails. Second, the business object's app (via getAppID) must equal the row's app. A
     * missing cloud or app name is shown as a blank.
     */
    private void validateExcelData(ExtendedDataEntity dataEntity, DynamicObject dy) {
        // 校验云与应用是否匹配
        getPredicateToDo(dy, dataEntity,
                e -> Objects.nonNull(e.get("app")) && !HRStringUtils.equals(getCloudId(e.getDynamicObject("app").getString("id")), e.getString("cloud.id")),
                e -> showErrorMsg(e, ResManager.loadKDString("“%1$s”云下不存在“%2$s”应用。","PromptSaveValidator_1", "hrmp-hrcs-opplugin"),
                        Objects.nonNull(dy.get("cloud.name")) ? dy.getLocaleString("cloud.name").getLocaleValue() : " ", dy.getLocaleString("app.name").getLocaleValue()));
        // 校验应用与业务对象是否匹配
        getPredicateToDo(dy, dataEntity,
                e -> Objects.nonNull(e.get("businessobject")) && !HRStringUtils.equals(getAppID(e.getDynamicObject("businessobject").getString("dentityid")), e.getString("app.id")),
                e -> showErrorMsg(e, ResManager.loadKDString("“%1$s”应用下不存在“%2$s”业务对象。","PromptSaveValidator_2", "hrmp-hrcs-opplugin"),
                        Objects.nonNull(dy.get("app.name")) ? dy.getLocaleString("app.name").getLocaleValue() : " ", dy.getLocaleString("businessobject.name").getLocaleValue()));
    }

    /**
     * Returns the cached cloud id if there is one. Otherwise it asks BizCloudServiceHelp and
     * caches the answer, so each app is looked up once per validator instance.
     */
    private String getCloudId(String appID) {

        if (appIdCloudIdMap.containsKey(appID)) {
            return appIdCloudIdMap.get(appID);
        }
        DynamicObject searchCloud = BizCloudServiceHelp.getBizCloudByAppID(appID);
        String cloudId = searchCloud.getString("id");
        appIdCloudIdMap.put(appID, cloudId);

        return cloudId;
    }

    /**
     * Works like getCloudId, but maps a form id to its app id through BizAppServiceHelp.
     */
    private String getAppID(String formID) {

        if (form2AppIdMap.containsKey(formID)) {
            return form2AppIdMap.get(formID);
        }
        DynamicObject searchApp = BizAppServiceHelp.getBizAppByFormID(formID);
        String appId = searchApp.getString("id");
        form2AppIdMap.put(formID, appId);

        return appId;
    }


    /**
     * msg is a format pattern; param fills its %1$s/%2$s slots, and Locale.ROOT keeps formatting
     * independent of locale.
     */
    private void showErrorMsg(ExtendedDataEntity dataEntity, String msg, Object... param) {
        this.addErrorMessage(dataEntity, String.format(Locale.ROOT, msg, param));
    }


    /**
     * Passes handleObj to consumer only when pred holds for judgeParam.
     */
    private static <T, R> void getPredicateToDo(T judgeParam, R handleObj, Predicate<T> pred, Consumer<R> consumer) {
        if (pred.test(judgeParam)) {
            consumer.accept(handleObj);
        }
    }

    /**
     * First it collects the rows' entity ids, looks up each id's masterid in bos_formmeta, and
     * adds the master ids. It then loads hbp_entityobject records for all those ids, keyed by
     * dentityid.
     */
    private static void handleEAC(ExtendedDataEntity[] data) {
        Set<String> entityIdSet = Sets.newHashSetWithExpectedSize(data.length);
        for (ExtendedDataEntity dataEntity : data) {
            DynamicObject busObj = dataEntity.getDataEntity().getDynamicObject("businessobject");
            // 业务对象为空,不处理
            if (busObj != null) {
                entityIdSet.add(busObj.getString("dentityid"));
            }
        }

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_formmeta");
        DynamicObject[] results = serviceHelper.query("id,number,masterid", new QFilter[]{new QFilter("id", "in", entityIdSet)});
        Map<String, String> masterIdMap = Arrays.stream(results)
                .collect(Collectors.toMap(e -> e.getString("id"), e -> e.getString("masterid")));

        // 加入主实体ID后再查询实体对象
        entityIdSet.addAll(masterIdMap.values());

        HRBaseServiceHelper entityObjectHelper = new HRBaseServiceHelper("hbp_entityobject");
        DynamicObject[] entityObjects = entityObjectHelper.query("id,number,dentityid,bizappid,bizappid.bizcloud",
                new QFilter[]{new QFilter("dentityid", "in", entityIdSet)});
        Map<String, DynamicObject> entityMap = Arrays.stream(entityObjects)
                .collect(Collectors.toMap(e -> e.getString("dentityid"), e -> e));

        for (ExtendedDataEntity dataEntity : data) {
            DynamicObject cloud = dataEntity.getDataEntity().getDynamicObject("cloud");
            DynamicObject app = dataEntity.getDataEntity().getDynamicObject("app");
            DynamicObject busObj = dataEntity.getDataEntity().getDynamicObject("businessobject");
            if (busObj != null) {
                String entityId = busObj.getString("dentityid");
                String masterId = masterIdMap.get(entityId);
                // When the entity has a master, for example E1 with masterid M1, the row's
                // business object is replaced by M1's entity object.
                if (!StringUtils.isEmpty(masterId)) {
                    dataEntity.getDataEntity().set("businessobject", entityMap.get(masterId));
                    entityId = masterId;
                }
                // app and cloud were read before the replacement; the fill-in uses the bizappid
                // of the business object the row now holds.
                if (app == null) {
                    dataEntity.getDataEntity().set("app", entityMap.get(entityId).getDynamicObject("bizappid"));
                }
                if (cloud == null) {
                    dataEntity.getDataEntity().set("cloud", entityMap.get(entityId).getDynamicObject("bizappid.bizcloud"));
                }
            } else if (app != null && cloud == null) {
                dataEntity.getDataEntity().set("cloud", app.getDynamicObject("bizcloud"));
            }
        }

    }
}
