/*
 * Exports consolidation adjustment records and their entry rows to xlsx files through import
 * templates, and separately exports annual loss-carry settings. The first entry point queries
 * adjustment ids and the matching template, then builds one workbook per template. Each workbook
 * is streamed in batches of 1000 ids, and queryCovertAdjusts turns each batch into JSON bills. A
 * bill holds header member references, a permission class and entry rows, with amounts hidden
 * where dimension permission fails. Static field maps, set once in the static block, define the
 * columns, and ThreadCache holds member lookups and no-permission sets for the current thread
 * across calls.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriter;
import kd.bos.web.actions.export.ExportWriterFormat;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.LossCarryScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.adjust.AdjustOperationUtils;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 调整分录导出
 *
 */
public class AbjustExportUtil {
    /**
     * Maps export column keys to bcm_rptadjustdata field names; the values also form part of the
     * entry query's select list, and each entry row copies its value under the key.
     */
    private static final Map<String, String> masScheduleMapping = new HashMap();
    /**
     * Maps dimension column keys to entry-row dimension fields; each row value is read as a member
     * id and resolved by that dimension number, so both audittrail keys get the same member
     * object.
     */
    private static final Map<String, String> masScheduleDIMMapping = new HashMap();
    /**
     * Turns the custom dimension fieldmapped values dim1..dim6 into C1..C6 so loss-carry rows can
     * be grouped under the names used in SRC_DIM_ORDER.
     */
    private static final Map<String, String> rowName2FieldMapped = new HashMap<>();
    /**
     * Write order for the before-carry dimension groups; a group whose key is not in this array is
     * not written by exportAnnualAccSetting.
     */
    private static final String[] SRC_DIM_ORDER = {"Account", "AuditTrail", "ChangeType", "MultiGAAP", "InternalCompany", "MyCompany",
            "DataSort", "C1", "C2", "C3", "C4", "C5", "C6"};
    private static final String DIM_1 = "dim1";
    private static final String DIM_2 = "dim2";
    private static final String DIM_3 = "dim3";
    private static final String DIM_4 = "dim4";
    private static final String DIM_5 = "dim5";
    private static final String DIM_6 = "dim6";

    static {
        masScheduleMapping.put("groupnum", "groupnum");
        masScheduleMapping.put("olaporg", "olaporg");
        masScheduleMapping.put("dseq_imp", "dseq");
        masScheduleMapping.put("sumary_imp", "description");
        masScheduleMapping.put("isdefaultcurrency", "isdefaultcurrency");
        masScheduleMapping.put("cvtbeforedebit", "cvtbeforedebit");
        masScheduleMapping.put("cvtbeforecredit", "cvtbeforecredit");
        masScheduleMapping.put("rate_imp", "rate");
        masScheduleMapping.put("debit_imp", "debit");
        masScheduleMapping.put("credit_imp", "credit");
        masScheduleMapping.put("summoney", "summoney");
        masScheduleMapping.put("cvtbeforesummoney", "cvtbeforesummoney");

        masScheduleDIMMapping.put("org_imp", "entity");
        masScheduleDIMMapping.put("account_imp", "account");
        masScheduleDIMMapping.put("changetype_imp", "changetype");
        masScheduleDIMMapping.put("mycompany_imp", "mycompany");
        masScheduleDIMMapping.put("icorg_imp", "internalcompany");
        masScheduleDIMMapping.put("process_imp1", "process");
        masScheduleDIMMapping.put("audittrail_imp1", "audittrail");
        masScheduleDIMMapping.put("audittrail_imp", "audittrail");
        masScheduleDIMMapping.put("dim1_imp", DIM_1);
        masScheduleDIMMapping.put("dim2_imp", DIM_2);
        masScheduleDIMMapping.put("dim3_imp", DIM_3);
        masScheduleDIMMapping.put("dim4_imp", DIM_4);
        masScheduleDIMMapping.put("dim5_imp", DIM_5);
        masScheduleDIMMapping.put("dim6_imp", DIM_6);
        masScheduleDIMMapping.put("multigaap_imp", "multigaap");
        masScheduleDIMMapping.put("currency_imp", "currency");
        rowName2FieldMapped.put(DIM_1, "C1");
        rowName2FieldMapped.put(DIM_2, "C2");
        rowName2FieldMapped.put(DIM_3, "C3");
        rowName2FieldMapped.put(DIM_4, "C4");
        rowName2FieldMapped.put(DIM_5, "C5");
        rowName2FieldMapped.put(DIM_6, "C6");
    }

    /**
     * 导出调整统一入口，可以根据参数导出调整主信息，分录信息等
     *
     * @param routeAppId
     * @param filterParam
     * @param needDetail 是否需要分录
     * @param needLink   是否需要联动产生分录
     * @param orderBy 排序字段
     * @return
     * @throws IOException
     */
    public static String export(long modelId, String routeAppId, QFBuilder filterParam, boolean needDetail, boolean needLink, String orderBy) throws IOException {
        // An absent filter is replaced by an empty builder so the toArray call below has something
        // to run on.
        if (filterParam == null) {
            filterParam = new QFBuilder();
        }
        // Ids come back in orderBy order, and batchExport keeps that order across its batches.
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("AbjustExportUtil.export", "bcm_rptadjust",
                filterParam.toArray(), orderBy, -1);
        // The template is found by its fixed number together with the business object it belongs
        // to.
        QFilter[] filters = new QFilter[]{new QFilter("number", "=", "bcm_rptadjust_IMPT_ZSJ"), new QFilter("bizobject.number", "=", "bcm_rptadjust")};
        List<Object> templates = QueryServiceHelper.queryPrimaryKeys("AbjustExportUtil.export", "bos_importtemplate",
                filters, "", -1);
        // Without a matching template there is no column layout to write, so the export stops with
        // a localized error.
        if (templates.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("模板不能为空", "AbjustExportUtil_0", "fi-bcm-formplugin", new Object[0]));
        }
        //默认每个类型就导出一个文件
        return export(modelId, routeAppId, pkIds, templates.toArray(), needDetail, needLink, orderBy).get(templates.get(0));
    }
    /**
     * 导出调整主信息和分录信息
     *
     * @param pkids        调整分录id
     * @param templateids 导出模版
     * @param needDetail  是否需要分录
     * @param needLink 是否需要联动产生分录
     * @return 模板和文件的对应
     * @throws IOException
     */
    public static Map<Object, String> export(long modelId, String routeAppId, List<Object> pkids, Object[] templateids, boolean needDetail, boolean needLink, String orderBy) throws IOException {
        // Keyed by template id; the value is whatever batchExport returns for that template's
        // file.
        Map<Object, String> result = new HashMap<>(16);

        for (Object templateid : templateids) {
            // Every template gets its own workbook over the same ids, all with the same localized
            // file name.
            result.put(templateid, batchExport(modelId, pkids, needDetail, needLink, templateid, routeAppId, "bcm_rptadjust", ResManager.loadKDString("调整抵销分录导出数据.xlsx", "AbjustExportUtil_1", "fi-bcm-formplugin", new Object[0]), orderBy,
                    format -> {
                        // Rewrites the InputType option list of the bussnesstype column so it
                        // lists this model's business types; a pair whose p1 prints as "Manual"
                        // and whose p2 is "1" becomes the option "Manual # 1".
                        if (format != null && format.properties.containsKey("bussnesstype")) {
                            ((Map<String, Object>)format.properties.get("bussnesstype")).compute("InputType",(k,v)->{
                                // Values that are not a JSONArray are returned unchanged, and an
                                // absent key stays absent because compute gets null and returns
                                // null.
                                if(v instanceof JSONArray){
                                    JSONArray jsonArray = (JSONArray)v;
                                    jsonArray.clear();
                                    List<Pair<LocaleString, String>> bussinessType = AdjustModelUtil.getBussinessType(modelId, Boolean.FALSE);
                                    bussinessType.forEach(b->jsonArray.add(b.p1+" # "+b.p2));
                                }
                                return v;
                            });
                        }
                    })
            );
        }
        // One entry per template id; a template id that appears twice keeps only the last file.
        return result;
    }
    /**
     *
     * @param pkIds
     * @param needDetail
     * @param needLink
     * @param template
     * @param consumer
     * @param formId 表单标识
     * @throws IOException
     */
    public static String batchExport(long modelId, List<Object> pkIds, boolean needDetail, boolean needLink, Object template, String routeAppId, String formId, String fileName, String orderBy, Consumer<ExportWriterFormat> consumer) throws IOException {
        // The streaming workbook keeps 50000 rows in memory and flushes older rows to temporary
        // files, which setCompressTempFiles compresses.
        SXSSFWorkbook wb = new SXSSFWorkbook(50000);
        wb.setCompressTempFiles(true);
        SXSSFSheet sheet = wb.createSheet("sheet1");
        ExportSheetStyle styles = new ExportSheetStyle(wb);
        // A blank bcm_rptadjust object carrying only the model id is the single data object handed
        // to the header writer.
        DynamicObject[] dys = new DynamicObject[1];
        dys[0] = new DynamicObject(MetadataServiceHelper.getDataEntityType("bcm_rptadjust"));
        dys[0].set("model", modelId);
        // When no format comes back, no data rows are written, but the workbook is still written
        // to a file below.
        ExportWriterFormat format = ExportUtil.getExportWriterFormatAndWriteHeadAndClearCTAndAT(wb, sheet, styles, routeAppId, formId, template, formId, dys, consumer);
        if (format != null) {
            // Data starts at zero-based row 4; an AtomicInteger is used because the batch lambda
            // must update it.
            AtomicInteger rowIndex = new AtomicInteger(4);
            // The trace span covers all batches and closes once the last batch is written.
            try (TraceSpan span = Tracer.create("bcmexport", "export")) {
                //每次取1000条
                BatchProcessHelper.batchConsume(pkIds, 1000, ids -> {
                    // Returns null when none of this batch's heads survive the query, for example
                    // when all of them are link-sourced and needLink is false.
                    JSONArray jsonArray = queryCovertAdjusts(modelId, ids, needDetail, needLink, orderBy);
                    if (jsonArray != null) {
                        Iterator<Object> iterator = jsonArray.iterator();
                        JSONObject bill;
                        while (iterator.hasNext()) {
                            bill = getJSONObject(iterator.next());
                            if (bill != null) {
                                ExportUtil.billFormatConfig(bill);
                                // offset is the number of rows the bill used; with offset 3 and
                                // rowIndex 4 the next bill starts at 8, leaving row 7 blank, and
                                // an offset of 0 still advances by 2.
                                int offset = ExportWriter.writeData(wb, sheet, styles, bill, rowIndex.get(), format, false, fileName, false);
                                //跳过已写入的行，并空一行后写下一条记录
                                rowIndex.addAndGet(Math.max(offset, 1) + 1);
                            }
                            // Removing each bill once written, even a null one, lets it be
                            // released while the rest of the batch is processed.
                            iterator.remove();
                        }
                    }
                });
            }
        }
        // Whatever ExportUtil.writeFile returns for the workbook and file name is the result of
        // the whole batch export.
        return ExportUtil.writeFile(wb, fileName);
    }

    /**
     * A JSONObject is returned as the same instance, so callers that edit it also change the array
     * it came from; a Map is wrapped, and any other value goes through JSON.toJSON.
     */
    public static  JSONObject getJSONObject(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof JSONObject) {
            return (JSONObject)obj;
        }else if(obj instanceof Map){
            return new JSONObject((Map)obj);
        }else{
            return (JSONObject)JSON.toJSON(obj);
        }
    }

    /**
     * 获取导出所需的所有属性并对其包装
     *
     * @param modelId        模型id
     * @param adjustIds      数据集合
     * @param needDetail     是否需要分录
     * @return
     */
    private static JSONArray queryCovertAdjusts(long modelId, List<Object> adjustIds, boolean needDetail, boolean needLink, String orderBy) {
        // Heads are serialized to a JSON string and parsed back so each row becomes a mutable
        // JSONObject keyed by the selected names, such as "model.id" or "entity.number".
        JSONArray adjusts = serializeAndParseJson(() -> {
            String selectFields = "id,process,status,audittrail,journaltype,balancetype,name,description,createtime,number,modifystatus,belongorg,entrysource,bussnesstype,multiplecurrency,linkagelinksource," +
                    "linkcreatetype,sourcetype,submittime,cancelsubmittime,ratifytime,reviewtime,callbacktime,modifytime,cancelratifytime,reviewer,modifier,creator,ratifier,submitter,callbacker,cancelsubmitter,cancelratifier," +
                    "model.id,model.shownumber,model.name,scenario.id,year.id,period.id,entity.id,entity.number,cvtbeforecurrency.id,templatecatalog.id,templatecatalog.number,templatecatalog.name";
            // Without needLink, heads whose sourcetype equals the LINK source value are left out
            // of the export.
            QFilter qf1 = new QFilter("id", "in", adjustIds);
            if(!needLink){
                qf1.and( "sourcetype", "!=", ElimRptAdjSourceTypeEnum.LINK.getValue()+"");
            }
            // orderBy keeps the rows in the same order as the ids given to batchExport.
            return QueryServiceHelper.query("bcm_rptadjust", selectFields, new QFilter[]{qf1}, orderBy);
        });
        // An empty head query makes this method return null, which batchExport skips.
        if (CollectionUtils.isNotEmpty(adjusts)) {
            //辅助成员，标签数据
            Map<Long, List<DynamicObject>> rptLayOutMap = ((List<DynamicObject>)QueryServiceHelper.query("bcm_rptadjust",
                    "id,commembentry,commembentry.commembid,commembentry.comdimension.number,commembentry.comentitysign",
                    new QFilter[]{new QFilter("id", "in", adjustIds)}, orderBy)).stream()
                    .collect(Collectors.groupingBy(e->e.getLong("id")));
            //名称
            Map<Long, DynamicObject> nameMap = Arrays.asList(BusinessDataServiceHelper.load("bcm_rptadjust", "id,name",
                            new QFilter[]{new QFilter("id", "in", adjustIds)}, orderBy)).stream()
                    .collect(Collectors.toMap(k -> k.getLong("id"), v->v, (v1,v2)->v1));
            //权限
            QFilter permQFilter=new QFilter("entityname","=","bcm_rptadjust");
            // Permission-class links are limited to this batch's adjustments within the current
            // model.
            permQFilter.and("entityid","in",adjustIds);
            permQFilter.and("model","=",modelId);
            String fields="permclass,entityid";
            DynamicObject[] permClassDys = BusinessDataServiceHelper.load("bcm_permclass_entity", fields, permQFilter.toArray());
            // Maps adjustment id to {id, number} of its permission class; links without a class
            // are dropped, and for a repeated adjustment id the first link wins.
            Map<Long, JSONObject> adjId2permClassDysMap = Arrays.stream(permClassDys)
                    .filter(v -> v.getDynamicObject("permclass") != null)
                    .collect(Collectors.toMap(k -> k.getLong("entityid"), v->{
                        DynamicObject permclass = v.getDynamicObject("permclass");
                        if(permclass!=null){
                            JSONObject os=new JSONObject();
                            os.put("id",permclass.getLong("id"));
                            os.put("number",permclass.getString("number"));
                            return os;
                        }
                        return null;
                    }, (v1, v2)->v1));

            //维度权限控制
            boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(modelId);
            // Year, Scenario, Process and Period go into fixDim and are checked once against the
            // header; every other dimension goes into spreadDim and is checked on each entry row.
            // Both maps are keyed by fieldmapped and hold the dimension id.
            Map<String, Long> fixDim =  new HashMap<>(16);
            Map<String, Long> spreadDim =  new HashMap<>(16);
            for (Dimension dim : (List<Dimension>) (List) new SchemeContext(modelId).getDimensions()) {
                if(DimTypesEnum.YEAR.getNumber().equals(dim.getNumber())
                        || DimTypesEnum.SCENARIO.getNumber().equals(dim.getNumber())
                        || DimTypesEnum.PROCESS.getNumber().equals(dim.getNumber())
                        || DimTypesEnum.PERIOD.getNumber().equals(dim.getNumber())){
                    fixDim.put(dim.getFieldmapped(), dim.getId());
                }else{
                    spreadDim.put(dim.getFieldmapped(), dim.getId());
                }
            }
            //详细数据
            Map<Long, List<DynamicObject>> details = null;
            // Entry rows are loaded for the whole batch at once and grouped by adjustment id.
            if (needDetail) {
                //调整分录id集合
                QFilter qf = new QFilter("adjust", "in", adjustIds);
                //联动产生分录是否导出
                if(!needLink){
                    // The same link exclusion as for heads is applied to entry rows by their
                    // entrysource.
                    qf.and( "entrysource", "not in", EntrySourceEnum.getLinkListToString());
                }
                // Rows with entryrowtype 1 or 2 are never exported.
                qf.and( "entryrowtype", "not in", new Object[]{"1","2"});
                // distinct keeps a field such as audittrail from being selected twice; adjust,
                // datasort and entrysource are added for grouping, the DataSort column and the
                // islink flag.
                String selectFieldStr = masScheduleMapping.values().stream().distinct().collect(Collectors.joining(","))
                        .concat(",")
                        .concat(masScheduleDIMMapping.values().stream().distinct().collect(Collectors.joining(",")))
                        .concat(",adjust,datasort,entrysource");
                //根据adjust进行分组
                details = QueryServiceHelper.query("bcm_rptadjustdata",
                        selectFieldStr, qf.toArray(), "showseq,groupnum,dseq,currency.number asc").stream().collect(Collectors.groupingBy(p -> p.getLong("adjust")));
            }
            //遍历调整数据
            for (Object adjusttemp : adjusts) {
                // Each element is edited in place, so the array returned at the end already holds
                // the built bills.
                JSONObject adjust = getJSONObject(adjusttemp);
                if (adjust == null) {
                    continue;
                }
                // The flattened model columns are folded into one nested object that replaces the
                // "model" key.
                JSONObject modelJsom = new JSONObject();
                modelJsom.put("name", adjust.getString("model.name"));
                modelJsom.put("number", adjust.getString("model.number"));
                modelJsom.put("id", adjust.getLong("model.id"));
                modelJsom.put("shownumber", adjust.getString("model.shownumber"));
                adjust.put("model", modelJsom);

                // Member references are resolved by id within their member tree entity and cached
                // per thread by id and entity; a zero id gives null.
                adjust.put("scenario", createJSONObject(adjust.getLong("model.id"), "bcm_scenemembertree", adjust.getLong("scenario.id")));
                adjust.put("year", createJSONObject(adjust.getLong("model.id"), "bcm_fymembertree", adjust.getLong("year.id")));
                adjust.put("period", createJSONObject(adjust.getLong("model.id"), "bcm_periodmembertree", adjust.getLong("period.id")));
                adjust.put("entity", createJSONObject(adjust.getLong("model.id"), "bcm_entitymembertree", adjust.getLong("entity.id")));
                adjust.put("cvtbeforecurrency", createJSONObject(adjust.getLong("model.id"), "bcm_currencymembertree", adjust.getLong("cvtbeforecurrency.id")));
                // The template catalog is only nested when its id is non-zero; otherwise the flat
                // columns stay as they are.
                if (LongUtil.toLong(adjust.get("templatecatalog.id")) != 0) {
                    JSONObject tmplCataJson = new JSONObject();
                    tmplCataJson.put("name", adjust.getString("templatecatalog.name"));
                    tmplCataJson.put("number", adjust.getString("templatecatalog.number"));
                    tmplCataJson.put("id", adjust.getLong("templatecatalog.id"));
                    adjust.put("templatecatalog", tmplCataJson);
                }
                // The name is taken from the loaded object and converted with JSON.toJSON in place
                // of the queried value.
                if (nameMap.containsKey(adjust.getLong("id"))) {
                    adjust.put("name", JSON.toJSON(nameMap.get(adjust.getLong("id")).get("name")));
                }
                // Process is resolved by member number rather than id, and an empty number gives
                // null.
                adjust.put("process_imp", createJSONObject(modelId, adjust.getString("process"), "Process"));
                // When the process is a related process, hasMerge also brings the header entity
                // into the header check and changes the olaporg fallback below.
                boolean hasMerge = OrgRelaProcessMembPool.isRelaProcess(adjust.getString("process"));
                // Holds null when the adjustment has no permission class.
                adjust.put("permission", adjId2permClassDysMap.get(adjust.getLong("id")));
                if (details != null) {
                    // Heads with no entry rows get no entryentity key at all.
                    List<DynamicObject> detail = details.get(adjust.getLong("id"));
                    if (CollectionUtils.isNotEmpty(detail)) {
                        // Starts as true and only becomes false for a user outside the listed
                        // models: the header entity is checked when hasMerge is true, then each
                        // fixed dimension.
                        boolean hasPerm2Head = true;
                        if(!modelManage){
                            if(hasMerge){
                                hasPerm2Head = !validateNoPerm(modelId, adjust.getLong("entity.id"), "entity", spreadDim.get("entity"));
                            }
                            if(hasPerm2Head){
                                // For fixDim {"year": 10}, the header's "year.id" is looked up in
                                // the no-permission set loaded for dimension id 10.
                                hasPerm2Head = !fixDim.keySet().stream().anyMatch(dimNum -> validateNoPerm(modelId, adjust.getLong(dimNum + ".id"), dimNum, fixDim.get(dimNum)));
                            }
                        }

                        // datasort_imp is set only when the header has an auxiliary member row for
                        // the DataSort dimension, and it takes the first entry row's datasort
                        // value.
                        if (rptLayOutMap.getOrDefault(adjust.getLong("id"), new ArrayList<>()).stream()
                                .anyMatch(p -> "DataSort".equals(p.getString("commembentry.comdimension.number")))) {
                            adjust.put("datasort_imp", createJSONObject(modelId, detail.get(0).getLong("datasort"), "datasort"));
                        }
                        // The entry array is attached to the header before it is filled, so rows
                        // added later appear in the bill.
                        JSONArray entryentity = new JSONArray(detail.size());
                        adjust.put("entryentity", entryentity);
                        Iterator<DynamicObject> iterator = detail.iterator();
                        while (iterator.hasNext()) {
                            DynamicObject det = iterator.next();
                            // Unless multiplecurrency is "1" or a before-conversion currency is
                            // set, the before-conversion amounts and the rate are zeroed.
                            if (!"1".equals(adjust.getString("multiplecurrency")) && LongUtil.toLong(adjust.get("cvtbeforecurrency.id")) == 0) {
                                det.set("cvtbeforesummoney", BigDecimal.ZERO);
                                det.set("cvtbeforedebit", BigDecimal.ZERO);
                                det.set("cvtbeforecredit", BigDecimal.ZERO);
                                det.set("rate", BigDecimal.ZERO);
                            }
                            // Recomputed as debit minus credit: 100 debit and 30 credit give 70,
                            // and the zeroed case gives 0.
                            det.set("cvtbeforesummoney", det.getBigDecimal("cvtbeforedebit").add(det.getBigDecimal("cvtbeforecredit").negate()));
                            // The converted total is delegated to handleSummoney from debit and
                            // credit.
                            det.set("summoney", AdjustOperationUtils.handleSummoney(det.getBigDecimal("debit"), det.getBigDecimal("credit")));
                            JSONObject dy = new JSONObject();
                            // The row object is added first and filled afterwards; it is the same
                            // instance, so the later puts show up in the array.
                            entryentity.add(dy);
                            // Field-level permission is only checked when the header itself
                            // passed. A row under an unpermitted header has no permission at all.
                            // When the process is a merge process, the
                            // entity column is skipped here since the header already checked it.
                            boolean noPerm =  !modelManage && (!hasPerm2Head || spreadDim.keySet().stream().filter(e->!e.equals("entity") || !hasMerge)
                                    .anyMatch(dimNum -> validateNoPerm(modelId, det.getLong(dimNum), dimNum, spreadDim.get(dimNum))));

                            // Marks rows whose entrysource is in the link source list.
                            dy.put("islink", EntrySourceEnum.getLinkList().contains(det.getInt("entrysource")));
                            //导出并为关联字段赋值
                            masScheduleMapping.forEach((master, schedule) -> {
                                // Without permission, columns that isBigicmalCol accepts are
                                // written as null, while the other columns and every dimension
                                // column are still filled.
                                if (noPerm && AdjustmentServiceHelper.isBigicmalCol(schedule)) {
                                    dy.put(master, null);
                                } else if("olaporg".equals(schedule) && StringUtils.isEmpty(det.getString(schedule))){
                                    // An empty olaporg falls back to the row entity's member
                                    // number or, for a related process, to what
                                    // getParentDirectChild returns for the header entity number
                                    // and the row entity's long number.
                                    IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(modelId), det.getLong("entity"));
                                    String olaporg = orgNode.getNumber();
                                    if(hasMerge){
                                        //如果有融合，则默认是子公司填报的值
                                       olaporg = AdjustCheckServiceHelper.getParentDirectChild(adjust.getString("entity.number"), orgNode.getLongNumber());
                                    }
                                    dy.put(master, olaporg);
                                } else if("description".equals(schedule)){
                                    // The description is wrapped as a one-entry object keyed by
                                    // the current language, for example {"zh_CN": text}.
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put(Lang.get().toString(), det.get(schedule));
                                    dy.put(master, jsonObject);
                                } else {
                                    // All other columns copy the raw row value unchanged.
                                    dy.put(master, det.get(schedule));
                                }
                            });
                            // Dimension columns are resolved by member id and cached per thread
                            // under the dimension number plus the id.
                            masScheduleDIMMapping.forEach((fieldKey, dimNum) -> {
                                dy.put(fieldKey, createJSONObject(modelId, det.getLong(dimNum), dimNum));
                            });
                            // Each row is removed once converted so the grouped rows can be
                            // released; the details map cannot be reused afterwards.
                            iterator.remove();
                        }
                    }
                }
            }
            // Returns the same array that was queried, now holding the nested objects and entry
            // rows.
            return adjusts;
        }
        return null;
    }
    /**
     * Serialization turns the query result into a JSON string whose parse yields a JSONArray of
     * editable rows.
     */
    private static JSONArray serializeAndParseJson(Supplier supplier) {
        String json = SerializationUtils.toJsonString(supplier.get());
        return JSON.parseArray(json);
    }

    /**
     * The cache key is the dimension number followed by the member number; a member that is not
     * found gives null.
     */
    private static JSONObject createJSONObject(Long modelId, String memeberNumber, String dimNum) {
        if (StringUtils.isEmpty(memeberNumber)) {
            return null;
        }
        return (JSONObject) ThreadCache.get(dimNum + memeberNumber, () -> {
            IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), dimNum, memeberNumber);
            if (node == IDNumberTreeNode.NotFoundTreeNode) {
                return null;
            }
            JSONObject obj = new JSONObject();
            obj.put("name", node.getName());
            obj.put("number", node.getNumber());
            obj.put("id", node.getId());
            return obj;
        });
    }

    /**
     * The cache key is the id followed by the tree entity name, for example 123 and
     * "bcm_entitymembertree" give "123bcm_entitymembertree".
     */
    private static JSONObject createJSONObject(Long modelId, String entity, Long menId) {
        if (LongUtil.toLong(menId) == 0) {
            return null;
        }
        return (JSONObject) ThreadCache.get(menId + entity, () -> {
            IDNumberTreeNode node = MemberReader.findMemberById(MemberReader.findModelNumberById(modelId), entity, menId);
            if (node == IDNumberTreeNode.NotFoundTreeNode) {
                return null;
            }
            JSONObject obj = new JSONObject();
            obj.put("name", node.getName());
            obj.put("number", node.getNumber());
            obj.put("id", node.getId());
            return obj;
        });
    }

    /**
     * memberId is unboxed for the zero check, so it must not be null; the member entity is derived
     * from the dimension number and looked up by model id.
     */
    private static JSONObject createJSONObject(Long modelId, Long memberId, String dimNum) {
        if (memberId == 0) {
            return null;
        }
        return (JSONObject)ThreadCache.get(dimNum + memberId, () -> {
            String entityNumber = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum);
            IDNumberTreeNode node = MemberReader.findMemberById(modelId.longValue(), entityNumber, memberId);
            if (node == IDNumberTreeNode.NotFoundTreeNode) {
                return null;
            }
            JSONObject obj = new JSONObject();
            obj.put("name", node.getName());
            obj.put("number", node.getNumber());
            obj.put("id", node.getId());
            return obj;
        });
    }
    /**
     * The no-permission set is loaded once per thread and dimension id under "export-" plus the
     * id; later calls only test membership.
     */
    private static boolean validateNoPerm(Long modelId, Long memberId, String dimNum, Long dimId) {
        return ((Set)ThreadCache.get("export-" + dimId, () -> {
            return MemberPermHelper.getNoPermissionIds(DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum), dimId, modelId);
        })).contains(memberId);
    }
    /**
     * 年度结转设置-导出功能
     *
     * @param routeAppId
     * @param modelId    模型
     * @param dseq       使用顺序
     * @return
     * @throws IOException
     */
    public static String exportAnnualAccSetting(String routeAppId, long modelId, int[] dseq) throws IOException {
        // Settings are selected by model and, when dseq values are given, only those sequences.
        QFBuilder filterParam = new QFBuilder();
        filterParam.add("model", "=", modelId);
        if (dseq != null && dseq.length > 0) {
            filterParam.add("dseq", "in", dseq);
        }
        String strName = ResManager.loadKDString("调整抵销分录损益结转设置","AbjustExportUtil_2", "fi-bcm-formplugin");
        // The localized title with ".xlsx" is the file name of the export.
        String filterName = strName+".xlsx";
        String formId = "bcm_annualaccount";
        QFilter[] filters = new QFilter[]{new QFilter("number", "=", "bcm_annaccount_import_IMPT_S"), new QFilter("bizobject.number", "=", "bcm_annaccount_import")};
        // Only the first matching template is fetched, and it supplies the column layout.
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("AbjustExportUtil.export", "bos_importtemplate", filters, "", 1);
        // Without the template the export stops with the same localized error as the adjustment
        // export.
        if (pkIds.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("模板不能为空", "AbjustExportUtil_0", "fi-bcm-formplugin", new Object[0]));
        }
        /*  查询所有的源维度数据 */
        DynamicObject[] arrDimMapping = BusinessDataServiceHelper.loadFromCache(formId, filterParam.toArray()).values().toArray(new DynamicObject[0]);
        //损益结转组织是根据损益结转维度属性动态构造的
        DynamicObject[] arrDimMappingImport = new DynamicObject[arrDimMapping.length];
        // i places each converted setting at the same position as its source row.
        int i = 0;
        for (DynamicObject srcDy : arrDimMapping) {
            // Each source setting becomes one new import object that copies model, dseq and
            // isopen.
            DynamicObject descDy = BusinessDataServiceHelper.newDynamicObject("bcm_annaccount_import");
            descDy.set("model", srcDy.get("model"));
            descDy.set("dseq", srcDy.get("dseq"));
            descDy.set("isopen", srcDy.get("isopen"));
            // A single after-carry row copies each loss-carry dimension's fieldmapped value from
            // the source.
            DynamicObject afterDimension = descDy.getDynamicObjectCollection("annualaccountafter").addNew();
            LossCarryScheme.getDimensions(modelId).forEach(dim -> afterDimension.set(dim.getFieldmapped(), srcDy.get(dim.getFieldmapped())));
            DynamicObjectCollection before = descDy.getDynamicObjectCollection("annualaccountbefore");
            // 导出字段： 损益结转前维度成员，成员范围，适用对象
            DynamicObjectCollection srcbefore = srcDy.getDynamicObjectCollection("annualaccountbefore");
            // 导出字段： 适用主体，适用主体范围，适用主体适用对象
            DynamicObjectCollection applyEntityEntry = descDy.getDynamicObjectCollection("applyentityentry");
            // 导出字段： 适用场景，适用场景范围，适用场景适用对象
            DynamicObjectCollection applySceneEntry = descDy.getDynamicObjectCollection("applysceneentry");
            // 按dimension.number分组并排序
            Map<String, List<DynamicObject>> dimNumber2Dys = srcbefore.stream().filter(src -> {
                // Entity and Scenario rows go to their own entries below, and rows without a
                // dimension number are dropped. Groups are keyed by custom fieldmapped: "dim2"
                // becomes "C2", while Account stays "Account".
                String dimNumber = src.getString("dimension.number");
                return Objects.nonNull(dimNumber) && !"Entity".equals(dimNumber) && !"Scenario".equals(dimNumber);
            }).collect(Collectors.groupingBy(src -> rowName2FieldMapped.getOrDefault(src.getString("dimension.fieldmapped"), src.getString("dimension.number"))));
            // Groups are written in SRC_DIM_ORDER, and rows within a group keep their source
            // order.
            Arrays.stream(SRC_DIM_ORDER).map(dimNumber2Dys::get).filter(Objects::nonNull).forEach(dys -> {
                dys.forEach(src -> {
                    DynamicObject beforeDimension = before.addNew();
                    beforeDimension.set("dimension", src.get("dimension"));
                    beforeDimension.set("dimmembernum", src.get("dimmembernum"));
                    beforeDimension.set("scope", src.get("scope"));
                });
            });
            // Entity rows become applicable-entity entries with number, scope and apply type;
            // Collectors.toSet gives no fixed order.
            Set<DynamicObject> applyEntityEntries = srcbefore.stream().filter(d -> "Entity".equals(d.getString("dimension.number"))).collect(Collectors.toSet());
            applyEntityEntries.forEach(applyEntity -> {
                DynamicObject dynamicObject = applyEntityEntry.addNew();
                dynamicObject.set("entitynumber", applyEntity.get("dimmembernum"));
                dynamicObject.set("entityscope", applyEntity.get("scope"));
                dynamicObject.set("entityapplytype", applyEntity.get("applytype"));
            });
            // Scenario rows are moved into applicable-scene entries the same way, also without a
            // fixed order.
            Set<DynamicObject> applySceneEntries = srcbefore.stream().filter(d -> "Scenario".equals(d.getString("dimension.number"))).collect(Collectors.toSet());
            applySceneEntries.forEach(applyScene -> {
                DynamicObject dynamicObject = applySceneEntry.addNew();
                dynamicObject.set("scenenumber", applyScene.get("dimmembernum"));
                dynamicObject.set("scenescope", applyScene.get("scope"));
                dynamicObject.set("sceneapplytype", applyScene.get("applytype"));
            });
            arrDimMappingImport[i] = descDy;
            i++;
        }
        // The converted objects are exported with the first template under the localized file
        // name.
        return ExportUtil.export(arrDimMappingImport, pkIds.get(0), routeAppId, "bcm_annaccount_import", filterName);
    }

}
