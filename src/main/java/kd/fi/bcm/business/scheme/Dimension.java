/*
 * Holds one dimension of a model as immutable values read from a bcm_dimension row, with identity
 * by id only: two instances with the same id are equal and hash alike even if their other fields
 * differ, so they work as map keys across separate loads.
 */
package kd.fi.bcm.business.scheme;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 体系的一个维度(bcm_dimension)：id、编码、名称、成员实体、映射字段与顺序
 */
public class Dimension implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String number;
    private final String name;
    private final String memberEntityNumber;
    private final String fieldmapped;
    private final int dseq;
    private final String shortnum;

    /**
     * The row must carry id, number, name, membermodel, fieldmapped, dseq and shortnumber, the
     * fields SchemeContext selects.
     */
    public Dimension(DynamicObject row) {
        this.id = row.getLong("id");
        this.number = row.getString("number");
        this.name = row.getString("name");
        this.memberEntityNumber = row.getString("membermodel");
        this.fieldmapped = row.getString("fieldmapped");
        this.dseq = row.getInt("dseq");
        this.shortnum = row.getString("shortnumber");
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

    /** 成员实体，如 bcm_accountmembertree */
    public String getEntity() {
        return memberEntityNumber;
    }

    /** 维度(bcm_dimension)数据 */
    public DynamicObject getDynamicObject() {
        // Each call goes through the platform's cache-backed load instead of reading a field of
        // this object.
        return BusinessDataServiceHelper.loadSingleFromCache(id, "bcm_dimension");
    }

    public String getFieldmapped() {
        return fieldmapped;
    }

    public int getDseq() {
        return dseq;
    }

    /** 维度简码，如 E、C */
    public String getShortnum() {
        return shortnum;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Dimension && ((Dimension) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
