package kd.fi.bcm.business.integrationnew.model;

import java.io.Serializable;

/**
 * One part of a traced value: the formula or dimension text (d) that gave the value (v), its sequence (s),
 * the operator joining it to the previous part (oprt) and the template (t, ti) it was computed in.
 * The short property names are the stored JSON names.
 */
public class DataTraceFromItem implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Primitive, so a missing sequence reads as 0.
     */
    private int s;
    private String d;
    private String v;
    /**
     * Joins this part to the previous one, so it has nothing to join on the first part.
     */
    private String oprt;
    private String t;
    /**
     * Boxed and may be null when no template id is recorded.
     */
    private Long ti;

    public int getS() {
        return s;
    }

    public void setS(int s) {
        this.s = s;
    }

    public String getD() {
        return d;
    }

    public void setD(String d) {
        this.d = d;
    }

    public String getV() {
        return v;
    }

    public void setV(String v) {
        this.v = v;
    }

    public String getOprt() {
        return oprt;
    }

    public void setOprt(String oprt) {
        this.oprt = oprt;
    }

    public String getT() {
        return t;
    }

    public void setT(String t) {
        this.t = t;
    }

    public Long getTi() {
        return ti;
    }

    public void setTi(Long ti) {
        this.ti = ti;
    }
}
