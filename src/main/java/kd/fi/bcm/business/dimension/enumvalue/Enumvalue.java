/*
 * A plain serializable value with final fields and getters only; EnumItemServiceHelper builds
 * instances from bcm_enumvalue_new rows.
 */
package kd.fi.bcm.business.dimension.enumvalue;

import java.io.Serializable;

/**
 * 枚举项的一个枚举值：id、内码（序号）、显示值
 */
public class Enumvalue implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    /**
     * Filled from the row's dseq, so it reflects the value's position within its item.
     */
    private final String innerNum;
    private final String name;

    public Enumvalue(long id, String innerNum, String name) {
        this.id = id;
        this.innerNum = innerNum;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getInnerNum() {
        return innerNum;
    }

    public String getName() {
        return name;
    }
}
