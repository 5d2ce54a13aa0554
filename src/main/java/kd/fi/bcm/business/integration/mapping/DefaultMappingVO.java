/*
 * Holds one row of the dimension mapping list, filled by MappingService.generateVO. A row carries
 * its mapping's id, type and data type, and the target and source dimension names with their
 * default values. For extended-table schemes only, it also carries the inheritance scheme id,
 * filter condition, filter value and reserved field. The class has nothing beyond getters and
 * setters.
 */
package kd.fi.bcm.business.integration.mapping;

/**
 * 维度映射列表的一行：目标/源维度名称与缺省值，以及扩展表方案的继承方案、过滤条件等
 */
public class DefaultMappingVO {

    /**
     * Every row expanded from one mapping carries the same id.
     */
    private Long mappingid;
    private String mappedtype;
    private String datatype;
    private String targetName;
    private String targetDef;
    private String sourceName;
    private String sourceDef;
    /**
     * Stored as text: generateVO writes the string form of the mapping's long pubmappingid.
     */
    private String pubmappingid;
    /**
     * 0 when the mapping has no inheritance scheme; left null when the row was built without the
     * extended-table flag.
     */
    private Long inheritanceScheme;
    /**
     * Copied from the mapping's datafiltercondition long, and only on extended-table rows.
     */
    private Long dataFilterCondition;
    private String filterValue;
    private String reservedField;

    public Long getMappingid() { return mappingid; }
    public void setMappingid(Long mappingid) { this.mappingid = mappingid; }
    public String getMappedtype() { return mappedtype; }
    public void setMappedtype(String mappedtype) { this.mappedtype = mappedtype; }
    public String getDatatype() { return datatype; }
    public void setDatatype(String datatype) { this.datatype = datatype; }
    public String getTargetName() { return targetName; }
    public void setTargetName(String targetName) { this.targetName = targetName; }
    public String getTargetDef() { return targetDef; }
    public void setTargetDef(String targetDef) { this.targetDef = targetDef; }
    public String getSourceName() { return sourceName; }
    public void setSourceName(String sourceName) { this.sourceName = sourceName; }
    public String getSourceDef() { return sourceDef; }
    public void setSourceDef(String sourceDef) { this.sourceDef = sourceDef; }
    public String getPubmappingid() { return pubmappingid; }
    public void setPubmappingid(String pubmappingid) { this.pubmappingid = pubmappingid; }
    public Long getInheritanceScheme() { return inheritanceScheme; }
    public void setInheritanceScheme(Long inheritanceScheme) { this.inheritanceScheme = inheritanceScheme; }
    public Long getDataFilterCondition() { return dataFilterCondition; }
    public void setDataFilterCondition(Long dataFilterCondition) { this.dataFilterCondition = dataFilterCondition; }
    public String getFilterValue() { return filterValue; }
    public void setFilterValue(String filterValue) { this.filterValue = filterValue; }
    public String getReservedField() { return reservedField; }
    public void setReservedField(String reservedField) { this.reservedField = reservedField; }
}
