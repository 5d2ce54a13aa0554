/*
 * Builds an in-memory snapshot of an extension model by loading bcm_extendsmodel once in the id
 * constructor. Each fieldentry row becomes a DimFieldEntry or an ExtFieldEntry in stored order,
 * and the typed getters filter that single list. Nothing is reloaded later, and the no-arg
 * constructor leaves every field at its default.
 */
package kd.fi.bcm.business.extdata.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;

/**
 * 拓展模型（bcm_extendsmodel）：所属拓展维分组，以及模型的维度字段、拓展字段（分录 fieldentry）
 */
public class ExtendsModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;
    private String modelShowNumber;
    private long extendsGroup;
    private String extendsGroupNumber;
    private String extendsGroupType;
    private boolean isConvert;
    /**
     * getFieldEntry returns this list itself, so changes made by a caller alter the model.
     */
    private final List<FieldEntry> fieldEntry = new ArrayList<>(16);

    public ExtendsModel() {
    }

    public ExtendsModel(long id) {
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(id, "bcm_extendsmodel");
        this.id = id;
        this.number = dy.getString("number");
        this.name = dy.getString("name");
        DynamicObject model = dy.getDynamicObject("model");
        // A model without a linked model record gets a null show number.
        this.modelShowNumber = model == null ? null : model.getString("shownumber");
        DynamicObject group = dy.getDynamicObject("extendsgroup");
        // Without a group, extendsGroup stays 0 and the group number and type stay null.
        if (group != null) {
            this.extendsGroup = group.getLong("id");
            this.extendsGroupNumber = group.getString("number");
            this.extendsGroupType = group.getString("grouptype");
        }
        this.isConvert = dy.getBoolean("isconvert");
        for (DynamicObject entry : dy.getDynamicObjectCollection("fieldentry")) {
            // Every entry whose typecode is not DIM_FIELD is read as an extension field.
            if (entry.getInt("typecode") == FieldTypeEnum.DIM_FIELD.getType()) {
                DynamicObject dim = entry.getDynamicObject("dimension");
                fieldEntry.add(new DimFieldEntry(new Dimension(dim.getLong("id"), dim.getString("number"), dim.getString("name"))));
            } else {
                DynamicObject ext = entry.getDynamicObject("extfield");
                ExtFieldEntry extEntry = new ExtFieldEntry(new ExtField(ext.getLong("id"), ext.getString("number"), ext.getString("name"),
                        ext.getString("fieldmapped")));
                // The unique and required flags come from the model's entry row; the data type and
                // enum item come from the extension field record.
                extEntry.setUniqueCheck(entry.getBoolean("uniquecheck"));
                extEntry.setIsNecessary(entry.getBoolean("isnecessary"));
                extEntry.getExtField().setDataType(ext.getString("datatype"));
                extEntry.getExtField().setEnumItemId(ext.getLong("enumitem.id"));
                fieldEntry.add(extEntry);
            }
        }
    }

    /** 读取拓展模型 */
    public ExtendsModel getExtendsModel(long id) {
        // This ignores the current instance and loads a fresh model for the given id.
        return new ExtendsModel(id);
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getModelShowNumber() {
        return modelShowNumber;
    }

    public long getExtendsGroup() {
        return extendsGroup;
    }

    public String getExtendsGroupNumber() {
        return extendsGroupNumber;
    }

    public String getExtendsGroupType() {
        return extendsGroupType;
    }

    public boolean getIsConvert() {
        return isConvert;
    }

    public List<FieldEntry> getFieldEntry() {
        return fieldEntry;
    }

    public List<DimFieldEntry> getDimFieldEntry() {
        // A new list is built on each call, in stored order, so changing it leaves the model
        // untouched.
        List<DimFieldEntry> list = new ArrayList<>(fieldEntry.size());
        for (FieldEntry e : fieldEntry) {
            if (e instanceof DimFieldEntry) {
                list.add((DimFieldEntry) e);
            }
        }
        return list;
    }

    public List<ExtFieldEntry> getExtFieldEntry() {
        List<ExtFieldEntry> list = new ArrayList<>(fieldEntry.size());
        for (FieldEntry e : fieldEntry) {
            if (e instanceof ExtFieldEntry) {
                list.add((ExtFieldEntry) e);
            }
        }
        return list;
    }

    /** 维度编码或拓展字段编码对应的字段，没有时为 null */
    public FieldEntry getFieldEntryByNumber(String number) {
        // The search is linear and covers dimensions and extension fields together, so the first
        // entry with that number wins.
        for (FieldEntry e : fieldEntry) {
            if (e.getNumber().equals(number)) {
                return e;
            }
        }
        return null;
    }

    /** 按属性名取值（动态实体的取法）：id、number、name、extfieldentry、dimfieldentry */
    public Object get(String property) {
        // extfieldentry and dimfieldentry return freshly filtered lists; any other name throws
        // IllegalArgumentException.
        switch (property) {
            case "id":
                return id;
            case "number":
                return number;
            case "name":
                return name;
            case "extfieldentry":
                return getExtFieldEntry();
            case "dimfieldentry":
                return getDimFieldEntry();
            default:
                throw new IllegalArgumentException("no property " + property);
        }
    }
}
