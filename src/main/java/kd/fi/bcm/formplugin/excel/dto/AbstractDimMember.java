/*
 * Base holder for a dimension member sent to the Excel add-in, carrying its id, number and name;
 * subclasses such as DimMember add fields.
 */
package kd.fi.bcm.formplugin.excel.dto;

/**
 * 给 Excel 插件的维度成员：id、编码、名称
 */
public abstract class AbstractDimMember {

    /**
     * Primitive, so an unset id reads as 0 rather than null.
     */
    private long id;
    private String number;
    private String name;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
