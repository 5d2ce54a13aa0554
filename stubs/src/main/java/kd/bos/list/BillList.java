// Stand-in for the platform's BillList (kd.bos.list): the list control of a list form: queries the rows of its entity (after setFilter) and keeps the selection.
package kd.bos.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.BeforePackageDataListener;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.bos.list.events.ListHyperLinkClickListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.BeforeCreateListDataProviderListener;
import kd.bos.list.events.ClearSelectionListener;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.events.ListRowSelectAllListener;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BillList extends AbstractGrid {
    private int pageRow = PAGE_ROWS;
    private static final int SHOWN_CELLS = 6;
    private String billFormId;
    private FilterParameter filterParameter = new FilterParameter();
    private FilterParameter queryFilterParameter = new FilterParameter();
    private String orderBy;
    private boolean multi = true;
    private final List<DynamicObject> rows = new ArrayList<>();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private ListSelectedRow focusRow;
    /** Whether the rows were queried: a list on a plain form shows its rows before the user picks any. */
    private boolean loaded;
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final List<ListHyperLinkClickListener> listHyperLinkListeners = new ArrayList<>();
    private final List<CreateListColumnsListener> columnsListeners = new ArrayList<>();
    private final List<BeforeCreateListDataProviderListener> providerListeners = new ArrayList<>();
    private final List<BeforePackageDataListener> beforePackageListeners = new ArrayList<>();
    private final List<PackageDataListener> packageListeners = new ArrayList<>();
    private final List<ListRowSelectAllListener> selectAllListeners = new ArrayList<>();
    private final List<ClearSelectionListener> clearSelectionListeners = new ArrayList<>();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getEntityId() {
        return billFormId;
    }

    /** The entity the list queries (the stand-in list queries its bill form's entity). */
    public void setEntityId(String entityId) {
        this.billFormId = entityId;
    }

    /** The entry entity whose rows are listed; the entity's own name lists its head rows. */
    public void setEntryEntity(String entryEntity) {
        // This stub stores the value but never reads it, so refresh always queries the head rows
        // of the bill form's entity; the platform's list lists the rows of the entry entity set
        // here.
        this.entryEntity = entryEntity;
    }

    private String entryEntity;

    /** The list's running context: the entry entities it shows beside the head (none in the stand-in's lists). */
    public static class Context {
        private final List<Object> entryEntityDtos = new ArrayList<>();

        public List<Object> getEntryEntityDtos() {
            return entryEntityDtos;
        }
    }

    private final Context context = new Context();

    public Context getContext() {
        return context;
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(billFormId);
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public void setQueryFilterParameter(FilterParameter filterParameter) {
        this.queryFilterParameter = filterParameter;
    }

    public void setClientQueryFilterParameter(FilterParameter filterParameter) {
        this.queryFilterParameter = filterParameter;
    }

    public void setFilter(QFilter filter) {
        filterParameter.setFilter(filter);
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void addSetFilterListener(SetFilterListener listener) {
        if (!setFilterListeners.contains(listener)) {
            setFilterListeners.add(listener);
        }
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        if (!rowClickListeners.contains(listener)) {
            rowClickListeners.add(listener);
        }
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        if (!hyperLinkListeners.contains(listener)) {
            hyperLinkListeners.add(listener);
        }
    }

    public void addListHyperLinkClickListener(ListHyperLinkClickListener listener) {
        listHyperLinkListeners.add(listener);
    }

    /**
     * This stub drops the listener, so it is never called; the platform's list registers it and
     * calls it after the list binds its data.
     */
    public void addAfterBindDataListener(java.util.function.Consumer<java.util.EventObject> listener) {
    }

    public void addCreateListColumnsListener(CreateListColumnsListener listener) {
        columnsListeners.add(listener);
    }

    public void addCreateListDataProviderListener(BeforeCreateListDataProviderListener listener) {
        providerListeners.add(listener);
    }

    public void addBeforePackageDataListener(BeforePackageDataListener listener) {
        beforePackageListeners.add(listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageListeners.add(listener);
    }

    public void addListRowSelectAllListeners(ListRowSelectAllListener listener) {
        selectAllListeners.add(listener);
    }

    public void addClearSelectionListener(ClearSelectionListener listener) {
        clearSelectionListeners.add(listener);
    }

    private final List<kd.bos.form.events.PagerClickListener> pagerClickListeners = new ArrayList<>();
    private int pageIndex = 1;

    public void addPagerClickListener(kd.bos.form.events.PagerClickListener listener) {
        pagerClickListeners.add(listener);
    }

    /** Shows page pageIndex (1-based) at the next refresh. */
    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    /** A user click on page pageIndex: the page is shown and pager listeners hear it. */
    public void pagerClick(int pageIndex) {
        setPageIndex(pageIndex);
        kd.bos.form.events.PagerClickEvent evt = new kd.bos.form.events.PagerClickEvent(this, pageIndex);
        for (kd.bos.form.events.PagerClickListener l : new ArrayList<>(pagerClickListeners)) {
            l.pagerClick(evt);
        }
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * Queries the rows again as the platform builds a list: the columns (one per field of the entity;
     * listeners may change them), setFilter (filters and order), the data provider (a listener may give
     * its own), the first page of rows, then each shown cell packed (packageData may change what it
     * shows). The selection is kept.
     */
    /** The columns of a reference: its number and name (those the referenced entity has), else its id. */
    private static List<String> shownFields(kd.bos.dataentity.metadata.IComplexProperty p) {
        List<String> keys = new ArrayList<>(2);
        kd.bos.dataentity.metadata.IDataEntityType t = p.getComplexType();
        if (t == null) {
            keys.add(p.getName() + ".name");
            return keys;
        }
        if (t.getProperties().containsKey("number")) {
            keys.add(p.getName() + ".number");
        }
        if (t.getProperties().containsKey("name")) {
            keys.add(p.getName() + ".name");
        }
        if (keys.isEmpty()) {
            keys.add(p.getName() + ".id");
        }
        return keys;
    }

    public void refresh() {
        loaded = true;
        MainEntityType type = getEntityType();
        List<IListColumn> columns = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!"id".equals(p.getName()) && !(p instanceof kd.bos.dataentity.metadata.ICollectionProperty)) {
                for (String key : p instanceof kd.bos.dataentity.metadata.IComplexProperty
                        ? shownFields((kd.bos.dataentity.metadata.IComplexProperty) p) : java.util.Collections.singletonList(p.getName())) {
                    ListColumn c = new ListColumn();
                    c.setListFieldKey(key);
                    columns.add(c);
                }
            }
        }
        BeforeCreateListColumnsArgs colArgs = new BeforeCreateListColumnsArgs(this, columns);
        for (CreateListColumnsListener l : new ArrayList<>(columnsListeners)) {
            l.createListColumns(colArgs);
        }
        List<QFilter> filters = new ArrayList<>(filterParameter.getQFilters());
        filters.addAll(queryFilterParameter.getQFilters());
        SetFilterEvent e = new SetFilterEvent(this, filters, orderBy != null ? orderBy : filterParameter.getOrderBy());
        for (SetFilterListener l : new ArrayList<>(setFilterListeners)) {
            l.setFilter(e);
        }
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        all.addAll(e.getCustomQFilters());
        if (view != null && view.getFormShowParameter() instanceof ListShowParameter) {
            // the filters the opener set on the list it showed (e.g. an F7's beforeF7Select), and the one it hands in the custom
            // param "filter" (a serialized QFilter, e.g. a link query's)
            all.addAll(((ListShowParameter) view.getFormShowParameter()).getListFilterParameter().getQFilters());
            Object handed = view.getFormShowParameter().getCustomParam("filter");
            if (handed instanceof String) {
                all.add(QFilter.fromSerializedString((String) handed));
            }
        }
        all.removeIf(f -> f == null);
        BeforeCreateListDataProviderArgs provArgs = new BeforeCreateListDataProviderArgs(this);
        for (BeforeCreateListDataProviderListener l : new ArrayList<>(providerListeners)) {
            l.beforeCreateListDataProvider(provArgs);
        }
        ListDataProvider provider = provArgs.getListDataProvider() != null ? provArgs.getListDataProvider() : new ListDataProvider();
        provider.setQuery(billFormId, all, e.getOrderBy());
        List<ListField> fields = new ArrayList<>();
        for (IListColumn c : colArgs.getListColumns()) {
            ListField f = new ListField(c.getListFieldKey());
            f.setSrcFieldProp(type.getProperty(c.getListFieldKey()));
            fields.add(f);
        }
        provider.setListFields(fields);
        // This stub always queries from the first row, whatever setPageIndex or pagerClick set,
        // whereas the platform's list loads the rows of the current page.
        DynamicObjectCollection page = provider.getData(0, pageRow);
        rows.clear();
        rows.addAll(page);
        BeforePackageDataEvent before = new BeforePackageDataEvent(this, page);
        for (BeforePackageDataListener l : new ArrayList<>(beforePackageListeners)) {
            l.beforePackageData(before);
        }
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < page.size(); i++) {
            DynamicObject r = page.get(i);
            Map<String, String> cells = new LinkedHashMap<>();
            for (IListColumn c : colArgs.getListColumns()) {
                if (c.getVisible() == 0 || !r.getDynamicObjectType().getProperties().containsKey(c.getListFieldKey())) {
                    continue;
                }
                PackageDataEvent pe = new PackageDataEvent(new ColumnDesc(c.getListFieldKey()), r, i, r.get(c.getListFieldKey()));
                for (PackageDataListener l : new ArrayList<>(packageListeners)) {
                    l.packageData(pe);
                }
                String shownValue = FormView.display(pe.getFormatValue());
                if (cells.size() < SHOWN_CELLS && !shownValue.isEmpty() && !"null".equals(shownValue)) {
                    cells.put(c.getListFieldKey(), shownValue);
                }
            }
            shown.add(r.get("id") + " " + cells);
        }
        show("list: " + key + " " + rows.size() + " rows");
        shown.forEach(line -> show("  " + line));
    }

    public void refreshData() {
        refresh();
    }

    public void clearData() {
        rows.clear();
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection c = new ListSelectedRowCollection();
        c.addAll(selected);
        return c;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focusRow;
    }

    public Object getFocusRowPkId() {
        return focusRow == null ? null : focusRow.getPrimaryKeyValue();
    }

    /** Every row of the list (not only the selected). */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection c = new ListSelectedRowCollection();
        for (int i = 0; i < rows.size(); i++) {
            c.add(selectedRow(i));
        }
        return c;
    }

    @Override
    protected int[] selectedRowIndexes() {
        return selected.getRowKeys();
    }

    @Override
    protected int focusRowIndex() {
        return focusRow == null ? -1 : focusRow.getRowKey();
    }

    @Override
    public void selectRows(int[] rows, int focusRow) {
        selectRows(rows);
    }

    public int getPageRow() {
        return pageRow;
    }

    /** Rows shown per page (the first page is what the list holds). */
    public void setPageRow(int pageRow) {
        this.pageRow = pageRow;
    }

    public void selectRows(int row) {
        selectRows(new int[] {row});
    }

    /** Selects the row (the callers clear the other rows: clearOthers true). */
    public void selectRows(int row, boolean clearOthers) {
        selectRows(row);
    }

    /** Selects rows by their index in the list (the last one gets the focus). */
    public void selectRows(int[] indexes) {
        if (!loaded && billFormId != null) {
            refresh();
        }
        selected.clear();
        for (int i : indexes) {
            // as on the platform, an index past the list's rows selects nothing
            if (i < 0 || i >= rows.size()) {
                continue;
            }
            if (!multi) {
                selected.clear();
            }
            selected.add(selectedRow(i));
        }
        focusRow = selected.isEmpty() ? null : selected.get(selected.size() - 1);
        show("select: " + key + " " + selected.stream().map(r -> String.valueOf(r.getPrimaryKeyValue())).reduce((a, b) -> a + "," + b).orElse(""));
    }

    /** The user selects every row. */
    public void selectAll() {
        selectRows(java.util.stream.IntStream.range(0, rows.size()).toArray());
        for (ListRowSelectAllListener l : new ArrayList<>(selectAllListeners)) {
            l.listRowSelectAll(new java.util.EventObject(this));
        }
    }

    /** The user clears the selection. */
    public void clearSelectionByUser() {
        clearSelection();
        for (ClearSelectionListener l : new ArrayList<>(clearSelectionListeners)) {
            l.clearSelection(new java.util.EventObject(this));
        }
    }

    public void clearSelection() {
        selected.clear();
        focusRow = null;
    }

    public void setClearSelection(boolean clear) {
        if (clear) {
            clearSelection();
        }
    }

    /** A user click (double: doubleClick) on a row: it becomes the selection, then listRowClick / listRowDoubleClick. */
    public void rowClick(int index, boolean doubleClick) {
        selectRows(index);
        ListRowClickEvent e = new ListRowClickEvent(this, getSelectedRows(), focusRow);
        for (ListRowClickListener l : new ArrayList<>(rowClickListeners)) {
            if (doubleClick) {
                l.listRowDoubleClick(e);
            } else {
                l.listRowClick(e);
            }
        }
    }

    /** A user click on the hyperlink of field on a row; "column#key" clicks the link key inside the column's cell. */
    public void hyperLinkClick(String fieldName, int index) {
        selectRows(index);
        int sep = fieldName.indexOf('#');
        ListHyperLinkClickEvent le = sep < 0 ? new ListHyperLinkClickEvent(this, fieldName, index)
                : new ListHyperLinkClickEvent(this, fieldName.substring(sep + 1), fieldName.substring(0, sep), index);
        for (ListHyperLinkClickListener l : new ArrayList<>(listHyperLinkListeners)) {
            l.hyperLinkClick(le);
        }
        HyperLinkClickEvent e = new BillListHyperLinkClickEvent(this, fieldName, index, focusRow);
        for (HyperLinkClickListener l : new ArrayList<>(hyperLinkListeners)) {
            l.hyperLinkClick(e);
        }
    }

    private ListSelectedRow selectedRow(int i) {
        DynamicObject r = rows.get(i);
        ListSelectedRow s = new ListSelectedRow(r.getPkValue() != null ? r.getPkValue() : r.get("id"));
        s.setRowKey(i);
        if (r.getDynamicObjectType().getProperty("number") != null) {
            s.setNumber(r.getString("number"));
        }
        if (r.getDynamicObjectType().getProperty("name") != null) {
            s.setName(r.getString("name"));
        }
        // the bill status field (billstatus, else status) of the row
        String statusField = r.getDynamicObjectType().getProperty("billstatus") != null ? "billstatus" : "status";
        if (r.getDynamicObjectType().getProperty(statusField) != null) {
            s.setBillStatus(r.getString(statusField));
        }
        return s;
    }
}
