/*
 * Backs a form that assigns integration schemes of one model to organisation members and lists the
 * resulting assignment records. A tree of scheme catalogs and schemes, a grid of chosen
 * organisation members and a bill list are wired together: checking tree nodes or selecting grid
 * rows stores the choice in the page cache or grid state, and each refresh of the list rebuilds
 * its filter from that state. Assigning builds one record per scheme and organisation pair, drops
 * pairs already stored, then saves and logs in a transaction; unassigning deletes the selected
 * list records after a confirm box. The model id and catalog type are put in the page cache when
 * the form's data is created, and most later steps read them from there.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.IOperationLog;
import kd.fi.bcm.formplugin.util.ReportListUtil;

/**
 * Form plugin that also listens for tree check events itself, so tree checks arrive in
 * treeNodeCheck rather than through a separate listener object.
 */
public class ISSchemeAssignPlugin extends AbstractFormPlugin implements IOperationLog,TreeNodeCheckListener
{
    
    /**控件标识：方案目录树*/
    public final static String ctl_temcatalogtree = "temcatalogtree";
    /**
     * Key of the entry grid holding the organisation members picked for assignment; its rows carry
     * oid, pid, rangevalue, applytype and entity values.
     */
    public final static String ctl_selectorg = "dentity";
    /**
     * Key of the bill list showing existing assignment records; its filter is rebuilt from tree
     * and grid state on each refresh.
     */
    public final static String ctl_billlistap = "billlistap";
    
    private String getOperationSend() {
        return ResManager.loadKDString("分配", "ISSchemeAssignPlugin_0", "fi-bcm-formplugin", new Object[0]);
    }
    
    private String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "ISSchemeAssignPlugin_1", "fi-bcm-formplugin", new Object[0]);
    }
    
    private String getOperationStstusFail() {
        return ResManager.loadKDString("失败", "ISSchemeAssignPlugin_2", "fi-bcm-formplugin", new Object[0]);
    }
    
    @Override
    public void initialize()
    {
        super.initialize();
        addListeners();
    }
    
    /**
     * Registers every control listener the form relies on; it runs from initialize, so the
     * listeners exist before any user action reaches the form.
     */
    private void addListeners()
    {
        this.addClickListeners("btn_selectorg", "btn_deleteorg", "btn_unassign", "btn_details");
        this.addItemClickListeners("toolbarap");
        TreeView tree=this.getControl(ctl_temcatalogtree);
        tree.addTreeNodeCheckListener(this);
        EntryGrid orgeg=this.getControl(ctl_selectorg);
        // Selecting organisation rows changes the list filter, so the list is refreshed on each
        // row click.
        orgeg.addRowClickListener(new RowClickEventListener()
        {
            @Override
            public void entryRowClick(RowClickEvent evt)
            {
                RowClickEventListener.super.entryRowClick(evt);
                refreshBillList();
            }
        });
        
        BillList billList = (BillList)this.getView().getControl(ctl_billlistap);
        billList.addSetFilterListener(new SetFilterListener()
        {
            @Override
            public void setFilter(SetFilterEvent evt)
            {
                // Filters are added to the list's own filter list, so they combine with whatever
                // the list already applies. Schemes the current user has no permission for are
                // always excluded first.
                List<QFilter> filters= evt.getQFilters();
                QFilter filter1=getSchemeQueryFilter("scheme");
                QFilter filter2=getOrgQueryFilter(ctl_selectorg, "oid", "entity");
                Long modelId = Long.parseLong(getPageCache().get("KEY_MODEL_ID"));
                // 过滤无权限的方案
                List<Long> noPermIds = DIIntegrationUtil.getCurrentUserNoPermDIScheme(modelId);
                filters.add(new QFilter("scheme.id", QCP.not_in, noPermIds));
                // With no scheme and no organisation chosen, the always-false condition 1 != 1
                // makes the list show nothing instead of every record.
                if(filter1==null && filter2==null) {
                    filters.add(new QFilter("1", QCP.not_equals, 1));
                }else if(filter1==null) {
                    filters.add(new QFilter("scheme.model",QCP.equals,modelId));
                    filters.add(new QFilter("scheme.templatecatalog.type",QCP.equals,"1"));//方案目录类型为分配的
                    filters.add(filter2);
                }else if(filter2==null) {
                    filters.add(filter1);
                }else {
                    filters.add(filter1.and(filter2));
                }
            }
        });
        
        billList.addCreateListColumnsListener(new CreateListColumnsListener() {
			
			@Override
			public void createListColumns(BeforeCreateListColumnsArgs args) {
				List<IListColumn> listCol = args.getListColumns();
				// When view "20" is chosen, the two swaps rotate the first three columns: starting
				// from A,B,C, the first swap gives B,A,C and the second gives B,C,A, so the
				// original first column moves to third place. Any other view value leaves the
				// column order unchanged.
				String viewid = (String)getModel().getValue("viewcombo");
				if(!viewid.equals("10")){
					if(viewid.equals("20")){
						Collections.swap(listCol, 0, 1);
						Collections.swap(listCol, 1, 2);
					}
				}
			}
		});
        
    }
    
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent event)
    {
        // All checked node ids are cached, catalog nodes included; getSchemeResultList later
        // removes the catalog ids so that only scheme ids are used.
        List<Map<String,String>> select = ((TreeView)event.getSource()).getTreeState().getSelectedNodes();
        List<String> selectId = new ArrayList<String>();
        select.forEach(m -> selectId.add(m.get("id").toString()));
        this.getPageCache().put("templeteids",SerializationUtils.toJsonString(selectId));
        refreshBillList();
    }

    @Override
    public void itemClick(ItemClickEvent evt)
    { 
        super.itemClick(evt);
        String key =evt.getItemKey();
        switch(key) {
            case "btn_distribute"://分配
                actionAssign();
                break;
        }
    }
    
    @Override
    public void click(EventObject evt)
    {
        super.click(evt);
        Control c=(Control)evt.getSource();
        // Control keys are lower-cased with a fixed English locale so the comparison does not
        // depend on the server's default locale.
        switch(c.getKey().toLowerCase(Locale.ENGLISH)) {
            case "btn_selectorg"://选择组织
                actionSelectOrg();
                break;
            case "btn_deleteorg"://删除组织
                actionDeleteOrg();
                break;
            case "btn_unassign"://反分配
                actionUnAssign();
                break;
            case "btn_details"://查看详情
                actionViewDetail();
                break;
        }
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e)
    {
        super.propertyChanged(e);
        String key= e.getProperty().getName();
        switch(key) {
            // A change to the view combo can change the column order, so the list is rebuilt
            // through a refresh.
            case "viewcombo":
                refreshBillList();
                break;
        }
    }
    
    @Override
    public void afterCreateNewData(EventObject e)
    {
        super.afterCreateNewData(e);
        // Copies the model id and catalog type passed by the opening form into the page cache;
        // later queries, filters and permission checks parse KEY_MODEL_ID from the cache, so this
        // step has to run before them. The tree is only filled when a model id was passed.
        String modelid=(String)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        String catalogType=(String)this.getView().getFormShowParameter().getCustomParam("templatecatalog.type");
        this.getPageCache().put("KEY_MODEL_ID", modelid);
        this.getPageCache().put("catalogType", catalogType);
        if(!StringUtils.isEmpty(modelid)) {
            setSchemeData2View(modelid);
        }
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent e)
    {
        super.closedCallBack(e);
        String actionId=e.getActionId();
        // The current grid rows are read before the member selector's result is merged, so members
        // that are already listed can be recognised and skipped.
        DynamicObjectCollection olddoc=(DynamicObjectCollection)this.getModel().getEntryEntity(ctl_selectorg);
        switch(actionId) {
            case "ccb_selectmember":
                // A null return value means the selector was closed without choosing anything, and
                // then the grid stays as it was.
                if(e.getReturnData()!=null) {
                    DynamicObjectCollection newdoc=(DynamicObjectCollection)e.getReturnData();
                    this.selectOrgMember(olddoc,newdoc);
                    this.refreshBillList();
                }
                break;
        }
    }
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e)
    {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        switch(callBackId) {
            case "delete_confirm":
                // Runs only when the user confirmed unassigning. The selected list rows' primary
                // keys identify the assignment records to delete.
                if(e.getResult().equals(MessageBoxResult.Yes)) {
                    BillList billList = this.getControl(ctl_billlistap);
                    ListSelectedRowCollection rows =billList.getSelectedRows();
                    Object[] ids =rows.getPrimaryKeyValues();
                    QFilter qfilter = new QFilter("id",QCP.in,ids);
                    // Scheme numbers are gathered before the delete, both for the log text and to
                    // stop early when a referenced scheme no longer exists.
                    Pair<String, Boolean> schemeNumbers = getSchemeNumbers(qfilter);
                    if (!schemeNumbers.p2) {
                        getView().showTipNotification(ResManager.loadKDString("部分方案已不存在，请重新打开后再试。", "ISSchemeAssignPlugin_18", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    // The delete and its log entry share one transaction; any failure marks it for
                    // rollback and is rethrown as a business exception, so the refresh and success
                    // message below are reached only when nothing was thrown.
                    try(TXHandle tx=TX.required()){
                        try {
                            BusinessDataWriter.delete("bcm_isschemeassignentity",new QFilter[] {qfilter});
                            // 反分配成功记录操作日志
                            writeMultiLangLog(
                                    new OpNameMultiLangEnumBridge("删除", "RptAdjustdListPlugin_53",
                                            "fi-bcm-formplugin",
                                            "Delete"),
                                    new OPDescMultiLangEnumBridge("%s反分配成功。",
                                            "ISSchemeAssignPlugin_15", "fi-bcm-formplugin",
                                            new String[] {schemeNumbers.p1}));
                            }catch(Exception ex){
                            tx.markRollback();
                            throw new KDBizException(ex.toString());
                        }
                    }
                    refreshBillList();
                    getView().showSuccessNotification(ResManager.loadKDString("反分配成功。", "ISSchemeAssignPlugin_3", "fi-bcm-formplugin", new Object[0]));
                }
                break;
        }
    }
    
    /**
     * 按 方案number;方案number... 的形式拼接方案编码，存在已删除的方案时返回false
     * @param qfilter
     * @return
     */
    private Pair<String,Boolean> getSchemeNumbers(QFilter qfilter) {
        // Loads the assignment records matching the filter and joins their scheme numbers, each
        // followed by ";", so two records give "S01;S02;". It stops at the first record whose
        // scheme reference is null and returns the numbers gathered so far with false. If no
        // record matches, the result is an empty string with true.
        StringBuilder sb = new StringBuilder();
        Map<Object, DynamicObject> schemesMap =
                        BusinessDataServiceHelper.loadFromCache("bcm_isschemeassignentity", new QFilter[] {qfilter});
        for (DynamicObject dynamicobject : schemesMap.values()) {
            DynamicObject scheme = dynamicobject.getDynamicObject("scheme");
            if(scheme==null) {
                return Pair.onePair(sb.toString(), false);
            }
            sb.append(scheme.getString("number")).append(";");
        }

        return Pair.onePair(sb.toString(), true);
    }

    private void setSchemeData2View(String modelid) {
        // Builds the tree from the catalogs, keyed by parent id with "0" as the root, and the
        // schemes under them, then expands every node.
        DynamicObjectCollection temlist=this.getSchemeColls(modelid);
        TreeNode rootview=ReportListUtil.getTemplateTree(mergeSchemeCatalogList(modelid),temlist, new ArrayList<>(),"0",new TreeNode());
        TreeView tree=this.getControl(ctl_temcatalogtree);
        BCMTreeUtils.spreadAllNode(rootview);
        // The opening form may pass scheme ids in "rows"; those scheme nodes are checked in
        // advance and their ids cached as templeteids, so the first list refresh already filters
        // by them. Without "rows", nothing is pre-checked.
        List<Long> rows=(List<Long>)this.getView().getFormShowParameter().getCustomParam("rows");
        List<String> orgIds=new ArrayList<String>();
        List<TreeNode> selNodes=new ArrayList<TreeNode>();
        for(DynamicObject dd:temlist) {
            if(rows==null)continue;
            if(rows.contains(dd.getLong("id"))) {
                TreeNode node=rootview.getTreeNode(dd.getString("id"),10);
                selNodes.add(node);
            }
        }
        tree.addNode(rootview);
        if(selNodes.size()>0) {
            tree.checkNodes(selNodes);
            this.getPageCache().put("templeteids",SerializationUtils.toJsonString(selNodes.stream().map(selNode->selNode.getId()).collect(Collectors.toList())));
        }
        // Caches the list of ids under "orgids"; removeOrgMenberScheme reads this entry back when
        // assigning.
        this.getPageCache().put("orgids",SerializationUtils.toJsonString(orgIds));
    }
    
    private DynamicObjectCollection getSchemeColls(String modelid) {
        // Schemes are limited to this model, to the cached catalog type and to those the current
        // user has permission for. The query result is copied into a new collection, which is what
        // gets returned.
        QFilter f1=new QFilter("model","=", ConvertUtil.convertObjToLong(modelid));
        QFilter f2=new QFilter("templatecatalog.type","=",this.getPageCache().get("catalogType"));
        //过滤没有数据权限的方案
        Long modelId = Long.parseLong(getPageCache().get("KEY_MODEL_ID"));
        List<Long> noPermIds = DIIntegrationUtil.getCurrentUserNoPermDIScheme(modelId);
        QFilter f3 = new QFilter("id", QCP.not_in, noPermIds);
        QFilter[] filters=new QFilter[] {f1,f2,f3};
        String selectFields= "id, name, number,templatecatalog,versionnumber";
        DynamicObjectCollection result=new DynamicObjectCollection();
        DynamicObjectCollection schemeEntityNew=QueryServiceHelper.query("bcm_isscheme",selectFields,filters);
        result.addAll(schemeEntityNew);
        return result;
    }
    
    private List<Map<String, String>> mergeSchemeCatalogList(String modelid) {
        // Converts the catalog rows into the id, name and parentid maps the tree builder takes.
        // The rows keep the longnumber order of getSchemecatalogList.
        DynamicObjectCollection doc=getSchemecatalogList();
        List<Map<String, String>>clist=new ArrayList<Map<String, String>>();
        for(DynamicObject dd:doc) {
            Map<String, String>map=new HashMap<String, String>();
            map.put("id", dd.getString("id"));
            map.put("name", dd.getString("name"));
            map.put("parentid", dd.getString("parent"));
            clist.add(map);
        }
        return clist;
    }
    
    private DynamicObjectCollection getSchemecatalogList() {
        // Catalogs are filtered by the cached model id and catalog type, the same pair used for
        // schemes, so the tree only holds catalogs of the kind this form was opened for.
        QFilter f1=new QFilter("model","=",Long.parseLong(getPageCache().get("KEY_MODEL_ID")));
        QFilter f2=new QFilter("type","=",getPageCache().get("catalogType"));
        QFilter[] filters=new QFilter[] {f1,f2};
        String selectFields="id,parent,name";
        String orderBys="longnumber";
        return QueryServiceHelper.query("bcm_schemecatalog",selectFields,filters,orderBys);
    }
    
    private void refreshBillList() {
        // refresh makes the list run its setFilter listener again with the current tree and grid
        // state; clearing the selection keeps unassign and detail actions from acting on rows
        // chosen under the old filter.
        BillList billlist=this.getControl(ctl_billlistap);
        billlist.refresh();
        billlist.clearSelection();
    } 
    
    private QFilter getSchemeQueryFilter(String columnname) {
        // Returns null when no scheme is checked; the list's filter listener treats null as "no
        // scheme restriction". Otherwise the cached string ids are converted to longs for the in
        // condition.
        List<String>rows=getSchemeResultList();
        QFilter filter=null;
        if(rows.size()>0) {
            filter= new QFilter(columnname,QCP.in,LongUtil.toLongList(rows));
        }
        return filter;
    }
    
    /**
     * 获取选择的方案模版
     * @return
     */
    private List<String> getSchemeResultList(){
        // Reads the checked node ids back from the cache, or starts from an empty list when
        // nothing was cached. The catalog ids of this model and type are then removed, leaving
        // only scheme ids. Each call deserialises a new list, so callers may change the result
        // without touching the cache.
        String cache = this.getPageCache().get("templeteids");
        List<String> tids = StringUtils.isNotEmpty(cache) ? SerializationUtils.fromJsonString(cache, List.class) : new ArrayList<String>();
        DynamicObjectCollection doc=this.getSchemecatalogList();
        List<String>clist=new LinkedList<String>();
        for(DynamicObject dd:doc)clist.add(dd.getString("id"));
        tids.removeAll(clist);//只要方案模版
        return tids;
    }
    
    @Override
    public String getBizEntityNumber() {
        return this.getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    @Override
    public void writeLog(String opName, String opDescriotion) {
    }

    @Override
    public void writeMultiLangLog(OpNameMultiLangEnumBridge opNameBridge, OPDescMultiLangEnumBridge opDescBridge) {
        // No log is written when the model id parameter is missing or parses to zero; a
        // non-numeric value would make parseLong throw.
        String modelIdStr = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        if (modelIdStr == null) {
            return;    // 模型id为空时，不保存日志
        }
        long modelId = Long.parseLong(modelIdStr);
        if(modelId == 0L) {
            return;
        }
        // The log entry is built from the two language bridges, the model id and this form's
        // entity number, then handed to the platform log service.
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opNameBridge, opDescBridge, modelId,
                this.getBizEntityNumber());
        logService.addLog(logInfo);
    }

    /**
     * 获取维度查询过滤条件
     * @param entityid 
     * @param idname
     * @param columnname
     * @return
     */
    private QFilter getOrgQueryFilter(String entityid,String idname, String columnname) {
        // Splits the selected organisation rows by pid: rows with a blank pid are matched on the
        // given column, the others on propertyvalue, and the two conditions are joined with OR.
        // For example, a row with oid 101 and blank pid plus a row with oid 202 and pid 7 give
        // "entity in (101) or propertyvalue in (202)". With no selected rows the result is null.
        List<DynamicObject> orglist=getOrgSelectedAndResultList(entityid);
        List<Long> mrows=new LinkedList<Long>();
        List<Long> lrows=new LinkedList<Long>();
        for(DynamicObject org : orglist) {
            if(StringUtils.isEmpty(org.getString("pid").trim())) {
                mrows.add(org.getLong(idname));
            }else {
                lrows.add(org.getLong(idname));
            }
        }
        QFilter filter=null;
        if(mrows.size()>0) {
            filter= new QFilter(columnname,QCP.in,mrows.toArray());
        }
        if(lrows.size()>0) {
            QFilter  filter2= new QFilter("propertyvalue",QCP.in,lrows.toArray());
            filter=(filter==null?filter2:filter.or(filter2));
        }
        return filter;
    }
    
    /**
     * 获取组织分录中选中的行
     * @return
     */
    private List<DynamicObject> getOrgSelectedAndResultList(String entityid){
        // Only rows selected in the grid count, not every listed row; row entities that come back
        // null are skipped.
        EntryGrid eg=this.getControl(entityid);
        int[] rows=eg.getEntryState().getSelectedRows();
        List<DynamicObject>list=new ArrayList<DynamicObject>();
        for(int row:rows) {
            DynamicObject dd=(DynamicObject)this.getModel().getEntryRowEntity(entityid, row);
            if(dd!=null)list.add(dd);
        }
        return list;
    }
    
    /**
     * 分配
     */
    private void actionAssign() {
        // The checks run in order: a scheme and an organisation must be chosen, every chosen
        // scheme must still exist, and none may be read-only for the user. Only then are the
        // records built and saved.
        List<String> schemelist = getSchemeResultList();
        List<DynamicObject> orglist = getOrgSelectedAndResultList(ctl_selectorg);
        if(schemelist.size()<1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要分配的方案。", "ISSchemeAssignPlugin_5", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if(orglist.size()<1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要分配的组织。", "ISSchemeAssignPlugin_6", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // 所选方案在数据库中已不存在时，提示重新打开
        List<Long> schemelistLong = getLongIds(schemelist);
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_isscheme", "id", new QFilter[] {new QFilter("id", QCP.in, schemelistLong)});
        // Ids are compared by count: if the query finds fewer schemes than were checked, at least
        // one has been deleted since the tree was loaded.
        if(schemelist.size() > query.size()) {
            this.getView().showTipNotification(ResManager.loadKDString("部分方案已不存在，请重新打开后再试。", "ISSchemeAssignPlugin_18", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String error = checkPerm(schemelist);
        if (!Objects.equals(error, "")) {
            this.getView().showTipNotification(error);
            return;
        }
        // This call may remove schemes from schemelist itself, so the size is checked again
        // afterwards, and its message is passed on to the success notification.
        String msg = removeOrgMenberScheme(schemelist);
        if(schemelist.size()<1) {
            return;
        }
        String modelid=this.getPageCache().get("KEY_MODEL_ID");
        // Every remaining scheme is paired with every selected organisation, so two schemes and
        // three organisations give six new records before duplicates are removed.
        saveDistributeRecord(mergeResult(orglist,schemelist,modelid), msg);
    }

    private List<Long> getLongIds(List<String> schemelist) {
        List<Long> ids = new ArrayList<>(schemelist.size());
        schemelist.forEach(e -> ids.add(Long.parseLong(e)));
        return ids;
    }

    private String checkPerm(List<String> schemelist) {
        Long modelId = Long.parseLong(getPageCache().get("KEY_MODEL_ID"));
        // Keeps the chosen scheme ids that appear in the user's read-only permission list,
        // comparing them as strings. If any remain, their numbers are joined with spaces into a
        // notice; an empty string means the check passed.
        List<Long> readPermIds = DIIntegrationUtil.getCurrentUserReadPermScheme(modelId);
        List<String> readPermStringIds = readPermIds.stream().map(Object::toString).collect(Collectors.toList());
        List<String> readPermSchemeIds = schemelist.stream().filter(readPermStringIds::contains)
                        .collect(Collectors.toList());
        if (readPermSchemeIds.size() > 0) {
            List<Long> ids = readPermSchemeIds.stream().map(e -> Long.parseLong(e)).collect(Collectors.toList());
            QFilter filter = new QFilter("id", QCP.in, ids);
            Set<String> schemeName = QueryServiceHelper.query("bcm_isscheme", "number", filter.toArray()).stream()
                            .map(scheme -> scheme.getString("number")).collect(Collectors.toSet());
            String msg = String.join(" ", schemeName);
            String notice = String.format(
                            ResManager.loadKDString("当前用户所选的方案%s只能查看，没有修改权限。", "ISSchemeAssignPlugin_16",
                                            "fi-bcm-formplugin", new Object[0]),
                            msg);
            return notice;
        }
        return "";
    }

    /**
     * 选择组织
     */
    private void actionSelectOrg() {
        FormShowParameter formShowParameter = new FormShowParameter();
        // Opens the member selector modally for dimension "1"; its result comes back through
        // closedCallBack under the action id ccb_selectmember.
        formShowParameter.setFormId("bcm_mulmemberf7base_dis");
        formShowParameter.setCustomParam("dimension", "1");
        formShowParameter.setCaption(ResManager.loadKDString("成员选择 - 组织", "ISSchemeAssignPlugin_7", "fi-bcm-formplugin", new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "ccb_selectmember");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }
   
    
    private void actionDeleteOrg() {
        EntryGrid eg=this.getControl(ctl_selectorg);
        int[] row = eg.getEntryState().getSelectedRows();
        // Deleting changes the rows the list filter is built from, so the list is refreshed after
        // the rows are removed.
        if(row.length<1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据行。", "ISSchemeAssignPlugin_8", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        this.getModel().deleteEntryRows(ctl_selectorg, row);
        refreshBillList();
    }
    
    /**
     * 作反分配
     */
    private void actionUnAssign() {
        BillList billlist=this.getControl(ctl_billlistap);
        ListSelectedRowCollection list = billlist.getSelectedRows();
        if(list.size()<1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要反分配记录的数据行。", "ISSchemeAssignPlugin_9", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // The actual delete happens in confirmCallBack under the id delete_confirm, and only if
        // the user confirms.
        this.getView().showConfirm(ResManager.loadKDString("请确认是否反分配。", "ISSchemeAssignPlugin_10", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete_confirm",this));
    }
    
    /**
     * 作查看详情
     */
    private void actionViewDetail() {
        BillList billlist=this.getControl(ctl_billlistap);
        FormShowParameter param=new FormShowParameter();
        param.setFormId("bcm_isschemeassigndetail");
        param.setCaption(ResManager.loadKDString("方案分配详情", "ISSchemeAssignPlugin_11", "fi-bcm-formplugin", new Object[0]));
        Object[]ids=null;
        // With no list rows selected, the detail form receives the primary keys of all rows
        // currently loaded in the list; otherwise it gets only the selected ones. The keys are
        // passed as JSON together with the model id.
        if(billlist.getSelectedRows().getPrimaryKeyValues().length < 1) {
            ids=billlist.getCurrentListAllRowCollection().getPrimaryKeyValues();
        }else {
            ids=billlist.getSelectedRows().getPrimaryKeyValues();
        }
        param.setCustomParam("ids",SerializationUtils.toJsonString(ids));
        param.setCustomParam("modelid",this.getPageCache().get("KEY_MODEL_ID"));
        param.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(param);
    }
    
    private void selectOrgMember(DynamicObjectCollection olddoc,DynamicObjectCollection newdoc) {
        IDataModel model=this.getModel();
        boolean isexist=false;
        Set<Integer> list=new HashSet<Integer>(16);
        EntryGrid eg=this.getControl(ctl_selectorg);
        // The grid selection is read before new rows are added, so the rows that were selected
        // stay selected next to the new ones.
        int[] rows=eg.getSelectRows();
        // 新增未存在的成员行，并与原选中行一起保持选中
        for(DynamicObject newone: newdoc) {
            isexist=false;
            for(DynamicObject oldone: olddoc) {
                // A returned member counts as already listed when both its mid1 and filltypevalue1
                // equal an existing row's oid and rangevalue; a member with the same id but a
                // different range gets a row of its own.
                if(newone.get("mid1").equals(oldone.get("oid")) && newone.get("filltypevalue1").equals(oldone.get("rangevalue"))) {
                    isexist= true;
                    break;
                }
            }
            if(!isexist) {
                int index= model.createNewEntryRow(ctl_selectorg);
                // New rows are filled from the returned object by position (3, 5, 4 and 6) for the
                // entity text, range, member id and pid; applytype is always set to "1".
                model.setValue("entity", newone.get(3), index);
                model.setValue("rangevalue", newone.get(5), index);
                model.setValue("applytype", "1", index);//下级生效
                model.setValue("oid", newone.get(4), index);
                model.setValue("pid", newone.get(6), index);
                list.add(index);
            }
        }
        for(int t:rows) {
            list.add(t);
        }
        // The indexes are collected in a HashSet, so duplicates are dropped and their order is not
        // fixed; rows[0], which becomes the focused row, is whichever index the set yields first.
        // If nothing is selected or added, the selection is left alone.
        if(list.size()==0)return;
        rows=new int[list.size()];
        int index=0;
        for(Integer row:list) {
            rows[index++]=row;
        }
        eg.selectRows(rows,rows[0]);
    }
    
    /**
     * 删除组织维度的报表方案
     * @param tlist
     * @return 跳过方案的提示信息，无跳过时为空串
     */
    private String removeOrgMenberScheme(List<String>tlist) {
        // Removes every id cached under "orgids" from the given list, changing the caller's list.
        // Only when something was removed does it return a notice naming the model's entity
        // dimension; otherwise, or when the cache entry is empty, it returns an empty string.
        String oo= this.getPageCache().get("orgids");
        if(!StringUtils.isEmpty(oo)) {
            List<String>temids=(List<String>)SerializationUtils.fromJsonString(oo, List.class);
            if(tlist.removeAll(temids)) {
                String msg = String.format(ResManager.loadKDString("已跳过组织维度名称（%s）在视点维的报表方案。", "ISSchemeAssignPlugin_12", "fi-bcm-formplugin", new Object[0]),getEntityName().getString("name"));
                return msg;
            }
        }
        return "";
    }
    
    /**
     * 组织维度的名称
     * @return
     */
    private DynamicObject  getEntityName() {
        // Finds the model's dimension whose number is the entity dimension number and returns its
        // name field; queryOne gives null when no row matches.
        QFilter filter1 = new QFilter("model",QCP.equals,this.getPageCache().get("KEY_MODEL_ID"));
        QFilter filter2 = new QFilter("number",QCP.equals,DimTypesEnum.ENTITY.getNumber());
        QFilter[] filters = new QFilter[]{
                filter1,
                filter2
        };
        return QueryServiceHelper.queryOne("bcm_dimension", "name", filters);
    }
    
    private List<DynamicObject> mergeResult (List<DynamicObject>  orglist,List<String>  schemelist, String modelid) {
        DynamicObject distribute;
        List<DynamicObject>dlist=new ArrayList<DynamicObject>();
        for(String scheme:schemelist) {
            for(DynamicObject org:orglist) {
                distribute = BusinessDataServiceHelper.newDynamicObject("bcm_isschemeassignentity");
                //组织entity，property，propertyvalue
                if(StringUtils.isEmpty(org.getString("pid").trim())) {
                    distribute.set("entity", org.get("oid"));
                }else {
                    distribute.set("property", org.get("pid"));
                    distribute.set("propertyvalue", org.get("oid"));
                }
                distribute.set("range", org.get("rangevalue"));
                distribute.set("scheme", scheme);
                // The model, scheme id, range, apply type and display text are copied onto each
                // record; the scheme is stored by its string id.
                distribute.set("model", modelid);
                distribute.set("applytype", org.getString("applytype"));
                distribute.set("textname", org.get("entity"));
                dlist.add(distribute);
            }
        }
        return dlist;
    }

    /**
     * 保存方案分配记录，已存在相同方案、范围和组织的分配记录不再保存
     * @param dlist
     * @param msg
     */
    private void saveDistributeRecord(List<DynamicObject>  dlist,String msg) {
        Long modelid= LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID"));
        QFilter filter=new QFilter("model","=",modelid);
        QFilter[] filters= new QFilter[] {filter};
        // Loads every existing assignment of this model to remove new records that would repeat an
        // existing scheme, range and organisation.
        String selectFields="id,entity,scheme,range,propertyvalue ";
        DynamicObjectCollection oldoc=QueryServiceHelper.query("bcm_isschemeassignentity",selectFields,filters);
        int index=0;
        //相同方案、相同范围、相同组织的记录不重复保存
        for(DynamicObject tem:oldoc) {
            index=0;
            for(DynamicObject dd:dlist) {
                Object entityid = dd.get("entity");
                // The organisation is compared on entity when the new record has one, and on
                // propertyvalue otherwise, matching how mergeResult filled it.
                String cloname = !ObjectUtils.isEmpty(entityid) ? "entity":"propertyvalue";
                if(tem.getLong("scheme")==dd.getLong("scheme") && tem.get("range").equals(dd.get("range")) && tem.getLong(cloname) == dd.getLong(cloname)) {
                    this.getView().showTipNotification(ResManager.loadKDString("同一个方案不建议分配到同一个组织的多个范围上。", "ISSchemeAssignPlugin_17", "fi-bcm-formplugin", new Object[0]));
                    // For each existing record, at most one matching new record is removed, since
                    // the loop breaks right after removal and the index is only advanced when
                    // nothing matches. The tip is shown once for every match found.
                    dlist.remove(index);
                    break;
                }
                index++;
            }
        }
        // If every new record repeats an existing one, nothing is saved, logged or refreshed.
        if(dlist.size()<1)return;
        // The scheme list is read from the cache again and trimmed the same way as in
        // actionAssign, so the names and numbers fetched here cover the schemes being assigned and
        // can be used for the log entries.
        List<String> schemelist = getSchemeResultList();
        removeOrgMenberScheme(schemelist);
        QFilter qcf = new QFilter("id", QCP.in, LongUtil.toLongList(schemelist));
        DynamicObjectCollection data = QueryServiceHelper.query("bcm_isscheme", "name,number", new QFilter[] {qcf});

        // Saving and logging share one transaction. One success log entry is written per scheme,
        // but only when the save returns at least one result.
        try (TXHandle tx = TX.required()) {
            try {
                DynamicObject[] newdoc = dlist.toArray(new DynamicObject[dlist.size()]);
                Object[] oo = SaveServiceHelper.save(newdoc);
                if (oo.length > 0) {
                    // 保存成功 才记录操作日志
                    for (int i = 0; i < data.size(); i++) {
                        this.writeMultiLangLog(new OpNameMultiLangEnumBridge("分配", "ISSchemeAssignPlugin_0",
                                "fi-bcm-formplugin",
                                "Distribution"),
                                new OPDescMultiLangEnumBridge("分配成功。%s。",
                                        "ISSchemeAssignPlugin_14", "fi-bcm-formplugin",
                                        new String[] {data.get(i).getString("number") + " "
                                                + data.get(i).getString("name")}));
                    }
                    // When no schemes were skipped, the plain success text is shown; otherwise the
                    // skip notice is appended through the %s placeholder.
                    if (kd.fi.bcm.fel.common.StringUtils.isEmpty(msg)) {
                        this.getView().showSuccessNotification(String.format(ResManager.loadKDString("分配成功。", "MemberPermEditPlugin_11", "fi-bcm-formplugin", new Object[0]),msg));
                    } else {
                        this.getView().showSuccessNotification(String.format(ResManager.loadKDString("分配成功。%s。", "ISSchemeAssignPlugin_14", "fi-bcm-formplugin", new Object[0]),msg));
                    }
                }
            }catch(Exception e1) {
                // On failure, a failure entry is logged for each scheme before the transaction is
                // marked for rollback and the error is rethrown as a business exception, so the
                // list refresh below does not run.
                for (int i = 0; i < data.size(); i++) {
                    // 记录操作失败日志
                    this.writeMultiLangLog(new OpNameMultiLangEnumBridge("分配", "ISSchemeAssignPlugin_0",
                            "fi-bcm-formplugin",
                            "Distribution"),
                            new OPDescMultiLangEnumBridge("分配失败。%s。",
                                    "ISSchemeAssignPlugin_19", "fi-bcm-formplugin",
                                    new String[] {data.get(i).getString("number") + " "
                                            + data.get(i).getString("name")}));
                }
                tx.markRollback();
                throw new KDBizException(e1.toString());
            }
        }

        // Refreshes so the new assignment records show up under the current filter.
        refreshBillList();
    }
}
