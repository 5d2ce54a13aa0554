// Stand-in for the platform's ListView (kd.bos.mvc.list): a list page: its BillList shows the rows of the listed entity; list events go to the list plug-ins.
package kd.bos.mvc.list;

import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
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

    /** The list's own operation: refresh queries the rows again. */
    @Override
    protected OperationResult runOperation(FormOperate op) {
        if ("refresh".equalsIgnoreCase(op.getOperateKey())) {
            refresh();
        }
        return super.runOperation(op);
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
