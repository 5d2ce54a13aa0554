/*
 * Describes one field of an integration object; a field can hold child fields of the same type, so
 * the fields of a reference field's sub-object form a tree.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.List;

/**
 * 集成对象字段，引用类型(REF)的字段带其子对象的字段（按字段序列化给 Excel 插件）
 */
public class IntegrationProperty {

    private long id;
    private String number;
    private String name;
    private String dataType;
    private String dataSchema;
    /**
     * Order value for the field; primitive, so it reads 0 when not set.
     */
    private int dseq;
    /**
     * Null by default rather than an empty list, so code walking the tree must check for null
     * before descending into a field's children.
     */
    private List<IntegrationProperty> children;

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

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getDataSchema() {
        return dataSchema;
    }

    public void setDataSchema(String dataSchema) {
        this.dataSchema = dataSchema;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public List<IntegrationProperty> getChildren() {
        return children;
    }

    public void setChildren(List<IntegrationProperty> children) {
        this.children = children;
    }
}
