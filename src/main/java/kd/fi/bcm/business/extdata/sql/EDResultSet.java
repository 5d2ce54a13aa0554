/*
 * Holds query result rows in memory and lets callers take them all at once or step through them
 * with a cursor.
 */
package kd.fi.bcm.business.extdata.sql;

import java.util.List;

/**
 * 拓展数据查询的结果：按查询顺序的行，可整体取（getRows）或逐行读（next / getRow）
 */
public class EDResultSet implements AutoCloseable {

	private final List<EDRow> rows;
	/**
	 * -1 means before the first row, so calling getRow before a next that returned true asks the
	 * list for index -1 and throws.
	 */
	private int cursor = -1;

	public EDResultSet(List<EDRow> rows) {
		this.rows = rows;
	}

	public List<EDRow> getRows() {
		return rows;
	}

	public boolean next() {
		if (cursor + 1 >= rows.size()) {
			return false;
		}
		cursor++;
		return true;
	}

	public EDRow getRow() {
		return rows.get(cursor);
	}

	@Override
	public void close() {
		// 行已在内存中，无连接需释放
	}
}
