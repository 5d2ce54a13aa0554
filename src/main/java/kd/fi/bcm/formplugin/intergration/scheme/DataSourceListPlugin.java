/*
 * Manages a list page of data source records (entity bcm_isdatasource) for one model, with a
 * catalog tree (entity bcm_datasourcecatalog) on the left. When the page is created, it resolves
 * the model and builds the tree, creating a root catalog if the model has none. The flattened
 * tree, the serialized root and the focused node id are kept in the page cache, and setFilter
 * reads them back to limit list rows to the focused catalog. Toolbar items enable, disable or
 * delete the selected data source, and group buttons add, edit or delete catalogs; dialogs and
 * modal forms report back through confirmCallBack and closedCallBack. Adding a data source goes
 * through the iscscheme F7 field, and picking a value there opens the data source form in a new
 * tab.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.SearchResult;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

public class DataSourceListPlugin extends AbstractBaseListPlugin{
	
	private static final String ctl_schemecatalog="catalog";
	private static final String ctl_billlistap="billlistap";
	private static final String deletescheme_confirm="deletescheme_confirm";
	private static final String deletecatalog_confirm="deletecatalog_confirm";
	private static final String btn_addgroup="btn_addgroup";
	private static final String btn_editgroup="btn_editgroup";
	private static final String btn_delgroup="btn_delgroup";
	/**
	 * Name of the checkbox field; when it is ticked, the list also shows data sources of every
	 * descendant catalog of the focused node.
	 */
	private static final String ctl_checkbox_tree="treecheckbox";
	private static final String SEARCH_LIST_DATA = "datalist"; // 搜索结果
	private static final String TREEFOCUS_DATA = "datafocus"; // 树节点ID
	/**
	 * Page-cache flag so the filter container is set up only once per page, not on every
	 * initialize call.
	 */
	private static final String CACHE_INIT = "CACHE_INIT";
	private static final String treeview_template = "treeviewap"; // 左侧树面板
	private static final String ctl_model = "model";
    /**
     * Cache key for the byte-serialized root TreeNode, which searchMember deserializes to search
     * without querying again.
     */
    private static final String ROOT_NODE = "headnodeid";
    /**
     * Cache key for the root catalog id, which the add, edit and delete catalog actions compare
     * against.
     */
    private static final String ROOT_NODE_ID = "rootNodeid";
    private static final String CACHE_SEARCH = "cache_search";
    /**
     * Cache key for the focused catalog id, shared by getFilter, click, openDataSource and the
     * search.
     */
    private static final String focus_node_id = "focusnodeid";
    @Override
    public void initialize() {
    	super.initialize();
    	// The flag is written after setup, so later initialize calls on the same page skip this
    	// block.
    	if (null == getPageCache().get(CACHE_INIT)) {
    		FilterContainer fc = getControl("filtercontainerap");
			fc.setBillFormId("bcm_isdatasource");
			fc.setTitle(new LocaleString(ResManager.loadKDString("数据源列表", "DataSourceListPlugin_5", "fi-bcm-formplugin")));
    		getPageCache().put(DataSourceListPlugin.CACHE_INIT, "false");
    	}
    }
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addClickListeners(btn_addgroup, btn_editgroup, btn_delgroup);
        
        TreeView treeView = this.getControl(ctl_schemecatalog);
        BillList billList = this.getControl(ctl_billlistap);
        FilterContainer fc = this.getControl("filtercontainerap");
        // Refreshing the list makes setFilter run again, so the search applies together with the
        // tree filter.
        fc.addSearchClickListener(evt -> refreshBillList());
        treeView.addTreeNodeClickListener(new TreeNodeClickListener() {

			@Override
			public void treeNodeClick(TreeNodeEvent evt) {
				TreeNodeClickListener.super.treeNodeClick(evt);
				// Stores the clicked node first, because refreshBillList runs setFilter, and
				// getFilter reads this id from the cache.
				getPageCache().put(focus_node_id, evt.getNodeId().toString());
	    		
				// Clears the selection so no row from the previous catalog stays selected for
				// enable or delete.
				billList.clearSelection();
				refreshBillList();
			}});
        
        Search search = this.getControl("searchap");
        search.addEnterListener(event -> {
			// Empty input clears the cached search list and only shows a tip; other input is
			// lowercased and trimmed before searching the cached tree.
			if (event.getText() == null || event.getText().equals("")) {
				getPageCache().put(SEARCH_LIST_DATA, null);
				getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
			} else {
				searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim());
			}
		});
		
        BasedataEdit ict = (BasedataEdit) this.getControl("iscscheme");
        // Registers this plugin as the F7 listener, so beforeF7Select can limit the integration
        // schemes offered.
        ict.addBeforeF7SelectListener(this);
    }
    
    @Override
    public void itemClick(ItemClickEvent evt) {
    	super.itemClick(evt);
    	String key = evt.getItemKey();
        // Keys not listed here fall through with no action beyond the base class handling.
        switch (key) {
            case "btn_refresh":
                refreshBillList();
                break;
            case "btn_add":
            	addDataSource();
                break;
            case "btn_delete":
            	actionDelete();
                break;
            case "btn_usable":
            case "btn_unusable":
            	setUsable(key);
            	break;
        }
	}
    
    /**
     * Acts only on the first selected row, which matches the single-select list set up in
     * afterCreateNewData. Enabling must pass the sync check and the measure check; disabling has
     * no checks. Both end with a list refresh.
     */
    private void setUsable(String key){
    	BillList billList = (BillList) this.getControl(ctl_billlistap);
		ListSelectedRowCollection dy = billList.getSelectedRows();
		if(dy==null || dy.size()==0){
			this.getView().showTipNotification(ResManager.loadKDString("请勾选一个数据源再操作。", "DataSourceListPlugin_10", "fi-bcm-formplugin"), 1500);
			return;
		}
		if(StringUtil.equals("btn_usable", key)){
			// The sync status is checked before the measure entries, so an unsynced source reports
			// the sync message even if it lacks measures.
			String errorInfo = getErrorInfo(LongUtil.toLong(dy.get(0).getPrimaryKeyValue()));
			if (errorInfo != null) {
				this.getView().showTipNotification(errorInfo);
				return;
			}
			boolean haveMes = isHaveMes(LongUtil.toLong(dy.get(0).getPrimaryKeyValue()));
			if (!haveMes) {
				this.getView().showTipNotification(ResManager.loadKDString("启用的数据源没有标记数据类型的度量值，请标记度量值后再启用。", "DataSourceListPlugin_9", "fi-bcm-formplugin"), 1500);
				return;
			}
			updateDataSourceStatus(true, dy.get(0).getPrimaryKeyValue());
			this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "ISSchemeListPlugin_14", "fi-bcm-formplugin"));
		}else if(StringUtil.equals("btn_unusable", key)){
			updateDataSourceStatus(false, dy.get(0).getPrimaryKeyValue());
			this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "ISSchemeListPlugin_15", "fi-bcm-formplugin"));
		}
		this.refreshBillList();
    }
    
    /**
     * Returns null when the status is neither 1 nor 3, which lets enabling go ahead; for example,
     * status 2 yields null.
     */
    private String getErrorInfo(Long id) {
    	String errorInfo = null;
    	int synStatus = checkSynStatus(id);
    	// 1：未同步，3：同步失败
    	if (1 == synStatus) {
    		errorInfo = ResManager.loadKDString("当前数据源未同步，不能启用。", "DataSourceListPlugin_14", "fi-bcm-formplugin");
    	} else if (3 == synStatus) {
    		errorInfo = ResManager.loadKDString("当前数据源同步失败，不能启用。", "DataSourceListPlugin_13", "fi-bcm-formplugin");
    	}
    	
    	return errorInfo;
    }
    
    /**
     * Reads only synstatus by id. A record that is not found counts as status 1, so enabling it is
     * refused as not synced.
     */
    private int checkSynStatus(Long id) {
    	QFilter filter = new QFilter("id", "=", id);
    	DynamicObject query = QueryServiceHelper.queryOne("bcm_isdatasource", "id,synstatus", new QFilter[] {filter});
    	if (query != null) {
    		return query.getInt("synstatus");
    	}
    	
    	return 1;
    }

	/**
	 * Loads the record by id, writes enable as the string "1" or "0", saves it, and logs enable or
	 * disable with its number and name. It returns true in every path that completes.
	 */
	private boolean updateDataSourceStatus(boolean isUsable, Object primaryKeyValue) {
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("id", "=",primaryKeyValue);
		DynamicObject dos= BusinessDataServiceHelper.loadSingle("bcm_isdatasource","id, enable,number,name",qfBuilder.toArray());
		dos.set("enable", isUsable ? "1" : "0");
	    SaveServiceHelper.save(new DynamicObject[]{dos});
	    if (isUsable) {
	    	writeOperationLog(getOperationEnable(), dos.getString("number"), dos.getString("name"), getOperationStstusSuccess());
	    } else {
	    	writeOperationLog(getOperationDisable(), dos.getString("number"), dos.getString("name"), getOperationStstusSuccess());
	    }
	    
	    return true;
	}
	
	public static String getOperationDisable() {
		return ResManager.loadKDString("禁用", "ISSchemeListPlugin_2", "fi-bcm-formplugin");
	}
	
	public static String getOperationEnable() {
		return ResManager.loadKDString("启用", "ISSchemeListPlugin_3", "fi-bcm-formplugin");
	}
	
	/**
	 * 判断数据源（含下级数据源）是否有数据类型为度量值的分录
	 */
	private boolean isHaveMes(Long id) {      
		// Checks the record's own entries first and then those of records whose parent is this id.
		// Only direct children are searched, not deeper levels.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "bcm_isdatasource");
		boolean isHave = checkHaveMes(dynamicObject);
		if (isHave) {
			return true;
		}
		
		// Only the entryentity.measure field is loaded for children, which is all checkHaveMes
		// reads.
		DynamicObject[] load = BusinessDataServiceHelper.load("bcm_isdatasource", "entryentity.measure", new QFilter[] { new QFilter("parent", "=", id)});
		for (DynamicObject obj : load) {
			isHave = checkHaveMes(obj);
			if (isHave) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * True as soon as any entry row has measure equal to "1"; an empty entry collection gives
	 * false.
	 */
	private boolean checkHaveMes(DynamicObject dynamicObject) {    
		DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
		for (DynamicObject obj  : entryentity) {
			if ("1".equals(obj.getString("measure"))) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Only asks for confirmation here; rows are deleted in deleteConfirm after confirmCallBack
	 * receives Yes for deletescheme_confirm.
	 */
	public void actionDelete(){
		BillList billList = (BillList) getView().getControl(ctl_billlistap);
		ListSelectedRowCollection rows = billList.getSelectedRows();
		if (rows == null || rows.size() < 1) {
			getView().showTipNotification(ResManager.loadKDString("请勾选一个数据源再操作。", "DataSourceListPlugin_6", "fi-bcm-formplugin"), 1500);
			return;
		}

		getView().showConfirm(ResManager.loadKDString("确认是否删除？", "ISSchemeListPlugin_32", "fi-bcm-formplugin"),
				MessageBoxOptions.OKCancel, new ConfirmCallBackListener(deletescheme_confirm, this));

	}
    
    /**
     * Clicking the F7 field opens its selector; the chosen value then fires propertyChanged on
     * iscscheme, which leads to gotoAddPage.
     */
    private void addDataSource(){
    	BasedataEdit be = (BasedataEdit) getView().getControl("iscscheme");
    	be.click();
    }
    
    public void refreshBillList(){
    	BillList billList = (BillList) getControl(ctl_billlistap);
        // Refresh comes first and clears the selection afterwards, so no previously selected row
        // survives the reload.
        billList.refresh();
        billList.clearSelection();
    }
   
    @Override
    public void click(EventObject evt) {
    	super.click(evt);
    	Control c = (Control) evt.getSource();
    	// The focus id must already be in the cache, from initTree, a tree click, a search or
    	// closeAddCatalog, before any group button is handled. Otherwise Long.valueOf receives
    	// null.
    	Long nodeId = Long.valueOf(getPageCache().get(focus_node_id));
    	// The key is lowercased so it can match the lowercase button constants.
    	switch (c.getKey().toLowerCase(Locale.ENGLISH)) {
	    	case btn_addgroup:
	    		newTemplateCatalog(nodeId,true);
	    		break;
	    	case btn_delgroup:
	    		delTemplateCatalog(nodeId);
	    		break;
	    	case btn_editgroup:
	    		newTemplateCatalog(nodeId,false);
	    		break;
    		default:
    			break;
    	}
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    	super.afterCreateNewData(e);
    	log.info("DataSourceListPlugin__ afterCreateNewData");
        BillList billList = (BillList) getControl(ctl_billlistap);
        // Single select lets setUsable and the other actions rely on the first selected row.
        billList.setMulti(false);
    	// createHand runs first so the model id is cached as KEY_MODEL_ID before refreshTree reads
    	// it through getModelIdNotNull.
    	createHand();
    	refreshTree();
    	refreshBillList();
    }
    
    public void createHand() {
        // 通过参数传值
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The model id passed by the opener wins; an empty value or "0" falls back to the model
        // the user last chose.
        String modelId = (String) formShowParameter.getCustomParam("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modelId)||modelId.equals("0")) {
        	modelId= UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), ctl_model);
        }else {
        	//如果有传入model，记录用户选择的模型
        	UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
        }
       
        // 处理页面默认值
        if (StringUtils.isEmpty(modelId) || modelId.equals("0"))
        {
        	BillList billList = this.getView().getControl("billlistap");
            // With no usable model, an always-false filter makes the list show no rows, and the
            // method returns without building the tree.
            billList.getFilterParameter().getQFilters().add(QFilter.of("1!=1"));
            return;
        }else {
        	this.getView().getModel().setValue(ctl_model, modelId);
            // modelChange caches the id, sets the list's model filter and rebuilds the tree before
            // the refresh.
            modelChange(modelId);
        }
        
    }
    
    @Override
    public void setFilter(SetFilterEvent e) {
    	// Runs on each list query, adding the catalog and top-level conditions to the list's own
    	// filters.
    	e.getQFilters().add(this.getFilter());
    }

    /**
     * Example: focused node 100 has children 101 and 102, and 102 has child 103. With the checkbox
     * ticked, this gives catalog = 100 or catalog in (101, 102, 103), then and parent = 0.
     * Unticked, it gives catalog = 100 and parent = 0. With no cached node it returns 1 = 0, which
     * matches no row.
     */
    public QFilter getFilter() {
    	String nodeid = this.getPageCache().get(focus_node_id);
		if (nodeid == null)
			return new QFilter("1","=",0);
    	boolean isallchild = Boolean.parseBoolean(this.getView().getModel().getValue(ctl_checkbox_tree).toString());
    	QFilter qFilter = new QFilter("catalog", "=", ConvertUtil.convertStrToLong(nodeid));
    	if (isallchild) {
    		// Uses the id/parentid maps cached by initTree, so the descendants reflect the tree as
    		// last built.
    		List<Map<String, String>> treeList = (List<Map<String, String>>)SerializationUtils.fromJsonString(getPageCache().get("treelist"), List.class);

        	List<String> list = new ArrayList<String>(10);
        	list = this.queryAllChildNodeList(nodeid, treeList, list);
        	if(list.size()>0)
        		qFilter.or(new QFilter("catalog", "in", ConvertUtil.convertListToLong(list)));
    	}
    	qFilter.and("parent", "=", 0);
    	return qFilter;
    }
    
    /**
     * Walks depth-first over the flat list, comparing parentid strings, and appends each
     * descendant to the same list it returns. For 100 → 102 → 103 the order is 102, then 103.
     */
    private List<String> queryAllChildNodeList(String nodeid,List<Map<String,String>>  treeList,List<String> allnodelist) {
		for (Map<String, String> m : treeList) {
			if (m.get("parentid").equals(nodeid)) {
				allnodelist.add(m.get("id"));
				queryAllChildNodeList(m.get("id"), treeList, allnodelist);
			}
		}
		return allnodelist;
	}
    
    private void refreshTree() {
    	log.info("DataSourceListPlugin__ refreshTree");
    	TreeView tree = this.getControl(ctl_schemecatalog);
    	// All nodes are removed first, so initTree adds a single fresh root without duplicates.
    	tree.deleteAllNodes();
    	initTree();
    }
    
    /**
     * Prefers the cached KEY_MODEL_ID. When that is null or "0", it reads the id of the model
     * field and caches it if non-zero. The result can still be null or "0" when neither source has
     * a model.
     */
    private String getModelIdNotNull() {
    	log.info("DataSourceListPlugin__ getModelIdNotNull");
        String modelId = (String) getPageCache().get("KEY_MODEL_ID");
        log.info("DataSourceListPlugin__ getModelIdNotNull modelId："+modelId);
        if (modelId==null||"0".equals(modelId)) {
        	if (this.getModel().getValue(ctl_model) != null) {
        		 if(((DynamicObject)this.getModel().getValue(ctl_model)).getLong("id") != 0) {
        			 modelId = ((DynamicObject)this.getModel().getValue(ctl_model)).getLong("id")+"";
        			 log.info("DataSourceListPlugin__ getModelIdNotNull modelId1："+modelId);
        			 getPageCache().put("KEY_MODEL_ID", modelId);
        		 }
        	}
        	log.info("DataSourceListPlugin__ getModelIdNotNull modelId2："+modelId);
        } 
        
        return modelId;
    }
    
    /**
     * Queries the model's catalogs ordered by id and flattens them into id, number, name and
     * parentid maps. The row whose parent is "0" becomes the root and the focused node. When the
     * model has no catalogs, a root record is created with a new global id. If rows exist but none
     * has parent 0, rootid stays null and the tree node gets an empty id.
     */
    private void initTree(){
    	log.info("DataSourceListPlugin__ initTree");
    	TreeNode schemecatalog = new TreeNode();
    	String algoKey = this.getClass().getName();
    	String modelID = getModelIdNotNull();
    	
    	String entityName = "bcm_datasourcecatalog";
    	String selectFields = "id,name,number,parent";
    	QFilter fmodelid = new QFilter("model", "=", ConvertUtil.convertStrToLong(modelID));
    	QFilter[] filters = { fmodelid };
    	String orderBys = "id";
    	DynamicObjectCollection dcs = QueryServiceHelper.query(algoKey, entityName, selectFields, filters, orderBys);
    	Long rootid = null;
    	List<Map<String, String>> treeList = new ArrayList<>(10);
    	if (dcs != null && dcs.size() > 0) {
    		//添加子节点
    		Map<String, String> memberMap = null;
    		for (DynamicObject task : dcs) {
    			memberMap = new HashMap<>(16);
    			memberMap.put("id", task.get("id").toString());
    			memberMap.put("number", (String) task.get("number"));
    			memberMap.put("name", (String) task.get("name"));
    			memberMap.put("parentid", task.get("parent").toString());
    			treeList.add(memberMap);
    			if ("0".equals(task.get("parent").toString())) {
    				rootid = task.getLong("id");
    				getPageCache().put(focus_node_id, rootid.toString());
    		    	getPageCache().put(ROOT_NODE_ID, rootid.toString());
    			}
    		}
    	} else {
    		rootid = GlobalIdUtil.genGlobalLongId();
    		setDefaultRootNode(modelID,rootid);
    		getPageCache().put(focus_node_id, rootid.toString());
    		getPageCache().put(ROOT_NODE_ID, rootid.toString());
    	}
    	
    	// The root node shown always carries the fixed catalog label, whatever name its record
    	// has. The children come from treeList through BCMTreeUtils.setEntryNode.
    	schemecatalog.setId(rootid!=null?rootid.toString():"");
    	schemecatalog.setParentid("");
    	schemecatalog.setText(ResManager.loadKDString("数据源分类", "DataSourceListPlugin_0", "fi-bcm-formplugin"));
    	
    	// The flat list is cached as JSON for getFilter and closeAddCatalog.
    	getPageCache().put("treelist", SerializationUtils.toJsonString(treeList));
    	BCMTreeUtils.setEntryNode(schemecatalog, treeList, rootid!=null?rootid.toString():"");
    	BCMTreeUtils.spreadAllNode(schemecatalog);
    	TreeView tree = this.getControl(ctl_schemecatalog);
    	tree.addNode(schemecatalog);
    	tree.focusNode(schemecatalog);
    	// The whole built tree is cached in serialized form for searchMember, and ROOT_NODE_ID is
    	// set again from the node's own id.
    	getPageCache().put(ROOT_NODE, ObjectSerialUtil.toByteSerialized(schemecatalog));
    	getPageCache().put(ROOT_NODE_ID, schemecatalog.getId());
    }
    
    /**
     * Searches the cached tree instead of the control, collecting matches down to 999 levels. It
     * focuses the first match from SearchResult.next(1), caches it as the focused node, refreshes
     * the list and expands each matched path. With no cached tree, it only shows a tip.
     */
    private void searchMember(String text) {
		TreeView tree = this.getControl(ctl_schemecatalog);
		String rootNodeCache = getPageCache().get(ROOT_NODE);
		if (rootNodeCache != null) {

			TreeNode root = (TreeNode) ObjectSerialUtil.deSerializedBytes(rootNodeCache);
			List<TreeNode> hitNode = new ArrayList<>();
			List<String> paths = new ArrayList<>();
			List<String> path = new ArrayList<>();
			this.getTreeNodeListByText(root, hitNode, text, 999, paths, path);

			SearchResult result = null;
			if(hitNode.size() > 0) {
				result= new SearchResult(hitNode);
				result.setPath(paths);
				
				TreeNode next = result.next(1);
				tree.focusNode(next);
				IPageCache pageCache = getPageCache();
				pageCache.put(focus_node_id, next.getId());
				this.refreshBillList();
				// 网页展开路径
				for (String pathId : result.getPath()) {
					tree.expand(pathId);
				}
			} else {
				this.getView().showTipNotification(
						ResManager.loadKDString("未找到相关节点，请重新输入名称并重新搜索。", "ISSchemeDataCollectPlugin2_0", "fi-bcm-formplugin"));
			}
			
			// result序列化
			getPageCache().put(CACHE_SEARCH, result == null ? null : ObjectSerialUtil.toByteSerialized(result));
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据", "BeginYearCarryListPlugin_0", "fi-bcm-formplugin"));
		}
	}

	/**
	 * Collects every node whose text contains the given text. For each one, it records its path as
	 * comma-joined ids from the root, for example "1,5,9".
	 */
	public void getTreeNodeListByText(TreeNode node, List<TreeNode> treeNodes, String text, int maxLevel,
			List<String> paths, List<String> path) {
		// Each call copies the incoming path, so siblings do not see each other's ids in their
		// paths.
		List<String> temp = new ArrayList<String>(path);
		temp.add(node.getId());
		if (node.getText().contains(text)) {
			treeNodes.add(node);
			List<TreeNode> nodes = new ArrayList<>();
			nodes.add(node);
			paths.add(String.join(",", temp));
		}

		// maxLevel drops by one per level, and recursion stops once it reaches 0 or a node has no
		// children.
		if (maxLevel > 0 && node.getChildren() != null) {
			for (TreeNode child : node.getChildren()) {
				this.getTreeNodeListByText(child, treeNodes, text, maxLevel - 1, paths, temp);
			}
		}
	}
    
    /**
     * Writes the root catalog directly with number and longnumber "root", parent 0, status "C" and
     * enable 1. Creator, modifier and both times are set to the current user and now.
     */
    private static void setDefaultRootNode(String modelid,Long rootid) {
    	DynamicObject catalogTree = BusinessDataServiceHelper.newDynamicObject("bcm_datasourcecatalog");
    	catalogTree.set("id", rootid);
    	catalogTree.set("number", "root");
    	catalogTree.set("model", ConvertUtil.convertStrToLong(modelid));
    	catalogTree.set("name", ResManager.loadKDString("数据源分类", "DataSourceListPlugin_0", "fi-bcm-formplugin"));
    	catalogTree.set("parent", 0);
    	catalogTree.set("longnumber", "root");
    	catalogTree.set("status", "C");
    	catalogTree.set("enable", 1);
    	catalogTree.set("modifier", RequestContext.get().getUserId());
    	catalogTree.set("creator", RequestContext.get().getUserId());
        catalogTree.set("modifytime", TimeServiceHelper.now());
        catalogTree.set("createtime", TimeServiceHelper.now());
		BusinessDataWriter.save(catalogTree.getDynamicObjectType(), new DynamicObject[] {catalogTree});
	}
    
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
    	 super.closedCallBack(evt);
		 final String actionId = evt.getActionId();
    	 // The action id is the one given to the CloseCallBack. The catalog form id set in
    	 // newTemplateCatalog leads to closeAddCatalog.
    	 switch(actionId) {
    	 	case "bcm_isdatasource": 
    	 		refreshBillList();
    	 		break;
    	 	case "bcm_datasourcecatalog":
    	 		closeAddCatalog(evt);
    	 		break;
    	 }
 	}
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    	super.propertyChanged(e);
    	String key = e.getProperty().getName();
        // Ticking the checkbox changes getFilter's output, so only a list refresh is needed.
        switch (key) {
        	case ctl_checkbox_tree:
        		refreshBillList();
        		break;
        	case ctl_model:
        		propertyChangedModel();
        		break;
        	case "iscscheme":
        		gotoAddPage();
        		break;
        }
    }
    
    /**
     * Returns early when the field is empty. That also happens when openDataSource clears
     * iscscheme, since clearing fires this change again.
     */
    private void gotoAddPage() {
		DynamicObject iscscheme = this.getModel().getDataEntity().getDynamicObject("iscscheme");
		if (iscscheme == null) {
			return;
		}
		// Looks for an existing data source of the same model that uses the same integration
		// scheme. If one exists, the scheme id is cached for the goToPage confirmation.
		QFilter modelQf = new QFilter("model", "=", getModelId());
		QFilter iscschemaQf = new QFilter("iscschema", "=", iscscheme.getLong("id"));
		boolean isExist = QueryServiceHelper.exists("bcm_isdatasource", new QFilter[] { modelQf,iscschemaQf });
    	if (isExist) {
    		getPageCache().put("iscschemeId", iscscheme.getLong("id")+"");
    		getView().showConfirm(ResManager.loadKDString("数据源中已包含此集成对象，是否继续添加？", "DataSourceListPlugin_3", "fi-bcm-formplugin"),
    				MessageBoxOptions.OKCancel, new ConfirmCallBackListener("goToPage", this));
    	} else {
    		openDataSource(iscscheme.getLong("id"));
    	}
	}
    
    /**
     * An empty F7 selection restores the model id last cached. Otherwise the choice is saved for
     * the user and modelChange reloads the tree and list.
     */
    public void propertyChangedModel() {
        String modelId = UserSelectUtil.getF7SelectId(this.getView(), ctl_model);
        if (modelId == null) {
        	this.getView().getModel().setValue(ctl_model, getPageCache().get("KEY_MODEL_ID"));
        }else {
            // 记录用户操作的模型
        	UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
        	// 处理模型变化
        	modelChange(modelId);
        }
        		
    }
    
    /**
     * Opens a new data source as a top-level record (parentId 0) under the focused catalog, in a
     * new main tab.
     */
    private void openDataSource(long id) {
		BaseShowParameter bs = new BaseShowParameter();
		bs.setFormId("bcm_isdatasource");
		bs.setCustomParam("iscschemeId", id);
		bs.setCustomParam("parentId", 0L);
		bs.setCustomParam("modelId", getModelId());
		bs.setCustomParam("catelogId", getPageCache().get(focus_node_id));
		bs.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		bs.setStatus(OperationStatus.ADDNEW);
		// Clearing the field means picking the same scheme again still fires a property change.
		this.getModel().setValue("iscscheme", null);
		this.getView().showForm(bs);
	}
    
    /**
     * Caches the model id and replaces the list's filter parameter with a model-only filter;
     * getFilter adds the catalog conditions at query time. Long.parseLong expects a numeric id.
     */
    private void modelChange(String modelid) {
    	log.info("DataSourceListPlugin__ modelChange,model:"+modelid);
    	getPageCache().put("KEY_MODEL_ID", modelid);
		FilterParameter fp = new FilterParameter();
		QFilter filter = new QFilter("model", "=", Long.parseLong(modelid));
		fp.setFilter(filter);
		BillList billList = (BillList) getControl(ctl_billlistap);
		billList.setMulti(false);
		billList.setFilterParameter(fp);
    	refreshTree();
    	refreshBillList();
    }
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
    	super.confirmCallBack(mbce);
    	final String callBackId = mbce.getCallBackId();
    	 switch(callBackId) {
    	 	case deletescheme_confirm: 
    	 		if(MessageBoxResult.Yes.equals(mbce.getResult()))
     	 			deleteConfirm();
     	 		break;
    	 	case deletecatalog_confirm:
    	 		if (MessageBoxResult.Yes.equals(mbce.getResult())) {
    	 			String catalogStr = deletecatalog();
    	 			writeMultiLangLog(new OpNameMultiLangEnumBridge("删除", "RptAdjustdListPlugin_53", "fi-bcm-formplugin", "Delete"),
    					new OPDescMultiLangEnumBridge("%s删除成功。", "ISSchemeListPlugin_56", "fi-bcm-formplugin", new String[] {catalogStr}));
    	 		}
    	 		break;
    	 	case "goToPage":
    	 		if(MessageBoxResult.Yes.equals(mbce.getResult())) {
	    	 		String iscschemeId = getPageCache().get("iscschemeId");
	    	 		openDataSource(Long.parseLong(iscschemeId));
    	 		} else {
    	 			this.getModel().setValue("iscscheme", null);
    	 		}
    	 }
	}
    
    /**
     * Throws on the first enabled record, aborting the whole delete before any transaction starts,
     * even when other selected rows are disabled.
     */
    private void checkDeleteStatus(Object[] ids) {
    	QFilter filter = new QFilter("id", "in", ids);
    	DynamicObject[] load = BusinessDataServiceHelper.load("bcm_isdatasource", "id,enable", new QFilter[] {filter});
    	DynamicObject dynamicObject = null;
    	int status = 0;
    	for (int i = 0;i < load.length;i++) {
    		dynamicObject = load[i];
    		status = dynamicObject.getInt("enable");
    		// 1：已启用
    		if (1 == status) {
    			throw new KDBizException(ResManager.loadKDString("当前数据源已启用，不可执行该操作。", "DataSourceListPlugin_12", "fi-bcm-formplugin"));
    		}
    	}
    }
    
    /**
     * Converts the selected primary keys to Long and checks them before deleting. The delete runs
     * in doDelete; on success one success log entry is written per row. On failure, fail entries
     * are written, the outer transaction is marked for rollback and the error is rethrown as a
     * business exception.
     */
    public void deleteConfirm() {
    	BillList billList = (BillList) getView().getControl(ctl_billlistap);
		ListSelectedRowCollection rows = billList.getSelectedRows();
		Object[] ids = rows.getPrimaryKeyValues();
		checkDeleteStatus(ids);
		List<Long> idlist=new ArrayList<>(10);
    	for(Object id:ids) {
    		idlist.add(Long.valueOf(id.toString()));
    	}
    	
    	try (TXHandle tx = TX.required()) {
    		try {
    			doDelete(idlist);
				writeOperationLog(rows, getOperationStstusSuccess());
			} catch(Exception e) {
				writeOperationLog(rows, getOperationStstusFail());
				tx.markRollback();
				throw new KDBizException(e.toString());
			}
    	}
			
		refreshBillList();
		getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ISSchemeListPlugin_35", "fi-bcm-formplugin"));
	}
	
	private void doDelete(List<Long> idlist) {
		// requiresNew gives this delete its own transaction, apart from the one opened in
		// deleteConfirm.
		try(TXHandle tx = TX.requiresNew()) {
			try {
				QFilter filter = new QFilter("id", "in", idlist);
				DeleteServiceHelper.delete("bcm_isdatasource", new QFilter[] {filter});
			} catch (Exception e) {
	            tx.markRollback();
	            throw new KDBizException(e.toString());
			}
		}
	}
	
	/**
	 * Writes one log entry per selected row, using the delete operation name with the row's number
	 * and name.
	 */
	private void writeOperationLog(ListSelectedRowCollection rows, String status){
		for(int i=0; i<rows.size(); i++){
			writeOperationLog(getOperationDel(), rows.get(i).getNumber(), rows.get(i).getName(), status);
		}
	}
	
	public static String getOperationStstusSuccess() {
		return ResManager.loadKDString("成功", "ISSchemeListPlugin_6", "fi-bcm-formplugin");
	}
	
	public static String getOperationStstusFail() {
		return ResManager.loadKDString("失败", "ISSchemeListPlugin_7", "fi-bcm-formplugin");
	}
	
	public static String getOperationDel() {
		return ResManager.loadKDString("删除", "ISSchemeListPlugin_0", "fi-bcm-formplugin");
	}
	
	public void writeLog(String opName,String opDescriotion,String bizEntityNumber) {
	}
    
    /**
     * Works from the tree control's focused node, not from the cached focus id. The node and all
     * its descendants are deleted. Their names are read before the delete and returned joined with
     * no separator, for example "AB" for catalogs A and B.
     */
    public String deletecatalog() {
    	TreeView tree = this.getControl(ctl_schemecatalog);
        Map<String,Object> map = tree.getTreeState().getFocusNode();
    	Long nodeId=LongUtil.toLong(map.get("id"));
    	QFilter filter = new QFilter("id", "in", getTempIds(nodeId));
    	String catalogStr = getCatalogStr(filter);
    	try(TXHandle tx = TX.required()) {
    		try {
	    		BusinessDataWriter.delete("bcm_datasourcecatalog", new QFilter[] { filter });

				filter = new QFilter("catalog", "=", nodeId);
				DynamicObjectCollection dyn_ids = QueryServiceHelper.query("bcm_isdatasource", "id",
						new QFilter[] { filter });
				if (dyn_ids != null && dyn_ids.size() > 0) {
					List<Long> ids = new ArrayList<Long>(10);
					dyn_ids.forEach(dyn -> ids.add(dyn.getLong("id")));

				}
    		} catch (Exception e) {
				tx.markRollback();
				throw new KDBizException(e.toString());
    		}
    	}
		// Rebuilding the tree moves the focus back to the root through initTree.
		refreshTree();
		refreshBillList();
		getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ISSchemeListPlugin_35", "fi-bcm-formplugin"));
		
		return catalogStr;
    }
    
    /**
     * 获取节点自身及其所有下级节点的id列表
     */
    private List<Long> getTempIds(Long nodeId) {
    	List<Long> ids = new ArrayList<Long>(10);
    	QFilter filter = new QFilter("1", "=", 1);
        DynamicObjectCollection schemecatalogs = QueryServiceHelper.query("bcm_datasourcecatalog", "id,parent", new QFilter[] {filter});
        Map<Long,DynamicObject> idDys = schemecatalogs.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        schemecatalogs.forEach(e -> {
        	  if (isParent(e,nodeId,idDys)) {
        		  ids.add(e.getLong("id"));
        	  }
        });
        
        return ids;
    }
    
    /**
     * Walks upward through the parent links until it finds nodeId or meets a parent that is not in
     * the map, such as 0 above the root.
     */
    private boolean isParent(DynamicObject e,Long nodeId,Map<Long,DynamicObject> idDys) {
    	long id = 0;
    	while (e != null) {
    		id = e.getLong("id");
    		if (id == nodeId) {
    			return true;
    		}
    		e = idDys.get(e.getLong("parent"));
    	}
    	
    	return false;
    }
    
    /**
     * Names are appended in load order, with no separator.
     */
    private String getCatalogStr(QFilter filter) {
    	StringBuilder sb = new StringBuilder();
		DynamicObject[] load = BusinessDataServiceHelper.load("bcm_datasourcecatalog", "name", new QFilter[]{filter});
		for (DynamicObject dynamicObject : load) {
			sb.append(dynamicObject.getString("name"));
		}
		return sb.toString();
    }

    public void closeAddCatalog(ClosedCallBackEvent evt) {
       // The return data is read as a list of ids, and only the first one is used.
       JSONArray ids = evt.getReturnData()==null?null:new JSONArray((List<Object>)evt.getReturnData());
       if (ids != null && ids.size() > 0) {
            // The tree is rebuilt first; the loop below then replaces the focus that initTree set
            // to the root with the saved catalog.
            refreshTree();
            String nodeid = ids.get(0).toString();
            List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils.fromJsonString(getPageCache().get("treelist"), List.class);
            for (Map<String,String> m:treeList) {
            	if (nodeid.equals(m.get("id"))) {
            		TreeNode node=new TreeNode(m.get("parentid"), m.get("id"), m.get("name"));
            		((TreeView) this.getControl(ctl_schemecatalog)).focusNode(node);
            		getPageCache().put(focus_node_id, nodeid);
            	}
            }
            refreshBillList();
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ISSchemeListPlugin_49", "fi-bcm-formplugin"));
        }
    }

    /**
     * New catalogs are allowed only under the root, with the root passed as parent. Editing is
     * refused on the root, and any other node opens in edit mode by id. The model id is always
     * passed as a parameter.
     */
    public void newTemplateCatalog(Long nodeId,boolean isAddNew) {
    	 Map<String, Object> params = new HashMap<>(16);
    	 params.put("model", getModelIdNotNull());
         CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_datasourcecatalog");
         if(isAddNew){
        	 Long id=nodeId;
        	 if(!nodeId.toString().equals(getPageCache().get(ROOT_NODE_ID))){
        		 getView().showTipNotification(ResManager.loadKDString("只允许在根节点上新增分类。", "DataSourceListPlugin_2", "fi-bcm-formplugin"));
        		 return;
        	 }else{ 		 
                 params.put("parent", id);
                 showForm("bcm_datasourcecatalog", params, closeCallBack, ShowType.Modal, 0L);
      
        	 }
         }else{
        	 if(nodeId.toString().equals(getPageCache().get(ROOT_NODE_ID))){
        		 getView().showTipNotification(ResManager.loadKDString("根节点不能修改。", "ISSchemeListPlugin_29", "fi-bcm-formplugin"));
        		 return;
        	 }
        	 showForm("bcm_datasourcecatalog",params, closeCallBack, ShowType.Modal, nodeId);
         }
    }
    
    /**
     * True when any data source's catalog is the node or one of its descendants.
     */
    private boolean checkIsHasDataSource(Long nodeId) {
    	List<Long> ids = getTempIds(nodeId);
    	QFilter filter = new QFilter("catalog", "in", ids);
    	DynamicObject dyn_ids = QueryServiceHelper.queryOne("bcm_isdatasource", "id", new QFilter[] {filter});
    	return dyn_ids != null;
    }
    
    /**
     * Refuses to delete the root or a catalog subtree that holds data sources. Otherwise it asks
     * for confirmation, and confirmCallBack then runs deletecatalog.
     */
    public void delTemplateCatalog(Long nodeId) {
    	if(nodeId.toString().equals(getPageCache().get(ROOT_NODE_ID))){
       		 getView().showTipNotification(ResManager.loadKDString("根节点不能删除。", "ISSchemeListPlugin_26", "fi-bcm-formplugin"));
       		 return;
       	}
    	
    	if (checkIsHasDataSource(nodeId)) {
    		getView().showTipNotification(ResManager.loadKDString("当前分类下存在集成数据源，不可删除。", "DataSourceListPlugin_11", "fi-bcm-formplugin"));
            return;
    	}

        String msg = ResManager.loadKDString("是否确认删除该数据源分类？", "DataSourceListPlugin_1", "fi-bcm-formplugin");
        getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(deletecatalog_confirm, this));
    }
    
    /**
     * An id of 0 opens the form for adding; any other id opens that record in edit status. Empty
     * params and a null callback are left unset.
     */
    private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType,
            Long id) {
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        // 编辑时
        if (id != 0L) {
            param.setPkId(id);
            param.setStatus(OperationStatus.EDIT);
        }
        if (params.size() > 0)
        {
            param.setCustomParams(params);
        }
        if (closeCallBack != null)
        {
            param.setCloseCallBack(closeCallBack);
        }
        getView().showForm(param);
    }
    
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Cancels the default hyperlink action so the data source form opens here with the chosen
		// status.
		args.setCancel(true);
		BillListHyperLinkClickEvent evt = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
		ListSelectedRow currentRow = evt.getCurrentRow();
		// The cast assumes the list's primary key is a Long.
		Long selectRowId = (Long) currentRow.getPrimaryKeyValue();
    	BaseShowParameter bs = new BaseShowParameter();
    	bs.setFormId("bcm_isdatasource");
    	bs.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    	long modelId = getModelId();
    	// Model managers always get edit status. Other users get view status, with an OpStatus
    	// view parameter, when checkPermission returns 0.
    	if(!MemberPermHelper.isModelManager(modelId)){
			int is = BcmBasePluginUtil.checkPermission(getUserId(), modelId, AppMetadataCache.getAppInfo(getBizAppId()).getId(),
					"bcm_schemedatasource", "47156aff000000ac");
    		if(is == 0) {
    			bs.setCustomParam("OpStatus", "view");
    			bs.setStatus(OperationStatus.VIEW);
    		}else {
        		bs.setStatus(OperationStatus.EDIT);
    		}
    	}else {
    		bs.setStatus(OperationStatus.EDIT);
    	}
    	bs.setPkId(selectRowId);
    	this.getView().showForm(bs);
	}
	
	 @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        final String key = evt.getProperty().getName();
        switch (key) {
        	case "iscscheme":
	        	List<QFilter> qfList = new ArrayList<>();
	        	qfList.add(new QFilter("type", "in", new String[] { "ENTITY", "TABLE" }));
	        	evt.setCustomQFilters(qfList);
			    break;
	    }
   }
	 
	 
}
