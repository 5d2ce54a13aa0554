/*
 * Carries one dimension for the Excel add-in: its id, number, name and short number, plus the list
 * of its members.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.List;

/**
 * 给 Excel 插件的维度及其成员
 */
public class Dimension {

    private long id;
    private String number;
    private String name;
    private String shortNumber;
    /**
     * Typed to the abstract member class, so the list can hold DimMember or any other subclass; it
     * is null until set, with no default list.
     */
    private List<AbstractDimMember> members;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getShortNumber() { return shortNumber; }
    public void setShortNumber(String shortNumber) { this.shortNumber = shortNumber; }
    public List<AbstractDimMember> getMembers() { return members; }
    public void setMembers(List<AbstractDimMember> members) { this.members = members; }
}
