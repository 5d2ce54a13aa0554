/*
 * ArrayList of Pair in insertion order with a chainable addPair. toList returns a plain ArrayList
 * copy of the pairs, so changes to the copy leave this list as it is.
 */
package kd.fi.bcm.common;

import java.util.ArrayList;
import java.util.List;

/**
 * 二元组列表，保持加入顺序
 */
public class PairList<A, B> extends ArrayList<Pair<A, B>> {

	private static final long serialVersionUID = 1L;

	public static <A, B> PairList<A, B> newWithParam(A p1, B p2) {
		PairList<A, B> list = new PairList<>();
		list.addPair(p1, p2);
		return list;
	}

	public PairList<A, B> addPair(A p1, B p2) {
		add(Pair.onePair(p1, p2));
		return this;
	}

	public Pair<A, B> getPair(int index) {
		return get(index);
	}

	/**
	 * 各对组成的新列表
	 */
	public List<Pair<A, B>> toList() {
		return new ArrayList<>(this);
	}
}
