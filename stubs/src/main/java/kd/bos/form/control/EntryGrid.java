// Stand-in for the platform's EntryGrid (kd.bos.form.control): the grid of an entry: selected rows, row clicks, hyperlinks, row binding.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;

public class EntryGrid extends AbstractGrid {
    private int[] selectRows = new int[0];
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final List<EntryGridBindDataListener> bindDataListeners = new ArrayList<>();

    public String getEntryKey() {
        return key;
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    @Override
    protected int[] selectedRowIndexes() {
        return getSelectRows();
    }

    @Override
    protected int focusRowIndex() {
        return selectRows.length == 0 ? -1 : getModel().getEntryCurrentRowIndex(key);
    }

    public void clearEntryState() {
        selectRows = new int[0];
    }

    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    /** Selects rows (focus on focusRow), also making focusRow the entry's current row. */
    @Override
    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
        if (rows.length > 0 && getModel() != null) {
            getModel().setEntryCurrentRowIndex(key, focusRow);
        }
        show("select: " + key + " " + Arrays.toString(rows));
    }

    /** The rows of the entry, as the grid shows them. */
    public EntryData getEntryData() {
        return new EntryData(getModel().getEntryEntity(key).toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
    }

    public void setColumnProperty(String column, String property, Object value) {
        show("column: " + key + "." + column + " " + property + " = " + value);
    }

    /** Sets cell styles (row, field, back colour) on the grid. */
    public void setCellStyle(List<kd.bos.entity.report.CellStyle> styles) {
        show("cellstyle: " + key + " " + styles);
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    /** A user click on the cell of field on row. */
    public void clickCell(String fieldKey, int row) {
        CellClickEvent e = new CellClickEvent(this, fieldKey, row);
        for (CellClickListener l : new ArrayList<>(cellClickListeners)) {
            l.cellClick(e);
        }
    }

    public void addPackageDataListener(PackageDataListener listener) {
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        bindDataListeners.add(listener);
    }

    /** The grid binds the entry's rows (the view binds, or the entry is refreshed): entryGridBindData. */
    public void bindData() {
        List<RowDataEntity> rows = new ArrayList<>();
        DynamicObject[] data = getModel().getEntryEntity(key).toArray(new DynamicObject[0]);
        for (int i = 0; i < data.length; i++) {
            rows.add(new RowDataEntity(i, data[i]));
        }
        EntryGridBindDataEvent e = new EntryGridBindDataEvent(this, rows);
        for (EntryGridBindDataListener l : new ArrayList<>(bindDataListeners)) {
            l.entryGridBindData(e);
        }
    }

    /** The edit controls of the entry's fields. */
    public List<FieldEdit> getFieldEdits() {
        List<FieldEdit> edits = new ArrayList<>();
        for (IDataEntityProperty p : getModel().getEntryEntity(key).getDynamicObjectType().getProperties()) {
            Control c = view.getControl(p.getName());
            if (c instanceof FieldEdit) {
                edits.add((FieldEdit) c);
            }
        }
        return edits;
    }

    /**
     * Does nothing here; the platform grid shows or hides its sequence column.
     */
    public void setShowSeq(boolean showSeq) {
    }

    /**
     * Does nothing here; the platform grid shows or hides its row operation icons.
     */
    public void setHasOperateIcon(boolean hasOperateIcon) {
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** A user click on a row: it becomes the selection, then entryRowClick. */
    public void rowClick(int row) {
        selectRows(row);
        RowClickEvent e = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(e);
        }
    }

    /** A user click on the hyperlink of field on row. */
    public void hyperLinkClick(String fieldName, int row) {
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener l : new ArrayList<>(hyperLinkListeners)) {
            l.hyperLinkClick(e);
        }
    }
}
