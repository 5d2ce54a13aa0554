// Stand-in for the sibling base library's QFBuilder (kd.epm.epbs.common.util): collects filters; the first is the seed, add = and, or = or.
package kd.epm.epbs.common.util;

import kd.bos.orm.query.QFilter;

public class QFBuilder {
    private QFilter filter;
    private int size;

    public QFBuilder add(QFilter qFilter) {
        if (qFilter != null) {
            filter = filter == null ? qFilter.copy() : filter.and(qFilter);
            size++;
        }
        return this;
    }

    public QFBuilder or(QFilter qFilter) {
        if (qFilter != null) {
            filter = filter == null ? qFilter.copy() : filter.or(qFilter);
            size++;
        }
        return this;
    }

    public int size() {
        return size;
    }

    /** The combined filter; null when nothing was added. */
    public QFilter toFilter() {
        return filter;
    }
}
