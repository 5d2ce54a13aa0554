/*
 * A dimension member as the sheet sees it: its id and number (both settable), its name, the
 * dimension it belongs to, whether it is a temp member, and an optional parent_number code for
 * entity members.
 */
package kd.fi.bcm.spread.model;

/**
 * 维度成员
 */
public interface IDimMember {

    long getId();

    void setId(long id);

    String getNumber();

    String getName();

    /** 所属维度 */
    IDimension getDimension();

    /** 临时成员：浮动行录入的、维度中还没有的成员 */
    boolean isTemp();

    void setNumber(String number);

    /** 组织成员的 上级编码_编码 */
    void setPar_SonNum(String parSonNum);

    /** 组织成员的 上级编码_编码，没有设时为 null */
    String getPar_SonNum();
}
