/*
 * Serializable two-value holder with public mutable fields whose equality and hash come from both
 * values.
 */
package kd.fi.bcm.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * 二元组
 */
public class Pair<A, B> implements Serializable {

	private static final long serialVersionUID = 1L;

	public A p1;

	public B p2;

	/** 供 JSON 反序列化 */
	public Pair() {
	}

	public Pair(A p1, B p2) {
		this.p1 = p1;
		this.p2 = p2;
	}

	public static <A, B> Pair<A, B> onePair(A p1, B p2) {
		return new Pair<>(p1, p2);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Pair))
			return false;
		Pair<?, ?> other = (Pair<?, ?>) o;
		return Objects.equals(p1, other.p1) && Objects.equals(p2, other.p2);
	}

	@Override
	public int hashCode() {
		// The hash depends on the mutable fields, so changing p1 or p2 after putting a pair in a
		// hash set or map loses it there.
		return Objects.hash(p1, p2);
	}

	@Override
	public String toString() {
		return "(" + p1 + ", " + p2 + ")";
	}
}
