/*
 * Serializable three-value holder with public mutable fields. Equality and hash use all three
 * values, and equals accepts any Tuple whatever its type arguments.
 */
package kd.fi.bcm.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * 三元组
 */
public class Tuple<A, B, C> implements Serializable {

	private static final long serialVersionUID = 1L;

	public A p1;

	public B p2;

	public C p3;

	/** 供 JSON 反序列化 */
	public Tuple() {
	}

	public Tuple(A p1, B p2, C p3) {
		this.p1 = p1;
		this.p2 = p2;
		this.p3 = p3;
	}

	public static <A, B, C> Tuple<A, B, C> create(A p1, B p2, C p3) {
		return new Tuple<>(p1, p2, p3);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Tuple))
			return false;
		Tuple<?, ?, ?> other = (Tuple<?, ?, ?>) o;
		return Objects.equals(p1, other.p1) && Objects.equals(p2, other.p2) && Objects.equals(p3, other.p3);
	}

	@Override
	public int hashCode() {
		// Changing a field after storing a tuple in a hash set or map changes this hash and loses
		// the tuple there.
		return Objects.hash(p1, p2, p3);
	}

	@Override
	public String toString() {
		return "(" + p1 + ", " + p2 + ", " + p3 + ")";
	}
}
