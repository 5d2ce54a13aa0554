// Stand-in for the platform's ListView (kd.bos.mvc.list): a list page: its BillList shows the rows of the listed entity; list events go to the list plug-ins.
package kd.bos.mvc.list;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.Consumer;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.Modify;
import kd.bos.form.operate.New;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {
    public static final String BILL_LIST = "billlistap";

    public ListView(Session session, JSONObject config, FormShowParameter parameter, FormView parent) {
        super(session, config, parameter, parent);
    }

    public BillList getBillList() {
        return (BillList) controls.get(BILL_LIST);
    }

    @Override
    protected void createControls() {
        super.createControls();
        BillList list = controls.get(BILL_LIST) instanceof BillList ? (BillList) controls.get(BILL_LIST) : new BillList();
        addControl(BILL_LIST, list);
        list.setBillFormId(getBillFormId());
        list.addCreateListColumnsListener(e -> listPlugins(p -> p.beforeCreateListColumns(e)));
        list.addSetFilterListener(e -> listPlugins(p -> p.setFilter(e)));
        list.addCreateListDataProviderListener(e -> listPlugins(p -> p.beforeCreateListDataProvider(e)));
        list.addBeforePackageDataListener(e -> listPlugins(p -> p.beforePackageData(e)));
        list.addPackageDataListener(e -> listPlugins(p -> p.packageData(e)));
        list.addListRowClickListener(new ListRowClickListener() {
            @Override
            public void listRowClick(ListRowClickEvent e) {
                listPlugins(p -> p.listRowClick(e));
            }

            @Override
            public void listRowDoubleClick(ListRowClickEvent e) {
                listPlugins(p -> p.listRowDoubleClick(e));
            }
        });
        // the platform sends the main toolbar's item clicks to the list plug-ins, registered or not; a plug-in that
        // registers its own listener (directly or through a proxy) hears each click once, through that listener
        kd.bos.form.control.Control toolbar = controls.get("toolbarap");
        if (toolbar != null) {
            toolbar.addItemClickListener(new kd.bos.form.control.events.ItemClickListener() {
                @Override
                public void beforeItemClick(kd.bos.form.control.events.BeforeItemClickEvent evt) {
                    if (toolbar.getItemClickListenerCount() == 1) {
                        listPlugins(p -> p.beforeItemClick(evt));
                    }
                }

                @Override
                public void itemClick(kd.bos.form.control.events.ItemClickEvent evt) {
                    if (toolbar.getItemClickListenerCount() == 1) {
                        listPlugins(p -> p.itemClick(evt));
                    }
                }
            });
        }
        list.addHyperClickListener(e -> {
            HyperLinkClickArgs args = new HyperLinkClickArgs(list, e);
            listPlugins(p -> p.billListHyperLinkClick(args));
            if (!args.isCancel()) {
                BillShowParameter bill = new BillShowParameter();
                bill.setFormId(getBillFormId());
                bill.setPkId(list.getFocusRowPkId());
                bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showForm(bill);
            }
        });
    }

    /** Sends a list event to the list plug-ins. */
    private void listPlugins(Consumer<AbstractListPlugin> event) {
        plugins().fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    /** After the form's bind events, the list queries its rows. */
    @Override
    protected void bindData() {
        super.bindData();
        getBillList().refresh();
    }

    @Override
    public String getBillFormId() {
        String entity = config.getString("entity");
        if (entity == null && parameter instanceof ListShowParameter) {
            entity = ((ListShowParameter) parameter).getBillFormId();
        }
        return entity;
    }

    @Override
    public String getEntityId() {
        return getBillFormId();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        return getSelectedRows();
    }

    /** Operation types that work on the selected rows: with none selected the list refuses them before the plug-ins hear of them. */
    private static final java.util.List<String> ON_SELECTED_ROWS = java.util.Arrays.asList("modify", "delete", "submit", "unsubmit", "audit",
            "unaudit", "enable", "disable");

    @Override
    public OperationResult invokeOperation(String operateKey) {
        if (getSelectedRows().isEmpty() && ON_SELECTED_ROWS.contains(operationType(operateKey).toLowerCase())) {
            showTipNotification("请选择要执行的数据。");
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            result.setMessage("请选择要执行的数据。");
            return result;
        }
        return super.invokeOperation(operateKey);
    }

    /**
     * The list's own operations: refresh queries the rows again; new / modify open the list's bill form empty / on the focus
     * (or first selected) row; exportlist writes the selected rows (all rows when none is selected) to a file to download.
     */
    @Override
    protected OperationResult runOperation(FormOperate op) {
        String type = operationType(op.getOperateKey()).toLowerCase();
        if ("refresh".equals(type)) {
            refresh();
        } else if (op instanceof New || op instanceof Modify) {
            Object pk = getBillList().getFocusRowPkId();
            if (pk == null && !getSelectedRows().isEmpty()) {
                pk = getSelectedRows().get(0).getPrimaryKeyValue();
            }
            OperationResult result = new OperationResult();
            result.setSuccess(op instanceof New || pk != null);
            result.setMessage(result.isSuccess() ? null : "no row is selected");
            if (result.isSuccess()) {
                BillShowParameter bill = new BillShowParameter();
                bill.setFormId(getBillFormId());
                if (op instanceof Modify) {
                    bill.setPkId(pk);
                    bill.setStatus(OperationStatus.EDIT);
                }
                bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showForm(bill);
            }
            return result;
        } else if ("exportlist".equals(type)) {
            exportList();
        }
        return super.runOperation(op);
    }

    private void exportList() {
        java.util.Set<Object> selected = new java.util.HashSet<>();
        getSelectedRows().forEach(r -> selected.add(String.valueOf(r.getPrimaryKeyValue())));
        java.util.List<DynamicObject> rows = new java.util.ArrayList<>();
        for (DynamicObject r : getBillList().getRows()) {
            if (selected.isEmpty() || selected.contains(String.valueOf(r.getPkValue()))) {
                rows.add(r);
            }
        }
        java.util.List<IDataEntityProperty> columns = new java.util.ArrayList<>();
        if (!rows.isEmpty()) {
            for (IDataEntityProperty p : rows.get(0).getDynamicObjectType().getProperties()) {
                if (!(p instanceof kd.bos.dataentity.metadata.ICollectionProperty)) {
                    columns.add(p);
                }
            }
        }
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet();
            Row head = sheet.createRow(0);
            for (int c = 0; c < columns.size(); c++) {
                head.createCell(c).setCellValue(columns.get(c).getName());
            }
            for (int r = 0; r < rows.size(); r++) {
                Row line = sheet.createRow(r + 1);
                for (int c = 0; c < columns.size(); c++) {
                    Object v = rows.get(r).get(columns.get(c));
                    if (v != null) {
                        line.createCell(c).setCellValue(FormView.display(v));
                    }
                }
            }
            wb.write(out);
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(getBillFormId() + ".xlsx", out.toByteArray(), 5000);
            show("export: " + BILL_LIST + " " + rows.size() + " rows -> " + url);
            download(url);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The list sends its rows again. */
    @Override
    public void updateView() {
        super.updateView();
        refresh();
    }

    @Override
    public void refresh() {
        getBillList().refresh();
    }

    @Override
    public void clearSelection() {
        getBillList().clearSelection();
    }
}
