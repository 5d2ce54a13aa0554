/*
 * Value object for a property value picked when members are selected by property. It can also
 * point to the custom property that value belongs to, which is described by the same type.
 */
package kd.fi.bcm.business.template.model;

import java.io.Serializable;

/**
 * 按属性取成员时选中的维度属性值：属性值 id、编码、名称
 */
public class MembProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;

    public MembProperty() {
    }

    public MembProperty(long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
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

    /** 属性值所属的自定义属性（bcm_definedproperty 的 id、编码、名称） */
    private MembProperty customProperty;

    public MembProperty getCustomProperty() {
        return customProperty;
    }
}
