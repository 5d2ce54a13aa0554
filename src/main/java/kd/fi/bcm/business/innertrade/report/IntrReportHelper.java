/*
 * Supports intercompany working papers. It formats member display text, resolves dimension info
 * for template fields and reads and writes the report record in bcm_intrreportentity, which is
 * keyed by model, template, entity, scenario, year, period and currency. saveReport is the write
 * path: it finds or creates that record, stores the spread JSON and spread model, then calls
 * writeIntrData, which deletes the detail rows matched by QueryIntrDataHelper.getDataFilter and
 * inserts one row per table row. getAndInitDimInfo caches its result on the field, so detail
 * columns and dimension lookups depend on it running first.
 */
package kd.fi.bcm.business.innertrade.report;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.innertrade.IntrDimDisplayModeEnum;

/**
 * 内部交易报表帮助类
 */
public class IntrReportHelper {

    private IntrReportHelper() {
    }

    /**
     * 维度成员按显示方式显示：编码、名称、或 "编码 名称"
     */
    /** mode 为显示方式的值(IntrDimDisplayModeEnum.value) */
    public static String getDisplayName(String number, String name, String mode) {
        // If the resolved mode is neither NUMBER nor NUMBERANDNAME, including null, the overload
        // below returns the name.
        return getDisplayName(number, name, IntrDimDisplayModeEnum.getEnumByValue(mode));
    }

    public static String getDisplayName(String number, String name, IntrDimDisplayModeEnum mode) {
        if (mode == IntrDimDisplayModeEnum.NUMBER) {
            return number;
        }
        if (mode == IntrDimDisplayModeEnum.NUMBERANDNAME) {
            // For example, number "1001" and name "Head office" give "1001 Head office".
            return number + " " + name;
        }
        return name;
    }

    /**
     * 拓展维模型(编码)所属的拓展维分组编码；模型不存在时为 null
     */
    public static String getGroupNumByModelNum(Long modelId, String extModelNum) {
        DynamicObject extModel = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,extendsgroup.number",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", extModelNum)});
        // The extension group number comes from the first matching extension model of this model.
        // A missing model gives null.
        return extModel == null ? null : extModel.getString("extendsgroup.number");
    }

    private static final String REPORT_ENTITY = "bcm_intrreportentity";

    /**
     * 维度字段的维度信息（维度 id、编码、成员实体），同时记到字段上（显示为 F7，明细列为维度编码的小写）：
     * 卖方组织为 Entity 维，买方组织为 InternalCompany 维，其他维度字段的 id 为维度 id
     */
    public static kd.fi.bcm.common.Tuple<Long, String, String> getAndInitDimInfo(long modelId, kd.fi.bcm.business.innertrade.model.IntrField field) {
        // The result is cached on the field after the first call, so later calls for the same
        // field object run no query.
        if (field.getDimInfo() != null) {
            return field.getDimInfo();
        }
        QFilter filter = new QFilter("model", "=", modelId);
        // The seller and buyer org fields are matched by the preset Entity and InternalCompany
        // dimension numbers in the model. Every other field is matched using its own id as the
        // dimension id.
        if (kd.fi.bcm.common.IntrConstant.FIELD_ORG_NUMBER.equals(field.getNumber())) {
            filter.and("number", "=", kd.fi.bcm.common.PresetConstant.ENTITY_DIM);
        } else if (kd.fi.bcm.common.IntrConstant.FIELD_IC_NUMBER.equals(field.getNumber())) {
            filter.and("number", "=", kd.fi.bcm.common.PresetConstant.INTERNALCOMPANY_DIM);
        } else {
            filter.and("id", "=", field.getId());
        }
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id,number,membermodel", new QFilter[]{filter});
        // When no dimension is found, the tuple still carries the field number, with id 0 and no
        // member entity, and it is cached like a real match.
        kd.fi.bcm.common.Tuple<Long, String, String> dimInfo = dim == null ? kd.fi.bcm.common.Tuple.create(0L, field.getNumber(), null)
                : kd.fi.bcm.common.Tuple.create(dim.getLong("id"), dim.getString("number"), dim.getString("membermodel"));
        field.setDimInfo(dimInfo);
        // This runs on both branches, so a field with no matching dimension still becomes an F7
        // field.
        field.setShowType("F7");
        // An already bound column is kept. Otherwise a field numbered "Entity", for example, binds
        // to column "entity".
        if (field.getBoundField() == null) {
            field.setBoundField(field.getNumber().toLowerCase());
        }
        return dimInfo;
    }

    private static QFilter[] reportFilter(Long modelId, Long templateId, Long entityId, Long scenarioId, Long yearId, Long periodId, Long currencyId) {
        // All seven conditions are ANDed. The full loader and the light loader share these
        // conditions, so both address the same record.
        return new QFilter[]{new QFilter("model", "=", modelId), new QFilter("template", "=", templateId), new QFilter("entity", "=", entityId),
                new QFilter("scenario", "=", scenarioId), new QFilter("year", "=", yearId), new QFilter("period", "=", periodId),
                new QFilter("currency", "=", currencyId)};
    }

    /** 底稿（可改后保存），没有时为 null */
    public static DynamicObject getReportInfo(Long modelId, Long templateId, Long entityId, Long scenarioId, Long yearId, Long periodId, Long currencyId) {
        // Loads a writable entity that callers can change and save, unlike the read-only query in
        // getReportBaseInfo.
        return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(REPORT_ENTITY,
                "id,model,template,papertemplate,entity,scenario,year,period,currency,reportstatus,gentype,spreadjson,data,createtime,modifier,modifytime",
                reportFilter(modelId, templateId, entityId, scenarioId, yearId, periodId, currencyId));
    }

    /** 底稿的 id 与编制状态，没有时为 null */
    public static DynamicObject getReportBaseInfo(Long modelId, Long templateId, Long entityId, Long scenarioId, Long yearId, Long periodId, Long currencyId) {
        return QueryServiceHelper.queryOne(REPORT_ENTITY, "id,reportstatus", reportFilter(modelId, templateId, entityId, scenarioId, yearId, periodId, currencyId));
    }

    /** 清掉底稿的表格，下次打开时按模板重建并重读数据 */
    public static void clearSpread(Long modelId, Long templateId, Long entityId, Long scenarioId, Long yearId, Long periodId, Long currencyId) {
        DynamicObject report = getReportInfo(modelId, templateId, entityId, scenarioId, yearId, periodId, currencyId);
        if (report != null) {
            // The spread JSON and the spread model are cleared together. Status and detail rows
            // are left as they are, unlike in resetTable.
            report.set("spreadjson", null);
            report.set("data", null);
            kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{report});
        }
    }

    /** 改底稿的编制状态及生成方式，记下修改人、修改时间 */
    public static void updateStatus(long userId, Long reportId, String status, String genType) {
        // A null id, or an id whose record no longer exists, is silently ignored.
        if (reportId == null) {
            return;
        }
        DynamicObject report = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(reportId, REPORT_ENTITY);
        if (report == null) {
            return;
        }
        report.set("reportstatus", status);
        report.set("gentype", genType);
        report.set("modifier", userId);
        report.set("modifytime", new java.util.Date());
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{report});
    }

    /** 确定一行数据的字段：唯一性校验的字段，没有时为维度字段；合并底稿（cslType "1"）与其他底稿（"0"）取法相同 */
    public static java.util.List<kd.fi.bcm.business.innertrade.model.IntrField> getUniqueFields(java.util.List<kd.fi.bcm.business.innertrade.model.IntrField> fields, String cslType) {
        java.util.List<kd.fi.bcm.business.innertrade.model.IntrField> unique = new java.util.ArrayList<>(8);
        for (kd.fi.bcm.business.innertrade.model.IntrField field : fields) {
            // Fields marked unique take priority, and the dimension fallback runs only when none
            // is marked. For example, A(unique) with B(dim) gives [A], while A(dim) with B(dim)
            // gives [A, B].
            if (field.isUnique()) {
                unique.add(field);
            }
        }
        if (unique.isEmpty()) {
            for (kd.fi.bcm.business.innertrade.model.IntrField field : fields) {
                // Only fields whose dimension info was already filled, for example by
                // getAndInitDimInfo, are picked up here.
                if (field.getDimInfo() != null) {
                    unique.add(field);
                }
            }
        }
        return unique;
    }

    /** 币种成员（id、number、name） */
    public static DynamicObject getCurrencyDyn(Long modelId, Long currencyId) {
        // Matched by id alone. The result is null when the id is not found.
        return QueryServiceHelper.queryOne("bcm_currencymembertree", "id,number,name", new QFilter[]{new QFilter("id", "=", currencyId)});
    }

    /** 实际币种：DC、EC 为组织的本位币，其他为自身（id、编码） */
    public static kd.fi.bcm.common.Pair<Long, String> getRealCurrencyId(Long modelId, Long entityId, Long currencyId) {
        DynamicObject currency = getCurrencyDyn(modelId, currencyId);
        String number = currency == null ? null : currency.getString("number");
        // Only the numbers DC and EC are replaced by the entity's own currency. Any other number,
        // or a missing currency (null number), returns the given id with its number.
        if ("DC".equals(number) || "EC".equals(number)) {
            DynamicObject own = kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(entityId, 0L, 0L);
            return kd.fi.bcm.common.Pair.onePair(own.getLong("id"), own.getString("number"));
        }
        return kd.fi.bcm.common.Pair.onePair(currencyId, number);
    }

    /**
     * 卖方、买方可选的组织：体系下的明细组织（搜索文字匹配编码或名称），编码 -> 成员
     */
    public static Map<String, kd.fi.bcm.common.cache.IDNumberTreeNode> getSellerBuyerEntity(long modelId, kd.fi.bcm.common.Tuple<Long, String, String> entity,
            kd.fi.bcm.business.model.SimpleItem scenario, kd.fi.bcm.business.model.SimpleItem year, kd.fi.bcm.business.model.SimpleItem period, String search) {
        // Only leaf members of the model's entity tree are offered.
        QFilter filter = new QFilter("model", "=", modelId).and("isleaf", "=", true);
        if (search != null && !search.isEmpty()) {
            // The search text may appear anywhere in the number or name, so "01" matches both
            // "1001" and "0102". A null or empty search adds no condition.
            filter.and(new QFilter("number", "like", "%" + search + "%").or("name", "like", "%" + search + "%"));
        }
        // A LinkedHashMap keeps the query order, which is sorted by number.
        Map<String, kd.fi.bcm.common.cache.IDNumberTreeNode> result = new java.util.LinkedHashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_entitymembertree", "id,number", new QFilter[]{filter}, "number")) {
            kd.fi.bcm.common.cache.IDNumberTreeNode node = kd.fi.bcm.common.cache.MemberReader.findEntityMemberById(modelId, row.getLong("id"));
            // Rows the member cache cannot resolve are dropped, so the map can be smaller than the
            // query result.
            if (node != kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode) {
                result.put(row.getString("number"), node);
            }
        }
        return result;
    }

    /** 成员在模板为该字段设置的成员范围内；没有设置范围时都可以 */
    public static boolean validataDimScope(Long dimId, Map<String, kd.fi.bcm.business.innertrade.model.IntrTplDimScope> dimScopeMap, String fieldNumber,
            kd.fi.bcm.common.cache.IDNumberTreeNode node) {
        kd.fi.bcm.business.innertrade.model.IntrTplDimScope scope = dimScopeMap.get(fieldNumber);
        // No scope, or an empty member list, means any member is allowed. Otherwise the check is
        // by member id: ids {5, 7} accept node 7 and reject node 9.
        return scope == null || scope.getMemberIds().isEmpty() || scope.getMemberIds().contains(node.getId());
    }

    /** 组织、模板在情景与财年期间下的底稿记录（papertemplate 为模板 id） */
    public static kd.bos.dataentity.entity.DynamicObjectCollection getFillReocrd(Long modelId, long scenarioId, java.util.Set<Long> yearIds,
            java.util.Set<Long> periodIds, java.util.Set<Long> entityIds, java.util.Set<Long> templateIds) {
        // template is aliased as papertemplate so callers read the template id under that name.
        // Years, periods, entities and templates are matched with IN.
        return QueryServiceHelper.query(REPORT_ENTITY, "id,template as papertemplate", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("scenario", "=", scenarioId), new QFilter("year", "in", yearIds), new QFilter("period", "in", periodIds),
                new QFilter("entity", "in", entityIds), new QFilter("template", "in", templateIds)});
    }

    /**
     * 保存底稿：底稿记录（没有时新建为编制中）存表格 json 与表格模型，明细数据按数据表重写；返回底稿 id
     */
    public static Long saveReport(kd.fi.bcm.business.innertrade.model.IntrReportData rptData) {
        // The record is looked up by the given report id first, then by the seven key values. Only
        // when both fail is a new record created.
        DynamicObject report = rptData.getReportId() == null ? null
                : kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(rptData.getReportId(), REPORT_ENTITY);
        if (report == null) {
            report = getReportInfo(rptData.getModel().p1, rptData.getTemplateId(), rptData.getEntity().p1, rptData.getScenario().p1,
                    rptData.getYear().p1, rptData.getPeriod().p1, rptData.getCurrency().p1);
        }
        java.util.Date now = new java.util.Date();
        if (report == null) {
            report = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(REPORT_ENTITY);
            report.set("model", rptData.getModel().p1);
            report.set("template", rptData.getTemplateId());
            report.set("papertemplate", rptData.getTemplateId());
            report.set("entity", rptData.getEntity().p1);
            report.set("scenario", rptData.getScenario().p1);
            report.set("year", rptData.getYear().p1);
            report.set("period", rptData.getPeriod().p1);
            report.set("currency", rptData.getCurrency().p1);
            // A new record starts as editing and gets its creation time. An existing record keeps
            // its status and createtime.
            report.set("reportstatus", kd.fi.bcm.common.enums.innertrade.IntrReportStatusEnum.EDITING.value);
            report.set("createtime", now);
        }
        // These fields are overwritten on every save, whether the record is new or existing.
        report.set("gentype", rptData.getType().value);
        report.set("spreadjson", rptData.getSpreadJson());
        report.set("data", rptData.getSpreadManager());
        report.set("modifier", rptData.getActionUserId());
        report.set("modifytime", now);
        // The report record is saved before the detail rows are rewritten, in a separate save
        // call.
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{report});
        kd.fi.bcm.business.innertrade.model.IntrMergeParam param = new kd.fi.bcm.business.innertrade.model.IntrMergeParam(rptData.getModel(),
                rptData.getTemplateId(), rptData.getEntity(), rptData.getScenario(), rptData.getYear(), rptData.getPeriod(), rptData.getCurrency());
        writeIntrData(param, rptData.getTable());
        return report.getLong("id");
    }

    /** 明细数据按数据表重写：删去底稿原有的明细，每行一条（成员存编码） */
    private static void writeIntrData(kd.fi.bcm.business.innertrade.model.IntrMergeParam param, kd.fi.bcm.business.innertrade.model.IntrTable table) {
        // Every detail row under this report's key is deleted first, so saving an empty or null
        // table leaves no detail rows.
        QFilter dataFilter = QueryIntrDataHelper.getDataFilter(param);
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete("bcm_intrextdata", new QFilter[]{dataFilter});
        if (table == null || table.getRows() == null || table.getRows().isEmpty()) {
            return;
        }
        // The template's merge node number and its extension group number fill datamodel and
        // extendsgroup on each row. Both become null if the template is not found.
        DynamicObject tmpl = QueryServiceHelper.queryOne("bcm_papertemplate", "mergenode.number,mergenode.extendsgroup.number",
                new QFilter[]{new QFilter("id", "=", param.getTemplateId())});
        // Column metadata of the detail entity. It is used to skip bound fields that are not real
        // columns.
        kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection props = kd.bos.entity.EntityMetadataCache.getDataEntityType("bcm_intrextdata").getProperties();
        java.util.List<DynamicObject> rows = new java.util.ArrayList<>(table.getRows().size());
        for (kd.fi.bcm.business.innertrade.model.IntrRow row : table.getRows()) {
            DynamicObject data = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_intrextdata");
            data.set("modelnumber", param.getModel().p2);
            data.set("datamodel", tmpl == null ? null : tmpl.getString("mergenode.number"));
            data.set("extendsgroup", tmpl == null ? null : tmpl.getString("mergenode.extendsgroup.number"));
            data.set("org", param.getEntity().p2);
            data.set("scenario", param.getScenario().p2);
            data.set("year", param.getYear().p2);
            data.set("period", param.getPeriod().p2);
            data.set("currency", param.getCurrency().p2);
            data.set("process", QueryIntrDataHelper.PROCESS);
            data.set("audittrail", QueryIntrDataHelper.AUDITTRAIL);
            for (kd.fi.bcm.business.innertrade.model.IntrField field : table.getHead()) {
                Object value = row.getData().get(field.getNumber());
                // A value is written only when the field has a bound column that exists on the
                // entity, the field is not the seller org field, and the value is not null. The
                // org column is already filled from the report's entity above.
                if (field.getBoundField() != null && props.containsKey(field.getBoundField())
                        && !kd.fi.bcm.common.IntrConstant.FIELD_ORG_NUMBER.equals(field.getNumber()) && value != null) {
                    // A numeric field with value " 12.50 " stores BigDecimal 12.50. A text field
                    // stores the value's string form.
                    data.set(field.getBoundField(), QueryIntrDataHelper.IntrConstantValue.of(field, value));
                }
            }
            rows.add(data);
        }
        // All detail rows are saved in one call.
        kd.bos.servicehelper.operation.SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /** 整表重置：删去明细数据，清掉表格，编制状态回到编制中 */
    public static void resetTable(kd.fi.bcm.business.innertrade.model.IntrMergeParam param) {
        // Detail rows are removed even when no report record exists.
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete("bcm_intrextdata", new QFilter[]{QueryIntrDataHelper.getDataFilter(param)});
        DynamicObject report = getReportInfo(param.getModel().p1, param.getTemplateId(), param.getEntity().p1, param.getScenario().p1,
                param.getYear().p1, param.getPeriod().p1, param.getCurrency().p1);
        if (report != null) {
            report.set("spreadjson", null);
            report.set("data", null);
            // Unlike clearSpread, the status also goes back to editing.
            report.set("reportstatus", kd.fi.bcm.common.enums.innertrade.IntrReportStatusEnum.EDITING.value);
            kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{report});
        }
    }
}
