/*
 * Lets the user pick one integration scheme for a model, using a catalog tree beside a
 * single-select list, and returns the chosen scheme's primary key to the calling form.
 * afterCreateNewData reads the model id from the "model" custom parameter and stores it in the
 * page cache, and registerListener restores it from there so later events use the same model.
 * initTree loads the model's catalogs whose type is not "2" and saves a new root catalog when none
 * exist. The focused node id in the page cache drives getFilter, which setFilter appends to every
 * list query, and clicking a node replaces that id and reloads the list.
 */
package kd.fi.bcm.formplugin.intergration;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integrationnew.util.ISImportModeUtil;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

public  class IntegrationListPlugin extends AbstractBaseListPlugin {
    //树控件标识
    private static final String CTL_TEMPLATECATALOG = "templatecatalog";
    //列表控件标识
    private static final String CTL_BILLLISTAP = "billlistap";

    public static final String BCM_CATALOG_TYPE = "1";

    private static final String DI_CATALOG_TYPE = "2";
    /**
     * Stays 0 until restored from the page cache or set from the form parameter.
     */
    Long modelId = 0L;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // On the first request the cache has no "modelId" yet, so the field stays 0 until
        // afterCreateNewData sets it.
        String cachedModelId = this.getPageCache().get("modelId");
        if (cachedModelId != null) {
            modelId = Long.valueOf(cachedModelId);
        }

        this.addClickListeners("btn_ok", "btn_cancel");
        TreeView treeView = (TreeView)this.getControl("templatecatalog");
        BillList billList = (BillList)this.getControl("billlistap");
        billList.addSetFilterListener(this::setFilter);
        treeView.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                 TreeNodeClickListener.super.treeNodeClick(evt);
                // getFilter reads this cached id on the next refresh; clearing the selection first
                // stops the OK button from returning a row chosen under the previous node.
                IntegrationListPlugin.this.getPageCache().put("focusnodeid", evt.getNodeId().toString());
                billList.clearSelection();
                IntegrationListPlugin.this.refreshBillList();
            }
        });
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The cast expects a Long. A missing parameter gives null, which falls back to model 0.
        modelId=(Long) this.getView().getFormShowParameter().getCustomParam("model");
        if(modelId==null){modelId=0L;}
        this.getPageCache().put("modelId", modelId.toString());
        FilterParameter fp = new FilterParameter();
        QFilter filter = new QFilter("model", "=", modelId);
        fp.setFilter(filter);
        BillList billList = (BillList)this.getControl("billlistap");
        // Single selection matches click, which only ever returns the first selected row.
        billList.setMulti(false);
        billList.setFilterParameter(fp);
        // The tree must be built before the list refresh, because initTree writes the focusnodeid
        // that getFilter reads.
        this.refreshTree();
        this.refreshBillList();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        e.getQFilters().add(this.getFilter());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if ("btn_ok".equals(key)) {
            BillList billList = (BillList)this.getView().getControl("billlistap");
            ListSelectedRowCollection rows = billList.getSelectedRows();
            if (rows != null && rows.size() >= 1) {
                getView().returnDataToParent(rows.get(0).getPrimaryKeyValue());
                this.getView().close();
            } else {
                // With no row selected, the tip shows for 1500 ms and the view stays open.
                this.getView().showTipNotification(ResManager.loadKDString("请勾选一个方案再操作。", "ISSchemeListPlugin_13", "fi-bcm-formplugin", new Object[0]), 1500);
            }
        }
    }
    /**
     * With no focused node it returns the condition "1 = 0", which matches no row, so the list is
     * empty. Otherwise it limits rows to the focused catalog and excludes the ids that
     * DIIntegrationUtil.getCurrentUserReadAndNoPermAndDisableScheme returns for the current model.
     */
    public QFilter getFilter() {
        //控制树节点
        String nodeid = (String)this.getPageCache().get("focusnodeid");
        if (null == nodeid) {
            return new QFilter("1", "=", 0);
        } else {
            QFilter qFilter = new QFilter("templatecatalog", "=", ConvertUtil.convertStrToLong(nodeid));
            qFilter.and("id", "not in", DIIntegrationUtil.getCurrentUserReadAndNoPermAndDisableScheme(modelId));
            return qFilter;
        }
    }

    public void refreshBillList() {
        ISImportModeUtil.getAllReplaceImport(modelId);
         BillList billList = (BillList)this.getControl("billlistap");
        // The refresh reruns the list query through setFilter, so the list follows the current
        // focusnodeid.
        billList.refresh();
        billList.clearSelection();
    }

    private void refreshTree() {
        TreeView tree = (TreeView)this.getControl("templatecatalog");
        // Removing every node first keeps repeated builds from adding a second root.
        tree.deleteAllNodes();
        this.initTree();
    }
    private void initTree() {
        TreeNode schemecatalog = new TreeNode();
        String algoKey = this.getClass().getName();
        String entityName = "bcm_schemecatalog";
        String selectFields = "id,name,number,parent";
        QFilter fmodelid = new QFilter("model", "=", this.modelId);
        QFilter typeQf = new QFilter("type", "!=", DI_CATALOG_TYPE);
        QFilter[] filters = new QFilter[]{fmodelid, typeQf};
        String orderBys = "id";
        Long rootid = null;
        DynamicObjectCollection dcs = QueryServiceHelper.query(algoKey, entityName, selectFields, filters, orderBys);
        List<Map<String, String>> treeList = new ArrayList(10);
        if (dcs != null && dcs.size() > 0) {
            Iterator taskIterator = dcs.iterator();

            while(taskIterator.hasNext()) {
                DynamicObject task = (DynamicObject)taskIterator.next();
                Map<String, String> memberMap = new HashMap(16);
                memberMap.put("id", task.get("id").toString());
                memberMap.put("number", (String)task.get("number"));
                memberMap.put("name", (String)task.get("name"));
                memberMap.put("parentid", task.get("parent").toString());
                treeList.add(memberMap);
                // Each row with parent 0 becomes the root and the focus, so if there are several,
                // the last one in id order wins. If no row has parent 0, rootid stays null and the
                // cached focus keeps any earlier value.
                if ("0".equals(task.get("parent").toString())) {
                    rootid = task.getLong("id");
                    this.getPageCache().put("focusnodeid", rootid.toString());
                    this.getPageCache().put("headnodeid", rootid.toString());
                }
            }
        } else {
            // When the model has no catalogs, a root record is saved under a newly generated id.
            // The next load then finds that record in the query.
            rootid = GlobalIdUtil.genGlobalLongId();
            setDefaultRootNode(String.valueOf(this.modelId), rootid);
            this.getPageCache().put("focusnodeid", rootid.toString());
            this.getPageCache().put("headnodeid", rootid.toString());
        }

        // The displayed root always uses the fixed caption, whatever the stored root's name is. An
        // empty id is used when no root was found.
        schemecatalog.setId(rootid != null ? rootid.toString() : "");
        schemecatalog.setParentid("");
        schemecatalog.setText(ResManager.loadKDString("方案分类", "ISSchemeListPlugin_40", "fi-bcm-formplugin", new Object[0]));
        // The flat list is cached as JSON under "treelist" and also passed with the root id to
        // BCMTreeUtils.setEntryNode, which builds the node hierarchy under the root.
        this.getPageCache().put("treelist", SerializationUtils.toJsonString(treeList));
        BCMTreeUtils.setEntryNode(schemecatalog, treeList, rootid != null ? rootid.toString() : "");
        BCMTreeUtils.spreadAllNode(schemecatalog);
        TreeView tree = (TreeView)this.getControl("templatecatalog");
        tree.addNode(schemecatalog);
        tree.focusNode(schemecatalog);
    }
    /**
     * Parent 0 lets initTree recognise the saved record as the root. Type "1" lets it pass
     * initTree's type != "2" filter. The record is written directly with BusinessDataWriter, with
     * the current user as creator and modifier.
     */
    private static void setDefaultRootNode(String modelid, Long rootid) {
        DynamicObject catalogTree = BusinessDataServiceHelper.newDynamicObject("bcm_schemecatalog");
        catalogTree.set("id", rootid);
        catalogTree.set("number", "root");
        catalogTree.set("model", ConvertUtil.convertStrToLong(modelid));
        catalogTree.set("name", ResManager.loadKDString("方案分类", "ISSchemeListPlugin_40", "fi-bcm-formplugin", new Object[0]));
        catalogTree.set("parent", 0);
        catalogTree.set("longnumber", "root");
        catalogTree.set("status", "C");
        catalogTree.set("enable", 1);
        catalogTree.set("type", "1");
        catalogTree.set("modifier", RequestContext.get().getUserId());
        catalogTree.set("creator", RequestContext.get().getUserId());
        catalogTree.set("modifytime", TimeServiceHelper.now());
        catalogTree.set("createtime", TimeServiceHelper.now());
        BusinessDataWriter.save(catalogTree.getDynamicObjectType(), new Object[]{catalogTree});
    }


}
