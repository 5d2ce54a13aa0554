package kd.fi.bcm.formplugin.report;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.enums.report.ReportType;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.ReportExportInfo;
import kd.fi.bcm.formplugin.report.export.TempReportInfo;

public class ReportMultiExportService implements Serializable {

    /**
     * AtomicInteger lets several threads add finished sheets to the count without losing updates.
     */
    protected AtomicInteger completeSheet = new AtomicInteger(0);// 已经完成的sheet数量
    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportMultiExportTask.class);
    protected List<String> rNumbers = new ArrayList<>(16);// 导出sheet需要的报表编码
    protected Map<String, DynamicObject> cyNumber2Dy = new HashMap<>(16);// 币别编码 -> 币别
    protected List<String> reportStatus;
    protected DynamicObject startYear, endYear, startPeriod, endPeriod;// 开始年份，结束年份，开始期间，结束期间
    protected DynamicObjectCollection tempDoc;// 模板信息表单分录导出数据
    /**
     * The row key is the year-period key from FYPeriodPair.getKey(), and the column key is the
     * source template id.
     */
    protected Table<String, Long, Long> srcTmp2RightId = HashBasedTable.create();// <年期间key, 模板id, 对应的报表模板id>
    protected String excelfiletype;
    protected List<FYPeriodPair> fyPeriodPairs;  // 年月组合信息

    boolean isCsl = true;
    long modelId = 0L;

    DynamicObject cyObj_view = null;
    protected TempReportInfo tempReportInfo;

    /**
     * 转换参数组织至库表组织
     *
     * @param idls
     * @param effectiveYPOSets
     * @return
     */
    private OrgInfo transStorageOrg(List<Long> idls, Set<String> effectiveYPOSets) {
        DynamicObjectCollection memID2Dys = QueryServiceHelper.query("bcm_entitymembertree", "id,number,copyfrom.id", new QFilter[]{new QFilter("id", "in", idls)});
        Map<String, String> sourceID2storageIds = (Map) memID2Dys.stream().collect(Collectors.toMap((k) -> {
            return k.getString("id");
        }, (v) -> {
            return v.getString("copyfrom.id");
        }));
        Map<Long, Long> storageIds2sID = (Map) memID2Dys.stream().collect(Collectors.toMap((k) -> {
            // Key is the copyfrom id when it is set and non-zero, otherwise the member's own id.
            // When several members share one copy source, the first one keeps the mapping.
            return k.get("copyfrom.id") != null && k.getLong("copyfrom.id") != 0L ? k.getLong("copyfrom.id") : k.getLong("id");
        }, (v) -> {
            return v.getLong("id");
        }, (k1, k2) -> {
            return k1;
        }));
        // Workpaper exports skip the storage translation. Each org maps to itself, the queried
        // rows are returned as they are, and effectiveYPOSets is left untouched.
        if (ExportPageSourceEnum.WORKPAPER.getIndex() == this.getPageSourceEnum().getIndex()) {
            Map<Long, Long> wpstorageIds2sID = (Map) memID2Dys.stream().collect(Collectors.toMap((k) -> {
                return k.getLong("id");
            }, (v) -> {
                return v.getLong("id");
            }, (k1, k2) -> {
                return k1;
            }));
            return new OrgInfo(wpstorageIds2sID, memID2Dys);
        } else {
            Set<String> newEffectiveYPOSets = new HashSet<>(16);

            for (String effectiveYPO : effectiveYPOSets) {
                // The third pipe-separated segment is the org id, so every entry needs at least
                // three segments. For example, in "2023|P01|123" the org id 123 is swapped for its
                // copyfrom id when that id is present and not "0".
                String key = effectiveYPO.split("\\|")[2];
                if (sourceID2storageIds.containsKey(key) && !"0".equals(sourceID2storageIds.get(key))) {
                    effectiveYPO = effectiveYPO.replace(key, sourceID2storageIds.get(key));
                }

                newEffectiveYPOSets.add(effectiveYPO);
            }

            // The caller's set is rewritten in place, so after this call it holds storage-org keys
            // instead of parameter-org keys.
            effectiveYPOSets.clear();
            effectiveYPOSets.addAll(newEffectiveYPOSets);
            List<String> number = (List) memID2Dys.stream().map((m) -> {
                return m.getString("number");
            }).collect(Collectors.toList());
            QFilter numFilter = new QFilter("number", "in", number);
            // Members with storagetype 3 are left out. For the DIF process only non-leaf members
            // are kept.
            QFilter sTypeF = new QFilter("storagetype", "!=", "3");
            // The process must be set before this runs, or this line throws.
            if (this.process.getString("number").equals("DIF")) {
                sTypeF.and(new QFilter("isleaf", "=", "0"));
            }

            QFilter modelFilter = new QFilter("model", "=", this.modelId);
            DynamicObjectCollection sOrgDys = QueryServiceHelper.query("bcm_entitymembertree", "id,copyfrom.id", new QFilter[]{numFilter, sTypeF, modelFilter});
            return new OrgInfo(storageIds2sID, sOrgDys);
        }
    }

    /**
     * Maps storage org ids to the selected org ids, and holds the org rows found for the export.
     */
    public static class OrgInfo {
        Map<Long, Long> storageIds2sID;
        DynamicObjectCollection sOrgDys;

        public OrgInfo(Map<Long, Long> storageIds2sID, DynamicObjectCollection sOrgDys) {
            this.storageIds2sID = storageIds2sID;
            this.sOrgDys = sOrgDys;
        }
    }

    /**
     * 获取已存在的报表信息
     *
     * @param id2OrgDys:   组织信息
     * @param exitReports: 已存在的报表
     * @param orgInfo:     库表组织信息
     * @return key:年-期间-组织id-模板id，value:报表
     */
    public Map<String, DynamicObject> getExitReportMap(Map<Long, DynamicObject> id2OrgDys, List<DynamicObject> exitReports, OrgInfo orgInfo) {
        Map<String, DynamicObject> key2Reports = new HashMap<>(16);
        String cyNumberStr = this.cyObj_view.getString("number");
        long currencyId = this.cyObj_view.getLong("id");

        for (DynamicObject exitReport : exitReports) {
            if (!"EC".equals(cyNumberStr) && !"DC".equals(cyNumberStr)) {
                if (exitReport.getLong("currency.id") == currencyId) {
                    // Key layout is fyear|period|entity id|template id. The split-based grouping
                    // in classifySheet2JsonObject relies on exactly these four segments.
                    String key = exitReport.getString("fyear.number") + "|" + exitReport.getString("period.number") + "|" + exitReport.getString("entity.id") + "|" + exitReport.getString("template.id");
                    key2Reports.put(key, exitReport);
                }
            } else {
                // For EC and DC the real currency depends on the org, so it is resolved per
                // report. The report's entity must be a key of storageIds2sID, and the resolved
                // number must be in cyNumber2Dy, or this throws.
                String cynumber = (String) TransMemberUtil.transOrgAndCurbyOrgId(this.modelId, orgInfo.storageIds2sID.get(exitReport.getLong("entity.id")).longValue(), this.process.getString("number"), this.cyObj_view.getString("number"), 0L, 0L).p2;
                long cyId = this.cyNumber2Dy.get(cynumber).getLong("id");
                if (exitReport.getLong("currency.id") == cyId) {
                    String key = exitReport.getString("fyear.number") + "|" + exitReport.getString("period.number") + "|" + exitReport.getString("entity.id") + "|" + exitReport.getString("template.id");
                    key2Reports.put(key, exitReport);
                }
            }
        }

        return key2Reports;
    }

    /**
     * 获取所有报表
     *
     * @param temps:        模板信息
     * @param fyPeriodPairs:    年期间组合信息
     * @param orgIds:           组织id
     * @return 所有报表key
     */
    public List<String> getAllReportKey(Map<Object, DynamicObject> temps, List<FYPeriodPair> fyPeriodPairs, List<String> orgIds) {
        List<String> keys = new ArrayList<>(16);

        for (FYPeriodPair pair : fyPeriodPairs) {
            for (String orgId : orgIds) {
                for (Object o : temps.keySet()) {
                    // Only templates that have a counterpart for this year-period in
                    // srcTmp2RightId produce a key. The key uses the counterpart id, not the
                    // source template id.
                    if (this.srcTmp2RightId.get(pair.getKey(), o) != null) {
                        String key = pair.getKey() + "|" + orgId + "|" + this.srcTmp2RightId.get(pair.getKey(), o);
                        // Keeps the first occurrence and drops duplicates. The list lookup is
                        // linear, so the cost grows with the square of the key count.
                        if (!keys.contains(key)) {
                            keys.add(key);
                        }
                    }
                }
            }
        }

        return keys;
    }

    /**
     * 获取未出现的sheet.
     *
     * @param exitReports:       已出现的sheet
     * @param temps:             模板信息
     * @param fyPeriodPairs:     年期间组合信息
     * @param orgIds:            组织id
     * @return 未出现工作组报表key
     */
    public List<String> getNotExitReportKey(Map<String, DynamicObject> exitReports, Map<Object, DynamicObject> temps, List<FYPeriodPair> fyPeriodPairs, List<String> orgIds) {
        List<String> allKeys = this.getAllReportKey(temps, fyPeriodPairs, orgIds);
        // Matching is by exact string equality, so keys here must be built exactly like the keys
        // in getExitReportMap.
        allKeys.removeAll(exitReports.keySet());
        return allKeys;
    }

    /**
     * 获取模板信息
     *
     * @return
     */
    public Map<Object, DynamicObject> getAllTemplate() {
        Long[] tempIds = DynamicObjectCollectionUtil.getFieldPKArray(this.tempDoc, "report_number");
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity", "id,group", new QFilter[]{new QFilter("id", "in", tempIds)});
        Set<Long> groupids = (Set) doc.stream().map((d) -> {
            return d.getLong("group");
        }).collect(Collectors.toSet());
        QFilter allFilter = new QFilter("id", "in", tempIds);
        // Outside workpaper exports, the result is widened to every template in the same groups as
        // the selected ones.
        if (ExportPageSourceEnum.WORKPAPER.getIndex() != this.getPageSourceEnum().getIndex()) {
            QFilter groupFilter = new QFilter("group", "in", groupids);
            allFilter.or(groupFilter);
        }

        DynamicObjectCollection dys = QueryServiceHelper.query("bcm_templateentity", "id,number,name,templatecatalog.name,versionnumber,usage,templatetype,sequence,effectivedate,status,issavebydim", new QFilter[]{allFilter});
        // Keyed by template id, which the query returns once per row. With no rows an empty map is
        // returned, never null.
        return dys != null && !dys.isEmpty() ? (Map) Lists.newArrayList(dys).stream().collect(Collectors.toMap((k) -> {
            return k.get("id");
        }, (v) -> {
            return v;
        })) : new HashMap<>();
    }

    /**
     * 将报表分配到每个sheet
     *
     * @param fyPeriodPairs:    年期间组合信息
     * @param notExitReports:   未出现报表
     * @param exitReports:      已出现报表
     * @param id2OrgDys:        组织信息
     * @return sheet对应的导出信息
     */
    public List<ReportExportInfo> classifySheet2JsonObject(List<FYPeriodPair> fyPeriodPairs, List<String> notExitReports, Map<String, DynamicObject> exitReports, Map<Long, DynamicObject> id2OrgDys) {
        List<ReportExportInfo> reInfos = new ArrayList<>(10);
        List<ReportExportInfo.FilterDomainAnalyier> filterAnalyiers = this.getFilterAnalyier();
        List<ReportExportInfo.FilterDomainAnalyier> pageFilterAnalyiers = this.getPageFilterAnalyier();
        // excelfiletype "0" groups by year-period and org, "1" by year-period and template, and
        // any other value by org and template.
        if ("0".equals(this.excelfiletype)) {
            // 按年期间+组织分组
            for (FYPeriodPair fyPeriodPair : fyPeriodPairs) {
                for (Long orgId : id2OrgDys.keySet()) {
                    // Identity keys behave like normal keys here, because each key string comes
                    // from exitReports only once.
                    Map<String, DynamicObject> map = new IdentityHashMap<>(exitReports.size());
                    for (Map.Entry<String, DynamicObject> entry : exitReports.entrySet()) {
                        String[] strs = entry.getKey().split("\\|");
                        // One export info is added for every year-period and org pair, even when
                        // both of its lists are empty.
                        if ((strs[0] + "|" + strs[1] + "|" + strs[2]).equals(fyPeriodPair.getKey() + "|" + orgId)) {
                            map.put(entry.getKey(), entry.getValue());
                        }
                    }

                    List<String> notExitReportKeys = new ArrayList<>(notExitReports.size());
                    // Reports that do not exist yet are only exported when isUnweave() is true.
                    // Otherwise they are dropped from every grouping.
                    if (this.isUnweave()) {
                        for (String key : notExitReports) {
                            String[] strs = key.split("\\|");
                            if ((strs[0] + "|" + strs[1] + "|" + strs[2]).equals(fyPeriodPair.getKey() + "|" + orgId)) {
                                notExitReportKeys.add(key);
                            }
                        }
                    }

                    ReportExportInfo exportInfo = new ReportExportInfo(notExitReportKeys, map, filterAnalyiers);
                    exportInfo.setPageFilterAnalyiers(pageFilterAnalyiers);
                    reInfos.add(exportInfo);
                }
            }
        } else if ("1".equals(this.excelfiletype)) {
            // 按年期间+模板分组
            Set<String> exitReportIds = Sets.newHashSetWithExpectedSize(exitReports.size());
            for (Map.Entry<String, DynamicObject> entry : exitReports.entrySet()) {
                String[] strs = entry.getKey().split("\\|");
                exitReportIds.add(strs[3]);
            }

            Set<String> notExitReportIds = Sets.newHashSetWithExpectedSize(notExitReports.size());
            if (this.isUnweave()) {
                for (String key : notExitReports) {
                    String[] strs = key.split("\\|");
                    notExitReportIds.add(strs[3]);
                }
            }

            for (FYPeriodPair fyPeriodPair : fyPeriodPairs) {
                Map<String, Map<String, DynamicObject>> maps = new HashMap<>(exitReportIds.size());
                // Each template that has an existing report anywhere gets a map for this
                // year-period, which may be empty.
                for (String reportId : exitReportIds) {
                    Map<String, DynamicObject> map = new HashMap<>(exitReports.size());
                    for (Map.Entry<String, DynamicObject> entry : exitReports.entrySet()) {
                        String[] strs = entry.getKey().split("\\|");
                        if ((strs[0] + "|" + strs[1] + "|" + strs[3]).equals(fyPeriodPair.getKey() + "|" + reportId)) {
                            map.put(entry.getKey(), entry.getValue());
                        }
                    }

                    maps.put(fyPeriodPair.getKey() + "|" + reportId, map);
                }

                Map<String, List<String>> listmaps = new HashMap<>(notExitReportIds.size());
                for (String tempId : notExitReportIds) {
                    List<String> notExitReportKeys = new ArrayList<>(notExitReports.size());
                    for (String key : notExitReports) {
                        String[] strs = key.split("\\|");
                        if ((strs[0] + "|" + strs[1] + "|" + strs[3]).equals(fyPeriodPair.getKey() + "|" + tempId)) {
                            notExitReportKeys.add(key);
                        }
                    }

                    listmaps.put(fyPeriodPair.getKey() + "|" + tempId, notExitReportKeys);
                }

                // Each template with missing reports is emitted here together with its
                // existing-report map. That map is null when the template has no existing report.
                // Removing it from maps stops the loop below from emitting the same template
                // twice.
                for (Map.Entry<String, List<String>> entry : listmaps.entrySet()) {
                    ReportExportInfo exportInfo = new ReportExportInfo(entry.getValue(), maps.get(entry.getKey()), filterAnalyiers);
                    exportInfo.setPageFilterAnalyiers(pageFilterAnalyiers);
                    maps.remove(entry.getKey());
                    reInfos.add(exportInfo);
                }

                // The remaining templates have existing reports only, so they get an empty list of
                // missing keys.
                for (Map.Entry<String, Map<String, DynamicObject>> mapEntry : maps.entrySet()) {
                    ReportExportInfo exportInfo = new ReportExportInfo(Lists.newArrayList(), mapEntry.getValue(), filterAnalyiers);
                    exportInfo.setPageFilterAnalyiers(pageFilterAnalyiers);
                    reInfos.add(exportInfo);
                }
            }
        } else {
            // 按组织+模板分组
            Set<String> exitReportIds = Sets.newHashSetWithExpectedSize(exitReports.size());
            for (Map.Entry<String, DynamicObject> entry : exitReports.entrySet()) {
                String[] strs = entry.getKey().split("\\|");
                exitReportIds.add(strs[3]);
            }

            Set<String> notExitReportIds = Sets.newHashSetWithExpectedSize(notExitReports.size());
            // These ids are collected even when isUnweave() is false. The listmaps block below
            // then stays empty.
            for (String key : notExitReports) {
                String[] strs = key.split("\\|");
                notExitReportIds.add(strs[3]);
            }

            for (Long orgId : id2OrgDys.keySet()) {
                Map<String, Map<String, DynamicObject>> maps = new HashMap<>(exitReportIds.size());
                for (String reportId : exitReportIds) {
                    Map<String, DynamicObject> map = new HashMap<>(exitReports.size());
                    for (Map.Entry<String, DynamicObject> entry : exitReports.entrySet()) {
                        String[] strs = entry.getKey().split("\\|");
                        if ((strs[2] + "|" + strs[3]).equals(orgId + "|" + reportId)) {
                            map.put(entry.getKey(), entry.getValue());
                        }
                    }

                    maps.put(orgId + "|" + reportId, map);
                }

                Map<String, List<String>> listmaps = new HashMap<>(notExitReportIds.size());
                if (this.isUnweave()) {
                    for (String notExitReportId : notExitReportIds) {
                        List<String> notExitReportKeys = new ArrayList<>(notExitReports.size());
                        for (String key : notExitReports) {
                            String[] strs = key.split("\\|");
                            if ((strs[2] + "|" + strs[3]).equals(orgId + "|" + notExitReportId)) {
                                notExitReportKeys.add(key);
                            }
                        }

                        listmaps.put(orgId + "|" + notExitReportId, notExitReportKeys);
                    }
                }

                for (Map.Entry<String, List<String>> entry : listmaps.entrySet()) {
                    ReportExportInfo exportInfo = new ReportExportInfo(entry.getValue(), maps.get(entry.getKey()), filterAnalyiers);
                    exportInfo.setPageFilterAnalyiers(pageFilterAnalyiers);
                    maps.remove(entry.getKey());
                    reInfos.add(exportInfo);
                }

                for (Map.Entry<String, Map<String, DynamicObject>> mapEntry : maps.entrySet()) {
                    ReportExportInfo exportInfo = new ReportExportInfo(Lists.newArrayList(), mapEntry.getValue(), filterAnalyiers);
                    exportInfo.setPageFilterAnalyiers(pageFilterAnalyiers);
                    reInfos.add(exportInfo);
                }
            }
        }

        return reInfos;
    }

    public static Map<Long, Set<Long>> getAllTemplateIdByModelAndOrg(long modelId, Set<Long> tplIdset) {
        return TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(modelId, tplIdset);
    }

    /**
     * 获取所有已存在的报表
     *
     * @return
     */
    public List<DynamicObject> getAllExitReport(QFilter filter) {
        DynamicObjectCollection map = QueryServiceHelper.query("bcm_reportentity", "id,template.id,template.number,template.name,template.templatecatalog.name,reportstatus,reporttype,entity.id,entity.number,scene.id,scene.number,fyear.id,fyear.number,period.id,period.number,currency.id,currency.number", new QFilter[]{filter});
        return Lists.newArrayList(map);
    }

    public QFilter getReportQFilter(boolean onlyUnweave, Set<Long> orgIds) {
        DynamicObjectCollection tempDyDoc = new DynamicObjectCollection();

        for (DynamicObject dy : this.tempDoc) {
            tempDyDoc.add(dy.getDynamicObject("report_number"));
        }

        Long[] tempIds = DynamicObjectCollectionUtil.getPKArray(tempDyDoc);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity", "id,group", new QFilter[]{new QFilter("id", "in", tempIds)});
        Set<Object> groupIds = DynamicObjectCollectionUtil.getFieldSet(doc, "group");
        QFilter filter = new QFilter("model", "=", this.getModelId());
        // With no scene view the filter uses scene id 0.
        filter.and(new QFilter("scene.id", "=", this.scene_view != null ? this.scene_view.getLong("id") : 0L));
        filter.and(new QFilter("entity.id", "in", orgIds));
        // Reports whose type is blank are also included alongside the consolidated or normal type.
        filter.and(new QFilter("reporttype", "in", new String[]{this.isCsl ? ReportType.CSTE.index : ReportType.NORMAL.index, " "}));
        filter.and(new QFilter("template.group", "in", groupIds));
        // onlyUnweave inverts the status filter, selecting reports whose status is not in
        // reportStatus.
        filter.and(new QFilter("reportstatus", onlyUnweave ? "not in" : "in", this.reportStatus));
        // Year and period numbers are compared as strings, so they must sort correctly as text.
        QFilter filter11 = (new QFilter("fyear.number", "=", this.startYear.getString("number"))).and(new QFilter("period.number", ">=", this.startPeriod.getString("number")));
        QFilter filter21 = (new QFilter("fyear.number", ">", this.startYear.getString("number"))).and(new QFilter("fyear.number", "<", this.endYear.getString("number")));
        QFilter filter31 = (new QFilter("fyear.number", "=", this.endYear.getString("number"))).and(new QFilter("period.number", "<=", this.endPeriod.getString("number")));
        // Within one year this keeps start period through end period. Across years it keeps the
        // start year from the start period on, the whole of each year in between, and the end year
        // up to the end period. For example, 2022 P10 to 2024 P03 gives 2022 P10 through P12, all
        // of 2023, and 2024 P01 through P03.
        if (this.startYear.equals(this.endYear)) {
            filter.and(filter11.and(filter31));
        } else {
            filter.and(filter11.or(filter21).or(filter31));
        }

        return filter;
    }

    public ReportMultiExportService(TempReportInfo tempReportInfo) {
        this.tempReportInfo = tempReportInfo;
        int excelSize = this.tempReportInfo.getExportInfos().size();
        // The per-file sheet count is taken from the first export info alone, so the list must not
        // be empty. For example, 3 infos whose first has 4 woven and 2 unwoven sheets give a total
        // of 18.
        int pSheetSize = ((ReportExportInfo) this.tempReportInfo.getExportInfos().get(0)).getWeavingSize() + ((ReportExportInfo) this.tempReportInfo.getExportInfos().get(0)).getUnWeavingSize();
        this.tempReportInfo.setSize(excelSize * pSheetSize);
    }

    public Long schemeId = 0L;
    public ExportPageSourceEnum pageSourceEnum;

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public ExportPageSourceEnum getPageSourceEnum() {
        // Defaults lazily to DEFAULT, so callers never get null.
        if (pageSourceEnum == null) pageSourceEnum = ExportPageSourceEnum.DEFAULT;
        return pageSourceEnum;
    }

    public void setPageSourceEnum(ExportPageSourceEnum pageSourceEnum) {
        this.pageSourceEnum = pageSourceEnum;
    }

    public void setrNumbers(List<String> rNumbers) {
        this.rNumbers = rNumbers;
    }

    public List<String> getrNumbers() {
        return rNumbers;
    }

    public AtomicInteger getCompleteSheet() {
        return completeSheet;
    }

    public static WatchLogger getLog() {
        return log;
    }

    protected DynamicObject audittrial;

    public DynamicObject getAudittrial() {
        return audittrial;
    }

    public void setAudittrial(DynamicObject audittrial) {
        this.audittrial = audittrial;
    }

    protected DynamicObject process;

    public DynamicObject getProcess() {
        return process;
    }

    public void setProcess(DynamicObject process) {
        this.process = process;
    }

    protected DynamicObject scene;

    public DynamicObject getScene() {
        return scene;
    }

    public void setScene(DynamicObject scene) {
        this.scene = scene;
    }

    protected DynamicObject scene_view;

    public DynamicObject getScene_view() {
        return scene_view;
    }

    public void setScene_view(DynamicObject scene_view) {
        this.scene_view = scene_view;
    }

    protected DynamicObject cslscheme_view;

    public DynamicObject getCslscheme_view() {
        return cslscheme_view;
    }
}
