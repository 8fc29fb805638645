/*
 * Validates function configuration records before "save", "onlinetestfunc" and "delete". On save
 * or online test, each record goes through three checks in turn: XSS scanning of header and
 * parameter fields, then checks on the function body, then a uniqueness check on the definition
 * name. These checks report errors on their own, so one record can collect several messages. The
 * body check reads the first line as the method header and each later line as body text. If those
 * checks pass, it compiles the body against an import set built from the parameter types, the
 * return type, custom imports and the default formula imports. On delete, it refuses to remove a
 * function that current-version formulas in any formula template child entity still reference.
 */
package kd.hr.hrcs.opplugin.validator.function;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.formula.cal.FormulaAnalysis;
import kd.hr.hbp.business.service.formula.cal.template.FormulaParse;
import kd.hr.hbp.business.service.formula.utils.FormulaUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.XSSCheckUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.hrcs.common.constants.function.FunctionConstants;
import kd.hr.hrcs.common.util.CodeUtils;
import kd.hr.hrcs.common.util.function.FunctionCodeCheckUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 功能描述：函数配置操作校验器
 *
 */
public class FunctionValidator extends HRDataBaseValidator implements FunctionConstants {
    private final static Log LOGGER = LogFactory.getLog(FunctionValidator.class);

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void validate() {
        super.validate();
        String operateKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if ("save".equals(operateKey) || "onlinetestfunc".equals(operateKey)) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                checkXSSValidate(dataEntity);
                checkFuncExp(dataEntity);
                checkFunKey(dataEntity);
            }
        } else if ("delete".equals(operateKey)) {
            // The child entity helpers are looked up once and shared by every record in the batch.
            List<HRBaseServiceHelper> childHelpers = FormulaUtils.getFormulaTplAllChildMetaServiceHelper();

            for (ExtendedDataEntity dataEntity : dataEntities) {
                checkFunctionQuote(dataEntity, childHelpers);
            }
        }
    }

    /**
     * 校验定义值不能重复
     */
    @ExcludeFromJacocoGeneratedReport
    private void checkFunKey(ExtendedDataEntity dataEntity) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrcs_function");
        DynamicObject data = dataEntity.getDataEntity();
        // Every stored function with the same definition value is fetched. The current record
        // itself appears among them once it has been saved.
        QFilter funKey = new QFilter("define", "=", data.getString("define"));
        DynamicObject[] funcs = hrBaseServiceHelper.query("id", new QFilter[]{funKey});
        if (funcs == null || funcs.length == 0) {
            return;
        }
        // The check passes only if every match is the record being validated. For a new record,
        // any match has a different id, so it fails.
        boolean checkResult = Arrays.stream(funcs)
            .allMatch(fun -> fun.getString("id").equalsIgnoreCase(data.getString("id")));
        if (!checkResult) {
            addErrorMessage(dataEntity, ResManager.loadKDString("函数定义值重复，请修改后重试。",
                "FunctionSaveValidator_18", "hrmp-hrcs-opplugin"));
        }

    }

    /**
     * 校验函数体信息
     */
    @ExcludeFromJacocoGeneratedReport
    private void checkFuncExp(ExtendedDataEntity dataEntity) {
        DynamicObject data = dataEntity.getDataEntity();
        DynamicObjectCollection params = data.getDynamicObjectCollection("params");
        String number = data.getString("number");
        // These field checks stop at the first failure, so the body is only parsed once the
        // number, name and definition are well formed.
        if (HRStringUtils.isContainJavaVariableForbidChar(number)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("编码不能包含特殊字符、空格。",
                "FunctionSaveValidator_0", "hrmp-hrcs-opplugin"));
            return;
        }
        String name = data.getString("name");
        if (HRStringUtils.isContainSpecialChar(name)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("名称中不能包含特殊字符或空格。",
                "FunctionSaveValidator_19", "hrmp-hrcs-opplugin"));
            return;
        }
        String define = data.getString("define");
        if (!HRStringUtils.isEnglishChar(define)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("函数定义只能维护英文字符。",
                "FunctionSaveValidator_1", "hrmp-hrcs-opplugin"));
            return;
        }

        String funcExp = data.getString("funcexp");
        if (HRStringUtils.isEmpty(funcExp)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("请完善函数体。",
                "FunctionSaveValidator_2", "hrmp-hrcs-opplugin"));
            return;
        }

        String[] expArray = funcExp.split("\n");
        boolean isHasReturn = false;
        for (int i = 0; i < expArray.length; i++) {
            if (HRStringUtils.isEmpty(expArray[i])) {
                continue;
            }
            if (i == 0) { //第一行需要做特殊处理
                // A header error is recorded without leaving the loop, so the later lines are
                // still checked.
                checkFuncHead(dataEntity, expArray[i], params);

            } else {
                if (FunctionCodeCheckUtils.checkDBKey(expArray[i])) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("函数体不能维护query、drop和delete等关键字。",
                        "FunctionSaveValidator_3", "hrmp-hrcs-opplugin"));
                    return;
                }

                if (FunctionCodeCheckUtils.checkJavaKeyMethod(expArray[i])) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("函数体不能维护关键方法System.exit。",
                        "FunctionSaveValidator_20", "hrmp-hrcs-opplugin"));
                    return;
                }

                if (FunctionCodeCheckUtils.checkIsLinuxExecProcess(expArray[i])) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("函数体不能维护执行脚本相关的关键词。",
                        "FunctionSaveValidator_21", "hrmp-hrcs-opplugin"));
                    return;
                }

                //第一行之后不能再出现public
                if (expArray[i].contains("public")) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("函数体只能存在一个函数。",
                        "FunctionSaveValidator_4", "hrmp-hrcs-opplugin"));
                    return;
                }

                // A plain substring test is used, so any line containing "return" counts.
                if (expArray[i].contains("return")) {
                    isHasReturn = true;
                }

                //最后一行，需要配置大括号
                if (i == expArray.length - 1) {
                    if (!expArray[i].endsWith("}")) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("函数体维护错误，必须以“}”结尾。",
                            "FunctionSaveValidator_5", "hrmp-hrcs-opplugin"));
                        return;
                    }
                }
            }
        }

        //需要验证函数体是否正确
        if (!isHasReturn) {//缺少有效返回值
            addErrorMessage(dataEntity, ResManager.loadKDString("函数体内缺少返回值。",
                "FunctionSaveValidator_6", "hrmp-hrcs-opplugin"));
            return;
        }

        try {
            // This step runs only after every text check has passed. It compiles the body as a
            // method against FormulaParse with the gathered imports.
            CodeUtils.checkJavaFunctionCode(FormulaParse.class, funcExp, getImportPackageSet(dataEntity));
        } catch (Exception e) {
            if (e instanceof KDBizException) {
                ErrorCode errorCode = ((KDBizException) e).getErrorCode();
                // A KDBizException whose error code is CLASS_FIND_IN_IMPORT is passed over without
                // an error. Any other exception's message becomes the record's error.
                if (errorCode != null && "CLASS_FIND_IN_IMPORT".equals(errorCode.getCode())) {
                    return;
                }
            }
            addErrorMessage(dataEntity, e.getMessage());
        }

    }

    /**
     * 校验函数体头部信息
     */
    @ExcludeFromJacocoGeneratedReport
    private void checkFuncHead(ExtendedDataEntity dataEntity, String firstLine, DynamicObjectCollection entryList) {
        if (!firstLine.startsWith("public")) {
            addErrorMessage(dataEntity, ResManager.loadKDString("函数体应该以public开始。",
                "FunctionSaveValidator_7", "hrmp-hrcs-opplugin"));
            return;
        }
        if (firstLine.indexOf('(') < 0 || firstLine.indexOf(')') < 0) {
            addErrorMessage(dataEntity, ResManager.loadKDString("函数体第一行缺少括号。",
                "FunctionSaveValidator_8", "hrmp-hrcs-opplugin"));
            return;
        }
        // 截取 public 之后、左括号之前的返回类型和函数名
        String head = firstLine.substring(6, firstLine.indexOf('(')).trim();
        String[] headArray = head.split("\\s+");
        // Exactly two tokens are expected. An added modifier such as "static" gives three tokens
        // and fails here.
        if (headArray.length != 2) {
            addErrorMessage(dataEntity, ResManager.loadKDString("函数体不正确", "FunctionSaveValidator_9",
                "hrmp-hrcs-opplugin"));
            return;
        }

        DynamicObject data = dataEntity.getDataEntity();
        String funcDefine = data.getString("define");
        String funcDataType = data.getString("funcdatatype");
        // DateTime in the header field is compared as the Java type name Date. The parameter types
        // are mapped the same way in checkParam.
        if ("DateTime".equalsIgnoreCase(funcDataType)) {
            funcDataType = "Date";
        }
        if (!HRStringUtils.equals(funcDataType, headArray[0].trim())) {
            addErrorMessage(dataEntity, ResManager.loadKDString("函数体中返回值类型与单据头中维护的不一致。",
                "FunctionSaveValidator_10", "hrmp-hrcs-opplugin"));
            return;
        }
        if (!HRStringUtils.equals(funcDefine.trim(), headArray[1].trim())) {
            addErrorMessage(dataEntity, ResManager.loadKDString("函数体中函数定义名与单据头中维护的不一致。",
                "FunctionSaveValidator_11", "hrmp-hrcs-opplugin"));
            return;
        }
        //此处判断第一行中的参数个数
        checkParam(dataEntity, entryList, firstLine);
    }

    /**
     * 校验函数体头部信息中的参数个数及类型
     */
    @ExcludeFromJacocoGeneratedReport
    private void checkParam(ExtendedDataEntity dataEntity, DynamicObjectCollection params, String firstLine) {
        // The text between the first "(" and the first ")". An empty list matches only when the
        // parameter entry is empty too.
        String param = firstLine.substring(firstLine.indexOf('(') + 1, firstLine.indexOf(')'));
        if (param.length() == 0 && params.size() == 0) {
            return;
        }
        // Splitting an empty string by "," gives one empty element. So an empty header against one
        // entry row reaches getParamType, which returns null and yields an error for parameter 1.
        String[] paramArray = param.split(",");
        if (paramArray.length != params.size()) {
            addErrorMessage(dataEntity, ResManager.loadKDString("函数体中参数个数与参数列表中的不一致。",
                "FunctionSaveValidator_12", "hrmp-hrcs-opplugin"));
            return;
        }

        int seq = 0;
        String paramDataType = null;
        String paramType = null;
        // Parameter rows are matched to header parameters by position. For "BigDecimal a, String
        // b", row 1 must have type BigDecimal and row 2 must have String.
        for (DynamicObject paramData : params) {
            paramDataType = paramData.getString("paramdatatype");
            paramType = getParamType(paramArray[seq].trim());
            if (paramType == null) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("函数体中第%s个参数维护不正确。",
                    "FunctionSaveValidator_13", "hrmp-hrcs-opplugin"), seq + 1));
                return;
            }
            if ("DateTime".equalsIgnoreCase(paramDataType)) {
                paramDataType = "Date";
            }
            if (!HRStringUtils.equals(paramDataType, paramType)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("函数体中第%s个参数类型与参数列表中的不一致。",
                    "FunctionSaveValidator_14", "hrmp-hrcs-opplugin"), seq + 1));
                return;
            }
            seq++;
        }
    }


    /**
     * 获得参数的类型
     */
    @ExcludeFromJacocoGeneratedReport
    private String getParamType(String param) {
        if (HRStringUtils.isEmpty(param)) {
            return null;
        }
        // Splits on a single space and expects "type name". Generic types with spaces or extra
        // spaces between type and name give more than two parts and return null.
        String[] array = param.trim().split(" ");
        if (array.length != 2) {
            return null;
        }
        return array[0].trim();
    }

    /**
     * 构建动态编译类的引用路径
     */
    @ExcludeFromJacocoGeneratedReport
    private Set<String> getImportPackageSet(ExtendedDataEntity dataEntity) {
        DynamicObject data = dataEntity.getDataEntity();
        // A set, so a type used by several parameters and the return value is imported only once.
        Set<String> importCodes = new HashSet<>();
        DynamicObjectCollection parameterList = data.getDynamicObjectCollection("params");
        // 参数入参的实体引用
        if (parameterList != null && parameterList.size() > 0) {
            for (DynamicObject parameter : parameterList) {
                String parameterType = parameter.getString("paramdatatype");
                // A type yields an import only when CodeUtils returns one for it. Types that need
                // no import add nothing.
                CodeUtils.getImportCodeByClassType(parameterType).ifPresent(importCodes::add);
            }
        }
        CodeUtils.getImportCodeByClassType(data.getString("funcdatatype")).ifPresent(importCodes::add);
        // 自定义的jar引用
        DynamicObjectCollection custImportJarCodes = data.getDynamicObjectCollection("importentry");
        if (custImportJarCodes != null && custImportJarCodes.size() > 0) {
            for (DynamicObject custImport : custImportJarCodes) {
                String importJarCode = custImport.getString("importcode");
                if (HRStringUtils.isNotEmpty(importJarCode)) {
                    importCodes.add(importJarCode.trim());
                }
            }
        }
        // 公式的默认引用
        importCodes.addAll(FormulaAnalysis.getFormulaImportPackage());
        return importCodes;
    }

    /**
     * 校验函数引用
     */
    @ExcludeFromJacocoGeneratedReport
    private void checkFunctionQuote(ExtendedDataEntity dataEntity, List<HRBaseServiceHelper> helpers) {
        DynamicObject data = dataEntity.getDataEntity();
        String uniqueCode = data.getString("uniquecode");

        if (HRStringUtils.isEmpty(uniqueCode) || CollectionUtils.isEmpty(helpers)) {
            return;
        }

        //当前引用了该函数的公式集合
        QFilter dependentfuncFilter = new QFilter("dependentfunc", "like", "%" + uniqueCode + ",%");
        QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter[] queryFilter = {dependentfuncFilter, currentVersionFilter};

        DynamicObject[] formulaNames;
        for (HRBaseServiceHelper helper : helpers) {
            try {
                formulaNames = helper.queryOriginalArray("id,name", queryFilter);
            } catch (Exception e) {
                LOGGER.error("query_formula_obj_error:", e);
                continue;
            }
            // Stops at the first entity with references. The error names that entity's display
            // name and its distinct formula names joined by commas, for example "f1,f2".
            if (Objects.nonNull(formulaNames) && formulaNames.length > 0) {
                List<String> names = Stream.of(formulaNames).map(dy -> dy.getString("name")).distinct().collect(Collectors.toList());
                DynamicObjectType type = EntityMetadataCache.getDataEntityType(helper.getEntityName());
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("该函数在“%1$s”中被公式%2$s引用，不允许删除。",
                    "FunctionSaveValidator_15", "hrmp-hrcs-opplugin"), type.getDisplayName().getLocaleValue(), StringUtils.join(names, ",")));
                return;
            }
        }

    }

    /**
     * 校验xss的信息
     */
    @ExcludeFromJacocoGeneratedReport
    private void checkXSSValidate(ExtendedDataEntity dataEntity) {
        DynamicObject data = dataEntity.getDataEntity();

        // Header fields listed in XSS_CHECK_FIELDS, from FunctionConstants, are checked first. The
        // first hit ends the whole check, so each record gets at most one XSS error.
        for (String field : XSS_CHECK_FIELDS) {
            IDataEntityProperty property = data.getDataEntityType().getProperties().get(field);
            String fieldValue = data.getString(property);
            if (XSSCheckUtils.checkXSS(fieldValue)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("[%1$s]字段存在非法XSS攻击文本请修改",
                    "FunctionSaveValidator_16", "hrmp-hrcs-opplugin"), property.getDisplayName().getLocaleValue()));
                return;
            }
        }

        // Each parameter-entry field name is checked across every parameter row. The reported row
        // number is 1-based, so index 0 is shown as row 1.
        for (String field : XSS_CHECK_ENTITY_FIELDS) {
            DynamicObjectCollection params = data.getDynamicObjectCollection("params");
            for (int index = 0; index < params.size(); index++) {
                DynamicObject param = params.get(index);
                IDataEntityProperty property = param.getDataEntityType().getProperties().get(field);
                String fieldValue = param.getString(property);
                if (XSSCheckUtils.checkXSS(fieldValue)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("参数第[%1$s]行的[%2$s]字段存在非法XSS攻击文本请修改",
                        "FunctionSaveValidator_17", "hrmp-hrcs-opplugin"), index + 1, property.getDisplayName().getLocaleValue()));
                    return;
                }
            }
        }
    }

}
