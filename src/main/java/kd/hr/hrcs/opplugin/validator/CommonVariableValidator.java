/*
 * Validates common variables when they are saved or deleted. On save, each entity is compared with
 * the stored variables of its own scene. A matching
 * number, or the same text in the same language (GLang ignored), gives one error whose wording
 * depends on which kinds clashed. On delete, all keyword-mapping records are loaded once. Any
 * variable used by a mapping entry is blocked, and the error lists the template names found by
 * those template ids in the form named by the deleteParam option. validate picks the path from the
 * operation key.
 */
package kd.hr.hrcs.opplugin.validator;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.inte.api.EnabledLang;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.hrcs.bussiness.service.esign.util.HRCSESignDBServiceServiceHelper;

@ExcludeFromJacocoGeneratedReport
public class CommonVariableValidator extends HRDataBaseValidator {


    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntityArr = getDataEntities();
        // 进行操作
        final String operationKey = this.getOperateKey();

        // Only "delete" and "save" are checked; any other operation key adds no error.
        if (HRStringUtils.equals( operationKey, "delete" )) {
            checkDelete(dataEntityArr);
        } else if (HRStringUtils.equals(operationKey, "save")) {
            checkSave(dataEntityArr);
        }

    }

    private void checkSave(ExtendedDataEntity[] dataEntityArr) {
        // Maps each enabled language number to its display name; used only to label name clashes
        // in the error text.
        HashMap<String, String> langMap = Maps.newHashMapWithExpectedSize(16);
        List<EnabledLang> enabledLangs = InteServiceHelper.getEnabledLang();
        for (EnabledLang enabledLang : enabledLangs) {
            langMap.put(enabledLang.getNumber(),enabledLang.getName());
        }
        for (ExtendedDataEntity extendedDataEntity : dataEntityArr) {
                DynamicObject dy = extendedDataEntity.getDataEntity();
                // Each entity is checked against the stored variables of its own scene.
                Object varMappingSceneId = dy.get("varmappingscene_id");
                ILocaleString curName = dy.getLocaleString("name");
                String curNumber = dy.getString("number");
                // One-element array holding the clashing number; the empty string means no clash,
                // which the isNotEmpty test further down relies on.
                final String[] numberCheckResult = {""};
                // Each name clash is stored as a map with keys "lang" and "value", which
                // buildCheckNameMsg reads back.
                final List<HashMap<String,String>> nameCheckResult = Lists.newArrayListWithCapacity(16);
                // 判断是否多语之间重复
            DynamicObject[] commonVariableDyns = HRCSESignDBServiceServiceHelper.commonVariableService.load(new QFilter[]{
                    new QFilter("varmappingscene","=", varMappingSceneId),
                    new QFilter("id","not in", dy.getPkValue()),
            });
                // Candidates are all stored variables in the scene except this entity's own
                // record, so re-saving a record does not clash with itself.
                for (DynamicObject commonVariableDyn : commonVariableDyns) {
                    if(HRStringUtils.equals(commonVariableDyn.getString("number"), curNumber)){
                        numberCheckResult[0] = curNumber;
                    }
                    for (Map.Entry<String, String> entry : curName.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        // GLang entries are skipped on both sides, so only real language keys are
                        // compared.
                        if("GLang".equals(key)){
                            continue;
                        }
                        ILocaleString nameLocale = commonVariableDyn.getLocaleString("name");
                        for (Map.Entry<String, String> entryLocale : nameLocale.entrySet()) {
                            String localeKey = entryLocale.getKey();
                            String localeValue = entryLocale.getValue();
                            if("GLang".equals(localeKey)){
                                continue;
                            }
                            // A clash needs the same language key and the same text; for example
                            // zh_CN "A" against en_US "A" is not a clash. Each stored variable
                            // that matches adds its own entry, so one language can be listed more
                            // than once.
                            if(value.equals(localeValue) && key.equals(localeKey)){
                                HashMap<String,String> langValue = Maps.newHashMapWithExpectedSize(16);
                                langValue.put("lang",key);
                                langValue.put("value",value);
                                nameCheckResult.add(langValue);
                            }
                        }
                    }
                }
                // The scene name shown in the message is that of the entity's own scene.
                String varMappingSceneName = dy.getDynamicObject("varmappingscene").getString("name");
                boolean isExistNumber = HRStringUtils.isNotEmpty(numberCheckResult[0]);
                boolean isExistName = HRCollUtil.isNotEmpty(nameCheckResult);
                final String tips;
                // Both kinds clash: a combined message without values. Number only: the message
                // shows the number. Name only: the message lists the clashing names with their
                // language labels.
                if(isExistNumber && isExistName){
                    tips = String.format(Locale.ROOT, ResManager.loadKDString( "“%1$s”场景下，编码、名称均已存在。", "CommonVariableValidator_0", "hrmp-hrcs-opplugin"), varMappingSceneName);
                } else if (isExistNumber) {
                    tips = String.format(Locale.ROOT, ResManager.loadKDString("“%1$s”场景下，“编码”值“%2$s”已存在，请输入其他值。", "CommonVariableValidator_1", "hrmp-hrcs-opplugin"), varMappingSceneName, numberCheckResult[0]);
                } else if (isExistName) {
                    tips = String.format(Locale.ROOT, ResManager.loadKDString("“%1$s”场景下，“名称”值“%2$s”已存在，请输入其他值。", "CommonVariableValidator_2", "hrmp-hrcs-opplugin"), varMappingSceneName, buildCheckNameMsg(nameCheckResult,langMap));
                }else {
                    // No clash, so no error is added for this entity.
                    continue;
                }
                addErrorMessage(extendedDataEntity, tips);
        }
    }

    /**
     * Builds the text as "<language name> <value>、" for each entry, then drops the trailing
     * separator. For example, entries (l1,"A") and (l2,"B") with names N1 and N2 give "N1 A、N2 B".
     * The list must be non-empty, because deleteCharAt(-1) throws StringIndexOutOfBoundsException.
     */
    private String buildCheckNameMsg(List<HashMap<String, String>> nameCheckResult, Map<String, String> langMap) {
        StringBuilder sb = new StringBuilder();

        for (HashMap<String, String> nameCheckResultItem : nameCheckResult) {
            String lang = nameCheckResultItem.get("lang");
            String value = nameCheckResultItem.get("value");
            sb.append(langMap.get(lang)).append(" ").append(value).append("、");
        }
        return sb.deleteCharAt(sb.length() - 1).toString();
    }

    private void checkDelete(ExtendedDataEntity[] dataEntityArr) {
        // deleteParam names the form entity whose records are looked up by vid to get template
        // names; it defaults to an empty string.
        String formNumber = this.getOption().getVariableValue("deleteParam","");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(formNumber);
        HRBaseServiceHelper keyMappingHelp = new HRBaseServiceHelper("hrcs_keywordmapping");

        // Every keyword mapping is loaded once with no filter and rescanned for each entity being
        // deleted.
        DynamicObject[] keyMappings = keyMappingHelp.query("contempid,entryentity,entryentity.wordfield,entryentity.relateentityid,entryentity.variableid", new QFilter[0]);

        List<HashMap<String,HashSet<Long>>> resultList = Lists.newArrayListWithCapacity(16);
        for (ExtendedDataEntity extendedDataEntity : dataEntityArr) {
            DynamicObject dy = extendedDataEntity.getDataEntity();
            // The primary key is cast to Long; it is unboxed when compared with each entry's
            // variable id.
            Long pkValue = (Long) dy.getPkValue();
            // If the current-locale name is empty, the plain string value of the name field is
            // used instead.
            String name = dy.getLocaleString("name").getLocaleValue();
            if(HRStringUtils.isEmpty(name)){
                name = dy.getString("name");
            }
            HashMap<String,HashSet<Long>> resultMap = Maps.newHashMapWithExpectedSize(16);
            HashSet<Long> contempIdSet = Sets.newHashSetWithExpectedSize(16);
            for (DynamicObject keyMapping : keyMappings) {
                DynamicObjectCollection dynamicObjectCollection = keyMapping.getDynamicObjectCollection("entryentity");
                long contempId = keyMapping.getLong("contempid");
                for (DynamicObject entryRow : dynamicObjectCollection) {
                    DynamicObject variable = entryRow.getDynamicObject("variableid");
                    // Entries with no variable are skipped before the primary key is read.
                    if(variable == null){
                        continue;
                    }
                    long variableId = (long) entryRow.getDynamicObject("variableid").getPkValue();
                    if(variableId == pkValue){
                        contempIdSet.add(contempId);
                        // One matching entry is enough to record this mapping's template id, so
                        // the rest of its entries are skipped.
                        break;
                    }
                }

            }
            if(!CollectionUtils.isEmpty(contempIdSet)){
                resultMap.put(name,contempIdSet);
                resultList.add(resultMap);
                // The collected template ids are matched against vid in the deleteParam form. Each
                // name is wrapped in quotes and the names are joined with "、" in the message.
                DynamicObject[] contempSet = serviceHelper.query("vid,name", new QFilter[]{new QFilter("vid", "in", contempIdSet)});
                ArrayList<String> tempNameList = Lists.newArrayListWithCapacity(16);
                for (DynamicObject dynamicObject : contempSet) {
                    String tempName = dynamicObject.getLocaleString("name").getLocaleValue();
                    tempNameList.add("”"+tempName+"”");
                }
                if(!CollectionUtils.isEmpty(resultList)){
                    String join = String.join("、", tempNameList);
                    this.addErrorMessage(extendedDataEntity, String.format(Locale.ROOT,ResManager.loadKDString("%1$s：删除失败，已被合同模板%2$s设置了取值关系。", "TplVariableConfigValidator_5", "hrmp-hrcs-opplugin"), name,join));
                }
            }

        }

    }
}
