/*
 * A template model whose fields live in the key-value store inherited from TemplateModel, read
 * with get and written with put under the database field names. loadDynaObj2Model fills the base
 * model, copies the catalog, and keeps the raw name under mutiname. setName keeps both that raw
 * value and a plain string name. The Long getters accept a referenced DynamicObject, a Number or
 * text.
 */
package kd.fi.bcm.business.papertemplate;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.fi.bcm.business.template.model.TemplateModel;

/**
 * 底稿模板（bcm_papertemplate）的模板模型：模板行的各字段（按字段名存放）、所在分类与适用情景，编辑页面以它打开、保存模板
 */
public class CommonPaperTemplateModel extends TemplateModel {

    private static final long serialVersionUID = 1L;

    @Override
    public void loadDynaObj2Model(DynamicObject dy) {
        super.loadDynaObj2Model(dy);
        DynamicObject catalog = dy.getDynamicObject("templatecatalog");
        // Without a catalog on the row, no catalog is set here.
        if (catalog != null) {
            PaperTemplateCatalog templateCatalog = new PaperTemplateCatalog();
            templateCatalog.setId(catalog.getLong("id"));
            templateCatalog.setName(catalog.getString("name"));
            setTemplateCatalog(templateCatalog);
        }
        // Stores the raw name value, which may be a LocaleString, so getMultilingualName can
        // return the multilingual form.
        put("mutiname", dy.get("name"));
    }

    /** 名称：多语言值（LocaleString）取当前语言文本 */
    public void setName(Object name) {
        put("mutiname", name);
        if (name instanceof LocaleString) {
            setName(((LocaleString) name).getLocaleValue());
        } else {
            setName(name == null ? null : name.toString());
        }
    }

    /** 多语言名称，没有时为名称 */
    public Object getMultilingualName() {
        Object name = get("mutiname");
        return name != null ? name : getName();
    }

    /** 模板类型（TemplateCatalogEnum 的 templatetype） */
    public String getTemplateTypeValue() {
        // A stored value that is not a String throws ClassCastException here.
        return (String) get("templatetype");
    }

    public void setTemplateType(String templateType) {
        put("templatetype", templateType);
    }

    public Long getPermClass() {
        // permclass may hold a referenced object or an id; toLong handles both.
        return toLong(get("permclass"));
    }

    public void setPermClass(Long permClass) {
        put("permclass", permClass);
    }

    public String getDescription() {
        Object desc = get("description");
        // A stored value that is not a String is turned into text with toString.
        return desc == null ? null : desc.toString();
    }

    public void setDescription(String description) {
        put("description", description);
    }

    /** 适用情景：name 为显示文字，items 为各情景（id、scope、isexcept） */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getTmplScene() {
        // The cast is unchecked, so a value of another type fails only when the caller uses the
        // map.
        return (Map<String, Object>) get("tmpl_scene_cache");
    }

    public void setTmplScene(Map<String, Object> tmplScene) {
        put("tmpl_scene_cache", tmplScene);
    }

    public void setEffectivetext(String effectivetext) {
        put("effectivetext", effectivetext);
    }

    public void setEffectivedata(Map<String, Object> effectivedata) {
        put("effectivedata", effectivedata);
    }

    /** 拓展数据区域（表格区域，如 B3:F3），没有设置时为 null */
    public String getAreaPoint() {
        return (String) get("areapoint");
    }

    public void setAreaPoint(String areaPoint) {
        put("areapoint", areaPoint);
    }

    /** 合并方数据模型（拓展维模型 id），没有时为 null */
    public Long getMergeNode() {
        // Accepts a referenced object or an id, as toLong does.
        return toLong(get("mergenode"));
    }

    public void setMergeNode(Long mergeNode) {
        put("mergenode", mergeNode);
    }

    public void setSpreadJson(String spreadJson) {
        put("spreadjson", spreadJson);
    }

    public void setData(String data) {
        put("data", data);
    }

    public void setGroup(long group) {
        put("group", group);
    }

    public Integer getSequence() {
        Object seq = get("sequence");
        // Any Number is narrowed to int: a stored Long 3 gives 3.
        return seq == null ? null : ((Number) seq).intValue();
    }

    public void setSequence(Integer sequence) {
        put("sequence", sequence);
    }

    public BigDecimal getVersionNumber() {
        Object version = get("versionnumber");
        // Goes through toString, so a Double keeps its printed digits: 1.1 gives 1.1 rather than
        // its binary expansion.
        return version == null ? null : new BigDecimal(version.toString());
    }

    public void setVersionNumber(BigDecimal versionNumber) {
        put("versionnumber", versionNumber);
    }

    public void setStatus(String status) {
        put("status", status);
    }

    public void setScenario(Long scenario) {
        put("scenario", scenario);
    }

    public void setEffectiveDate(Date effectiveDate) {
        put("effectivedate", effectiveDate);
    }

    public void setModifierId(long modifierId) {
        put("modifier", modifierId);
    }

    public void setModifyTime(Date modifyTime) {
        put("modifytime", modifyTime);
    }

    public void setCreatorId(long creatorId) {
        put("creator", creatorId);
    }

    public void setCreateTime(Date createTime) {
        put("createtime", createTime);
    }

    /**
     * Converts a stored reference or value to a Long: a DynamicObject gives its id, a Number its
     * long value, and anything else is parsed from its text, so "42" gives 42. Text that is not a
     * whole number throws NumberFormatException.
     */
    protected static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }
}
