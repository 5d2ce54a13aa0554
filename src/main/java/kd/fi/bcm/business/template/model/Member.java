/*
 * Dimension member used by a template: id, number, name, owning dimension and a scope code. The
 * member keeps no storage entity of its own; getDataEntityNumber reads the entity through its
 * dimension.
 */
package kd.fi.bcm.business.template.model;

import java.io.Serializable;

/**
 * 模板上引用的维度成员
 */
public class Member implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;
    private Dimension dimension;
    /** 取数范围（成员本身、下级等），未设为 0 */
    private int scope;

    public Member() {
    }

    public Member(long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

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

    /** 成员实体（所属维度的成员实体） */
    public String getDataEntityNumber() {
        // A member built with the three-argument constructor has no dimension, so it reports a
        // null entity until setDimension is called.
        return dimension == null ? null : dimension.getMemberEntityNumber();
    }

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        // Stores the value as given, with no range check.
        this.scope = scope;
    }
}
