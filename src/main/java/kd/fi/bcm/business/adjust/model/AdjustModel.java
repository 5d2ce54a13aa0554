package kd.fi.bcm.business.adjust.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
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
    private long mergeId;
    private String process;
    private long checkrecordId;
    private String status;
    private long templatecatalog;
    private String multiplecurrency;
    private Object permClass;
    private String linkCreateType;
    private final List<CommDimensionEntry> commDimensionEntries = new ArrayList<>(16);
    private final List<BaseEntry> spreadDimensionEntries = new ArrayList<>(16);
    private final Map<String, Object> params = new HashMap<>(8);

    /**
     * 从分录头(bcm_rptadjust 的对象)读取模型
     */
    public void loadDynaObj2Model(DynamicObject dy) {
        this.id = dy.getLong("id");
        this.number = dy.getString("number");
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
    }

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

    public List<BaseEntry> getSpreadDimensionEntries() {
        return spreadDimensionEntries;
    }

    public void put(String key, Object value) {
        params.put(key, value);
    }

    public Object get(String key) {
        return params.get(key);
    }
}
