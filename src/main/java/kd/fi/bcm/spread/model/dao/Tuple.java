/*
 * A mutable pair with public fields k and v; because it is Serializable, both values must be
 * serializable too when it is written.
 */
package kd.fi.bcm.spread.model.dao;

import java.io.Serializable;

/**
 * 二元组：区域的行维与列维
 */
public class Tuple<A, B> implements Serializable {

    private static final long serialVersionUID = 1L;

    public A k;

    public B v;

    public Tuple(A k, B v) {
        this.k = k;
        this.v = v;
    }
}
