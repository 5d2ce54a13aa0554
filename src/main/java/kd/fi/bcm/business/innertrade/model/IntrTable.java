/*
 * Serializable table of internal-trade data: header fields as IntrField and rows as IntrRow, whose
 * data maps are keyed by field number.
 */
package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 内部交易报表数据：表头字段与数据行
 */
public class IntrTable implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both lists start empty; the constructor and setters store the caller's lists directly, so
     * either can become null.
     */
    private List<IntrField> head = new ArrayList<>(16);
    private List<IntrRow> rows = new ArrayList<>(16);

    public IntrTable() {
    }

    public IntrTable(List<IntrField> head, List<IntrRow> rows) {
        this.head = head;
        this.rows = rows;
    }

    /**
     * Returns the live list; adding to it changes this table.
     */
    public List<IntrField> getHead() {
        return head;
    }

    public void setHead(List<IntrField> head) {
        this.head = head;
    }

    public List<IntrRow> getRows() {
        return rows;
    }

    public void setRows(List<IntrRow> rows) {
        this.rows = rows;
    }
}
