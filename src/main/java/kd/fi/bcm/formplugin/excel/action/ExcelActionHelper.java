/*
 * Builds the inputs that the Excel actions need. buildCrossInfo can render the report first, then
 * walks the first sheet and turns the members of each multidimensional data cell into a
 * "Dim!member;..." key. Relative periods and years in those keys are resolved through the
 * supplier. The open and save rule entry points read number and id maps of the common dimensions
 * from the request. They replace EC/DC currency codes with the currency returned for the entity,
 * year and period, and pass the result to BizRuleExecStarter. Templates are read from the app
 * cache by id, and on a miss they are loaded and then cached.
 */
package kd.fi.bcm.formplugin.excel.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.spread.domain.view.Book;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.FreeStyleTemplateFinalBuilder;
import kd.fi.bcm.spread.model.IDimMember;

public class ExcelActionHelper {

    private ExcelActionHelper() {
    }

    /**
     * Returns one map per data cell, with row "r", column "c" and key "v". The keys builder is
     * reused for every cell, so each value is copied out with toString before the next cell
     * overwrites it.
     */
    public static List<Map<String, Object>> buildCrossInfo(SpreadManager sm, TemplateModel templateModel,
                                                           IRelaMembSupplier<String, String> periodSupplier, boolean noReport) {
        // The report is built into sm before getBook is called, so the cells walked below are the
        // newly built ones.
        if (noReport) {
            //未生成过报表的先生成
            FreeStyleTemplateFinalBuilder templateBuilder = new FreeStyleTemplateFinalBuilder(sm, templateModel);
            templateBuilder.doBuildReport(false, false);
        }

        List<Map<String, Object>> setSets = new ArrayList<>();
        StringBuilder keys = new StringBuilder();
        Book book = sm.getBook();
        // 只取第一个页签的交叉信息
        book.getSheet(0).iteratorCells(cell -> {
            // Cells outside the multidimensional data domain produce no entry. For example, a data
            // cell at row 3, column 2 whose period member CurrentPeriod resolves to P1 yields
            // {r:3, c:2, v:"...;<period dim>!P1"}.
            if (cell.isMdDataDomain()) {
                packDimKeyByMember(cell.getMemberFromUserObject(), keys, periodSupplier);
                Map<String, Object> map = new HashMap<>();
                map.put("r", cell.getRow());
                map.put("c", cell.getCol());
                map.put("v", keys.toString());
                setSets.add(map);
            }
        });

        return setSets;
    }

    /**
     * The save variant does not use the spreadsheet; the process comes only from processId in
     * commonParam.
     */
    public static void execBizRuleWhenSave(Object templateId, String modelNum, ApplicationTypeEnum app, Map<String, Object> commonParam) {
        BizRuleExecParam param = getBizRuleExecParamSave(modelNum,commonParam);
        BizRuleExecStarter.execBizRuleWhenSave(templateId, param, app);
    }

    /**
     * The open variant takes the process and the audit trail from the spreadsheet filter of SM.
     */
    public static void execBizRuleWhenOpen(Object templateId, SpreadManager SM, String modelNum, ApplicationTypeEnum app, Map<String, Object> commonParam) {
        BizRuleExecParam param = getBizRuleExecParam(SM, modelNum, commonParam);
        BizRuleExecStarter.execBizRuleWhenOpen(templateId, param, app);
    }

    /**
     * 构造业务规则参数（打开时）
     */
    private static BizRuleExecParam getBizRuleExecParam(SpreadManager SM, String modelNum, Map<String, Object> param) {
        // Both maps are built from the same request: one holds each dimension's number and the
        // other its id.
        Map<DimTypesEnum, Object> map = getCurrentReportCommonParam("number", param);
        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id", param);
        // currencyId stays 0 unless the EC/DC code is resolved below, so for any other currency
        // the pair is added with id 0 and the number from the request.
        Long currencyId = 0L;
        Long orgId = (Long) idMap.get(DimTypesEnum.ENTITY);
        Long periodId = (Long) idMap.get(DimTypesEnum.PERIOD);
        // yearNumber and currencyNumber must be present, because a missing value makes toString
        // throw NullPointerException.
        String yearNum = map.get(DimTypesEnum.YEAR).toString();
        String currency = param.get("currencyNumber").toString();
        // The EC or DC code is replaced by the number and id of the currency returned for orgId,
        // yearNum and periodId.
        if (CurrencyEnum.EC.getNumber().equals(currency) || CurrencyEnum.DC.getNumber().equals(currency)) {
            DynamicObject currencyDynaObj = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId, yearNum, periodId);
            map.put(DimTypesEnum.CURRENCY, currencyDynaObj.getString("number"));
            idMap.put(DimTypesEnum.CURRENCY, currencyDynaObj.getLong("id"));
            currency = currencyDynaObj.getString("number");
            currencyId = currencyDynaObj.getLong("id");
        }
        BizRuleExecParam p = new BizRuleExecParam(modelNum);
        setBizCommonParam(p, DimTypesEnum.ENTITY, map, idMap);
        setBizCommonParam(p, DimTypesEnum.YEAR, map, idMap);
        setBizCommonParam(p, DimTypesEnum.PERIOD, map, idMap);
        setBizCommonParam(p, DimTypesEnum.SCENARIO, map, idMap);
        if (currency != null) {
            p.addCommonParamPair(DimTypesEnum.CURRENCY.getNumber(), currencyId, currency);
        }
        String process = null;
        String audittrial = null;
        // Without a filter on SM, neither the process nor the audit trail is added.
        if (SM.getFilter() != null) {
            process = SpreadMemUtil.getMemFromFilter(SM, DimTypesEnum.PROCESS.getNumber());
            if (StringUtils.isNotEmpty(process)) {
                // Only the process number is in the filter, so its id is looked up among the
                // model's process members.
                p.addCommonParamPair(DimTypesEnum.PROCESS.getNumber(), MemberReader.findProcessMemberByNum(modelNum, process).getId(),
                        process);
            }
            // The audit trail is added only when the model has that dimension. It goes in as an
            // external parameter array, not as a common pair.
            if (MemberReader.isExistAuditTrailDimension(modelNum)) {
                audittrial = SpreadMemUtil.getMemFromFilter(SM, DimTypesEnum.AUDITTRIAL.getNumber());
                if (StringUtils.isNotEmpty(audittrial)) {
                    p.addExternalCommParams(DimTypesEnum.AUDITTRIAL.getNumber(), new String[] {audittrial});
                }
            }
        }
        return p;
    }
    /**
     * 构造业务规则参数（保存时）
     */
    private static BizRuleExecParam getBizRuleExecParamSave(String modelNum, Map<String, Object> param) {
        Map<DimTypesEnum, Object> map = getCurrentReportCommonParam("number", param);
        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id", param);
        // Here the currency may be null when currencyNumber is absent; in that case no currency
        // pair is added below.
        Object currency = map.get(DimTypesEnum.CURRENCY);
        Long currencyId=0L;
        Long orgId = (Long) idMap.get(DimTypesEnum.ENTITY);
        Long periodId = (Long) idMap.get(DimTypesEnum.PERIOD);
        String yearNum = map.get(DimTypesEnum.YEAR).toString();
        if (CurrencyEnum.EC.getNumber().equals(currency) || CurrencyEnum.DC.getNumber().equals(currency)) {
            DynamicObject currencyDynaObj = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId, yearNum, periodId);
            map.put(DimTypesEnum.CURRENCY, currencyDynaObj.getString("number"));
            idMap.put(DimTypesEnum.CURRENCY, currencyDynaObj.getLong("id"));
            currency = currencyDynaObj.getString("number");
            currencyId=currencyDynaObj.getLong("id");
        }
        BizRuleExecParam p = new BizRuleExecParam(modelNum);
        setBizCommonParam(p, DimTypesEnum.ENTITY, map, idMap);
        setBizCommonParam(p, DimTypesEnum.YEAR, map, idMap);
        setBizCommonParam(p, DimTypesEnum.PERIOD, map, idMap);
        setBizCommonParam(p, DimTypesEnum.SCENARIO, map, idMap);
        if (currency != null) {
            p.addCommonParamPair(DimTypesEnum.CURRENCY.getNumber(), currencyId, (String) currency);
        }
        // The process number is looked up from the id, which is the reverse of the open variant.
        if (null != param.get("processId")) {
            Long processId = LongUtil.toLong(param.get("processId"));
            p.addCommonParamPair(DimTypesEnum.PROCESS.getNumber(), processId, MemberReader.findProcessMemberById(modelNum, processId).getNumber());
        }
        return p;
    }

    /**
     * getCurrentReportCommonParam puts every dimension key even when its value is null, so
     * containsKey is true for every dimension it fills. Missing request values are therefore added
     * as null pairs, and non-Long ids or non-String numbers fail the casts.
     */
    private static void setBizCommonParam(BizRuleExecParam p, DimTypesEnum dimType, Map<DimTypesEnum, Object> numMap, Map<DimTypesEnum, Object> idMap) {
        if (numMap.containsKey(dimType)) {
            p.addCommonParamPair(dimType.getNumber(), (Long) idMap.get(dimType), (String) numMap.get(dimType));
        }
    }

    /**
     * filtField selects "number" or "id"; any other value returns an empty map. The request keys
     * are read exactly as written.
     */
    private static Map<DimTypesEnum, Object> getCurrentReportCommonParam(String filtField, Map<String, Object> param) {
        Map<DimTypesEnum, Object> commonParam = new HashMap<>();
        if ("number".equals(filtField)) {
            // 各公共维度的编码
            commonParam.put(DimTypesEnum.SCENARIO, param.get("scenarioNmber"));
            commonParam.put(DimTypesEnum.YEAR, param.get("yearNumber"));
            commonParam.put(DimTypesEnum.PERIOD, param.get("periodNumber"));
            commonParam.put(DimTypesEnum.CURRENCY, param.get("currencyNumber"));
            commonParam.put(DimTypesEnum.ENTITY, param.get("entityNumber"));
        } else if ("id".equals(filtField)) {
            // 各公共维度的ID
            commonParam.put(DimTypesEnum.SCENARIO, param.get("scenarioId"));
            commonParam.put(DimTypesEnum.YEAR, param.get("yearId"));
            commonParam.put(DimTypesEnum.PERIOD, param.get("periodId"));
            commonParam.put(DimTypesEnum.CURRENCY, param.get("currencyId"));
            commonParam.put(DimTypesEnum.ENTITY, param.get("entityId"));
        }
        return commonParam;
    }

    /**
     * <pre/>
     * 将报告模型解析后的维度成员组合成 = Dim0!m0;DimN!mn 形式的键值，写入 keys
     * <pre/>
     */
    private static void packDimKeyByMember(List<IDimMember> members, StringBuilder keys,
                                           IRelaMembSupplier<String, String> periodSupplier) {
        // Clearing is needed because the caller reuses one builder for every cell.
        keys.setLength(0);
        members.forEach(e -> {
            String dim = e.getDimension().getNumber();
            String member = e.getNumber();

            // 对时间维度中当期、上期进行处理
            if (PresetConstant.PERIOD_DIM.equals(dim) && ("CurrentPeriod".equals(member) || "LastPeriod".equals(member))) {
                String changePeriod = periodSupplier.access(member);
                member = changePeriod.isEmpty() ? member : changePeriod;
            } else if (PresetConstant.FY_DIM.equals(dim) && ("CurrentYear".equals(member) || "LastYear".equals(member))) {
                String changeYear = periodSupplier.access(member);
                member = changeYear.isEmpty() ? member : changeYear;
            }

            keys.append(dim).append('!').append(member).append(';');
        });
        // This removes the trailing ';'. members must not be empty, or the index -1 throws.
        keys.deleteCharAt(keys.length() - 1);
    }

    /**
     * 从缓存获取Template
     *
     * @param templateid
     * @return
     */
    public static TemplateModel getTemplateModelById(Long templateid) {
        // The cache key is the template id as a string. A null or empty entry counts as a miss.
        String templateSerial = (String) AppCacheServiceHelper.get(templateid.toString(), String.class);
        TemplateModel template = new TemplateModel();
        if (StringUtils.isEmpty(templateSerial)) {
            // On a miss, the bcm_templateentity record is loaded and the serialized model is
            // stored for the next call.
            DynamicObject templateDy = BusinessDataServiceHelper.loadSingle(templateid, "bcm_templateentity");
            template.loadDynaObj2Model(templateDy);
            // 写入缓存
            AppCacheServiceHelper.put(templateid.toString(), ObjectSerialUtil.toByteSerialized(template));
        } else {
            // 从缓存读取模板信息
            template = (TemplateModel) ObjectSerialUtil.deSerializedBytes(templateSerial);
        }
        return template;
    }
}
