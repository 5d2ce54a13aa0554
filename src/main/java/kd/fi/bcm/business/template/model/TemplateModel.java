/*
 * In-memory form of a report template: fixed fields for id, number, name, model, usage, type and
 * save mode, typed lists of dimension entries and data areas, a map of member ranges, and an open
 * property map for everything else. genTemplateModelBy copies every property of a loaded row into
 * that map, and many getters and setters below are named views of single keys in it, such as
 * status, group and description. genDynamicObject goes the other way, loading the saved row by id
 * or starting a new one. Report data is attached as a transient field and is not serialized.
 */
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
    /**
     * The entry lists are final and handed out live by their getters; callers add or clear entries
     * in place.
     */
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

    /** 模板上的数据区域，各带行维度与列维度 */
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
        // Creates the set for an entity on first use; adding the same member id twice keeps one
        // copy. Example: addRange("e", 5) twice and then addRange("e", 6) leaves e mapped to {5,
        // 6}.
        ranges.computeIfAbsent(memberEntity, k -> new HashSet<>()).add(memberId);
    }

    /**
     * Plain map read with no conversion; a missing key and a key stored as null both give null.
     */
    public Object get(String key) {
        return properties.get(key);
    }

    public void put(String key, Object value) {
        properties.put(key, value);
    }

    public void remove(String key) {
        properties.remove(key);
    }

    /**
     * Overwrites keys that already exist; fixed fields such as id are not changed even if the map
     * has an "id" key.
     */
    public void putAll(Map<String, Object> values) {
        properties.putAll(values);
    }

    /** 已保存过的模板（保存走更新），新建未保存的为 false */
    private boolean oldTemplate;
    /** 保存到的实体 */
    private String dataEntityNumber;
    /** 报表数据（打开报表时挂上，缓存前清掉） */
    private transient Object rptData;

    public boolean isOldTemplate() {
        return oldTemplate;
    }

    /**
     * Both loading methods set this to true; a model built in code keeps false until set.
     */
    public void setIsOldTemplate(boolean oldTemplate) {
        this.oldTemplate = oldTemplate;
    }

    public String getDataEntityNumber() {
        return dataEntityNumber;
    }

    public void setDataEntityNumber(String dataEntityNumber) {
        this.dataEntityNumber = dataEntityNumber;
    }

    /**
     * Stores any object, but getRptData reads it back with a String cast, so a value of any other
     * type fails when read.
     */
    public void setRptData(Object rptData) {
        this.rptData = rptData;
    }

    /** 报表数据（表格的序列化 json），没有挂上时为 null */
    public String getRptData() {
        return (String) rptData;
    }

    /** 模板分组（同一模板各版本共用），没有时为 0 */
    public long getGroup() {
        Object group = properties.get("group");
        // A Number is used directly, null gives 0, and any other value is parsed from its text.
        // Example: Integer 12 gives 12, the string "12" gives 12, and text that is not a number
        // throws NumberFormatException.
        return group instanceof Number ? ((Number) group).longValue() : group == null ? 0L : Long.parseLong(group.toString());
    }

    /** 模板的表格数据（模板表格模型的序列化 json，属性 data），没有时为 null */
    public String getData() {
        Object data = properties.get("data");
        // Uses toString, so a value that is not a string comes back as its text instead of failing
        // a cast.
        return data == null ? null : data.toString();
    }

    /** 模板最后修改时间，没有时为 null */
    public java.util.Date getModifyTime() {
        // Casts directly, so a modifytime value that is not a Date throws ClassCastException.
        return (java.util.Date) properties.get("modifytime");
    }

    /** 前端表格的 json */
    public String getSpreadJson() {
        return (String) properties.get("spreadjson");
    }

    /** 新建报表时写入报表的前端表格 json：模板行上另存的报表 json，没有时用模板的前端 json */
    public String getRptSpreadJson() {
        Object rptJson = properties.get("rptspreadjson");
        // Falls back to getSpreadJson only when rptspreadjson is absent or null.
        return rptJson != null ? (String) rptJson : getSpreadJson();
    }

    /** 本模板的模板行（按 id 读取；还没保存时为只带 id、编码、名称的新行） */
    public kd.bos.dataentity.entity.DynamicObject genDynamicObject() {
        // Falls back to bcm_templateentity when no entity has been recorded, as for a model built
        // in code rather than loaded.
        String entity = dataEntityNumber != null ? dataEntityNumber : "bcm_templateentity";
        // Id 0 marks an unsaved template, so no load is tried; a load that yields null also falls
        // through to a new object.
        kd.bos.dataentity.entity.DynamicObject dy = id == 0L ? null
                : kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(id, entity);
        if (dy == null) {
            dy = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(entity);
            // Only id, number and name go onto the new object; the rest of this model's properties
            // are not written to it here.
            dy.set("id", id);
            dy.set("number", number);
            dy.set("name", name);
        }
        return dy;
    }

    /** 本版本模板的模板行（同 genDynamicObject：按本模板 id，而非分组的最新版本） */
    public kd.bos.dataentity.entity.DynamicObject genAbsoluteDynamicObject() {
        // Delegates directly, so both methods give the same result.
        return genDynamicObject();
    }

    /** 版本化设置的生效、失效日期（effectivedate、expiringdate） */
    @SuppressWarnings("unchecked")
    public java.util.Map<String, Object> getEffectivedata() {
        Object data = properties.get("effectivedata");
        // Either a JSON string, parsed into a new map on each call, or a map such as the one
        // genTemplateModelBy builds; a value of any other type fails the cast.
        return data instanceof String ? com.alibaba.fastjson.JSON.parseObject((String) data) : (java.util.Map<String, Object>) data;
    }

    public String getEffectivetext() {
        return (String) properties.get("effectivetext");
    }

    /**
     * 由已保存的模板行生成模型：各属性按名放入（基础资料取 id，多选基础资料保留集合），模型、编码、名称另记，
     * 生效、失效日期记为版本化设置，底稿模板带上其分组的适用情景
     */
    public static TemplateModel genTemplateModelBy(kd.bos.dataentity.entity.DynamicObject dy) {
        TemplateModel model = new TemplateModel();
        // Copies every property by name, null values included, and replaces each referenced data
        // object by its primary key, so the map holds ids rather than loaded objects.
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : dy.getDataEntityType().getProperties()) {
            Object value = dy.get(p.getName());
            if (value instanceof kd.bos.dataentity.entity.DynamicObject) {
                value = ((kd.bos.dataentity.entity.DynamicObject) value).getPkValue();
            }
            model.put(p.getName(), value);
        }
        model.setId(dy.getLong("id"));
        model.setNumber(dy.getString("number"));
        model.setName(dy.getString("name"));
        // After the loop above, model holds a primary key, so it must be a Number here; an absent
        // or null model gives 0.
        model.setModelId(model.get("model") == null ? 0L : ((Number) model.get("model")).longValue());
        model.setIsOldTemplate(true);
        model.setDataEntityNumber(dy.getDataEntityType().getName());
        // Only a row with an effective date gets effectivedata; the expiring date is taken as is
        // and may be null.
        if (dy.get("effectivedate") != null) {
            Map<String, Object> effective = new HashMap<>(2);
            effective.put("effectivedate", dy.get("effectivedate"));
            effective.put("expiringdate", dy.get("expiringdate"));
            model.put("effectivedata", effective);
        }
        // 底稿模板按类型与分组登记的适用情景
        for (kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum type : kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum.values()) {
            if (type.getType().equals(model.get("templatetype"))) {
                model.put("tmpl_scene_cache", kd.fi.bcm.business.papertemplate.PaperTemplateHelper.findTmplScene4Setting(model.getModelId(), type, model.getGroup()));
            }
        }
        return model;
    }

    /** 由已保存的模板行填入本模型（同 genTemplateModelBy），并挂上报表数据 */
    public void loadDynaObj2Model(kd.bos.dataentity.entity.DynamicObject dy) {
        // Builds a separate model and copies its results, so this instance keeps its own entry
        // lists, ranges and catalog. Properties already here stay unless the row has the same key.
        TemplateModel m = genTemplateModelBy(dy);
        setId(m.getId());
        setNumber(m.getNumber());
        setName(m.getName());
        setModelId(m.getModelId());
        setIsOldTemplate(true);
        setDataEntityNumber(m.getDataEntityNumber());
        properties.putAll(m.properties);
        // Reads rptdata only if the row's entity type defines that property; otherwise any
        // attached report data is cleared to null.
        setRptData(dy.getDataEntityType().getProperties().containsKey("rptdata") ? dy.getString("rptdata") : null);
    }

    /** 模板状态，值为模板 status 字段的取值 */
    public enum TplStatus {
        DISABLE("0"), ENABLE("1");

        private final String value;

        TplStatus(String value) {
            this.value = value;
        }

        public String getStatuValue() {
            return value;
        }
    }

    /** 模板使用类型，值为模板 usage 字段的取值 */
    public enum UsageEnum {
        /**
         * Not used by getUsage or setUsage, which keep usage as a plain string field.
         */
        FILL("1"), QUERY("2");

        private final String value;

        UsageEnum(String value) {
            this.value = value;
        }

        public String getStatuValue() {
            return value;
        }
    }

    /** 模板目录 */
    private TemplateCatalog templateCatalog;

    public TemplateCatalog getTemplateCatalog() {
        return templateCatalog;
    }

    public void setTemplateCatalog(TemplateCatalog templateCatalog) {
        this.templateCatalog = templateCatalog;
    }

    /** 状态：status 属性对应的 TplStatus，没有或不认识的值为 null */
    public TplStatus getStatus() {
        Object status = properties.get("status");
        for (TplStatus s : TplStatus.values()) {
            // Compares by text, so both the string "1" and any object whose toString is "1" map to
            // ENABLE; a null status never matches and gives null.
            if (s.getStatuValue().equals(status == null ? null : status.toString())) {
                return s;
            }
        }
        return null;
    }

    /**
     * Stores the raw text without checking it against TplStatus, so getStatus can later return
     * null for it.
     */
    public void setStatus(String status) {
        properties.put("status", status);
    }

    /** 编制说明 */
    public String getDescription() {
        // Casts directly, so a description value that is not a String throws ClassCastException.
        return (String) properties.get("description");
    }

    public void setDescription(String description) {
        properties.put("description", description);
    }

    /** 数据单位 */
    public String getDataUnit() {
        return (String) properties.get("dataunit");
    }

    public void setDataUnit(String dataUnit) {
        properties.put("dataunit", dataUnit);
    }

    /** 编制说明是否自动显示 */
    public boolean getIsShowDescription() {
        // Only a stored Boolean.TRUE counts; null, an absent key or the string "true" all give
        // false.
        return Boolean.TRUE.equals(properties.get("isshowdescription"));
    }

    /**
     * A null argument is stored as null, which reads back as false.
     */
    public void setIsShowDescription(Boolean isShowDescription) {
        properties.put("isshowdescription", isShowDescription);
    }

    /** 只读模板 */
    public boolean getIsOnlyRead() {
        // Same rule as getIsShowDescription: only a stored Boolean.TRUE gives true.
        return Boolean.TRUE.equals(properties.get("isonlyread"));
    }

    public void setIsOnlyRead(Boolean isOnlyRead) {
        properties.put("isonlyread", isOnlyRead);
    }

    /** 循环定义 */
    public boolean getIsCircularDefine() {
        // Same rule as getIsShowDescription: only a stored Boolean.TRUE gives true.
        return Boolean.TRUE.equals(properties.get("iscirculardefine"));
    }

    public void setIsCircularDefine(Boolean isCircularDefine) {
        properties.put("iscirculardefine", isCircularDefine);
    }

    /** 编辑权限分类（权限分类的基础资料对象），没有时为 null */
    public Object getPermClass() {
        return properties.get("permclass");
    }

    public void setPermClass(Object permClass) {
        properties.put("permclass", permClass);
    }

    /** 新建模板的创建组织、时间、创建人与版本 */
    public void setCreateOrgId(long createOrgId) {
        // Creation data goes into the property map under createorg and the keys below, not into
        // fields, so it can be read back only through get.
        properties.put("createorg", createOrgId);
    }

    public void setCreateTime(java.util.Date createTime) {
        properties.put("createtime", createTime);
    }

    public void setCreatorId(long creatorId) {
        properties.put("creator", creatorId);
    }

    /**
     * Stored as given under versionnumber; nothing here checks it or compares it with other
     * versions.
     */
    public void setVersionNumber(java.math.BigDecimal versionNumber) {
        properties.put("versionnumber", versionNumber);
    }

    public void setVersionStatus(String versionStatus) {
        properties.put("versionstatus", versionStatus);
    }
}
