/*
 * Maps a bcm_papertemplate row to an object model and back, adding to the common template model
 * the seller, purchaser and reconciliation formula header values plus two entry lists: template
 * fields and dimension/extension field scopes. loadDynaObj2Model fills both lists from a loaded
 * row, turning zero references into null. genDynamicObject writes the model back into a row,
 * either the stored row reloaded by id or a new one. Header values other than the lists live in
 * the inherited key-value store read with get and written with put, under the same keys
 * genDynamicObject copies to the row.
 */
package kd.fi.bcm.business.papertemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.IntrConstant;

/**
 * 内部交易底稿模板的模板模型：合并方数据模型（拓展维模型）与其中的销售方、采购方字段、对账公式、拓展数据区域、
 * 模板字段（papertemplatefield）与维度/拓展字段范围（dimfieldscopeentry）
 */
public class InnerTradeTemplateModel extends CommonPaperTemplateModel {

    private static final long serialVersionUID = 1L;

    /**
     * Entity number given to the base class in the constructor and used by genDynamicObject for
     * the existence check, the load and new rows.
     */
    private static final String ENTITY = "bcm_papertemplate";

    /**
     * Both entry lists are replaced, not appended to, by loadDynaObj2Model and by their setters.
     */
    private List<PaperTemplateFieldEntry> paperTemplateField = new ArrayList<>(16);
    private List<PaperTemplateDimFieldScopeEntry> paperTemplateDimFieldScopeEntry = new ArrayList<>(16);

    public InnerTradeTemplateModel() {
        setDataEntityNumber(ENTITY);
    }

    @Override
    public void loadDynaObj2Model(DynamicObject dy) {
        super.loadDynaObj2Model(dy);
        // Fresh lists are created so that loading the same model twice does not duplicate entries.
        paperTemplateField = new ArrayList<>(16);
        for (DynamicObject row : dy.getDynamicObjectCollection("papertemplatefield")) {
            // Each entry is linked back to this model, as setPaperTemplateField does for lists set
            // from outside.
            PaperTemplateFieldEntry field = new PaperTemplateFieldEntry(this);
            field.setId(row.getLong("id"));
            field.setSeq(row.getInt("seq"));
            // zeroToNull makes an unset reference read as null, e.g. dimmodelfield 0 becomes null;
            // genDynamicObject writes dimmodelfield and extmodelid back as 0, while extmodelfield
            // is written as the model holds it.
            field.setDimModelField(zeroToNull(row.getLong("dimmodelfield")));
            field.setExtModelField(zeroToNull(toLong(row.get("extmodelfield"))));
            field.setExtModelFieldNumber(row.getString("extmodelfieldnumber"));
            field.setExtModelId(zeroToNull(row.getLong("extmodelid")));
            field.setFormula(row.getString("formula"));
            field.setMerge(row.getBoolean("ismerge"));
            field.setExecuteSeq(row.getInt("executeseq"));
            paperTemplateField.add(field);
        }
        paperTemplateDimFieldScopeEntry = new ArrayList<>(16);
        for (DynamicObject row : dy.getDynamicObjectCollection("dimfieldscopeentry")) {
            PaperTemplateDimFieldScopeEntry scope = new PaperTemplateDimFieldScopeEntry();
            scope.setTemplate(this);
            scope.setId(row.getLong("id"));
            scope.setSeq(row.getInt("seq"));
            scope.setDimension(zeroToNull(toLong(row.get("dimension"))));
            scope.setExtendFieldId(zeroToNull(toLong(row.get("extendfield"))));
            scope.setFix(row.getBoolean("isfix"));
            scope.setEnumScope(row.getString("enumscope"));
            paperTemplateDimFieldScopeEntry.add(scope);
        }
    }

    /**
     * 模板行：已保存的按 id 读出再改，未保存的新建；表头字段取模型中的同名值，分录按模型重建
     */
    @Override
    public DynamicObject genDynamicObject() {
        // The existence check runs before any id is generated, so id 0 always starts from a new
        // row; a non-zero id not found in the database also gets a new row, which keeps that id.
        DynamicObject row = getId() != 0L && kd.bos.servicehelper.QueryServiceHelper.exists(ENTITY, getId())
                ? BusinessDataServiceHelper.loadSingle(getId(), ENTITY) : BusinessDataServiceHelper.newDynamicObject(ENTITY);
        if (getId() == 0L) {
            setId(kd.fi.bcm.common.util.GlobalIdUtil.genGlobalLongId());
        }
        row.set("id", getId());
        row.set("number", getNumber());
        Object name = getMultilingualName();
        // A LocaleString from getMultilingualName is stored as is so every language is kept; any
        // other value falls back to the plain name.
        row.set("name", name instanceof LocaleString ? name : getName());
        row.set("model", getModelId());
        if (getTemplateCatalog() != null) {
            row.set("templatecatalog", getTemplateCatalog().getId());
        }
        for (String key : new String[] {"templatetype", "group", "usage", "mergenode", "seller", "purchaser", "mfformula", "areapoint",
                "description", "data", "spreadjson", "sequence", "versionnumber", "status", "scenario", "permclass", "effectivedate",
                "creator", "createtime", "modifier", "modifytime"}) {
            // Keys are copied only when the row's entity type defines them, so a key the entity
            // lacks is skipped rather than set; usage prefers getUsage over the stored value.
            if (row.getDataEntityType().getProperties().containsKey(key)) {
                row.set(key, "usage".equals(key) ? getUsageValue() : get(key));
            }
        }
        // Runs after the key loop, so dates from the effective-data map replace the effectivedate
        // copied above, and the expiring date comes from the same map.
        Map<String, Object> effective = getEffectivedata();
        if (effective != null && effective.get("effectivedate") != null) {
            kd.fi.bcm.business.papertemplate.PaperTemplateHelper.buildTemplateEffectDate(effective, row);
        }
        // Both entry collections are cleared and rebuilt from the model lists, so entries removed
        // from a list disappear from the row; rows are added fresh and the entry ids held in the
        // model are not written.
        DynamicObjectCollection fields = row.getDynamicObjectCollection("papertemplatefield");
        fields.clear();
        for (PaperTemplateFieldEntry field : paperTemplateField) {
            DynamicObject fieldRow = fields.addNew();
            fieldRow.set("seq", field.getSeq());
            fieldRow.set("dimmodelfield", field.getDimModelField() == null ? 0L : field.getDimModelField());
            fieldRow.set("extmodelfield", field.getExtModelField());
            fieldRow.set("extmodelfieldnumber", field.getExtModelFieldNumber());
            fieldRow.set("extmodelid", field.getExtModelId() == null ? 0L : field.getExtModelId());
            fieldRow.set("formula", field.getFormula());
            fieldRow.set("ismerge", field.isMerge());
            fieldRow.set("executeseq", field.getExecuteSeq());
        }
        DynamicObjectCollection scopes = row.getDynamicObjectCollection("dimfieldscopeentry");
        scopes.clear();
        for (PaperTemplateDimFieldScopeEntry scope : paperTemplateDimFieldScopeEntry) {
            DynamicObject scopeRow = scopes.addNew();
            scopeRow.set("seq", scope.getSeq());
            // dimension and extendfield are written as held, so a null left by zeroToNull stays
            // null here.
            scopeRow.set("dimension", scope.getDimension());
            scopeRow.set("extendfield", scope.getExtendFieldId());
            scopeRow.set("isfix", scope.isFix());
            scopeRow.set("enumscope", scope.getEnumScope());
        }
        return row;
    }

    /**
     * Falls back to the raw usage value in the key-value store when the typed getter returns null.
     */
    private String getUsageValue() {
        return getUsage() != null ? getUsage() : (String) get("usage");
    }

    public Long getSeller() {
        // Seller and purchaser are kept under the same keys that genDynamicObject copies to the
        // row.
        return toLong(get("seller"));
    }

    public void setSeller(Long seller) {
        put("seller", seller);
    }

    public Long getPurchaser() {
        return toLong(get("purchaser"));
    }

    public void setPurchaser(Long purchaser) {
        put("purchaser", purchaser);
    }

    /** 对账设置的公式 */
    public String getMfFormula() {
        return (String) get("mfformula");
    }

    public void setMfFormula(String mfFormula) {
        put("mfformula", mfFormula);
    }

    public List<PaperTemplateFieldEntry> getPaperTemplateField() {
        return paperTemplateField;
    }

    public void setPaperTemplateField(List<PaperTemplateFieldEntry> paperTemplateField) {
        // A null list becomes an empty one; a non-null list is kept by reference and each entry is
        // relinked to this model.
        this.paperTemplateField = paperTemplateField == null ? new ArrayList<>(16) : paperTemplateField;
        this.paperTemplateField.forEach(field -> field.setTemplate(this));
    }

    public List<PaperTemplateDimFieldScopeEntry> getPaperTemplateDimFieldScopeEntry() {
        return paperTemplateDimFieldScopeEntry;
    }

    public void setPaperTemplateDimFieldScopeEntry(List<PaperTemplateDimFieldScopeEntry> paperTemplateDimFieldScopeEntry) {
        this.paperTemplateDimFieldScopeEntry = paperTemplateDimFieldScopeEntry == null ? new ArrayList<>(16) : paperTemplateDimFieldScopeEntry;
        this.paperTemplateDimFieldScopeEntry.forEach(scope -> scope.setTemplate(this));
    }

    /** 去掉销售方、采购方字段（它们按合并方数据模型固定，不作模板字段保存） */
    public void removeSellerAndBueyerField() {
        // Matches by field number against the two numbers ExtDimHelper.getTmpFieldInludeBuySelll
        // puts in front of the model fields, so it removes those leading seller and buyer entries
        // and any other entry with those numbers.
        paperTemplateField.removeIf(field -> IntrConstant.FIELD_ORG_NUMBER.equals(field.getExtModelFieldNumber())
                || IntrConstant.FIELD_IC_NUMBER.equals(field.getExtModelFieldNumber()));
    }

    /**
     * Treats null and 0 alike: 0 becomes null, and any other value is returned unchanged.
     */
    private static Long zeroToNull(Long value) {
        return value == null || value == 0L ? null : value;
    }
}
