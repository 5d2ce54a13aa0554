package kd.fi.bcm.spread.model;

import java.io.Serializable;

/**
 * 维度成员（所属维度、编码、名称、简称）
 */
public class DimMember implements IDimMember, Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private final String name;
    private final String number;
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
