/*
 * Holds the settings of an adjustment-data export plan as a mutable bean and turns parts of them
 * into three JSON strings. getDataConfig packs the file output settings plus any file/sheet cache
 * entries. getRowConfig packs the row switches and the selected statuses. getColumnConfig packs
 * the three full field lists. The edit plugin in this document stores these strings in the
 * dataconfig, rowconfig and columnconfig fields of a bcm_adjustexportplan record, and stores the
 * model and org list separately. Year, period, scenario, scheme, org range, rule text and adjust
 * filter fields are not written by any of the three config methods.
 */
package kd.fi.bcm.formplugin.adjust.export;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.adjust.model.export.QueryOrgRange;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 调整数据导出方案
 */
public class AdjustBatchExportPlan {

    /**
     * 导出方案ID
     */
    private Long id;
    
    /**
     * 导出方案名称
     */
    private String name;

    /**
     * 适用范围
     */
    private String applyScope;

    /**
     * 导出方案说明
     */
    private String description;
    
    /**
     * 模型
     */
    private Long modelId;

    /**
     * 场景
     */
    private Long scenarioId;

    /**
     * 方案
     */
    private Long cslSchemeId;

    /**
     * 是否包含穿透分录
     */
    private boolean isIncludeLink = true;

    /**
     * 重复标题行
     */
    private boolean isRepeatHead = false;

    /**
     * 基础字段
     */
    private List<Pair<String,String>> baseFieldList = new ArrayList<>(16);

    /**
     * 维度字段
     */
    private List<Tuple<String, String, String>> dimFieldList = new ArrayList<>(16);

    /**
     * 金额字段
     */
    private List<Pair<String, String>> amountFieldList = new ArrayList<>(16);

    /**
     * 全部基础字段
     */
    private List<Pair<String,Boolean>> allBaseFieldList = new ArrayList<>(16);

    /**
     * 全部维度字段
     */
    private List<Tuple<String, String, Boolean>> allDimFieldList = new ArrayList<>(16);

    /**
     * 全部金额字段
     */
    private List<Pair<String, Boolean>> allAmountFieldList = new ArrayList<>(16);

    /**
     * 文件类型
     */
    private String fileType = "3";

    /**
     * 包含调整数据
     */
    private Set<String> selectStatus = new HashSet<>(16);

    /**
     * excel文件类型
     */
    private String excelFileType;

    /**
     * 开始年
     */
    private Long startYearId;

    /**
     * 结束年
     */
    private Long endYearId;

    /**
     * 开始期间
     */
    private Long startPeriodId;

    /**
     * 结束期间
     */
    private Long endPeriodId;

    /**
     * 生效组织
     */
    private Set<Long> effectOrgs;

    /**
     * 生效组织过滤条件
     */
    private QueryOrgRange orgRange;

    /**
     * excel文件名称规则
     */
    private String fileruleStr = null;

    /**
     * excel sheet规则
     */
    private String sheetruleStr = null;

    /**
     * excel文件自定义文本
     */
    private String filetxt = null;

    /**
     * excel sheet自定义文本
     */
    private String sheettxt = null;

    /**
     * 是否打包下载
     */
    private boolean isPackDownload;

    /**
     * 文件、sheet缓存配置
     */
    private Map<String,String> fileAndSheetCache;

    /**
     * 调整过滤组织
     */
    private Pair<Set<Long>,String> adjustFilter;

    /**
     * 选择的组织
     */
    private List<Map<String,String>> orgList = new ArrayList<>(16);

    /**
     * The edit plugin looks the stored record up by this id; when no record matches, it creates
     * one with a newly generated global id instead of using this value.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(Long scenarioId) {
        this.scenarioId = scenarioId;
    }

    /**
     * Returns the live set, not a copy, so adding to it changes what getRowConfig writes;
     * getRowConfig joins this set and so needs it to be non-null by then.
     */
    public Set<String> getSelectStatus() {
        return selectStatus;
    }

    public void setSelectStatus(Set<String> selectStatus) {
        this.selectStatus = selectStatus;
    }

    public Long getCslSchemeId() {
        return cslSchemeId;
    }

    public void setCslSchemeId(Long cslSchemeId) {
        this.cslSchemeId = cslSchemeId;
    }

    /**
     * Defaults to true, so a plan built without calling the setter still includes linked entries
     * in getRowConfig.
     */
    public boolean isIncludeLink() {
        return isIncludeLink;
    }

    public void setIncludeLink(boolean includeLink) {
        isIncludeLink = includeLink;
    }

    /**
     * Like the other list getters, this returns the field itself, so callers that add to the
     * result modify the plan; this selected-field list is not part of getColumnConfig, which
     * writes only the "all" lists.
     */
    public List<Pair<String, String>> getBaseFieldList() {
        return baseFieldList;
    }

    public void setBaseFieldList(List<Pair<String, String>> baseFieldList) {
        this.baseFieldList = baseFieldList;
    }

    public List<Tuple<String, String, String>> getDimFieldList() {
        return dimFieldList;
    }

    public void setDimFieldList(List<Tuple<String, String, String>> dimFieldList) {
        this.dimFieldList = dimFieldList;
    }

    public List<Pair<String, String>> getAmountFieldList() {
        return amountFieldList;
    }

    public void setAmountFieldList(List<Pair<String, String>> amountFieldList) {
        this.amountFieldList = amountFieldList;
    }

    /**
     * Defaults to "3" and is always written to getDataConfig under the key "fileType", unless the
     * file/sheet cache holds the same key.
     */
    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getExcelFileType() {
        return excelFileType;
    }

    public void setExcelFileType(String excelFileType) {
        this.excelFileType = excelFileType;
    }

    public Set<Long> getEffectOrgs() {
        return effectOrgs;
    }

    public void setEffectOrgs(Set<Long> effectOrgs) {
        this.effectOrgs = effectOrgs;
    }

    public QueryOrgRange getOrgRange() {
        return orgRange;
    }

    public void setOrgRange(QueryOrgRange orgRange) {
        this.orgRange = orgRange;
    }

    public String getFileruleStr() {
        return fileruleStr;
    }

    public void setFileruleStr(String fileruleStr) {
        this.fileruleStr = fileruleStr;
    }

    public String getSheetruleStr() {
        return sheetruleStr;
    }

    public void setSheetruleStr(String sheetruleStr) {
        this.sheetruleStr = sheetruleStr;
    }

    public String getFiletxt() {
        return filetxt;
    }

    public void setFiletxt(String filetxt) {
        this.filetxt = filetxt;
    }

    public String getSheettxt() {
        return sheettxt;
    }

    public void setSheettxt(String sheettxt) {
        this.sheettxt = sheettxt;
    }

    public boolean isPackDownload() {
        return isPackDownload;
    }

    public void setPackDownload(boolean packDownload) {
        isPackDownload = packDownload;
    }

    public Long getStartYearId() {
        return startYearId;
    }

    public void setStartYearId(Long startYearId) {
        this.startYearId = startYearId;
    }

    public Long getEndYearId() {
        return endYearId;
    }

    public void setEndYearId(Long endYearId) {
        this.endYearId = endYearId;
    }

    public Long getStartPeriodId() {
        return startPeriodId;
    }

    public void setStartPeriodId(Long startPeriodId) {
        this.startPeriodId = startPeriodId;
    }

    public Long getEndPeriodId() {
        return endPeriodId;
    }

    public void setEndPeriodId(Long endPeriodId) {
        this.endPeriodId = endPeriodId;
    }

    /**
     * Each entry pairs a field with a Boolean flag; this list, with the other two "all" lists, is
     * the only field data getColumnConfig stores.
     */
    public List<Pair<String, Boolean>> getAllBaseFieldList() {
        return allBaseFieldList;
    }

    public void setAllBaseFieldList(List<Pair<String, Boolean>> allBaseFieldList) {
        this.allBaseFieldList = allBaseFieldList;
    }

    public List<Tuple<String, String, Boolean>> getAllDimFieldList() {
        return allDimFieldList;
    }

    public void setAllDimFieldList(List<Tuple<String, String, Boolean>> allDimFieldList) {
        this.allDimFieldList = allDimFieldList;
    }

    public List<Pair<String, Boolean>> getAllAmountFieldList() {
        return allAmountFieldList;
    }

    public void setAllAmountFieldList(List<Pair<String, Boolean>> allAmountFieldList) {
        this.allAmountFieldList = allAmountFieldList;
    }

    public String getApplyScope() {
        return applyScope;
    }

    public void setApplyScope(String applyScope) {
        this.applyScope = applyScope;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Builds a flat string map of excelFileType, fileType and isPackDownload, then merges the
     * cache. Because putAll runs last, a cache entry with the same key replaces the plan's own
     * value: a cache holding "fileType" → "1" makes the JSON carry "1" even if fileType is "3".
     * The boolean is stored as text, for example false becomes "false".
     */
    public String getDataConfig(){
        Map<String,String> map = new HashMap<>(16);
        map.put("excelFileType",excelFileType);
        map.put("fileType",fileType);
        map.put("isPackDownload",Boolean.valueOf(isPackDownload).toString());

        // A null cache is skipped, so the result then has only the three base keys.
        if(fileAndSheetCache!=null){
            map.putAll(fileAndSheetCache);
        }

        return ObjectSerialUtil.toJson(map);
    }

    /**
     * Stores both booleans as "true"/"false" text and the statuses as one comma-joined string. An
     * empty set gives "", and {"A","B"} gives "A,B" or "B,A", because a HashSet has no fixed
     * order.
     */
    public String getRowConfig(){
        Map<String,String> map = new HashMap<>(16);
        map.put("isIncludeLink",Boolean.valueOf(isIncludeLink).toString());
        map.put("isRepeatHead",Boolean.valueOf(isRepeatHead).toString());
        map.put("selectStatus",String.join(",",selectStatus));
        return ObjectSerialUtil.toJson(map);
    }

    /**
     * Each list is first turned into its own JSON string and then nested as a string value. The
     * result is a JSON object whose three values are JSON text, so a reader must parse twice to
     * get the lists back.
     */
    public String getColumnConfig(){
        Map<String,String> map = new HashMap<>(16);
        map.put("allBaseFieldList",ObjectSerialUtil.toJson(allBaseFieldList));
        map.put("allDimFieldList",ObjectSerialUtil.toJson(allDimFieldList));
        map.put("allAmountFieldList",ObjectSerialUtil.toJson(allAmountFieldList));
        return ObjectSerialUtil.toJson(map);
    }

    /**
     * When null, getDataConfig adds nothing from it; when set, its entries can override the data
     * config keys.
     */
    public Map<String, String> getFileAndSheetCache() {
        return fileAndSheetCache;
    }

    public void setFileAndSheetCache(Map<String, String> fileAndSheetCache) {
        this.fileAndSheetCache = fileAndSheetCache;
    }

    /**
     * The edit plugin reads three keys from each map: "id" becomes a long, "pid" only by its
     * presence, and "scope" is copied as is. It defaults to an empty list, and the plugin also
     * skips a null list.
     */
    public List<Map<String, String>> getOrgList() {
        return orgList;
    }

    public void setOrgList(List<Map<String, String>> orgList) {
        this.orgList = orgList;
    }

    /**
     * Defaults to false and is written by getRowConfig under "isRepeatHead".
     */
    public boolean isRepeatHead() {
        return isRepeatHead;
    }

    public void setRepeatHead(boolean repeatHead) {
        isRepeatHead = repeatHead;
    }

    /**
     * Not written by any of the three config methods, so it does not reach the record the edit
     * plugin saves.
     */
    public Pair<Set<Long>, String> getAdjustFilter() {
        return adjustFilter;
    }

    public void setAdjustFilter(Pair<Set<Long>, String> adjustFilter) {
        this.adjustFilter = adjustFilter;
    }
}
