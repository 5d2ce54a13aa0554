/*
 * Node of the template catalog tree for the Excel add-in: each catalog holds its own templates and
 * a list of child catalogs, and points upward through parentId.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.List;

/**
 * 给 Excel 插件的模板目录：目录下的模板与下级目录
 */
public class TemplateCatalog {

    private long id;
    private String name;
    private String number;
    private String longNumber;
    /**
     * Order value; primitive, so it reads 0 when not set.
     */
    private int desq;
    /**
     * Primitive, so a catalog with no parent set reads 0 rather than null.
     */
    private long parentId;
    private List<ReportTemplate> templates;
    /**
     * The child list has the same type as this class, which makes the tree recursive; it stays
     * null until set, as does the template list.
     */
    private List<TemplateCatalog> childerns;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getLongNumber() { return longNumber; }
    public void setLongNumber(String longNumber) { this.longNumber = longNumber; }
    public int getDesq() { return desq; }
    public void setDesq(int desq) { this.desq = desq; }
    public long getParentId() { return parentId; }
    public void setParentId(long parentId) { this.parentId = parentId; }
    public List<ReportTemplate> getTemplates() { return templates; }
    public void setTemplates(List<ReportTemplate> templates) { this.templates = templates; }
    public List<TemplateCatalog> getChilderns() { return childerns; }
    public void setChilderns(List<TemplateCatalog> childerns) { this.childerns = childerns; }
}
