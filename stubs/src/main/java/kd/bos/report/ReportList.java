// Stand-in for the platform's ReportList (kd.bos.report): the list of a report form: its columns, the rows its list data plug-in gives for a query, the selection, and the export of the rows.
package kd.bos.report;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportList extends AbstractGrid {
    private static final int SHOWN_CELLS = 10;
    /** The list data plug-in class (registry "ReportList:<class>"). */
    private String listDataPlugin;
    private List<AbstractReportColumn> columns = new ArrayList<>();
    private DynamicObjectType rowType;
    private final List<Object[]> data = new ArrayList<>();
    /** Selected rows by their 1-based sequence (fseq). */
    private final List<Integer> selected = new ArrayList<>();
    private final List<SelectRowsEventListener> selectListeners = new ArrayList<>();

    public void setListDataPlugin(String listDataPlugin) {
        this.listDataPlugin = listDataPlugin;
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectListeners.add(listener);
    }

    /**
     * The list data plug-in gives the columns and the rows for the parameter; each shown cell is then
     * packed by the report plug-ins (packageData may change the row's values), and the rows are shown.
     */
    public void query(ReportQueryParam param, List<AbstractReportFormPlugin> plugins) {
        DataSet ds;
        if (listDataPlugin == null) {
            throw new IllegalStateException("stand-in: report list " + key + " has no list data plug-in (see the README)");
        }
        try {
            AbstractReportListDataPlugin dp = (AbstractReportListDataPlugin) Class.forName(listDataPlugin).newInstance();
            dp.setQueryParam(param);
            columns = dp.getColumns(columns);
            ds = dp.query(param, null);
        } catch (KDBizException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException("stand-in: report list " + key + ": " + e, e);
        }
        rowType = new DynamicObjectType("reportrow");
        for (Field f : ds.getRowMeta().getFields()) {
            Class<?> t = f.getDataType().getJavaType();
            rowType.addProperty(new DynamicSimpleProperty(f.getName(), Number.class.isAssignableFrom(t) ? t : Object.class, null));
        }
        rowType.addProperty(new DynamicSimpleProperty("fseq", Integer.class, null));
        data.clear();
        selected.clear();
        int n = rowType.getProperties().size() - 1;
        for (kd.bos.algo.Row r : ds) {
            Object[] values = new Object[n];
            for (int i = 0; i < n; i++) {
                values[i] = r.get(i);
            }
            data.add(values);
        }
        DynamicObjectCollection rows = rows();
        show("report: " + key + " " + rows.size() + " rows");
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            Map<String, String> cells = new LinkedHashMap<>();
            for (AbstractReportColumn c : columns) {
                String field = c instanceof ReportColumn ? ((ReportColumn) c).getFieldKey() : null;
                if (field == null || !rowType.getProperties().containsKey(field)) {
                    continue;
                }
                PackageDataEvent pe = new PackageDataEvent(new ColumnDesc(field), row, i, row.get(field));
                for (AbstractReportFormPlugin p : plugins) {
                    p.packageData(pe);
                }
                String shown = FormView.display(row.get(field));
                if (cells.size() < SHOWN_CELLS && !shown.isEmpty() && !"null".equals(shown)) {
                    cells.put(field, shown);
                }
            }
            show("  " + row.get("fseq") + " " + cells);
        }
    }

    /** The rows of the last query, as given (before packing), with their 1-based sequence fseq. */
    private DynamicObjectCollection rows() {
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (int i = 0; i < data.size(); i++) {
            DynamicObject o = new DynamicObject(rowType);
            for (int c = 0; c < data.get(i).length; c++) {
                o.putValue(rowType.getProperties().get(c).getName(), data.get(i)[c]);
            }
            o.putValue("fseq", i + 1);
            rows.add(o);
        }
        return rows;
    }

    /** Empties the list: no columns, no rows. */
    public void initEmptyGrid() {
        columns = new ArrayList<>();
        rowType = null;
        data.clear();
        selected.clear();
    }

    public void setSelectedAll(boolean all) {
        int[] seqs = new int[all ? data.size() : 0];
        for (int i = 0; i < seqs.length; i++) {
            seqs[i] = i + 1;
        }
        selectRows(seqs, 0);
    }

    public void clearSelection() {
        selectRows(new int[0], 0);
    }

    @Override
    public void selectRows(int[] rows, int focusRow) {
        selected.clear();
        for (int r : rows) {
            if (r >= 1 && r <= data.size()) {
                selected.add(r);
            }
        }
        for (SelectRowsEventListener l : new ArrayList<>(selectListeners)) {
            l.selectRows(new EventObject(this));
        }
    }

    @Override
    protected int[] selectedRowIndexes() {
        return selected.stream().mapToInt(Integer::intValue).toArray();
    }

    @Override
    protected int focusRowIndex() {
        return selected.isEmpty() ? -1 : selected.get(0);
    }

    /**
     * Writes the rows of the last query (after the report plug-ins' preProcessExportData) with a
     * header of the column captions to an xlsx file in the temporary file cache; gives its url.
     */
    public String exportExcel() {
        DynamicObjectCollection rows = rowType == null ? new DynamicObjectCollection() : rows();
        for (IFormPlugin p : view.getService(FormViewPluginProxy.class).getPlugIns()) {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).preProcessExportData(columns, rows, new NumberFormatProvider());
            }
        }
        List<ReportColumn> shown = new ArrayList<>();
        for (AbstractReportColumn c : columns) {
            if (c instanceof ReportColumn && rowType != null && rowType.getProperties().containsKey(((ReportColumn) c).getFieldKey())) {
                shown.add((ReportColumn) c);
            }
        }
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet();
            Row head = sheet.createRow(0);
            for (int c = 0; c < shown.size(); c++) {
                head.createCell(c).setCellValue(shown.get(c).getCaption() == null ? shown.get(c).getFieldKey()
                        : shown.get(c).getCaption().getLocaleValue());
            }
            for (int r = 0; r < rows.size(); r++) {
                Row line = sheet.createRow(r + 1);
                for (int c = 0; c < shown.size(); c++) {
                    Object v = rows.get(r).get(shown.get(c).getFieldKey());
                    if (v instanceof Number) {
                        line.createCell(c).setCellValue(((Number) v).doubleValue());
                    } else if (v != null) {
                        line.createCell(c).setCellValue(v.toString());
                    }
                }
            }
            wb.write(out);
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(key + ".xlsx", out.toByteArray(), 5000);
            show("export: " + key + " " + rows.size() + " rows -> " + url);
            return url;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
