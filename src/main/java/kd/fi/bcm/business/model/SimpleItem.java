/*
 * Serializable pair of a dimension member's id and number, built through newOne; toString renders
 * it as number(id), for example 1001(42).
 */
package kd.fi.bcm.business.model;

import java.io.Serializable;

/**
 * 维度成员的id与编码
 */
public class SimpleItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public final Long id;
    public final String number;

    private SimpleItem(Long id, String number) {
        this.id = id;
        this.number = number;
    }

    public static SimpleItem newOne(Long id, String number) {
        return new SimpleItem(id, number);
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public String toString() {
        // Null parts print as the text null, for example null(5).
        return number + "(" + id + ")";
    }
}
