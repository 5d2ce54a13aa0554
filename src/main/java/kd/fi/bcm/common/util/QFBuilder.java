/*
 * Collects query filters meant to be ANDed together, and can fold them into one filter or wrap
 * them all in an OR. The list is the only state; toFilter and or replace its contents with the
 * single combined filter, so later adds are ANDed onto that result. toArray, toList and size
 * reflect whatever the list holds at that moment.
 */
package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 过滤条件构建：逐个加入的条件之间为“且”
 */
public class QFBuilder {

	private final List<QFilter> filters = new ArrayList<>();

	public QFBuilder() {
	}

	public QFBuilder(QFilter filter) {
		add(filter);
	}

	public QFBuilder(String property, String cp, Object value) {
		add(property, cp, value);
	}

	public QFBuilder add(QFilter filter) {
		// Null filters are skipped, so optional conditions can be passed without checks.
		if (filter != null) {
			filters.add(filter);
		}
		return this;
	}

	public QFBuilder add(String property, String cp, Object value) {
		return add(new QFilter(property, cp, value));
	}

	public QFBuilder and(QFilter filter) {
		return add(filter);
	}

	public QFBuilder and(QFBuilder builder) {
		if (builder != null) {
			// Reads a copy of the other builder's current filters, so later changes to that
			// builder's list do not reach this one.
			for (QFilter f : builder.toArray()) {
				add(f);
			}
		}
		return this;
	}

	public QFBuilder and(String property, String cp, Object value) {
		return add(property, cp, value);
	}

	/**
	 * 已加入的全部条件作为一个整体，与给定条件取“或”
	 */
	public QFBuilder or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	public QFBuilder or(QFilter filter) {
		// With nothing collected yet, OR just adds the filter on its own.
		if (filters.isEmpty()) {
			return add(filter);
		}
		// Existing filters are ANDed first and then ORed with the new one: a and b, then or c,
		// gives (a and b) or c, and a later add of d gives ((a and b) or c) and d.
		QFilter all = toFilter().or(filter);
		filters.clear();
		filters.add(all);
		return this;
	}

	/**
	 * 全部条件合为一个（且）；没有条件时为 null
	 */
	public QFilter toFilter() {
		if (filters.isEmpty()) {
			return null;
		}
		QFilter all = filters.get(0);
		for (int i = 1; i < filters.size(); i++) {
			all = all.and(filters.get(i));
		}
		// The list is replaced by the combined filter, so size becomes 1 and a second call returns
		// that same filter.
		filters.clear();
		filters.add(all);
		return all;
	}

	public QFilter[] toArray() {
		return filters.toArray(new QFilter[0]);
	}

	public List<QFilter> toList() {
		// Returns a new list, so changing it leaves the builder unchanged.
		return new ArrayList<>(filters);
	}

	public int size() {
		return filters.size();
	}

	public void clear() {
		filters.clear();
	}

	@Override
	public String toString() {
		return filters.toString();
	}

	public QFBuilder add(java.util.List<QFilter> filters) {
		if (filters != null) {
			// The parameter shadows the field, so this loops over the given list and routes each
			// entry through add, which skips nulls.
			filters.forEach(this::add);
		}
		return this;
	}
}
