package kd.fi.bcm.spread.model;

/**
 * 维度成员
 */
public interface IDimMember {

    long getId();

    String getNumber();

    String getName();

    /** 所属维度 */
    IDimension getDimension();
}
