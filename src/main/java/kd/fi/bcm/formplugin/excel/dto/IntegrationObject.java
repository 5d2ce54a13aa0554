/*
 * Plain bean holding an integration object's id, type, group, names, table name and state; each
 * field has a plain getter and setter with no validation or derived value.
 */
package kd.fi.bcm.formplugin.excel.dto;

/**
 * 集成对象（按字段序列化给 Excel 插件）
 */
public class IntegrationObject {

    /**
     * Primitive, so an unset id reads as 0 rather than null.
     */
    private long id;
    /**
     * All string fields stay null until set, and the setters accept any value, including null or
     * empty text.
     */
    private String type;
    private String group;
    private String number;
    private String name;
    private String fullName;
    private String tableName;
    private String state;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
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

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
