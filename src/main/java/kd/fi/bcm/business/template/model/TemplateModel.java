package kd.fi.bcm.business.template.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 报表模板模型：模板基本信息、视点维度、过滤维度与各维度的适用范围（成员 id）。
 */
public class TemplateModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;
    private long modelId;
    private String usage;
    private int templateType;
    private boolean saveByDim;
    private final List<ViewPointDimensionEntry> viewPointDimensionEntries = new ArrayList<>();
    private final List<FilterDimensionEntry> filterDimensionEntries = new ArrayList<>();
    private final List<PageDimensionEntry> pageDimensionEntries = new ArrayList<>();
    private final List<PageDimPropEntry> pagePropEntries = new ArrayList<>();
    /** 成员实体 -> 适用成员 id；没有登记的维度不限范围 */
    private final Map<String, Set<Long>> ranges = new HashMap<>();
    /** 模板的其他属性（如投资联表的预设类型、拓展维、持股比例类型），按属性名 */
    private final Map<String, Object> properties = new HashMap<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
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

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public String getUsage() {
        return usage;
    }

    public void setUsage(String usage) {
        this.usage = usage;
    }

    public int getTemplateType() {
        return templateType;
    }

    public void setTemplateType(int templateType) {
        this.templateType = templateType;
    }

    public boolean isSaveByDim() {
        return saveByDim;
    }

    public void setSaveByDim(boolean saveByDim) {
        this.saveByDim = saveByDim;
    }

    /** 模板上的数据区域，各带行维度与列维度 (H-p2e) */
    private final List<AreaRangeEntry> areaRangeEntries = new ArrayList<>();

    public List<AreaRangeEntry> getAreaRangeEntries() {
        return areaRangeEntries;
    }

    public List<ViewPointDimensionEntry> getViewPointDimensionEntries() {
        return viewPointDimensionEntries;
    }

    public List<FilterDimensionEntry> getFilterDimensionEntries() {
        return filterDimensionEntries;
    }

    /** 页面维度（bcm_templatedim 中 dimtype 为 P 的行） */
    public List<PageDimensionEntry> getPageDimensionEntries() {
        return pageDimensionEntries;
    }

    /** 页面维度属性（dimtype 为 PP 的行） */
    public List<PageDimPropEntry> getPagePropEntries() {
        return pagePropEntries;
    }

    public Map<String, Set<Long>> getRanges() {
        return ranges;
    }

    public void addRange(String memberEntity, long memberId) {
        ranges.computeIfAbsent(memberEntity, k -> new HashSet<>()).add(memberId);
    }

    public Object get(String key) {
        return properties.get(key);
    }

    public void put(String key, Object value) {
        properties.put(key, value);
    }

    public void remove(String key) {
        properties.remove(key);
    }
}
