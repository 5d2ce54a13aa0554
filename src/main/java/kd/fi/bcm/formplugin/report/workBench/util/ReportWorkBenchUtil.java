/*
 * Helpers for a report workbench form. They turn selected tabs and report-status filters into
 * template and report ids, and they look up data-collection and check statuses per template,
 * giving a default to any template with no stored row. They build one row map per tab and render
 * the rows as a flat entry or as a catalog tree, and they pick at most three non-common dimensions
 * for a panel. They also delete or reset the reports of chosen templates inside a transaction,
 * with operation logs and error info. Rows from getReportTMapsFromTab must keep "id", "number" and
 * "pid" until fillOtherCols and buildTreeEntryEntity have read them; delReportRecord then calls
 * writeLog and resetChkCheckStatus in that order.
 */
package kd.fi.bcm.formplugin.report.workBench.util;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckStatusHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.business.serviceHelper.ReportRecordHelper;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.business.template.model.BaseEntry;
import kd.fi.bcm.business.template.model.ReportEditStatus;
import kd.fi.bcm.business.template.model.RightVersionTemplateParams;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkStatusEnum;
import kd.fi.bcm.common.enums.report.WorkBenchButtonEnum;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.model.BCMOperationResult;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByEntity;
import kd.fi.bcm.formplugin.report.workBench.WorkBenchContext;
import kd.fi.bcm.spread.common.TemplateConstant;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 报表工作台工具类
 */
public class ReportWorkBenchUtil {
    /**
     * Dimension numbers for scenario, year, period, currency and entity; addShowDims leaves these
     * out, so only the other dimensions reach the panel list. The set is static, shared and
     * mutable.
     */
    public static final Set<String> COMMONDIM = Sets.newHashSet(DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.CURRENCY.getNumber(), DimTypesEnum.ENTITY.getNumber());
    /**
     * Row-map key under which getReportTMapsFromTab stores the raw status code, only when the
     * action id equals INITCUSTOMSTATUSTABS.
     */
    public static String CUSTOMSTATUS = "customstatus";
    public static String INITCUSTOMSTATUSTABS = "initCustomStatusTabs";

    /**
     * Reads the "selectTabs" entry, which must be a List of strings or the cast fails. A null map
     * or a missing key gives an empty set, and every call returns a new set that the caller may
     * change.
     */
    public static Set<String> getSelectTabs(Map<String, Object> paramMap) {
        Set<String> tabs = new HashSet<>(16);
        if (paramMap != null && paramMap.get("selectTabs") != null) {
            tabs.addAll((List<String>) paramMap.get("selectTabs"));
        }
        return tabs;
    }

    /**
     * 从选择的标签页获取报表或模板ids
     *
     * @param tabInfos
     * @param tabs
     * @param isTemplate
     * @return
     */
    public static List<Long> getIdsBySelectTabs(List<ReportTabInfo> tabInfos, Set<String> tabs, boolean isTemplate) {
        // Keeps the order of tabInfos and keeps duplicates when two tabs share an id. A zero id is
        // dropped, and in report mode a tab with no report id is skipped. Example: tab A (template
        // 5, no report) and tab B (template 7, report 9), both selected: template mode gives [5,
        // 7], report mode gives [9].
        List<Long> ids = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(tabInfos) && CollectionUtils.isNotEmpty(tabs)) {
            tabInfos.forEach(t -> {
                if (tabs.contains(t.getTabKey())) {
                    long id = 0L;
                    if (isTemplate) {
                        id = LongUtil.toLong(t.getTemplateId());
                    } else if (t.getReportId() != null) {
                        id = LongUtil.toLong(t.getReportId());
                    }
                    if (id != 0L) {
                        ids.add(id);
                    }
                }
            });
        }
        return ids;
    }

    /**
     * 从选择的标签页获取报表或模板ids
     *
     * @param tabInfos
     * @param paramMap
     * @param isTemplate
     * @return
     */
    public static List<Long> getIdsBySelectTabs(List<ReportTabInfo> tabInfos, Map<String, Object> paramMap, boolean isTemplate) {
        // Same as the set overload, with the selected tab keys taken from paramMap.
        return getIdsBySelectTabs(tabInfos, getSelectTabs(paramMap), isTemplate);
    }

    /**
     * 根据选择的报表状态获取选择组织下的所有模板+报表信息
     *
     * @param editStatus
     * @param status
     * @return
     */
    public static List<Pair<Object, Object>> getReportPairs(ReportEditStatus editStatus, List<String> status) {
        // Maps template id to report id for the report rows that match the edit status's model,
        // period, entity and so on and have one of the chosen statuses. status must not be null,
        // because contains runs before any check.
        Map<Long, Long> map = new HashMap<>(16);
        // UNWEAVE templates have no report row, so this flag later decides whether templates
        // without a found report are kept with report id 0.
        boolean hasUnWean = status.contains(ReportStatusEnum.UNWEAVE.status());
        List<Pair<Object, Object>> pairs = new ArrayList<>(16);
        // The report query is skipped when no template has a record, when no status is chosen, or
        // when UNWEAVE is the only status chosen, because then there is nothing to look up.
        if (CollectionUtils.isNotEmpty(editStatus.getExitRecordTemplates()) && CollectionUtils.isNotEmpty(status) && (!hasUnWean || status.size() != 1)) {
            QFilter qFilter = new QFilter("model", "=", editStatus.getModelId());
            qFilter.and("fyear", "=", editStatus.getYearId());
            qFilter.and("period", "=", editStatus.getPeriodId());
            qFilter.and("scene", "=", editStatus.getScenarioId());
            qFilter.and("entity", "=", editStatus.getOrgId());
            qFilter.and("currency", "=", editStatus.getCurrencyId());
            qFilter.and("template", "in", editStatus.getExitRecordTemplates());
            qFilter.and("reportstatus", "in", status);

            // If one template has several matching reports, the merge function keeps the first one
            // returned.
            map = QueryServiceHelper.query("bcm_reportentity", "id,template.id", qFilter.toArray()).stream().collect(Collectors.toMap(d -> d.getLong("template.id"), v -> v.getLong("id"), (v1, v2) -> v1));
        }

        Set<Long> ids = new HashSet<>(16);
        // Collects candidate template ids from the edit-status bucket of each chosen status; a
        // status that matches no case adds nothing.
        status.forEach(s -> {
            switch (ReportStatusEnum.getStatusEnumBy(s)) {
                case UNWEAVE:
                    ids.addAll(editStatus.getUnweaveTemplates());
                    break;
                case WEAVING:
                    ids.addAll(editStatus.getWeavingTemplates());
                    break;
                case COMPLETE:
                    ids.addAll(editStatus.getCompleteTemplates());
                    break;
                case COMMIT:
                    ids.addAll(editStatus.getCommitTemplates());
                    break;
                case BACK:
                    ids.addAll(editStatus.getBackTemplates());
                    break;
                case BACKAPPLY:
                    ids.addAll(editStatus.getBackapplyTemplates());
                    break;
                default:
            }
        });
        // No candidate templates means an empty result and no template query.
        if (CollectionUtils.isEmpty(ids)) {
            return pairs;
        }
        List<Long> templateIds = new ArrayList<>(16);

        //通过排序号进行二次排序
        QueryServiceHelper.query("bcm_templateentity", "id,sequence,number,versionnumber", new QFilter[]{new QFilter("id", "in", ids)}, TemplateUtil.getListEntryOrderBy(true)).forEach(t -> templateIds.add(t.getLong("id")));

        // A template with a found report gets that report id. A template without one is kept with
        // report id 0 only when UNWEAVE was chosen. Example: statuses [UNWEAVE, COMMIT], template
        // 5 unweaved and template 7 committed with report 9 give (5,0), (7,9) in template order.
        for (Long id : templateIds) {
            long reportId = 0L;
            if (map.get(id) != null) {
                reportId = map.get(id);
            } else if (!hasUnWean) {
                continue;
            }
            pairs.add(Pair.onePair(id, reportId));
        }
        return pairs;
    }

    /**
     * 将报表状态字符串转换成集合
     *
     * @param value
     * @return
     */
    public static List<String> getSelectReportStatus(Object value) {
        // Splits on commas and drops empty pieces, with no trimming. "A,,B" gives [A, B] and " B"
        // keeps its space; null or "" gives an empty list.
        List<String> status = new ArrayList<>(16);
        if (value != null && StringUtils.isNotEmpty(value.toString())) {
            String[] split = value.toString().split(",");
            for (String r : split) {
                if (StringUtils.isNotEmpty(r)) {
                    status.add(r);
                }
            }
        }
        return status;
    }

    /**
     * 填充按条件选择的数据卡信息配置
     *
     * @param postman
     * @param baseOrg
     * @param cataLogId
     * @param reportStatus
     * @return
     */
    public static ReportPostmanByEntity fillReportPostmanByEntity(ReportPostmanByEntity postman, long baseOrg, long cataLogId, Object reportStatus) {
        // Returns null when no status is chosen, when the catalog has no permitted templates, when
        // baseOrg has no edit status or it holds no templates, or when no pairs result. Otherwise
        // it appends the pairs to the postman's own list and returns the same postman.
        List<String> status = getSelectReportStatus(reportStatus);
        if (CollectionUtils.isEmpty(status)) {
            return null;
        }
        // The model key is cast to Long, so the postman's dimension keys must hold Long values;
        // the casts on the next line unbox them the same way.
        Set<Long> templateIds = TemplatePermCrossUtil.getTemplatesByCataLog((Long) postman.getModelPK(), cataLogId);
        if (CollectionUtils.isEmpty(templateIds)) {
            return null;
        }
        RightVersionTemplateParams params = new RightVersionTemplateParams((long) postman.getModelPK(), (long) postman.getEntityPK(null), (long) postman.getScenarioPK(), (long) postman.getYearPK(), (long) postman.getPeriodPK(), (long) postman.getCurrencyPK(), RequestContext.get().getCurrUserId());
        params.setTemplateIds(templateIds);
        // getCommitReportCount returns edit statuses keyed by org id; only the entry for baseOrg
        // is used.
        ReportEditStatus editStatus = TemplateUtil.getCommitReportCount(params).get(baseOrg);
        if (editStatus == null || CollectionUtils.isEmpty(editStatus.getAllTemplates())) {
            return null;
        }
        List<Pair<Object, Object>> pairs = getReportPairs(editStatus, status);
        if (CollectionUtils.isEmpty(pairs)) {
            return null;
        }
        postman.getPairs().addAll(pairs);
        return postman;
    }

    /**
     * 获取单个模板的数据采集状态
     *
     * @param modelId
     * @param orgId
     * @param scenarioId
     * @param fyId
     * @param periodId
     * @param templateId
     * @return
     */
    public static DataCollectRecordEnum getDataCollectStatus(long modelId, long orgId, long scenarioId, long fyId, long periodId, long templateId) {
        // Cached in ThreadCache under a key made of the method name and all six ids, so repeated
        // lookups in one thread run the batch query once. The result is the batch map's entry for
        // this template.
        return ThreadCache.get(String.join("_", "getDataCollectStatus", modelId + "", orgId + "", scenarioId + "", fyId + "", periodId + "", templateId + ""), () -> getDataCollectStatus(modelId, orgId, scenarioId, fyId, periodId, Collections.singleton(templateId)).get(templateId));
    }

    /**
     * 获取数据采集状态
     *
     * @param modelId
     * @param orgId
     * @param scenarioId
     * @param fyId
     * @param periodId
     * @param templateIds
     * @return
     */
    public static Map<Long, DataCollectRecordEnum> getDataCollectStatus(long modelId, long orgId, long scenarioId, long fyId, long periodId, Set<Long> templateIds) {
        // If one template has several matching rows, the last one put wins. Any requested template
        // with no row is set to TOEXCUTE, so the map holds an entry for every requested id.
        // Example: ids {5, 7} with a row only for 5 give 5 mapped to its stored status and 7
        // mapped to TOEXCUTE.
        Map<Long, DataCollectRecordEnum> result = new HashMap<>(16);
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("scenario", "=", scenarioId);
        qFilter.and("fy", "=", fyId);
        qFilter.and("period", "=", periodId);
        qFilter.and("org", "=", orgId);
        qFilter.and("template", "in", templateIds);
        QueryServiceHelper.query("bcm_datacollect", "collectstatus,template", qFilter.toArray())
                .forEach(o -> result.put(o.getLong("template"), DataCollectRecordEnum.getEnumByIndex(o.getString("collectstatus"))));
        templateIds.forEach(id -> {
            if (!result.containsKey(id)) {
                result.put(id, DataCollectRecordEnum.TOEXCUTE);
            }
        });
        return result;
    }

    /**
     * 获取校验状态
     *
     * @param modelId
     * @param orgId
     * @param scenarioId
     * @param fyId
     * @param periodId
     * @param currencyId
     * @param templateNum
     * @param cslId
     * @return
     */
    public static ChkStatusEnum getChkStatusEnum(long modelId, long orgId, long scenarioId, long fyId, long periodId, long currencyId,
                                                 String templateNum, long cslId) {
        // Cached per thread in ThreadCache, as in the data-collect lookup; the value is the batch
        // map's entry for this template number.
        return ThreadCache.get(String.join("_", "getChkStatusEnum", modelId + "", orgId + "", scenarioId + "", fyId + "", periodId + "", currencyId + "", templateNum),
                () -> getChkStatusEnum(modelId, orgId, scenarioId, fyId, periodId, currencyId, Collections.singleton(templateNum), cslId).get(templateNum));
    }

    /**
     * 获取批量的校验状态
     *
     * @param modelId
     * @param orgId
     * @param scenarioId
     * @param fyId
     * @param periodId
     * @param currencyId
     * @param nums
     * @param cslId
     * @return
     */
    public static Map<String, ChkStatusEnum> getChkStatusEnum(long modelId, long orgId, long scenarioId, long fyId, long periodId, long currencyId,
                                                              Set<String> nums, long cslId) {
        // Keys the result by template number, not by id.
        Map<String, ChkStatusEnum> result = new HashMap<>(16);
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("org", "=", orgId);
        qFilter.and("scenario", "=", scenarioId);
        qFilter.and("year", "=", fyId);
        qFilter.and("period", "=", periodId);
        qFilter.and("currency", "=", currencyId);
        // Rows for scheme 0 match as well as rows for cslId; when both exist for one number, the
        // row returned later overwrites the earlier one.
        qFilter.and("cslscheme", "in", Arrays.asList(cslId, 0L));
        qFilter.and("tmp.number", "in", nums);
        QueryServiceHelper.query("bcm_status", "checkedstatus,tmp.number", qFilter.toArray())
                .forEach(o -> {
                    result.put(o.getString("tmp.number"), ChkStatusEnum.getStatusEnum(o.getInt("checkedstatus")));
                });
        // Numbers with no stored row default to UNCHECK, so every requested number has a value.
        nums.forEach(n -> {
            if (!result.containsKey(n)) {
                result.put(n, ChkStatusEnum.UNCHECK);
            }
        });
        return result;
    }

    /**
     * 填充映射中校验结果/数据采集状态等列的值
     *
     * @param modelId
     * @param orgId
     * @param scenarioId
     * @param fyId
     * @param periodId
     * @param currencyId
     * @param cslId
     * @param maps
     * @param actionId
     */
    public static void fillOtherCols(long modelId, long orgId, long scenarioId, long fyId, long periodId, long currencyId, long cslId, List<Map<String, Object>> maps, String actionId) {
        // Changes the maps in place; in every branch "id" and "number" are removed from each row,
        // so later steps cannot read them. Only the check action adds a "chkresult" text, and only
        // the data-collect action adds "datacollectstatus".
        if ("btn_bat_checkupchk".equals(actionId)) {
            Set<String> nums = new HashSet<>(16);
            maps.forEach(m -> nums.add((String) m.get("number")));
            Map<String, ChkStatusEnum> enumMap = getChkStatusEnum(modelId, orgId, scenarioId, fyId, periodId, currencyId, nums, cslId);
            maps.forEach(m -> {
                m.remove("id");
                String num = (String) m.remove("number");
                ChkStatusEnum chkStatusEnum = ChkStatusEnum.UNCHECK;
                // A row whose number is empty or not found still shows the UNCHECK text.
                if (StringUtils.isNotEmpty(num) && enumMap.get(num) != null) {
                    chkStatusEnum = enumMap.get(num);
                }
                m.put("chkresult", chkStatusEnum.getText(false));
            });
        } else if ("btn_bat_datacollect".equals(actionId)) {
            Set<Long> ids = new HashSet<>(16);
            maps.forEach(m -> ids.add(LongUtil.toLong(m.get("id"))));
            Map<Long, DataCollectRecordEnum> dcStatusMap = getDataCollectStatus(modelId, orgId, scenarioId, fyId, periodId, ids);
            // getDataCollectStatus fills every requested id, so the map is empty only when no rows
            // were given. The null check below still falls back to TOEXCUTE.
            boolean flag = MapUtils.isNotEmpty(dcStatusMap);
            maps.forEach(m -> {
                m.remove("number");
                long id = LongUtil.toLong(m.remove("id"));
                DataCollectRecordEnum anEnum = flag ? dcStatusMap.get(id) : DataCollectRecordEnum.TOEXCUTE;
                if (anEnum == null) {
                    anEnum = DataCollectRecordEnum.TOEXCUTE;
                }
                m.put("datacollectstatus", anEnum.getValue());
            });
        } else {
            maps.forEach(m -> {
                m.remove("id");
                m.remove("number");
            });
        }
    }

    /**
     * 获取模板
     *
     * @param ids
     * @param selectFields
     * @return
     */
    public static Map<Long, DynamicObject> queryTemplates(Collection<Long> ids, String selectFields) {
        // An empty field list falls back to a default set. Any caller-supplied list must include
        // "id", because the map is keyed by it.
        if (StringUtils.isEmpty(selectFields)) {
            selectFields = "id,name,number,versionnumber,issavebydim";
        }
        return QueryServiceHelper.query("bcm_templateentity", selectFields, new QFilter("id", "in", ids).toArray())
                .stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
    }

    /**
     * 转换TAB页报表信息
     *
     * @param tabs          需要处理的TAB
     * @param statusEnums   过滤报表状态
     * @param actionId      当前操作ID
     * @param isLeafEntity  是否末级组织
     * @return
     */
    public static List<Map<String, Object>> getReportTMapsFromTab(List<ReportTabInfo> tabs, List<ReportStatusEnum> statusEnums, String actionId, boolean isLeafEntity) {
        // Builds one row map per tab, skipping tabs whose template is not found and tabs filtered
        // out by status or action.
        List<Map<String, Object>> maps = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(tabs)) {
            return maps;
        }
        Set<Long> reportIds = new HashSet<>(16);
        Set<Long> ids = new HashSet<>(16);
        // Report ids are collected only from tabs that have one, so the status query covers
        // existing reports only.
        tabs.forEach(t -> {
            if (t.getReportId() != null) {
                reportIds.add(LongUtil.toLong(t.getReportId()));
            }
            ids.add(LongUtil.toLong(t.getTemplateId()));
        });
        // Any non-empty action id makes the rows carry "pid", "id" and "number", which
        // fillOtherCols and the tree builder read.
        boolean isNeedCatalog = StringUtils.isNotEmpty(actionId);
        Map<Long, DynamicObject> statusMap = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(reportIds)) {
            QFilter qFilter = new QFilter("id", "in", reportIds);
            statusMap = QueryServiceHelper.query("bcm_reportentity", "id,reportstatus", qFilter.toArray())
                    .stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        }
        String selectFields = isNeedCatalog ? "id,name,versionnumber,number,templatecatalog.id,issavebydim" :
                "id,name,versionnumber,issavebydim";
        Map<Long, DynamicObject> templateMap = queryTemplates(ids, selectFields);
        for (ReportTabInfo tab : tabs) {
            Map<String, Object> map = new HashMap<>(16);
            map.put("tabkey", tab.getTabKey());
            map.put("template", tab.getTabName());
            long templateId = LongUtil.toLong(tab.getTemplateId());
            DynamicObject tempDyo = templateMap.get(templateId);
            if (tempDyo == null) {
                continue;
            }
            if (isNeedCatalog) {
                map.put("pid", tempDyo.getLong("templatecatalog.id"));
                map.put("id", templateId);
                map.put("number", tempDyo.getString("number"));
            }

            BigDecimal decimal = tempDyo.getBigDecimal("versionnumber");
            String version = "";
            if (decimal != null) {
                // Formats the version with one decimal, for example 2 becomes "V2.0"; a null
                // version gives an empty string.
                version = String.format("V%.1f", decimal.floatValue());
            }
            map.put("version", version);
            Object reportId = tab.getReportId();
            // A tab with no report, or with a report id not found by the status query, counts as
            // UNWEAVE.
            ReportStatusEnum reportStatusEnum = ReportStatusEnum.UNWEAVE;
            if (reportId != null) {
                DynamicObject object = statusMap.get(LongUtil.toLong(reportId));
                if (object != null) {
                    reportStatusEnum = ReportStatusEnum.getStatusEnumBy(object.getString("reportstatus"));
                }
            }
            //获取指定报表状态的集合
            if (CollectionUtils.isNotEmpty(statusEnums) && !statusEnums.contains(reportStatusEnum)) {
                continue;
            }
            map.put("reportstatus", reportStatusEnum.text());
            if (INITCUSTOMSTATUSTABS.equals(actionId)) {
                map.put(CUSTOMSTATUS, reportStatusEnum.status());
            }
            // For batch delete, templates not saved by dimension whose report is COMPLETE or
            // COMMIT are left out, matching the rows delReportRecord refuses to reset.
            if (WorkBenchButtonEnum.BTN_BAT_DELETE.getNumber().equals(actionId))
            {
                if(!tempDyo.getBoolean("issavebydim") && (ReportStatusEnum.COMPLETE == reportStatusEnum ||
                        ReportStatusEnum.COMMIT == reportStatusEnum ))
                    continue;
            }else if (WorkBenchButtonEnum.BTN_BAT_DATACOLLECT.getNumber().equals(actionId)){
                // For batch data collection on a non-leaf entity, templates saved by dimension are
                // left out.
                if(!isLeafEntity && tempDyo.getBoolean("issavebydim"))
                    continue;
            }
            maps.add(map);
        }
        return maps;
    }

    /**
     * 生成模板/报表树形目录树节点
     *
     * @param result            当前节点的集合数据
     * @param entityType        实体类型
     * @param parentCataLogMap  模板目录层级map
     * @param dyoMap            模板目录dyo
     * @param cataLogToTemMap   模板目录-模板信息
     * @param idSet             已处理的template_catalog ids
     * @param id                当前处理的template_catalog id
     * @return                  true/false 当前树是否包含模板
     */
    private static boolean fillTemplateCatalogTreeEntryEntity(DynamicObjectCollection result, EntryType entityType, Map<Long, List<Long>> parentCataLogMap, Map<Long, DynamicObject> dyoMap, Map<Long, List<Map<String, Object>>> cataLogToTemMap, Set<Long> idSet, long id) {
        // Adds the rows for catalog id and returns whether that branch contains any template row.
        // idSet stops a catalog from being visited twice, and a catalog missing from dyoMap is
        // ignored.
        if (idSet.contains(id) || dyoMap.get(id) == null) {
            return false;
        }
        idSet.add(id);
        List<Map<String, Object>> list = cataLogToTemMap.get(id);
        // Only catalogs without templates of their own descend into child catalogs. A catalog with
        // templates adds its own row and then its template rows, and returns true.
        if (CollectionUtils.isEmpty(list)) {
            //当前目录下没有任何模板信息
            List<Long> cataLogs = parentCataLogMap.get(id);
            // A catalog with neither templates nor children adds nothing.
            if (CollectionUtils.isEmpty(cataLogs)) {
                return false;
            }
            // The catalog row is added before the recursion so that it comes ahead of its
            // descendants in the result.
            addSingleRowDynamicObject(result, entityType, dyoMap.get(id));
            boolean flag = true;
            for (Long cataLog : cataLogs) {
                //递归查找子目录数据信息
                if (fillTemplateCatalogTreeEntryEntity(result, entityType, parentCataLogMap, dyoMap, cataLogToTemMap, idSet, cataLog)) {
                    //有子的模板信息，则不删除
                    flag = false;
                }
            }
            // If no child branch holds a template, the row added above is removed again by id.
            // Example: catalog 10 with children 11 (empty) and 12 (two templates) gives rows 10,
            // 12, t1, t2.
            if (flag) {
                result.removeIf(p -> p.getLong("id") == id);
                return false;
            }
        } else {
            addSingleRowDynamicObject(result, entityType, dyoMap.get(id));
            list.forEach(s -> addSingleRowDynamicObject(result, entityType, s));
        }
        return true;
    }

    /**
     * 构建树形目录树节点
     * @param view
     * @param modelId
     * @param templateCataLogId
     * @param maps
     */
    public static void buildTreeEntryEntity(IFormView view, long modelId, long templateCataLogId, List<Map<String, Object>> maps) {
        // Does nothing for empty maps, and also when the root catalog is not among the model's
        // catalogs; in both cases the grid is left as it is.
        if (CollectionUtils.isNotEmpty(maps)) {
            Map<Long, List<Long>> parentCataLogMap = new HashMap<>(16);
            Map<Long, DynamicObject> dyoMap = new HashMap<>(16);
            TemplatePermCrossUtil.getCatalogDyos(modelId).forEach(d -> {
                // Groups catalog ids by their parent id, so each catalog's children can be found
                // quickly during recursion.
                parentCataLogMap.computeIfAbsent(d.getLong(TemplateConstant.PARENT), k -> new ArrayList<>(16)).add(d.getLong("id"));
                dyoMap.put(d.getLong("id"), d);
            });
            DynamicObject object = dyoMap.get(templateCataLogId);
            if (object == null) {
                return;
            }
            DynamicObjectCollection result = new DynamicObjectCollection();
            Map<Long, List<Map<String, Object>>> cataLogToTemMap = new HashMap<>(16);
            // Groups the row maps by their "pid" catalog id; rows without a "pid" fall into
            // whatever id LongUtil gives for null.
            maps.forEach(m -> cataLogToTemMap.computeIfAbsent(LongUtil.toLong(m.get("pid")), k -> new ArrayList<>(16)).add(m));
            EntryType entityType = (EntryType) view.getModel().getDataEntityType().getAllEntities().get("treeentryentity");
            // The root row is built without the beginInit/endInit bracket and is always row 0.
            result.add(createRowDyo(entityType, object, false));
            // The child catalogs of the root are filled first, so the root's own templates end up
            // after all subcatalog rows.
            List<Long> ids = parentCataLogMap.get(templateCataLogId);
            Set<Long> idSet = new HashSet<>(16);
            if (CollectionUtils.isNotEmpty(ids)) {
                ids.forEach(id -> {
                    fillTemplateCatalogTreeEntryEntity(result, entityType, parentCataLogMap, dyoMap, cataLogToTemMap, idSet, id);
                });
            }

            List<Map<String, Object>> list = cataLogToTemMap.get(templateCataLogId);
            if (CollectionUtils.isNotEmpty(list)) {
                list.forEach(l -> {
                    addSingleRowDynamicObject(result, entityType, l);
                });
            }
            TreeEntryGrid treeEntry = view.getControl("treeentryentity");
            // The root is always present, so the array size is at least zero. Every row except row
            // 0 is collapsed, and the root row is selected.
            int[] re = new int[result.size() - 1];
            for (int i = 0; i < result.size(); i++) {
                view.getModel().createNewEntryRow("treeentryentity", i, (DynamicObject) result.get(i));
                if (i != 0) {
                    re[i - 1] = i;
                }
            }
            treeEntry.setCollapse(false);
            treeEntry.collapse(re);
            treeEntry.selectRows(0);
        }
    }

    /**
     * Lists the only map keys copied into a tree row; any other key is ignored. A new set is built
     * on each call.
     */
    private static Set<String> getProperties() {
        return Sets.newHashSet("id", "pid", "template", "tabkey", "version", "sheetname",
                "reportstatus", "chkresult", "datacollectstatus");
    }

    /**
     * A Map becomes a row holding only the listed non-null values. A DynamicObject is treated as a
     * catalog and becomes a catalog row. Objects of any other type are silently skipped.
     */
    private static void addSingleRowDynamicObject(DynamicObjectCollection result, EntryType entityType, Object object) {
        if (object instanceof Map) {
            DynamicObject rowObj = new DynamicObject(entityType);
            rowObj.beginInit();
            Map<String, Object> map = (Map<String, Object>) object;
            getProperties().forEach(col -> {
                Object val = map.get(col);
                if (val != null) {
                    rowObj.set(col, val);
                }
            });
            rowObj.endInit();
            result.add(rowObj);
        } else if (object instanceof DynamicObject) {
            result.add(createRowDyo(entityType, (DynamicObject) object, true));
        }
    }

    /**
     * Turns a catalog into a tree row: parent goes to "pid", name to "template", and version is
     * blank. updateView only decides whether the sets are wrapped in beginInit and endInit.
     */
    private static DynamicObject createRowDyo(EntryType entityType, DynamicObject cataLogDyo, boolean updateView) {
        DynamicObject rowObj = new DynamicObject(entityType);
        if (updateView) {
            rowObj.beginInit();
        }
        rowObj.set("pid", cataLogDyo.getLong("parent"));
        rowObj.set("id", cataLogDyo.getLong("id"));
        rowObj.set("template", cataLogDyo.getString("name"));
        rowObj.set("version", "");
        if (updateView) {
            rowObj.endInit();
        }
        return rowObj;
    }

    /**
     * 更新界面分录
     *
     * @param pairs
     * @param formView
     * @param modelId
     * @param entityName
     */
    public static void updateEntryEntity(List<Map<String, Object>> pairs, IFormView formView, long modelId, String entityName) {
        // Always clears the entity first, so an empty or null list leaves an empty grid after the
        // final updateView.
        formView.getModel().deleteEntryData(entityName);
        if (CollectionUtils.isNotEmpty(pairs)) {
            // With model id 0 the rows are flat, and each map key must be a field name of the
            // entry.
            if (modelId == 0L) {
                formView.getModel().batchCreateNewEntryRow(entityName, pairs.size());
                for (int i = 0; i < pairs.size(); i++) {
                    for (Map.Entry<String, Object> entry : pairs.get(i).entrySet()) {
                        formView.getModel().setValue(entry.getKey(), entry.getValue(), i);
                    }
                }
            } else {
                // In tree mode the first map must carry the root catalog id. It is removed from
                // the caller's list, and the rest go to buildTreeEntryEntity, which writes to
                // "treeentryentity" whatever entityName is.
                long templateCataLogId = LongUtil.toLong(pairs.get(0).get("id"));
                pairs.remove(0);
                buildTreeEntryEntity(formView, modelId, templateCataLogId, pairs);
            }
        }
        formView.updateView(entityName);
    }

    /**
     * 获取模板下多维度信息
     *
     * @param tm
     * @return
     */
    public static List<String> getMultiDimsFromTemplate(TemplateModel tm) {
        // Gathers page dimensions, then page properties, then filter dimensions, leaving out the
        // common ones. A dimension listed in more than one group appears more than once.
        List<String> dims = new ArrayList<>(16);
        addShowDims(tm.getPageDimensionEntries(), dims);
        addShowDims(tm.getPagePropEntries(), dims);
        addShowDims(tm.getFilterDimensionEntries(), dims);
        return dims;
    }

    private static void addShowDims(List<? extends BaseEntry> entries, List<String> dims) {
        if (CollectionUtils.isNotEmpty(entries)) {
            entries.forEach(e -> {
                String dimNum = e.getDimension().getNumber();
                if (!COMMONDIM.contains(dimNum)) {
                    dims.add(dimNum);
                }
            });
        }
    }

    /**
     * 面板最多展示3个多维度信息， 多于则按规则筛选
     *
     * @param tm
     * @return
     */
    public static List<String> getDimsForFlexPanelAp(TemplateModel tm) {
        // With three or fewer dimensions the list is returned as is. Otherwise PROCESS, AUDITTRIAL
        // and INTERCOMPANY come first if present, and the first remaining dimensions fill the rest
        // up to three. Example: [A, B, process, C, D] gives [process, A, B].
        List<String> dims = getMultiDimsFromTemplate(tm);
        if (dims.size() > 3) {
            List<String> list = new ArrayList<>(16);
            addDefaultDims(dims, DimTypesEnum.PROCESS.getNumber(), list);
            addDefaultDims(dims, DimTypesEnum.AUDITTRIAL.getNumber(), list);
            addDefaultDims(dims, DimTypesEnum.INTERCOMPANY.getNumber(), list);
            // The size is taken after the defaults were removed from dims, so no dimension is
            // picked twice.
            int index = 3 - list.size();
            int size = dims.size();
            if (index > 0 && size > 0) {
                for (int i = 0; i < index; i++) {
                    if (size > i) {
                        list.add(dims.get(i));
                    }
                }
            }
            return list;
        }
        return dims;
    }

    /**
     * Removes only the first match and moves it to list when found. dims is the fresh list built
     * above, so the template is not changed.
     */
    private static void addDefaultDims(List<String> dims, String dimNum, List<String> list) {
        if (dims.remove(dimNum)) {
            list.add(dimNum);
        }
    }

    /**
     * 从模板下删除报表
     *
     * @param templateIds
     * @param context
     * @param view
     * @param log
     * @return
     */
    public static OperationResult delReportRecord(Set<Long> templateIds, WorkBenchContext context, IFormView view, WatchLogger log) {
        // An empty or null template set returns an empty result with no queries. The bill count is
        // the number of templates, not the number of reports.
        BCMOperationResult operationResult = new BCMOperationResult();
        if (CollectionUtils.isEmpty(templateIds)) {
            return operationResult;
        }
        Set<Long> reportIds = new HashSet<>(16);
        // Only tabs of the chosen templates that have a report take part. Chosen templates without
        // a report stay in queriedTemplates and are reported as not needing a reset.
        context.getTabs().forEach(t -> {
            if (templateIds.contains(LongUtil.toLong(t.getTemplateId())) && t.getReportId() != null) {
                reportIds.add(LongUtil.toLong(t.getReportId()));
            }
        });
        operationResult.setBillCount(templateIds.size());

        // A template whose data collection is running or ready is left untouched and noted in
        // failIdsLog. getDataCollectStatus has an entry for every template, so the lookup below
        // never misses.
        List<DataCollectRecordEnum> dataCollectRecordEnums = Arrays.asList(DataCollectRecordEnum.EXCUTING,
                DataCollectRecordEnum.READY);
        Map<Long, DataCollectRecordEnum> dataCollectRecordEnumMap = getDataCollectStatus(context.getModelId(), context.getBaseOrg(), context.getScenarioId(),
                context.getFyId(), context.getPeriodId(), templateIds);
        Set<Long> failIds = new HashSet<>(16);
        Set<Long> failIdsLog = new HashSet<>(16);
        List<DynamicObject> sucessData = new ArrayList<>(16);
        List<Long> canDelIds = new ArrayList<>(16);
        List<Long> resetdataIDs = new ArrayList<>(16);
        Map<Long, DynamicObject> queriedTemplates = queryTemplates(templateIds, "");
        List<String> templateNums = new ArrayList<>(16);
        //按维度保存的已编制完成/已上报报表重置数据，其余未完成的直接删除报表
        if (CollectionUtils.isNotEmpty(reportIds)) {
            QueryServiceHelper.query("bcm_reportentity",
                    "id,template.id,template.number,template.name,template.versionnumber,template.issavebydim,reportstatus,entity.name", new QFilter[]{new QFilter("id", "in", reportIds)})
                    .forEach(r -> {
                        ReportStatusEnum statusEnum = ReportStatusEnum.getStatusEnumBy(r.getString("reportstatus"));
                        long id = r.getLong("id");
                        long templateId = r.getLong("template.id");
                        if (dataCollectRecordEnums.contains(dataCollectRecordEnumMap.get(templateId))) {
                            failIdsLog.add(templateId);
                            return;
                        }
                        boolean flag = true;
                        // Reports of dimension-saved templates that are COMPLETE or COMMIT have
                        // their data reset; other statuses are deleted. Templates not saved by
                        // dimension are refused when COMPLETE or COMMIT and otherwise deleted.
                        if (r.getBoolean("template.issavebydim")) {
                            if (ReportStatusEnum.COMPLETE == statusEnum || ReportStatusEnum.COMMIT == statusEnum) {
                                resetdataIDs.add(id);
                            } else {
                                canDelIds.add(id);
                            }
                        } else {
                            if (ReportStatusEnum.COMPLETE == statusEnum || ReportStatusEnum.COMMIT == statusEnum) {
                                failIds.add(templateId);
                                flag = false;
                            } else {
                                canDelIds.add(id);
                            }
                        }
                        // Each successful report gets a success message, adds its template number
                        // for the check reset, is logged, and is removed from queriedTemplates, so
                        // the entries left there are exactly the failures for writeLog.
                        if (flag) {
                            operationResult.putSuccessMsgMap(Long.toString(id), ReportRecordHelper.getSuccessMsgFromTemplate(r));
                            templateNums.add(r.getString("template.number"));
                            sucessData.add(r);
                            queriedTemplates.remove(templateId);
                        }
                    });
            canDelIds.forEach(operationResult::addSuccessPkId);
            resetdataIDs.forEach(operationResult::addSuccessPkId);
        }

        // Deletion, data reset, logging and check reset share one transaction. Task instances are
        // synchronised before the reports are deleted.
        try (TXHandle tx = TX.required()) {
            try {
                if (CollectionUtils.isNotEmpty(canDelIds)) {
                    // 同步删除任务实例
                    MyTaskStatusHelper.synchronizeTaskStatusForPK(canDelIds.toArray(), true);
                    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_reportentity"), canDelIds.toArray());
                }
                ReportRecordHelper.resetData(resetdataIDs);
                writeLog(view, operationResult, sucessData, context, failIds, failIdsLog, queriedTemplates);
                resetChkCheckStatus(templateNums, context, log);
            } catch (Throwable e) {
                // Any error marks a rollback and adds an error entry under the delete action's
                // title.
                tx.markRollback();
                addOperateErrorInfo(WorkBenchButtonEnum.BTN_BAT_DELETE.getText(), e.getMessage(), operationResult, null);
                return operationResult;
            }
        }
        return operationResult;
    }

    /**
     * 写日志
     *
     * @param view
     * @param operationResult
     * @param sucessData
     * @param context
     * @param failIds
     * @param failIdsLog
     * @param queriedTemplates
     */
    private static void writeLog(IFormView view, BCMOperationResult operationResult, List<DynamicObject> sucessData, WorkBenchContext context, Set<Long> failIds, Set<Long> failIdsLog, Map<Long, DynamicObject> queriedTemplates) {
        // Success lines use year, period, org and template; failure lines use org and template.
        // Each entry left in queriedTemplates gets one failure message, chosen in order: data
        // collection in progress, then a completed or committed report not saved by dimension,
        // otherwise a report that needs no reset.
        String orgName = context.getSelectOrgTreeNode().getName();
        String fyNum = context.getFyNum();
        String periodNum = context.getPeriodNum();
        long modelId = context.getModelId();
        String opName = WorkBenchButtonEnum.BTN_BAT_DELETE.getText();
        if (CollectionUtils.isNotEmpty(sucessData)) {
            List<String> sucessLogList = new ArrayList<>(sucessData.size());
            sucessData.forEach(s -> {
                String tempName = s.getString("template.name");
                String tempNum = s.getString("template.number");
                sucessLogList.add(String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,重置状态成功", "ReportRecordHelper_4",
                        "fi-bcm-business", new Object[0]), fyNum, periodNum, orgName, tempNum, tempName));
            });
            if (CollectionUtils.isNotEmpty(sucessLogList)) {
                OperationLogUtil.batchWriteOperationLog(view, opName, sucessLogList, modelId);
            }
        }
        if (MapUtils.isNotEmpty(queriedTemplates)) {
            List<String> failLogList = new ArrayList<>(16);
            queriedTemplates.forEach((k, v) -> {
                String tempName = v.getString("name");
                String tempNum = v.getString("number");
                long templateId = v.getLong("id");
                String message;
                if (failIdsLog.contains(templateId)) {
                    message = String.format(ResManager.loadKDString("%1$s %2$s %3$s在公式取数菜单中处于执行中状态,重置状态失败", "ReportRecordHelper_5",
                            "fi-bcm-business", new Object[0]), orgName, tempNum, tempName);
                } else if (failIds.contains(templateId)) {
                    message = String.format(ResManager.loadKDString("%1$s %2$s %3$s：已上报/编制完成的无维度报表不允许重置状态", "ReportRecordHelper_7",
                            "fi-bcm-business", new Object[0]), orgName, tempNum, tempName);
                } else {
                    message = String.format(ResManager.loadKDString("%1$s %2$s %3$s：未编制的报表不需要状态重置", "ReportWorkBenchUtil_0",
                            "fi-bcm-formplugin", new Object[0]), orgName, tempNum, tempName);
                }
                // Each failure becomes an error entry on the result and also a line in the failure
                // log, which is written in one batch.
                addOperateErrorInfo(opName, message, operationResult, failLogList);
            });
            if (CollectionUtils.isNotEmpty(failLogList)) {
                OperationLogUtil.batchWriteOperationLog(view, opName, failLogList, modelId);
            }
        }
    }

    /**
     * 添加错误信息
     *
     * @param opName
     * @param message
     * @param operationResult
     * @param logList
     */
    public static void addOperateErrorInfo(String opName, String message, OperationResult operationResult, List<String> logList) {
        // Adds one error-level entry to the result; when logList is not null, the message is also
        // appended to it for later logging.
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setTitle(opName);
        operateErrorInfo.setMessage(message);
        operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
        operationResult.addErrorInfo(operateErrorInfo);
        if (logList != null) {
            logList.add(message);
        }
    }

    /**
     * 重置校验信息
     * @param templateNums
     * @param context
     * @param log
     */
    public static void resetChkCheckStatus(List<String> templateNums, WorkBenchContext context, WatchLogger log) {
        // Runs only when the model parameter isDeleteChkReportWithReset is true. Check status is
        // reset for the given template numbers, keyed under the selected org's number.
        if (ConfigServiceHelper.getBoolParam(context.getModelId(), "isDeleteChkReportWithReset")) {
            ICalContext ctx = new CalContext(context.getModelNum(), context.getModelId(), context.getFyId(),
                    context.getPeriodId(), context.getScenarioId());
            ctx.setProperty("currencyId", context.getCurrencyId());
            ctx.setProperty("org2TempNums", MapInitHelper.ofMap(context.getSelectOrgTreeNode().getNumber(), templateNums));
            ctx.setProperty("currency", context.getCurrencyTreeNode().getNumber());
            ctx.setProperty("year", context.getFyNum());
            ctx.setProperty("period", context.getPeriodNum());
            // Errors here are logged and rolled back but not rethrown, so the caller's catch in
            // delReportRecord never sees them.
            try (TXHandle tx = TX.required()) {
                try {
                    ChkCheckStatusHelper.resetCheckStatus(ctx);
                } catch (Throwable e) {
                    tx.setRollback(true);
                    log.error("resetCheckStatus error!", e);
                }
            }
        }
    }
}
