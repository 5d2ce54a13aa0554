/*
 * Holds one dimension member: name, simple name and owning dimension are fixed at construction,
 * while id, number, temp flag, oriNumber and parSonNum are set afterwards. getOriNumber falls back
 * to the current number until an original is set, and toString prints only the number.
 */
package kd.fi.bcm.spread.model;

import java.io.Serializable;

/**
 * 维度成员（所属维度、编码、名称、简称）
 */
public class DimMember implements IDimMember, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 until setId is called; the constructor does not take it.
     */
    private long id;
    private final String name;
    /**
     * Not final: setNumber can replace it after construction, which also changes toString.
     */
    private String number;
    private boolean temp;
    /** 模板上设的编码（如 LastYear、CurrentYear），展开为实际成员前的编码 */
    private String oriNumber;
    private String parSonNum;
    private final String simpleName;
    private final IDimension dimension;

    public DimMember(String name, String number, String simpleName, IDimension dimension) {
        this.name = name;
        this.number = number;
        this.simpleName = simpleName;
        this.dimension = dimension;
    }

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setNumber(String number) {
        this.number = number;
    }

    public String getOriNumber() {
        // With no original set this returns number, so callers always get a code;
        // setOriNumber(null) restores that fallback.
        return oriNumber == null ? number : oriNumber;
    }

    public void setOriNumber(String oriNumber) {
        this.oriNumber = oriNumber;
    }

    @Override
    public boolean isTemp() {
        return temp;
    }

    public void setTemp(boolean temp) {
        this.temp = temp;
    }

    @Override
    public void setPar_SonNum(String parSonNum) {
        this.parSonNum = parSonNum;
    }

    public String getPar_SonNum() {
        return parSonNum;
    }

    public String getSimpleName() {
        return simpleName;
    }

    @Override
    public IDimension getDimension() {
        return dimension;
    }

    @Override
    public String toString() {
        return number;
    }
}
