/*
 * Serializable model of one adjustment entry header: its references stored as plain ids, status
 * and descriptive fields, the common and spread dimension lists, and a free parameter map for page
 * values. loadDynaObj2Model fills most fields from a bcm_rptadjust object. The rest, such as the
 * permission class, link create type, spread json and belonging organization, are set by callers
 * through setters. AdjustShowStyleController reads getStatus to lock the page and getModelId to
 * read model parameters.
 */
package kd.fi.bcm.business.adjust.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.fi.bcm.business.template.model.BaseEntry;

/**
 * 调整抵销分录(bcm_rptadjust)的模型：分录头信息、公共维度与表格维度，以及附带的页面参数
 */
public class AdjustModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private long modelId;
    private long scenarioId;
    private long yearId;
    private long periodId;
    /**
     * Filled from the header's entity field.
     */
    private long mergeId;
    private String process;
    private long checkrecordId;
    private String status;
    private long templatecatalog;
    private String multiplecurrency;
    private Object permClass;
    private String linkCreateType;
    /**
     * Final lists returned live by their getters, so callers add entries in place;
     * loadDynaObj2Model does not touch them.
     */
    private final List<CommDimensionEntry> commDimensionEntries = new ArrayList<>(16);
    private final List<SpreadDimensionEntry> spreadDimensionEntries = new ArrayList<>(16);
    /**
     * Page parameters; isMergeinspread reads the mergeinSpread key from here.
     */
    private final Map<String, Object> params = new HashMap<>(8);

    /**
     * 从分录头(bcm_rptadjust 的对象)读取模型
     */
    public void loadDynaObj2Model(DynamicObject dy) {
        this.id = dy.getLong("id");
        this.number = dy.getString("number");
        // A reference field may hold a loaded object or a raw id, and refId reduces both to a
        // long, giving 0 for null.
        this.modelId = refId(dy.get("model"));
        this.scenarioId = refId(dy.get("scenario"));
        this.yearId = refId(dy.get("year"));
        this.periodId = refId(dy.get("period"));
        this.mergeId = refId(dy.get("entity"));
        this.process = dy.getString("process");
        this.checkrecordId = refId(dy.get("checkrecord"));
        this.status = dy.getString("status");
        this.templatecatalog = refId(dy.get("templatecatalog"));
        this.multiplecurrency = dy.getString("multiplecurrency");
        // Optional fields are read only when the object's type declares them. A header loaded with
        // fewer properties, or of a type without them, leaves these fields null or 0 instead of
        // failing.
        DataEntityPropertyCollection props = dy.getDataEntityType().getProperties();
        // name uses toString rather than getString, so any non-null value is taken as its text
        // form.
        this.name = props.containsKey("name") && dy.get("name") != null ? dy.get("name").toString() : null;
        this.bussnesstype = props.containsKey("bussnesstype") ? dy.getString("bussnesstype") : null;
        this.description = props.containsKey("description") ? dy.getString("description") : null;
        this.journaltype = props.containsKey("journaltype") ? dy.getString("journaltype") : null;
        this.sourceType = props.containsKey("sourcetype") ? dy.getString("sourcetype") : null;
        this.balancetype = props.containsKey("balancetype") ? dy.getInt("balancetype") : 0;
    }

    /**
     * For example, a DynamicObject with id 42 gives 42, a Long 42 gives 42, and null or a string
     * gives 0.
     */
    private static long refId(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getScenarioId() {
        return scenarioId;
    }

    public long getYearId() {
        return yearId;
    }

    public long getPeriodId() {
        return periodId;
    }

    /**
     * 分录所在的合并节点
     */
    public long getMergeId() {
        return mergeId;
    }

    public String getProcess() {
        return process;
    }

    /**
     * 生成分录的对账记录，非对账生成时为 0
     */
    public long getCheckrecordId() {
        return checkrecordId;
    }

    public String getStatus() {
        return status;
    }

    /** 分录分类 id，未分类时为 0 */
    public long getTemplatecatalog() {
        return templatecatalog;
    }

    /** 多币种 */
    public String getMultiplecurrency() {
        return multiplecurrency;
    }

    /** 分录的权限分类 */
    public Object getPermClass() {
        return permClass;
    }

    public void setPermClass(Object permClass) {
        this.permClass = permClass;
    }

    /** 联动分录的生成方向(AdjustLinkCreateEnum) */
    public String getLinkCreateType() {
        return linkCreateType;
    }

    public void setLinkCreateType(String linkCreateType) {
        this.linkCreateType = linkCreateType;
    }

    public List<CommDimensionEntry> getCommDimensionEntries() {
        return commDimensionEntries;
    }

    public List<SpreadDimensionEntry> getSpreadDimensionEntries() {
        return spreadDimensionEntries;
    }

    public void put(String key, Object value) {
        params.put(key, value);
    }

    public Object get(String key) {
        return params.get(key);
    }

    /**
     * Of the fields declared here, loadDynaObj2Model fills only name, bussnesstype, description,
     * journaltype, sourceType and balancetype. The others stay null or 0 until set.
     */
    private String name;
    private String bussnesstype;
    private String description;
    private String entrySource;
    private String journaltype;
    private String sourceType;
    private String updatecycle;
    private int balancetype;
    private long cvtBeforeCurrencyId;
    private String spreadJson;
    private String data;
    /**
     * Filled only by callers, through the live list returned from getBelongOrgList.
     */
    private final List<Long> belongOrgList = new ArrayList<>(4);

    public void setId(long id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A null id becomes 0, the same value refId gives for a missing reference.
     */
    public void setScenarioId(Long scenarioId) {
        this.scenarioId = scenarioId == null ? 0L : scenarioId;
    }

    public void setYearId(Long yearId) {
        this.yearId = yearId == null ? 0L : yearId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId == null ? 0L : periodId;
    }

    public void setMergeId(long mergeId) {
        this.mergeId = mergeId;
    }

    public void setProcess(String process) {
        this.process = process;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /** 分录分类 id 的文字，为空时未分类 */
    public void setTemplatecatalog(String templatecatalog) {
        // Null or empty text means uncategorized, stored as 0. Any other text must be a decimal
        // long, or Long.parseLong throws NumberFormatException.
        this.templatecatalog = templatecatalog == null || templatecatalog.isEmpty() ? 0L : Long.parseLong(templatecatalog);
    }

    public void setMultiplecurrency(String multiplecurrency) {
        this.multiplecurrency = multiplecurrency;
    }

    /** 业务类型 */
    public String getBussnesstype() {
        return bussnesstype;
    }

    public void setBussnesstype(String bussnesstype) {
        this.bussnesstype = bussnesstype;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** 分录来源 */
    public String getEntrySource() {
        return entrySource;
    }

    public void setEntrySource(String entrySource) {
        this.entrySource = entrySource;
    }

    /** 分录类型 */
    public String getJournaltype() {
        return journaltype;
    }

    public void setJournaltype(String journaltype) {
        this.journaltype = journaltype;
    }

    /** 来源类型(ElimRptAdjSourceTypeEnum 的值) */
    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    /** 更新周期 */
    public String getUpdatecycle() {
        return updatecycle;
    }

    public void setUpdatecycle(String updatecycle) {
        this.updatecycle = updatecycle;
    }

    /** 平衡类型 */
    public int getBalancetype() {
        return balancetype;
    }

    public void setBalancetype(int balancetype) {
        this.balancetype = balancetype;
    }

    /** 折算前币种，非多币种分录为 0 */
    public long getCvtBeforeCurrencyId() {
        return cvtBeforeCurrencyId;
    }

    public void setCvtBeforeCurrencyId(long cvtBeforeCurrencyId) {
        this.cvtBeforeCurrencyId = cvtBeforeCurrencyId;
    }

    /** 分录表格的 json(样式)，没有时按模型建表格 */
    public String getSpreadJson() {
        return spreadJson;
    }

    public void setSpreadJson(String spreadJson) {
        this.spreadJson = spreadJson;
    }

    /** 分录表格模型的保存串 */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * Stays 0 until setBelongOrg is called; loadDynaObj2Model leaves it unchanged.
     */
    private long belongOrg;

    /** 分录所属组织(录入时的合并节点) */
    public long getBelongOrg() {
        return belongOrg;
    }

    public void setBelongOrg(long belongOrg) {
        this.belongOrg = belongOrg;
    }

    /** 分录所属组织 */
    public List<Long> getBelongOrgList() {
        return belongOrgList;
    }

    /** 合并节点上的分录在合并报表中（过程为合并类） */
    public boolean isMergeinspread() {
        // String.valueOf lets either a Boolean true or the text "true" count. A missing key turns
        // into "null" and gives false, and so does "TRUE", because the comparison is
        // case-sensitive.
        return "true".equals(String.valueOf(params.get("mergeinSpread")));
    }

    /** 过程为 RAdj 的分录 */
    public boolean isRADJ() {
        // The match ignores case, so "radj" also counts; a null process gives false.
        return "RAdj".equalsIgnoreCase(process);
    }
}
