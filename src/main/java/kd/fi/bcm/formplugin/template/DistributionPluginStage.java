/*
 * Lets a user assign report templates to stages within a model and scenario, and remove those
 * assignments. It shows a template catalog tree, a stage list and a list of existing assignments.
 * Checking tree nodes, picking a stage row or changing the scenario rebuilds the assignment list's
 * filter in setFilter. The page cache carries state between requests: the serialized tree under
 * "rootNode", the search result under "cache_search" and an initial template selection under
 * "selecttemplates". Assigning writes bcm_distributionstage rows inside one transaction and logs
 * one operation per template; removing deletes the selected rows after a confirm dialog.
 */
package kd.fi.bcm.formplugin.template;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.datatypeutil.DataTypeConvertUtil;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.ReportListUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 
 * 报表模板分配表单插件
 *
 */
public class DistributionPluginStage extends AbstractBaseFormPlugin  {
	
	/**
	 * Control key of the template catalog tree; its checked node ids mix catalog ids and template
	 * ids, and getSelectTemplateIds separates them.
	 */
	public static final String TEMCATALOGTREE = "temcatalogtree";
	
    /**
     * List of bcm_distributionstage assignment rows; deleteDistribution and the confirm callback
     * act on its selected rows.
     */
    private static final String BILL_LIST_AP = "billlistap";
	/**
	 * List of stages for the current model and scenario; the primary key of its first selected row
	 * is used as the stage id.
	 */
	private static final String STAGE_BILL = "billlistap1";
	/**
	 * Page-cache key for the serialized root TreeNode, written by setTempalteDate2View and read
	 * back by searchTemplate.
	 */
	private static final String ROOT_NODE = "rootNode";
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
	private static final String MODEL = "model";
	private static final String TEMPLATE = "template";

	/**
	 * Operation name passed to writeOperationLog when templates are assigned; the reverse
	 * operation below is used when assignments are removed.
	 */
	private static OpNameMultiLangEnumBridge getOperationSend() {
		return new OpNameMultiLangEnumBridge("分配", "DistributionPlugin_0", FI_BCM_FORMPLUGIN, "Allocate");
	}

	private static OpNameMultiLangEnumBridge getOperationBackSend() {
		return new OpNameMultiLangEnumBridge("反分配", "DistributionPlugin_20", FI_BCM_FORMPLUGIN, "Anti allocate");
	}
	
	private static String getOperationStstusSuccess() {
		return ResManager.loadKDString("成功", "DistributionPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]);
	}
	
	private static final String getOperationStstusFail() {
		return ResManager.loadKDString("失败", "DistributionPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]);
	}
	

	
	
	/**
	 * Sets up the scenario field as a single-member F7 of type LEAF, then wires every control
	 * listener this form needs.
	 */
	@Override
	public void initialize() {
		super.initialize();
		Map<String,SingleF7TypeEnum> map = new HashMap<>(16);
		map.put("scenario", SingleF7TypeEnum.LEAF);
		initSingleMemberF7(map);
		addListeners();
    }

	@Override
	public void registerListener(EventObject e) {
		
		super.registerListener(e);
	}
	
	
	/**
	 * The two lists are linked: a row click in the stage list refreshes the assignment list, so
	 * setFilter runs again and picks up the new stage selection.
	 */
	private void addListeners() {
		addClickListeners("deletedistribution","imageup","imagedown");
		addItemClickListeners("toolbarap");
		TreeView tree = this.getControl(TEMCATALOGTREE);
		tree.addTreeNodeCheckListener(this::templateTreeNodeCheck);
		BillList billList = this.getView().getControl(BILL_LIST_AP);
		billList.addSetFilterListener(this::setFilter);
		BillList stageBill = this.getView().getControl(STAGE_BILL);
        stageBill.addSetFilterListener(this::setFilter4Stage);
        // Sorts the stage list by the stage field.
        stageBill.setOrderBy("stage");
		stageBill.addListRowClickListener(new ListRowClickListener() {
            @Override
            public void listRowClick(ListRowClickEvent evt) {
                billList.refresh();
                billList.clearSelection();
            }
        });

		Search search = getControl("searchap");
		// Blank input produces a tip and no search; any other text is trimmed before
		// searchTemplate matches it.
		search.addEnterListener(new SearchEnterListener() {
			@Override
			public void search(SearchEnterEvent evt) {
				String text = evt.getText();
				if (StringUtils.isNotEmpty(text)) {
					searchTemplate(text.trim());
				} else
					getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
			}
		});
	}
	
	/**
	 * Drops any filters the framework supplied, so the stage list shows only stages of the current
	 * model and scenario.
	 */
	public void setFilter4Stage(SetFilterEvent evt) {

		List<QFilter> filters = evt.getQFilters();
		filters.clear();
		QFilter qFilter = getFilter4Stage();
		filters.add(qFilter);
	}

	/**
	 * When no scenario is chosen, getSceneId returns 0 and the filter matches only stages whose
	 * scenario id is 0.
	 */
	private QFilter getFilter4Stage() {
		QFilter qFilter = new QFilter(MODEL, QCP.equals, this.getModelId());
		long scenarioId = getSceneId();
		qFilter.and("scenario", QCP.equals, scenarioId);
		return qFilter;
	}

	/**
	 * Searches the cached tree rather than the live control, so nothing is found until
	 * setTempalteDate2View has cached a root node.
	 */
	private void searchTemplate(String search) {
		TreeView tree = this.getControl(TEMCATALOGTREE);

		String rootNodeCache = getPageCache().get(ROOT_NODE);
		if (rootNodeCache == null)
			return;

		TreeNode root = (TreeNode) ObjectSerialUtil.deSerializedBytes(rootNodeCache);

		List<TreeNode> hitNode = new ArrayList<>(16);
		// Collects matching nodes into hitNode, looking up to 999 levels deep.
		root.getTreeNodeListByText(hitNode, search, 999);

		SearchResult result = null;
		if (!hitNode.isEmpty()) {
			result = new SearchResult(hitNode);
			// Moves to the first hit, then checks it, focuses it and refreshes both lists so the
			// assignment list follows the new check.
			TreeNode next = result.next(1);
			tree.checkNode(next);
			tree.focusNode(next);
			refreshBillList();
		} else
			getView().showTipNotification(
					ResManager.loadKDString("未找到相关节点，请重新输入名称后搜索。", "DistributionPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));

		// A failed search stores null under this key, so a later up/down click shows the "search
		// first" tip instead of reusing an old result.
		getPageCache().put("cache_search", result == null ? null : ObjectSerialUtil.toByteSerialized(result));
	}
	

	/**
	 * On a field change, such as the scenario, the cached initial selection is dropped and the
	 * tree is rebuilt without pre-checking, so setFilter uses only the live tree state.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		long sceneId = getSceneId();
		this.getView().getPageCache().remove("selecttemplates");
		setTempalteDate2View(getModelId(),false,sceneId);
		refreshBillList();
	}
	
	
	/**
	 * Builds the first screen. When the model and scenario are both set, it fills the tree,
	 * pre-checks the templates named in the "rows" parameter and filters both lists. Otherwise
	 * both lists get a filter that matches nothing.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		// A scenario passed by the caller overrides the default before getSceneId reads it.
		Object sceneCus = this.getView().getFormShowParameter().getCustomParam("scenario");
		if(sceneCus != null) {
			this.getView().getModel().setValue("scenario", sceneCus);
		}
		long modelid = getModelId();
		// Stores the model id as a string under KEY_MODEL_ID.
		getPageCache().put("KEY_MODEL_ID", String.valueOf(modelid));
		long sceneId = getSceneId();
		if(modelid != 0 && sceneId != 0) {
			setTempalteDate2View(modelid, true, sceneId);
			FilterParameter fp4bill = new FilterParameter();
			TreeView tree = getControl(TEMCATALOGTREE);
			List<String> selectTemplates = tree.getTreeState().getCheckedNodeIds();
			if(CollectionUtils.isNotEmpty(selectTemplates)) {
				List<Long> selectTemplateRows = getSelectTemplateIds();
				if(CollectionUtils.isNotEmpty(selectTemplateRows)) {
					this.getView().getPageCache().put("selecttemplates",toByteSerialized(selectTemplateRows));
					// The template ids are also cached under "selecttemplates", so setFilter can
					// rebuild this filter after the tree's checked state is no longer at hand.
					QFilter qFilter = getTemplateFilter(sceneId, selectTemplateRows);
					fp4bill.setFilter(qFilter);
				}
			}else {
				// "1 != 1" is never true, so the assignment list starts empty when nothing is
				// pre-checked.
				fp4bill.setFilter(new QFilter("1", QCP.not_equals, 1));
			}
			
			BillList billList = getControl(BILL_LIST_AP);
			billList.setFilterParameter(fp4bill);
			BillList stageBill = getControl(STAGE_BILL);
			FilterParameter fp4Stage = new FilterParameter();
			fp4Stage.setFilter(getFilter4Stage());
			stageBill.setFilterParameter(fp4Stage);
		}else {
			// Missing model or scenario: both lists share one filter that matches no rows.
			BillList billList = getControl(BILL_LIST_AP);
			BillList stageBill = getControl(STAGE_BILL);
			FilterParameter fp = new FilterParameter();
			fp.setFilter(new QFilter("1", QCP.not_equals, 1));
			billList.setFilterParameter(fp);
			stageBill.setFilterParameter(fp);
		}
		
	}


	/**
	 * Assignment rows are matched by template number rather than id. Templates that share a number
	 * all match one assignment, and the stage's own scenario limits the rows to the current
	 * scenario.
	 */
	private QFilter getTemplateFilter(long sceneId, List<Long> selectTemplateRows) {
		DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", "number", new QFilter[] {
				new QFilter("id",QCP.in,selectTemplateRows)
		});
		
		// An empty id list yields an empty number list, and the "in" condition then matches
		// nothing.
		List<String> templateNums = templates.stream().map(t -> t.getString("number")).collect(Collectors.toList());
		
		QFilter qFilter = new QFilter(MODEL,QCP.equals,this.getModelId());
		qFilter.and("templateNum",QCP.in,templateNums);
		qFilter.and("stage.scenario", QCP.equals, sceneId);
		return qFilter;
	}
	
	
	/**
	 * Rebuilds the template tree from the templates visible in this model and scenario, caches it
	 * for searching and replaces the tree control's nodes. Any exception is logged and reported as
	 * a failure tip, so the tree may stay empty or only partly filled.
	 */
	private void setTempalteDate2View(long modelid, boolean needCheckNode,long sceneId) {
		try {
			DynamicObjectCollection templates = getTemplateColls(modelid,sceneId);
			// Catalog maps give the folder nodes and the templates become leaves under them; "0"
			// is passed as the root parent id.
			TreeNode rootview = ReportListUtil.getTemplateTree(genCatalogMaps4tree(), templates, new ArrayList<>(), "0", new TreeNode());
			// The cache is written before the control is touched, so search works on the same
			// structure that is shown.
			getPageCache().put(ROOT_NODE, ObjectSerialUtil.toByteSerialized(rootview));
			TreeView tree = getControl(TEMCATALOGTREE);
			// Old nodes are deleted and released before the new root is added, so a scenario
			// change does not leave stale templates behind.
			tree.deleteAllNodes();
			tree.release();
			// Expands every node before it is added, so the whole hierarchy is shown open.
			BCMTreeUtils.spreadAllNode(rootview);
			tree.addNode(rootview);
			if (needCheckNode) {
				List<TreeNode> selectNodes = new ArrayList<>(16);
				// "rows" is a list of template numbers passed by the caller. Each visible template
				// whose number appears in it has its node looked up by id, at most 20 levels deep,
				// and checked.
				List<String> rows = (List<String>) this.getView().getFormShowParameter().getCustomParam("rows");

				if(CollectionUtils.isNotEmpty(rows)){
					for (DynamicObject template : templates) {
						if (rows.contains(template.getString("number"))) {
							TreeNode node = rootview.getTreeNode(template.getString("id"), 20);
							selectNodes.add(node);
						}
					}
				}
				if (!selectNodes.isEmpty())
					tree.checkNodes(selectNodes);
			}
			
			this.getView().updateView(TEMCATALOGTREE);
		} catch (Exception e) {
			log.error(e);
			getView().showErrorNotification(getOperationStstusFail());
		}

	}

	/**
	 * Returns the templates that appear in the tree for a model and scenario, keeping only the
	 * first template of each group. Both ids must be non-zero, or the result is empty.
	 */
	private DynamicObjectCollection getTemplateColls(long modelid, long sceneId) {
		DynamicObjectCollection result = new DynamicObjectCollection();
		
		// 没有模型或情景不查模板
		if (modelid == 0 || sceneId == 0)
			return result;
		
		// 模型和报表类型
		QFilter filter = new QFilter(MODEL, QCP.equals, modelid);
		// Only common template types are listed. Ordering by sequence, number and version decides
		// which template of a group comes first.
		filter.and(new QFilter("templatetype", QCP.in ,TemplateTypeEnum.getCommonTemplateType()));
		String selectFields = "id,name,templatecatalog,number,group";
		// The sort order matters for the group pass below, which keeps whichever row it meets
		// first.
		DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", selectFields,
				filter.toArray(), "sequence,number asc,versionnumber asc");
		// 分配过的模板范围
		QFilter filterStage = new QFilter(MODEL, QCP.equals, modelid);
		filterStage.and("stage.scenario", QCP.equals, sceneId);
		DynamicObjectCollection stages = QueryServiceHelper.query("bcm_distributionstage", "templatenum",
				filterStage.toArray());
		// Template numbers that already have a stage in this scenario stay visible even when the
		// template is outside the scenario's range.
		Set<String> stageTemplateNums = stages.stream().map(e -> e.getString("templatenum")).collect(Collectors.toSet());

		// 过滤出模板仍在分配范围内的
		DynamicObjectCollection collect = templates.stream().filter(
				t -> stageTemplateNums.contains(t.getString("number")) || TemplateRangeService.isInnerRange("bcm_scenemembertree",
						TemplateUtil.getTemplateModel(t.getLong("id")), sceneId))
				.collect(Collectors.toCollection(DynamicObjectCollection::new));
		// One template per group: if a group has versions 1 and 2 with the same sequence and
		// number, version 1 comes first in the sort and is kept; version 2 is skipped because add
		// returns false for the repeated group id.
		Set<Long> groupIds = Sets.newHashSet();
		collect.forEach(c-> {
			Long groupId = c.getLong("group");
			if (groupIds.add(groupId)) {
				result.add(c);
			}
		});
		return result;
	}
	
	/**
	 * Converts the model's catalogs into id/name/parentid maps for the tree builder.
	 */
	private List<Map<String, String>> genCatalogMaps4tree() {
		DynamicObjectCollection catalogs = getTemplatecatalogList();

		List<Map<String, String>> result = new ArrayList<>(16);
		for (DynamicObject catalog : catalogs) {
			// A catalog whose parent is "0" and whose longnumber is null or empty is left out of
			// the tree.
			if ("0".equals(catalog.getString("parent")) && (catalog.getString("longnumber") == null || catalog.getString("longnumber").isEmpty()))
				continue;
			Map<String, String> map = new HashMap<>();
			map.put("id", catalog.getString("id"));
			map.put("name", catalog.getString("name"));
			map.put("parentid", catalog.getString("parent"));
			result.add(map);
		}
		return result;
	}
	
	/**
	 * Queries the model's catalogs, further limited by the catalog-type filter and sorted by
	 * longnumber. getSelectTemplateIds uses the same query to tell catalog ids from template ids.
	 */
	private DynamicObjectCollection getTemplatecatalogList() {
		QFilter filter = new QFilter(MODEL, QCP.equals, this.getModelId());
		QFilter[] filters = new QFilter[] { filter, TemplateCatalogTypeEnum.getTemplateCalcogFilter() };
		String selectFields = "id,parent,name,longnumber,number";
		String orderBys = "longnumber";
		return QueryServiceHelper.query("bcm_templatecatalog", selectFields, filters, orderBys);
	}
	
	
	/**
	 * A manual check or uncheck replaces the initial selection. The cached list is removed first,
	 * so setFilter reads only the live tree before the assignment list refreshes.
	 */
	public void templateTreeNodeCheck(TreeNodeCheckEvent evt) {
		this.getView().getPageCache().remove("selecttemplates");
		BillList billlist = getControl(BILL_LIST_AP);
		billlist.refresh();;
		billlist.clearSelection();
	}
	

	/**
	 * The stage list refreshes first, then the assignment list, whose filter reads the stage
	 * list's selection; both selections are cleared.
	 */
	private void refreshBillList() {
		BillList billlist = this.getControl(BILL_LIST_AP);
		BillList stageBill = this.getControl(STAGE_BILL);
		stageBill.refresh();
		stageBill.clearSelection();

		billlist.refresh();
		billlist.clearSelection();
	}
	
	/**
	 * Returns 0 when the scenario field is empty or is not a DynamicObject; callers treat 0 as "no
	 * scenario".
	 */
	private long getSceneId() {
		Object scenario = this.getValue("scenario");
		long scenarioId = 0;
		if(scenario instanceof DynamicObject) {
			scenarioId = ((DynamicObject) scenario).getLong("id");
		}
		return scenarioId;
	}

	/**
	 * Filter for the assignment list. It is rebuilt from the checked templates (or the cached
	 * initial list) and the selected stage, and both conditions are added when both exist. With
	 * neither present the list shows nothing, so it never lists every assignment.
	 */
	public void setFilter(SetFilterEvent evt) {
		List<QFilter> filters = evt.getQFilters();
		filters.clear();
		TreeView tree = getControl(TEMCATALOGTREE);
		List<String> selectTemplates = tree.getTreeState().getCheckedNodeIds();
		BillList stageBill = getControl(STAGE_BILL);
		ListSelectedRowCollection selectedStageRows = stageBill.getSelectedRows();
		String selecttemplates = this.getPageCache().get("selecttemplates");
		// The cached string counts as a source only until a tree check or field change removes it.
		if(CollectionUtils.isNotEmpty(selectedStageRows) || CollectionUtils.isNotEmpty(selectTemplates) || StringUtils.isNotEmpty(selecttemplates)) {
			long sceneId = getSceneId();
		
			List<Long> selectTemplateRows = getSelectTemplateIds();
			// Live checks win. The cached ids are used only when no template leaf is checked, as
			// right after afterCreateNewData.
			if(CollectionUtils.isEmpty(selectTemplateRows) && StringUtils.isNotEmpty(selecttemplates)) {
				selectTemplateRows = (List<Long>) deSerializedBytes(selecttemplates);
				
			}
			if(CollectionUtils.isNotEmpty(selectTemplateRows)) {
				QFilter qFilter = getTemplateFilter(sceneId,selectTemplateRows);
				filters.add(qFilter);
			}
			// Only the first selected stage row is used.
			if(CollectionUtils.isNotEmpty(selectedStageRows)) {
				QFilter qFilter = new QFilter("stage",QCP.equals,selectedStageRows.get(0).getPrimaryKeyValue());
				filters.add(qFilter);
			}
			
			// Checking only catalog folders with no stage selected leaves both lists empty, and
			// this false condition blanks the list.
			if(CollectionUtils.isEmpty(selectedStageRows) && CollectionUtils.isEmpty(selectTemplateRows)) {
				QFilter qFilter = new QFilter("1", QCP.not_equals, 1);
				filters.add(qFilter);
			}	
		}else {
			QFilter qFilter = new QFilter("1", QCP.not_equals, 1);
			filters.add(qFilter);
		}

	}
	
	
	/**
	 * Checked tree ids minus every catalog id of the model, converted to Long. Example: checked
	 * {"c1","t7"}, where "c1" is a catalog, gives [7]. Nothing checked gives an empty list, never
	 * null.
	 */
	private List<Long> getSelectTemplateIds() {
		TreeView tree = getControl(TEMCATALOGTREE);
		List<String> selectIds = tree.getTreeState().getCheckedNodeIds();
		if (CollectionUtils.isNotEmpty(selectIds)) {
			DynamicObjectCollection catalogs = getTemplatecatalogList();
			List<String> catalogIds = new ArrayList<>(16);
			for (DynamicObject catalog : catalogs) {
				catalogIds.add(catalog.getString("id"));
			}
			// Catalog and template nodes share the tree, so folders must be removed here or their
			// ids would be read as template ids.
			selectIds.removeAll(catalogIds);
		}
		List<Long> result = new ArrayList<>(16);
		if (CollectionUtils.isNotEmpty(selectIds))
			result.addAll(DataTypeConvertUtil.convert(selectIds));
		return result;
	}


	/**
	 * Only the "btn_distribute" toolbar item is handled; other items get just the base behaviour.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {

		case "btn_distribute":
			distributeMember();
			break;
		}

	}
	
	/**
	 * Assigns every checked template to the first selected stage. Both must be chosen, or a tip is
	 * shown and nothing is written.
	 */
	private void distributeMember() {
		List<Long> templateIds = getSelectTemplateIds();
		BillList stageBill = getControl(STAGE_BILL);
		ListSelectedRowCollection selectedStageRows = stageBill.getSelectedRows();
 		if(templateIds.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("请选择要分配的模板。", "DistributionPlugin_10", FI_BCM_FORMPLUGIN, new Object[0]));
			return;
		}
		
		if(CollectionUtils.isEmpty(selectedStageRows)) {
			getView().showTipNotification(ResManager.loadKDString("请选择要分配的阶段。", "DistributionPlugin_29", FI_BCM_FORMPLUGIN, new Object[0]));
			return;
		}
		
		long modelId = getModelId();

		// 查询选中的模板
		QFilter qcf = new QFilter("id", QCP.in, templateIds);
		DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity",
				"name,number,id", new QFilter[] { qcf });


		// Deleting, saving and looking up the stage name run in one required transaction; any
		// Throwable marks it for rollback and is rethrown.
		try (TXHandle tx = TX.required()) {
			try {
				// The stage row's primary key is the stage id stored on each new assignment and
				// used for the stage-name lookup.
				Object stageId = selectedStageRows.get(0).getPrimaryKeyValue();
				// 先删除这些模板在当前情景下已有的分配
				List<String> templateNums = templates.stream().map(t -> t.getString("number")).collect(Collectors.toList());
				QFilter qFilter = new QFilter(MODEL, QCP.equals, modelId);
				qFilter.and("templatenum", QCP.in, templateNums);
				qFilter.and("stage.scenario", QCP.equals, getSceneId());

				// Existing assignments of these template numbers in the current scenario are
				// removed first, so each number ends up with only the newly chosen stage here;
				// assigning again moves a template rather than adding a second stage.
				BusinessDataWriter.delete("bcm_distributionstage", qFilter.toArray());
				// 组装要成功分配的对象
				List<DynamicObject> saveDatas = new ArrayList<>(16);
				for (DynamicObject template : templates) {
					DynamicObject distribute = BusinessDataServiceHelper
							.newDynamicObject("bcm_distributionstage");
					distribute.set("model", modelId);
					distribute.set(TEMPLATE, template.getLong("id"));
					distribute.set("stage", stageId);
					distribute.set("templatenum", template.getString("number"));
					distribute.set("modifier", getUserId());
					distribute.set("modifytime", TimeServiceHelper.now());
					distribute.set("creator", getUserId());
					distribute.set("createtime", TimeServiceHelper.now());
					saveDatas.add(distribute);
				}
				// saveDatas has one record per queried template; the type of the first record is
				// used for the whole batch.
				if (!saveDatas.isEmpty())
					BusinessDataWriter.save(saveDatas.get(0).getDataEntityType(), saveDatas.toArray());
				// The stage name for the log comes from bcm_datalockscene by the stage id; if no
				// row is found, an empty name is logged.
				QFilter stageFilter = new QFilter("id", QCP.equals, stageId);
				DynamicObject strageDy = QueryServiceHelper.queryOne("bcm_datalockscene", "stage,name",
						stageFilter.toArray());
				String strageName = strageDy != null ? strageDy.getString("name") : "";			
				
				// Writes one success log entry per template number, all with the same stage name.
				for (int i = 0; i < templates.size(); i++) {
					writeOperationLog(getOperationSend(), templates.get(i).getString("number"),
							strageName, getOperationStstusSuccess());
				}
				getView().showSuccessNotification(ResManager.loadKDString("分配成功。", "DistributionPlugin_14", FI_BCM_FORMPLUGIN, new Object[0]));
				BillList billlist = getControl(BILL_LIST_AP);
				billlist.refresh();
				billlist.clearSelection();
			} catch (Throwable e) {
				// Rolls back the delete and save together, so a failure leaves the earlier
				// assignments as they were.
				tx.markRollback();
				throw e;
			}
		}
			
		

	}
	
	private long getStageSelectIds() {
		BillList stageBill = getControl(STAGE_BILL);
		ListSelectedRowCollection selectedRows = stageBill.getSelectedRows();
		long selectId = 0;
		if (CollectionUtils.isNotEmpty(selectedRows)) {
			selectId = (long) selectedRows.get(0).getPrimaryKeyValue();
		}
		return selectId;
	}
	
	/**
	 * Handles the image and button clicks registered in addListeners.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		// Keys are lower-cased with the English locale, so the case labels match whatever case the
		// control key has.
		switch (c.getKey().toLowerCase(Locale.ENGLISH)) {
		case "deletedistribution":
			// Removing assignments requires the same permission as the assign button on
			// bcm_template_stage.
			checkPerm("btn_distribute", "bcm_template_stage");
			deleteDistribution();
			break;

		case "imageup":
			searchNext(-1);
			break;
		case "imagedown":
			searchNext(1);
			break;
		}
	}
	
	/**
	 * Steps through the cached search hits: -1 moves back, 1 moves forward. A null from next means
	 * the end in that direction, and the tip names the first or last entry to match.
	 */
	private void searchNext(int i) {
		IPageCache pageCache = getPageCache();
		String searchResultCache = pageCache.get("cache_search");
		if (searchResultCache != null) {
			// The result is deserialized from the cache on every click, so it must be stored again
			// below for the move to last until the next click.
			SearchResult result = (SearchResult) ObjectSerialUtil.deSerializedBytes(searchResultCache);
			TreeNode next = result.next(i);
			TreeView tree = getControl(TEMCATALOGTREE);
			if (next == null) {
				if (i > 0) {
					getView().showTipNotification(
							ResManager.loadKDString("当前选中的是最后一条内容。", "DistributionPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
				} else {
					getView().showTipNotification(
							ResManager.loadKDString("当前选中的是第一条内容。", "DistributionPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]));
				}
			} else {
				tree.checkNode(next);
				tree.treeNodeClick(next.getParentid(), next.getId());
				// The cache is written only after a successful move; at either end the stored
				// result stays as it was.
				pageCache.put("cache_search", ObjectSerialUtil.toByteSerialized(result));
			}
		} else {
			getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "DistributionPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]));
		}

	}
	
	/**
	 * Asks for confirmation only. The delete happens in confirmCallBack under the "delete_comfirm"
	 * id, once the user answers Yes.
	 */
	private void deleteDistribution() {
		BillList billlist = getControl(BILL_LIST_AP);
		ListSelectedRowCollection list = billlist.getSelectedRows();
		if(list.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("请选择要反分配记录的数据行。", "DistributionPlugin_8", FI_BCM_FORMPLUGIN, new Object[0]));
			return;
		}
		getView().showConfirm(ResManager.loadKDString("请确认是否反分配。", "DistributionPlugin_9", FI_BCM_FORMPLUGIN, new Object[0]), MessageBoxOptions.OKCancel,
				new ConfirmCallBackListener("delete_comfirm", this));
	}
	
	
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId(); 
        switch (callBackId) {
            case "delete_comfirm":
                // Any answer but Yes leaves the data and the list as they are.
                if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                	BillList billlistap = getControl(BILL_LIST_AP);
                	ListSelectedRowCollection selectedStageRows = billlistap.getSelectedRows();
					if (CollectionUtils.isNotEmpty(selectedStageRows)) {
						// Selected rows of the assignment list give the bcm_distributionstage ids
						// to delete.
						List<Object> selectIds = selectedStageRows.stream()
						        .map((r)->r.getPrimaryKeyValue())
						        .collect(Collectors.toList());
						QFilter qFilter = new QFilter("id",QCP.in,selectIds);
						// Template number and stage name are read before the delete, because once
						// the rows are gone they can no longer be queried for the log.
						DynamicObjectCollection selectStageTemplate = QueryServiceHelper.query("bcm_distributionstage", "templatenum, stage.name",qFilter.toArray());
						BusinessDataWriter.delete("bcm_distributionstage",qFilter.toArray());
						
						// Logs one removal per deleted row, with that row's template number and
						// stage name.
						for (int i = 0; i < selectStageTemplate.size(); i++) {
 							writeOperationLog(getOperationBackSend(), selectStageTemplate.get(i).getString("templateNum"),
 									selectStageTemplate.get(i).getString("stage.name"), getOperationStstusSuccess());
 						}
					}
					// The list refreshes and the completion tip shows even when no row was
					// selected at confirm time.
					BillList billlist = getControl(BILL_LIST_AP);
					billlist.refresh();
					billlist.clearSelection();
					getView().showSuccessNotification(ResManager.loadKDString("反分配完成。", "DistributionPlugin_19", FI_BCM_FORMPLUGIN, new Object[0]));
                }
               
                break;
            default:
                break;
        }
	}


}
