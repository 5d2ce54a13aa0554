/*
 * Drives the list of bcm_isngmodel source systems: it refreshes the grid on open, caches the
 * current model id, guards edits and records deletions. Before Modify it requires exactly one
 * selected row and blocks the edit when an integration scheme references that source system.
 * Before Delete it stores the selected rows' connect tags in the page cache, and afterDoOperation
 * reads them to write a log once the delete succeeds. packageData fills an empty data-center name
 * cell with the source's datasourcename for some rows, and a toolbar button opens
 * bcm_tdp_datacenter in a new main tab.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.Delete;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.Modify;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * 源体系列表插件
 */
public class ISNgModelListPlugin extends AbstractBaseListPlugin {

  /**
   * Key of the list control that is refreshed and read for selections.
   */
  private static final String ctl_billlistap = "billlistap";


  @Override
  public void initialize() {
    super.initialize();
  }

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // Routes toolbarap item clicks to itemClick, where btn_tdp is handled.
    addItemClickListeners("toolbarap");
  }

  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    this.refreshBillList();
    Long modelId = getSelfModelId();
    // String.valueOf stores the text "null" when neither source yields a model id.
    getPageCache().put("modelId", String.valueOf(modelId));
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent evt) {
    super.closedCallBack(evt);

    String actionId = evt.getActionId();

    // Only the action id refreshBillList1 reloads the grid; other callbacks do nothing here beyond
    // super.
    switch (actionId) {
      case "refreshBillList1":
        this.refreshBillList();
        break;
    }
  }

  private void refreshBillList() {

    BillList billList = getControl(ctl_billlistap);
    billList.refresh();
    // Clearing the selection after the refresh means later Modify and Delete checks see only rows
    // picked after the reload.
    billList.clearSelection();
  }

  /**
   * Left empty and super is not called, so this plugin adds no filter to the list.
   */
  @Override
  public void setFilter(SetFilterEvent e) {
  }

  /**
   * Prefers the modelId custom param and falls back to the parent view's KEY_MODEL_ID cache entry;
   * returns null if both are absent.
   */
  private Long getSelfModelId() {

    // 获取自身Model
    Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("modelId");

    if (modelId == null) {
      String modelIdStr = getView().getParentView().getPageCache().get("KEY_MODEL_ID");
      if (modelIdStr != null) {
        modelId = Long.valueOf(modelIdStr);
      }
    }

    return modelId;

  }

  @Override
  public void listRowDoubleClick(ListRowClickEvent evt) {
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    super.beforeDoOperation(e);
    Object source = e.getSource();
    BillList billList = this.getControl(ctl_billlistap);
    List<ListSelectedRow> selectedRow = billList.getSelectedRows();

    if (source instanceof Modify) {
      // Modify works on exactly one selected row.
      if (selectedRow.size() != 1) {
        this.getView().showTipNotification(
            ResManager.loadKDString("只能选择一条数据。", "MultipleMemberF7TemPlugin_3", "fi-bcm-formplugin"));
        e.setCancel(true);
      } else {
        Long id = (Long) selectedRow.get(0).getPrimaryKeyValue();
        DynamicObject nomodel = BusinessDataServiceHelper.loadSingle(id, "bcm_isngmodel");
        String accountId = RequestContext.get().getAccountId();
        // Records with usertype 2, or with a datasource other than the current account, skip the
        // reference check and may be modified.
        if ("2".equals(nomodel.getString("usertype"))
            || !accountId.equals(nomodel.getString("datasource"))) {
          return;
        }
        // 查询集成方案sql where issrcmodel = id;
        QFilter qf_id = new QFilter("issrcmodel", "=", id);
        DynamicObject[] exists =
            BusinessDataServiceHelper.load("bcm_isscheme", "name", new QFilter[] {qf_id});
        // Any referencing scheme cancels the edit; the scheme names are joined with ";", for
        // example "S1;S2;".
        if (exists.length > 0) {
          StringBuilder sb = new StringBuilder();
          for (DynamicObject dynamicObject : exists) {
            sb.append(dynamicObject.getString("name")).append(";");
          }
          this.getView().showMessage(String.format(
              ResManager.loadKDString("当前源体系已被以下集成方案引用，不可修改：%s。", "ISNgModelEditPlugin_6", "fi-bcm-formplugin"),
              sb.toString()));
          e.setCancel(true);
        }
      }
    } else if (source instanceof Delete) {
      // 记录待删除数据的连接标识，供删除后写日志
      List<Long> ids = new ArrayList<>();
      selectedRow.forEach(selected -> ids.add((Long) selected.getPrimaryKeyValue()));
      QFilter qf_id = new QFilter("id", "in", ids);
      DynamicObject[] load = BusinessDataServiceHelper.load("bcm_isngmodel",
          "connecttag,tdpdatacenterid", new QFilter[] {qf_id});
      StringBuilder sb_connecttag = new StringBuilder();
      for (DynamicObject dynamicObject : load) {
        sb_connecttag.append(dynamicObject.getString("connecttag")).append(";");
      }
      // Must be stored now because the records are gone by the time afterDoOperation runs; the
      // tags are joined with ";".
      this.getPageCache().put("deleteConnecttag", sb_connecttag.toString());

    }

  }

  @Override
  public void itemClick(ItemClickEvent evt) {
    super.itemClick(evt);
    String opKey = evt.getItemKey();

    switch (opKey) {
      case "btn_tdp":
        opentdpView();
        break;
    }

  }

  private void opentdpView() {
    FormShowParameter formShowParameter = new FormShowParameter();
    formShowParameter.setFormId("bcm_tdp_datacenter");
    // Opens as a new main tab with no close callback, so the list is not refreshed when that form
    // closes.
    formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    this.getView().showForm(formShowParameter);
  }

  @Override
  public void packageData(PackageDataEvent e) {
    super.packageData(e);

    String key = ((ColumnDesc) e.getSource()).getKey();
    // Runs only for the tdpdatacenterid.name column when it has no formatted value, and issues one
    // query per such row.
    if ("tdpdatacenterid.name".equals(key) && e.getFormatValue() == null) {
      QFilter filter = new QFilter("id", "=", e.getRowData().getLong("id"));

      DynamicObject ngModel = QueryServiceHelper.queryOne("bcm_isngmodel",
          "id,datasourcename,usertype,datasource", filter.toArray());
      String accountId = RequestContext.get().getAccountId();
      // For usertype 1 sources belonging to the current account, the empty cell shows
      // datasourcename instead.
      if ("1".equals(ngModel.getString("usertype"))
          && accountId.equals(ngModel.getString("datasource"))) {
        e.setFormatValue(ngModel.getString("datasourcename"));
      }

    }

  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs e) {
    super.afterDoOperation(e);
    Object source = e.getSource();
    if (source instanceof Delete) {
      // A failed delete writes no log.
      if (!e.getOperationResult().isSuccess()) {
        return;
      }
      String connecttag = this.getPageCache().get("deleteConnecttag");
      // Caps the log argument at 100 characters: three 40-character tags with separators give 123
      // characters, of which the first 100 are kept.
      if (connecttag.length() > 100) {
        connecttag = connecttag.substring(0, 100);
      }
      this.writeLogWithEntityNumber("bcm_isngmodel",
          new OpNameMultiLangEnumBridge("删除", "RptAdjustdListPlugin_53", "fi-bcm-formplugin",
              "delete"),
          new OPDescMultiLangEnumBridge("%s删除成功", "ISNgModelListPlugin_2",
              "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(new String[] {connecttag})));
    }
  }
}
