/*
 * Describes a dimension used by a template and the entity its members are stored in. The
 * three-argument constructor finds that entity from the dimension number through DimEntityNumEnum.
 * The copy constructor reuses that lookup and then overrides the entity, so a copied dimension can
 * point at a different member entity.
 */
package kd.fi.bcm.business.template.model;

import java.io.Serializable;

import kd.fi.bcm.common.enums.DimEntityNumEnum;

/**
 * 模板上引用的维度：id、编码、名称及其成员实体
 */
public class Dimension implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;
    private String memberEntityNumber;
    /**
     * No constructor sets this; it stays null until setShortNumber is called.
     */
    private String shortNumber;

    public Dimension() {
    }

    /** 复制维度的 id、编码、名称，成员实体取 memberEntityNumber */
    public Dimension(Dimension dimension, String memberEntityNumber) {
        // Chains to the three-argument constructor, which fills memberEntityNumber by lookup; the
        // next line then replaces that value. The short number is not copied.
        this(dimension.getId(), dimension.getNumber(), dimension.getName());
        this.memberEntityNumber = memberEntityNumber;
    }

    public Dimension(long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.memberEntityNumber = DimEntityNumEnum.getEntieyNumByNumber(number);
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

    public String getMemberEntityNumber() {
        return memberEntityNumber;
    }

    public void setMemberEntityNumber(String memberEntityNumber) {
        this.memberEntityNumber = memberEntityNumber;
    }

    /** 维度简码 */
    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }
}
