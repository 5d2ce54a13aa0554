/*
 * Loads, builds and runs batch-export plans for report adjustments. getExportPlanById reads a
 * stored plan record and unpacks its three JSON config strings (data, row, column) and its
 * organization rows into an AdjustBatchExportPlan. getDefaultExportPlan returns the current user's
 * saved plan for the model, or else a plan filled with built-in defaults. getFyPeriodPairs expands
 * the plan's year and period range into year|period keys, using the periods configured for the
 * scenario. dispatch sends a serialized export service to a real-time background job with a
 * progress form, and taskCompleteCallback later reads that job's result once per page to log it,
 * show messages and start downloads.
 */
package kd.fi.bcm.formplugin.adjust.export;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.export.AdjustExportConstant;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.innertrade.IntrDimDisplayModeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.DownFileUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;

import org.jetbrains.annotations.NotNull;

/**
 * Holds only static helpers and constants; callers use the class without creating an instance.
 */
public class AdjustBatchExportPlanHelper {
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, AdjustBatchExportPlanHelper.class);

    /**
     * Separator between the fiscal-year number and the period number in the keys built by
     * getFyPeriodPairs; for example, year "FYa" and period "P1" give "FYa|P1".
     */
    public static final String SPLITSTR = "|";
    /**
     * Maps each status checkbox key to its adjustment status value. The map's values form the
     * default status set when a plan stores no selection, and when a default plan is built.
     */
    public static final Map<String, String> BOX_STATUS = MapInitHelper.ofMap(
            "box_tempsave", RptAdjustStatusEnum.TEMPSAVE.status(),
            "box_save", RptAdjustStatusEnum.SAVE.status(),
            "box_audit", RptAdjustStatusEnum.AUDIT.status(),
            "box_commit", RptAdjustStatusEnum.COMMIT.status(),
            "box_back", RptAdjustStatusEnum.BACK.status());


    /**
     * Joins the property names with commas for loadSingle. Order does not matter because the names
     * go into a set. The entryentity.* paths are needed so the organization rows read in
     * getExportPlanById carry their entity, property value and scope.
     */
    public static String getSelectField() {
        Set<String> fields = new HashSet<>(16);
        fields.add("id");
        fields.add("name");
        fields.add("applyscope");
        fields.add("model");
        fields.add("description");
        fields.add("creator");
        fields.add("createtime");
        fields.add("modifier");
        fields.add("modifytime");
        fields.add("dataconfig");
        fields.add("rowconfig");
        fields.add("columnconfig");
        fields.add("entryentity");
        fields.add("entryentity.entity");
        fields.add("entryentity.propertyvalue");
        fields.add("entryentity.scope");
        return String.join(",", fields);
    }

    /**
     * Returns null when the id is 0 or no record is found. The id must be non-null, because it is
     * unboxed for the comparison with 0L.
     */
    public static AdjustBatchExportPlan getExportPlanById(Long id) {
        if (id == 0L) {
            return null;
        }
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle(id, "bcm_adjustexportplan", getSelectField());
        if (dyn != null) {
            AdjustBatchExportPlan plan = new AdjustBatchExportPlan();
            plan.setId(dyn.getLong("id"));
            plan.setName(dyn.getString("name"));
            plan.setApplyScope(dyn.getString("applyscope"));
            plan.setModelId(dyn.getLong("model.id"));

            // The data config is a flat string map. Missing keys fall back to excelFileType "1",
            // fileType "3" and pack download true. The two rule lists are themselves JSON arrays
            // of rule numbers.
            String dataConfigStr = dyn.getString("dataconfig");
            if (StringUtils.isNotEmpty(dataConfigStr)) {
                Map<String, String> map = ObjectSerialUtil.parseObject(dataConfigStr, new TypeReference<Map<String, String>>() {
                });
                plan.setExcelFileType(map.getOrDefault("excelFileType", "1"));
                plan.setFileType(map.getOrDefault("fileType", "3"));
                plan.setPackDownload(Boolean.parseBoolean(map.getOrDefault("isPackDownload", "true")));
                String sheetJoiner = map.getOrDefault("sheetconectstr", "");
                String fileJoiner = map.getOrDefault("connectstr", "");
                List<String> sheetRuleList = ObjectSerialUtil.parseObject(map.get("sheetRuleList"), new TypeReference<List<String>>() {
                });
                List<String> fileRuleList = ObjectSerialUtil.parseObject(map.get("fileRuleList"), new TypeReference<List<String>>() {
                });
                String sheetTex = map.getOrDefault("sheetruletxt", "");
                String fileTex = map.getOrDefault("fileruletxt", "");


                // Builds the naming strings from the rule lists. For example, fileRuleList
                // ["yearname","periodname"] with connectstr "_" gives filerule
                // "yearname_periodname". The matching label replaces each number with its
                // localized name, and replaces "txt" with the fixed text.
                String fileRue = String.join(fileJoiner, fileRuleList);
                String sheetRue = String.join(sheetJoiner, sheetRuleList);
                String fileRuleSelect = ObjectSerialUtil.toByteSerialized(fileRuleList);
                String sheetRuleSelect = ObjectSerialUtil.toByteSerialized(sheetRuleList);

                String sheetLabeName = getLableName(sheetRuleList, sheetTex, sheetJoiner);
                String fileLabeName = getLableName(fileRuleList, fileTex, fileJoiner);

                // Puts the derived values back into the parsed map, so the file-and-sheet cache
                // holds both the stored keys and the joined rule, the serialized selection and the
                // label for each of file and sheet.
                map.put("filerule", fileRue);
                map.put("sheetrule", sheetRue);
                map.put("fileruleselect", fileRuleSelect);
                map.put("sheetruleselect", sheetRuleSelect);
                map.put("sheetclick", sheetLabeName);
                map.put("fileclick", fileLabeName);
                plan.setFileAndSheetCache(map);

                plan.setFileruleStr(fileRue);
                plan.setSheetruleStr(sheetRue);
                plan.setFiletxt(fileTex);
                plan.setSheettxt(sheetTex);
            }

            // The row config defaults to including links and not repeating the header.
            // selectStatus is a comma-separated list of status values. When it is empty or absent,
            // the plan selects every status in BOX_STATUS.
            String rowConfigStr = dyn.getString("rowconfig");
            if (StringUtils.isNotEmpty(rowConfigStr)) {
                Map<String, String> map = ObjectSerialUtil.parseObject(rowConfigStr, new TypeReference<Map<String, String>>() {
                });
                plan.setIncludeLink(Boolean.parseBoolean(map.getOrDefault("isIncludeLink", "true")));
                plan.setRepeatHead(Boolean.parseBoolean(map.getOrDefault("isRepeatHead", "false")));
                String status = map.get("selectStatus");
                if (StringUtils.isNotEmpty(status)) {
                    plan.setSelectStatus(Arrays.stream(status.split(",")).collect(Collectors.toSet()));
                } else {
                    plan.setSelectStatus(new HashSet<>(BOX_STATUS.values()));
                }
            }

            // The column config holds up to three optional lists. Each "all" list keeps every
            // field, in the user's order, with its checked flag. Each derived list keeps only the
            // checked fields, with their display names attached.
            String columnConfigStr = dyn.getString("columnconfig");
            if (StringUtils.isNotEmpty(columnConfigStr)) {
                Map<String, String> map = ObjectSerialUtil.parseObject(columnConfigStr, new TypeReference<Map<String, String>>() {
                });

                String allBaseFieldListStr = map.get("allBaseFieldList");
                if (StringUtils.isNotEmpty(allBaseFieldListStr)) {
                    List<Pair<String, Boolean>> allBaseFieldList = ObjectSerialUtil.parseObject(allBaseFieldListStr, new TypeReference<List<Pair<String, Boolean>>>() {
                    });
                    plan.setAllBaseFieldList(allBaseFieldList);
                    // Keeps only the checked base fields. Each one is paired with its display
                    // name, taken from p1 of the matching entry in
                    // AdjustExportConstant.getBaseFields().
                    plan.setBaseFieldList(allBaseFieldList.stream().filter(p -> p.p2).map(e -> Pair.onePair(e.p1, AdjustExportConstant.getBaseFields().get(e.p1).p1)).collect(Collectors.toList()));
                }

                String allDimFieldListStr = map.get("allDimFieldList");
                if (StringUtils.isNotEmpty(allDimFieldListStr)) {
                    // Indexes the model's current dimensions by mapped field, keeping dimension
                    // order. Each dimension gets its name, the number-and-name display mode and a
                    // checked flag. If two dimensions share a mapped field, the later one wins.
                    Map<String, Tuple<String, String, Boolean>> dimFieldMap = new SchemeContext(plan.getModelId()).getDimensions().stream().collect(
                            Collectors.toMap(Dimension::getFieldmapped, v -> Tuple.create(v.getName(), IntrDimDisplayModeEnum.NUMBERANDNAME.value, true),
                                    (e1, e2) -> e2, LinkedHashMap::new));
                    //merge new
                    List<Tuple<String, String, Boolean>> allDimFieldList = ObjectSerialUtil.parseObject(allDimFieldListStr, new TypeReference<List<Tuple<String, String, Boolean>>>() {
                    });
                    // Appends every model dimension missing from the stored list, using the
                    // default display mode and checked. A dimension that the stored config does
                    // not yet know therefore appears as exported, after the stored ones.
                    dimFieldMap.entrySet().stream().filter(entry -> !allDimFieldList.stream().map(e -> e.p1).collect(Collectors.toSet()).contains(entry.getKey()))
                            .forEach(entry -> allDimFieldList.add(Tuple.create(entry.getKey(), entry.getValue().p2, entry.getValue().p3)));
                    plan.setAllDimFieldList(allDimFieldList);
                    // Looks up each stored dimension in the current model. A stored field whose
                    // dimension has been removed is skipped.
                    plan.setDimFieldList(allDimFieldList.stream().filter(t -> t.p3 && dimFieldMap.containsKey(t.p1)).map(e -> Tuple.create(e.p1, dimFieldMap.get(e.p1).p1, e.p2)).collect(Collectors.toList()));
                }

                String allAmountFieldListStr = map.get("allAmountFieldList");
                if (StringUtils.isNotEmpty(allAmountFieldListStr)) {
                    List<Pair<String, Boolean>> allAmountFieldList = ObjectSerialUtil.parseObject(allAmountFieldListStr, new TypeReference<List<Pair<String, Boolean>>>() {
                    });
                    plan.setAllAmountFieldList(allAmountFieldList);
                    // Only checked amount fields are expanded. getAmountField turns composite
                    // choices such as debit-credit into their actual columns.
                    plan.setAmountFieldList(getAmountField(allAmountFieldList.stream().filter(p -> p.p2).collect(Collectors.toList())));
                }
            }


            // Each organization row references either an organization member or a property value.
            // A property-value row is marked by an empty pid. A row with both or neither set
            // produces an empty map and is dropped. For example, entity 0 and property value 42
            // gives id "42" with pid "".
            DynamicObjectCollection orgs = dyn.getDynamicObjectCollection("entryentity");
            if (!orgs.isEmpty()) {
                List<Map<String, String>> orgList = new ArrayList<>(16);
                orgs.forEach(orgRow -> {
                    Map<String, String> m = new HashMap<>(16);
                    long orgId = orgRow.getLong("entity.id");
                    long propertyValueId = orgRow.getLong("propertyvalue.id");
                    String scope = orgRow.getString("scope");
                    if (orgId == 0L && propertyValueId != 0L) {
                        m.put("id", propertyValueId + "");
                        m.put("pid", "");
                        m.put("scope", scope);
                    } else if (orgId != 0L && propertyValueId == 0L) {
                        m.put("id", orgId + "");
                        m.put("scope", scope);
                    }
                    if (!m.isEmpty()) {
                        orgList.add(m);
                    }
                });
                plan.setOrgList(orgList);
            }
            return plan;
        }
        return null;
    }

    /**
     * Turns rule numbers into display labels, looking them up across all three naming-rule groups;
     * a duplicate number keeps its first name. "txt" becomes the caller's fixed text. An unknown
     * number becomes an empty string but is still joined, so ["orgnumber","xyz"] with "-" gives
     * the org-number label followed by a trailing "-".
     */
    private static String getLableName(List<String> ruleList, String tex, String joiner) {
        List<String> name = new ArrayList<>(16);
        Map<String, String> nameMap = getFileNameStyleMap().values().stream().flatMap(Collection::stream).collect(Collectors.toMap(k -> k.getNumber(), v -> v.getName(), (v1, v2) -> v1));
        ruleList.forEach(num -> {
            if ("txt".equals(num)) {
                name.add(tex);
            } else {
                name.add(nameMap.getOrDefault(num, ""));
            }
        });
        return String.join(joiner, name);
    }

    /**
     * Looks up the current user's config row for the model. If that row points to a plan that
     * still loads, the plan is returned as is. Otherwise, including when the plan id is 0, a
     * default plan is built here without a file-and-sheet cache map.
     */
    public static AdjustBatchExportPlan getDefaultExportPlan(Long modelId) {
        DynamicObject config = QueryServiceHelper.queryOne("bcm_adjustuserconfig", "id,adjustexportplan.id",
                new QFilter[]{new QFilter("user", QCP.equals, LongUtil.toLong(RequestContext.get().getUserId())), new QFilter("model", QCP.equals, modelId)});
        if (config != null) {
            AdjustBatchExportPlan exportPlan = getExportPlanById(config.getLong("adjustexportplan.id"));
            if (exportPlan != null) {
                return exportPlan;
            }
        }

        AdjustBatchExportPlan plan = new AdjustBatchExportPlan();
        plan.setModelId(modelId);
        plan.setExcelFileType("1");
        plan.setFileType("3");
        // By default, files are named by year name and period name joined with "_", and sheets by
        // organization number. Links are included and every status is selected; repeat-header is
        // left as the plan object's own default.
        List<String> sheetRuleNumbers = Lists.newArrayList("orgnumber");
        List<String> fileRuleNumbers = Lists.newArrayList("yearname", "periodname");

        plan.setFileruleStr(String.join("_", fileRuleNumbers));
        plan.setSheetruleStr(String.join("_", sheetRuleNumbers));
        plan.setFiletxt("");
        plan.setSheettxt("");
        plan.setPackDownload(true);

        plan.setIncludeLink(true);
        plan.setSelectStatus(new HashSet<>(BOX_STATUS.values()));

        // Base fields and amount fields take their default checked flag from p2 of each constant
        // entry. The "all" lists keep every field, and the exported lists keep only the checked
        // ones.
        List<Pair<String, Boolean>> allBaseFields = AdjustExportConstant.getBaseFields().entrySet().stream().map(entry -> Pair.onePair(entry.getKey(), entry.getValue().p2)).collect(Collectors.toList());
        plan.setAllBaseFieldList(allBaseFields);
        plan.setBaseFieldList(allBaseFields.stream().filter(p -> p.p2).map(e -> Pair.onePair(e.p1, AdjustExportConstant.getBaseFields().get(e.p1).p1)).collect(Collectors.toList()));

        // Every model dimension is exported by default, shown as number and name, in dimension
        // order.
        Map<String, Tuple<String, String, Boolean>> dimFieldMap = new SchemeContext(modelId).getDimensions().stream().collect(
                Collectors.toMap(Dimension::getFieldmapped, v -> Tuple.create(v.getName(), IntrDimDisplayModeEnum.NUMBERANDNAME.value, true), (e1, e2) -> e2, LinkedHashMap::new));
        List<Tuple<String, String, Boolean>> dimFields = new ArrayList<>(16);
        dimFieldMap.forEach((key, value) -> dimFields.add(Tuple.create(key, value.p2, value.p3)));
        plan.setAllDimFieldList(dimFields);
        plan.setDimFieldList(dimFields.stream().filter(t -> t.p3).map(e -> Tuple.create(e.p1, dimFieldMap.get(e.p1).p1, e.p2)).collect(Collectors.toList()));

        List<Pair<String, Boolean>> amountFields = AdjustExportConstant.getAmountFields().entrySet().stream().map(entry -> Pair.onePair(entry.getKey(), entry.getValue().p2)).collect(Collectors.toList());
        plan.setAllAmountFieldList(amountFields);
        plan.setAmountFieldList(getAmountField(amountFields.stream().filter(p -> p.p2).collect(Collectors.toList())));

        return plan;
    }


    /**
     * Returns an empty list if any of the six ids is null, if any year or period member is not
     * found, or if the start or end period is not among the scenario's periods. Each resulting
     * pair's key is year number, SPLITSTR, period number.
     */
    public static List<FYPeriodPair> getFyPeriodPairs(AdjustBatchExportPlan plan) {
        List<FYPeriodPair> fyPeriodKeys = new ArrayList<>(10);
        if (plan.getModelId() == null || plan.getScenarioId() == null || plan.getStartYearId() == null
                || plan.getStartPeriodId() == null || plan.getEndYearId() == null || plan.getEndPeriodId() == null) {
            return fyPeriodKeys;
        }
        IDNumberTreeNode startYearNode = MemberReader.findFyMemberById(plan.getModelId(), plan.getStartYearId());
        IDNumberTreeNode endYearNode = MemberReader.findFyMemberById(plan.getModelId(), plan.getEndYearId());
        IDNumberTreeNode startPeriodNode = MemberReader.findPeriodMemberById(plan.getModelId(), plan.getStartPeriodId());
        IDNumberTreeNode endPeriodNode = MemberReader.findPeriodMemberById(plan.getModelId(), plan.getEndPeriodId());
        if (startYearNode != IDNumberTreeNode.NotFoundTreeNode && endYearNode != IDNumberTreeNode.NotFoundTreeNode
                && startPeriodNode != IDNumberTreeNode.NotFoundTreeNode && endPeriodNode != IDNumberTreeNode.NotFoundTreeNode) {
            List<DynamicObject> years = getEffectiveYear(plan.getModelId(), startYearNode, endYearNode);
            // A single-year range is detected from the count of years found between the start and
            // end year numbers.
            boolean isOneYear = years.size() == 1;
            List<DynamicObject> periods = getEffectivePeriodByScenario(plan.getModelId(), plan.getScenarioId());
            Optional<DynamicObject> startOp = periods.stream().filter(e -> startPeriodNode.getId().equals(e.get("id"))).findFirst();
            Optional<DynamicObject> endOp = periods.stream().filter(e -> endPeriodNode.getId().equals(e.get("id"))).findFirst();
            if (startOp.isPresent() && endOp.isPresent()) {

                // largePs holds periods taking effect on or after the start period, and lessPs
                // holds periods expiring on or before the end period. Both are filtered from the
                // same periods list, so retainAll can match the same instances to form their
                // intersection.
                List<DynamicObject> largePs = periods.stream().filter(getLargePeriodPredicate(startOp.get())).collect(Collectors.toList());
                List<DynamicObject> lessPs = periods.stream().filter(getLessPeriodPredicate(endOp.get())).collect(Collectors.toList());
                List<DynamicObject> retainPs = new ArrayList<>(largePs);
                retainPs.retainAll(lessPs);
                // The start year gets periods from the start period onward, or only the
                // intersection when the range is one year. The end year gets periods up to the end
                // period, and years in between get every scenario period. For example, FY1 to FY3
                // with start P10 and end P02 over P01 to P12 gives FY1 P10–P12, all of FY2, and
                // FY3 P01–P02.
                for (DynamicObject year : years) {
                    if (year.getString("number").equals(startYearNode.getNumber())) {
                        if (isOneYear) {
                            retainPs.forEach(p -> {
                                FYPeriodPair fyPeriodPair = new FYPeriodPair(year.getString("number") + SPLITSTR + p.getString("number"), year, p);
                                fyPeriodKeys.add(fyPeriodPair);
                            });
                        } else {
                            largePs.forEach(p -> {
                                FYPeriodPair fyPeriodPair = new FYPeriodPair(year.getString("number") + SPLITSTR + p.getString("number"), year, p);
                                fyPeriodKeys.add(fyPeriodPair);
                            });
                        }
                    } else if (year.getString("number").equals(endYearNode.getNumber())) {
                        lessPs.forEach(p -> {
                            FYPeriodPair fyPeriodPair = new FYPeriodPair(year.getString("number") + SPLITSTR + p.getString("number"), year, p);
                            fyPeriodKeys.add(fyPeriodPair);
                        });
                    } else {
                        periods.forEach(p -> {
                            FYPeriodPair fyPeriodPair = new FYPeriodPair(year.getString("number") + SPLITSTR + p.getString("number"), year, p);
                            fyPeriodKeys.add(fyPeriodPair);
                        });
                    }
                }
            }
        }
        return fyPeriodKeys;
    }

    /**
     * True when a period's expiry (month, then day) is not later than the end period's expiry. The
     * day is compared only when the months match. For example, with end expiry 3/31, a period
     * expiring 3/15 passes and one expiring 4/30 fails.
     */
    @NotNull
    private static Predicate<DynamicObject> getLessPeriodPredicate(DynamicObject end) {
        return dy -> {
            int startMonth = dy.getInt("expmonth");
            int startDay = dy.getInt("expday");
            int startMonth2 = end.getInt("expmonth");
            int startDay2 = end.getInt("expday");
            int diffMonth = startMonth - startMonth2;
            if (diffMonth == 0) {
                return startDay - startDay2 <= 0;
            } else {
                return diffMonth <= 0;
            }
        };
    }

    /**
     * True when a period's effective date (month, then day) is not earlier than the start period's
     * effective date. For example, with start effective 10/1, a period effective 12/1 passes and
     * one effective 9/1 fails.
     */
    @NotNull
    private static Predicate<DynamicObject> getLargePeriodPredicate(DynamicObject start) {
        return dy -> {
            int startMonth = dy.getInt("effmonth");
            int startDay = dy.getInt("effday");
            int startMonth2 = start.getInt("effmonth");
            int startDay2 = start.getInt("effday");
            int diffMonth = startMonth - startMonth2;
            if (diffMonth == 0) {
                return startDay - startDay2 >= 0;
            } else {
                return diffMonth >= 0;
            }
        };
    }

    /**
     * Loads the model's fiscal-year members whose number lies between the start and end year
     * numbers inclusive. The range therefore follows how the year numbers compare, not their ids.
     */
    private static List<DynamicObject> getEffectiveYear(Long modelId, IDNumberTreeNode startYearNode, IDNumberTreeNode endYearNode) {
        String selectProperties = "id,number,name,dimension.membermodel";
        QFilter filter3 = new QFilter("model", QCP.equals, modelId);
        QFilter filter1 = new QFilter("number", QCP.large_equals, startYearNode.getNumber());
        QFilter filter2 = new QFilter("number", QCP.less_equals, endYearNode.getNumber());
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bcm_fymembertree", selectProperties, new QFilter[]{filter3, filter1, filter2});
        return Lists.newArrayList(map.values());
    }

    /**
     * Collects the period ids configured for the scenario from its fbasedataid column. It then
     * loads those period members from cache with dseq as the order-by, including the effective and
     * expiry month and day fields that the range predicates read.
     */
    public static List<DynamicObject> getEffectivePeriodByScenario(Long modelId, Long scenarioId) {
        String selectProperties = "id,number,name,dimension.membermodel,effmonth,effday,expmonth,expday";
        DynamicObjectCollection coll = DimensionServiceHelper.getScenePeriod(modelId, scenarioId);
        Long[] periodIds = DynamicObjectCollectionUtil.getFieldPKArray(coll, "fbasedataid");

        QFilter filter3 = new QFilter("model", QCP.equals, modelId);
        QFilter filter0 = new QFilter("id", QCP.in, periodIds);
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bcm_periodmembertree", selectProperties, new QFilter[]{filter3, filter0}, "dseq");
        return Lists.newArrayList(map.values());
    }

    /**
     * With no config, the input map is returned unchanged. Otherwise configured keys come first in
     * config order, each with its label from the base map and its checked flag from the config.
     * Configured keys unknown to the base map are dropped, and the remaining base fields follow
     * with their defaults. For example, base {a,b,c} and config [c:false, x:true] give c(false),
     * a, b.
     */
    public static Map<String, Pair<String, Boolean>> orderFieldMapByConfig(Map<String, Pair<String, Boolean>> baseFieldMap, List<Pair<String, Boolean>> fieldOrderConfig) {
        if (fieldOrderConfig == null || fieldOrderConfig.isEmpty()) {
            return baseFieldMap;
        }
        LinkedHashMap<String, Pair<String, Boolean>> result = new LinkedHashMap<>(baseFieldMap.size());
        for (Pair<String, Boolean> dbConfig : fieldOrderConfig) {
            Pair<String, Boolean> temp = baseFieldMap.get(dbConfig.p1);
            if (temp != null) {
                result.put(dbConfig.p1, Pair.onePair(temp.p1, dbConfig.p2));
            }
        }
        baseFieldMap.forEach((k, v) -> {
            if (!result.containsKey(k)) {
                result.put(k, v);
            }
        });
        return result;
    }

    /**
     * Works like orderFieldMapByConfig, but takes both the display mode and the checked flag from
     * the plan's stored dimension list. When that list is empty, the result is a fresh ordered
     * copy of dimFieldMap.
     */
    public static Map<String, Tuple<String, String, Boolean>> orderDimFieldMapByConfig(Map<String, Tuple<String, String, Boolean>> dimFieldMap, AdjustBatchExportPlan exportPlan) {
        List<Tuple<String, String, Boolean>> allDimFieldList = exportPlan.getAllDimFieldList();
        LinkedHashMap<String, Tuple<String, String, Boolean>> result = new LinkedHashMap<>(dimFieldMap.size());
        if (allDimFieldList != null && !allDimFieldList.isEmpty()) {
            for (Tuple<String, String, Boolean> dbConfig : allDimFieldList) {
                Tuple<String, String, Boolean> temp = dimFieldMap.get(dbConfig.p1);
                if (temp != null) {
                    result.put(dbConfig.p1, Tuple.create(temp.p1, dbConfig.p2, dbConfig.p3));
                }
            }
        }
        dimFieldMap.forEach((k, v) -> {
            if (!result.containsKey(k)) {
                result.put(k, v);
            }
        });
        return result;
    }

    /**
     * Builds a real-time job under the calling form's service app, with a fresh UUID on each call.
     * It runs in the current user's language and as the current user, whose id must parse as a
     * long. When the progress form closes, the plugin is called back under the key
     * "taskcloseback", and taskCompleteCallback handles that result.
     */
    public static void dispatch(AdjustBatchExportService service, AbstractFormPlugin plugin) {

        // 构造调度作业信息
        final JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(plugin.getView().getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(getTaskJobInfoName());
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(getTaskClassName());

        Map<String, Object> params = new HashMap<>();
        params.put("time", 100);
        // The service reaches the task only as a byte-serialized string, so any state it needs
        // must survive that serialization.
        params.put("service", ObjectSerialUtil.toByteSerialized(service));
        jobInfo.setParams(params);

        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));

        CloseCallBack closeCallBack = new CloseCallBack(plugin, "taskcloseback");
        dispatch(jobInfo, plugin.getView(), closeCallBack);
    }

    /**
     * Shows the job's progress form as a child of the given view. The user may send it to the
     * background or stop the task. Clicks on it are handled by AdjustExportTaskClickPlugin.
     */
    private static void dispatch(JobInfo jobInfo, IFormView view, CloseCallBack closeCallBack) {

        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        clientJobInfo.setCloseCallBack(closeCallBack);
        clientJobInfo.setCanBackground(true);
        // 设置前端是否可以停止任务
        clientJobInfo.setCanStop(true);
        clientJobInfo.setTimeout(3600);
        clientJobInfo.setClickClassName("kd.fi.bcm.formplugin.adjust.export.AdjustExportTaskClickPlugin");
        clientJobInfo.setParentPageId(view.getPageId());
        JobForm.dispatch(clientJobInfo, view);
    }

    /**
     * Class name the scheduler loads to run the export; it must match the task class the job
     * expects.
     */
    private static String getTaskClassName() {
        return "kd.fi.bcm.formplugin.adjust.export.AdjustBatchExportTask";
    }

    /**
     * Localized job title shown on the progress form.
     */
    private static String getTaskJobInfoName() {
        return ResManager.loadKDString("任务执行进度", "ReportMultiExportPlugin_47", "fi-bcm-formplugin", new Object[0]);
    }


    /**
     * Acts only when the closed form returned a map holding a non-empty "taskinfo" JSON for a
     * finished task, and the page cache has no "download" flag yet. The task data is JSON with
     * "data" (download URLs), "message" (failure text) and "excelMsg" (partial-generation errors).
     */
    public static void taskCompleteCallback(ClosedCallBackEvent e, AbstractFormPlugin plugin, Long modelId) {

        // A null return means the form closed without any task result, so there is nothing to
        // report.
        if (e.getReturnData() == null) {
            return;
        }

        Object returnData = e.getReturnData();
        Map<String, Object> result = (Map<String, Object>) returnData;

        if (result.containsKey("taskinfo")) {
            String taskInfoStr = (String) result.get("taskinfo");
            if (kd.bos.util.StringUtils.isNotEmpty(taskInfoStr)) {

                TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);

                if (taskInfo.isTaskEnd() && plugin.getPageCache().get("download") == null) {

                    String data = taskInfo.getData();

                    if (data != null) {
                        JSONObject dataObj = (JSONObject) JSONObject.parse(data);

                        JSONArray urls = dataObj.getJSONArray("data");
                        String message = (String) dataObj.get("message");
                        String excelMsg = (String) dataObj.get("excelMsg");

                        // The flag is set before any message or download, so further close events
                        // on the same page skip this block. Nothing in this method clears it. It
                        // is set only when the task returned data.
                        plugin.getPageCache().put("download", "1");

                        // A non-empty message logs the export as failed and shows the error;
                        // otherwise the export is logged as successful. The partial-error tip and
                        // the downloads below still run in either case.
                        if (kd.bos.util.StringUtils.isNotEmpty(message)) {
                            writeLog(OpItemEnum.EXPORT.getName(), OpItemEnum.EXPORT.getName() + ResultStatusEnum.FAIL.getName(), modelId, "bcm_rptadjust");
                            plugin.getView().showErrorNotification(message);
                        } else {
                            writeLog(OpItemEnum.EXPORT.getName(), OpItemEnum.EXPORT.getName() + ResultStatusEnum.SUCCESS.getName(), modelId, "bcm_rptadjust");
                        }

                        if (kd.bos.util.StringUtils.isNotEmpty(excelMsg)) {
                            String str = ResManager.loadKDString("有部分数据生成异常，信息如下：\n", "AdjustBatchExportPlugin_30", "fi-bcm-formplugin", new Object[0]);
                            plugin.getView().showTipNotification(str + excelMsg);
                        }

                        // Each URL is authorized for the model and app before the client is told
                        // to download it. An empty URL list means no entry data matched the export
                        // settings.
                        if (urls != null && urls.size() > 0) {
                            for (Object o : urls.toArray()) {
                                DownFileUtil.authorizedDownLoadFileUrl(o.toString(), modelId, plugin.getView().getFormShowParameter().getAppId(), "bcm_rptadjust_list", "44W56EJ0U031");
                                ((IClientViewProxy) plugin.getView().getService(IClientViewProxy.class)).addAction("download", o.toString());
                            }
                        } else {
                            plugin.getView().showTipNotification(ResManager.loadKDString("没有找到可导出的分录数据，请检查导出设置。", "AdjustBatchExportPlugin_32", "fi-bcm-formplugin", new Object[0]));
                        }
                    }
                }

            }
        }


    }

    /**
     * 获得实际导出的金额字段
     *
     * @param amountfieldnum 勾选的金额字段
     */
    public static List<Pair<String, String>> getAmountField(List<Pair<String, Boolean>> amountfieldnum) {
        List<Pair<String, String>> result = new ArrayList<>(16);
        // Collects, in input order, which of the composite choices debit-credit and summoney are
        // selected. The cvtbefore branch needs this list to know which pre-conversion columns to
        // add.
        List<String> temfields = amountfieldnum.stream().map(e -> e.p1).filter(e -> "debit-credit".equalsIgnoreCase(e) || "summoney".equalsIgnoreCase(e)).collect(Collectors.toList());
        // Boolean flags are ignored, so callers pass only the checked fields. For example,
        // [summoney, cvtbefore, debit-credit] gives summoney, cvtbeforesummoney, cvtbeforedebit,
        // cvtbeforecredit, debit, credit. Any other key takes its name from getAmountFields.
        for (Pair<String, Boolean> field : amountfieldnum) {
            if ("debit-credit".equalsIgnoreCase(field.p1)) {
                result.add(Pair.onePair("debit", ResManager.loadKDString("借方", "AdjustBatchExportPlugin_25", "fi-bcm-formplugin", new Object[0])));
                result.add(Pair.onePair("credit", ResManager.loadKDString("贷方", "AdjustBatchExportPlugin_26", "fi-bcm-formplugin", new Object[0])));

            } else if ("cvtbefore".equalsIgnoreCase(field.p1)) {
                for (String temfield : temfields) {
                    if ("debit-credit".equalsIgnoreCase(temfield)) {
                        result.add(Pair.onePair("cvtbeforedebit", ResManager.loadKDString("折算前借方", "AdjustBatchExportPlugin_27", "fi-bcm-formplugin", new Object[0])));
                        result.add(Pair.onePair("cvtbeforecredit", ResManager.loadKDString("折算前贷方", "AdjustBatchExportPlugin_28", "fi-bcm-formplugin", new Object[0])));
                    }
                    if ("summoney".equalsIgnoreCase(temfield)) {
                        result.add(Pair.onePair("cvtbeforesummoney", ResManager.loadKDString("折算前金额", "AdjustBatchExportPlugin_29", "fi-bcm-formplugin", new Object[0])));
                    }
                }
            } else {
                result.add(Pair.onePair(field.p1, AdjustExportConstant.getAmountFields().get(field.p1).p1));
            }
        }

        return result;
    }

    /**
     * Builds an operation log entry for the model and entity through OperationLogUtil and adds it
     * through the platform log service.
     */
    private static void writeLog(String opName, String opDescriotion, Long modelId, String entityNumber) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, modelId, entityNumber);
        logService.addLog(logInfo);
    }

    /**
     * 获得文件命名规则的枚举值Map
     *
     * @return Map
     */
    public static Map<Character, List<FileNameStyle>> getFileNameStyleMap() {
        // Groups the naming-rule items by category: '1' for organization fields, '2' for year and
        // period fields, and '3' for fixed text, currency fields and system time. Each item
        // carries its number and localized name. A new map is built on every call, including once
        // per label built by getLableName.
        Map<Character, List<FileNameStyle>> rihtSelects = Maps.newHashMap();
        List<FileNameStyle> ls1 = Lists.newArrayList();
        FileNameStyle fns11 = new FileNameStyle('1', "orgnumber", ResManager.loadKDString("组织编码", "MultiExportFileRulePlugin_2", "fi-bcm-formplugin", new Object[0]));
        FileNameStyle fns12 = new FileNameStyle('1', "orgname", ResManager.loadKDString("组织名称", "MultiExportFileRulePlugin_3", "fi-bcm-formplugin", new Object[0]));
        FileNameStyle fns13 = new FileNameStyle('1', "orgsimplename", ResManager.loadKDString("组织简称", "MultiExportFileRulePlugin_4", "fi-bcm-formplugin", new Object[0]));
        FileNameStyle fns14 = new FileNameStyle('1', "orgcode", ResManager.loadKDString("组织机构代码", "MultiExportFileRulePlugin_5", "fi-bcm-formplugin", new Object[0]));

        ls1.add(fns11);
        ls1.add(fns12);
        ls1.add(fns13);
        ls1.add(fns14);

        List<FileNameStyle> ls2 = Lists.newArrayList();
        FileNameStyle fns21 = new FileNameStyle('2', "yearnumber", ResManager.loadKDString("财年编码", "MultiExportFileRulePlugin_6", "fi-bcm-formplugin", new Object[0]));
        FileNameStyle fns22 = new FileNameStyle('2', "yearname", ResManager.loadKDString("财年名称", "MultiExportFileRulePlugin_7", "fi-bcm-formplugin", new Object[0]));
        FileNameStyle fns23 = new FileNameStyle('2', "periodnumber", ResManager.loadKDString("期间编码", "MultiExportFileRulePlugin_8", "fi-bcm-formplugin", new Object[0]));
        FileNameStyle fns24 = new FileNameStyle('2', "periodname", ResManager.loadKDString("期间名称", "MultiExportFileRulePlugin_9", "fi-bcm-formplugin", new Object[0]));

        ls2.add(fns21);
        ls2.add(fns22);
        ls2.add(fns23);
        ls2.add(fns24);

        List<FileNameStyle> ls3 = Lists.newArrayList();
        // "txt" is the number that getLableName replaces with the user's fixed text instead of
        // this localized name.
        FileNameStyle fns31 = new FileNameStyle('3', "txt", ResManager.loadKDString("固定值", "MultiExportFileRulePlugin_10", "fi-bcm-formplugin", new Object[0]));
        FileNameStyle fns32 = new FileNameStyle('3', "currencynumber", ResManager.loadKDString("币种编码", "MultiExportFileRulePlugin_11", "fi-bcm-formplugin", new Object[0]));
        FileNameStyle fns33 = new FileNameStyle('3', "currencyname", ResManager.loadKDString("币种名称", "MultiExportFileRulePlugin_12", "fi-bcm-formplugin", new Object[0]));
        FileNameStyle fns34 = new FileNameStyle('3', "systemtime", ResManager.loadKDString("系统时间", "MultiExportFileRulePlugin_13", "fi-bcm-formplugin", new Object[0]));

        ls3.add(fns31);
        ls3.add(fns32);
        ls3.add(fns33);
        ls3.add(fns34);

        rihtSelects.put('1', ls1);
        rihtSelects.put('2', ls2);
        rihtSelects.put('3', ls3);
        return rihtSelects;
    }

}
