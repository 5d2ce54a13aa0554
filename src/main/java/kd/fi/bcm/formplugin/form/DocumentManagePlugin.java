/*
 * Drives the document-management list page, which shows a folder tree on the left and a list on
 * the right. Folders come from bcm_docmodel; the list reads a temporary table, bcm_documentlist.
 * Each navigation deletes this page's rows (tagged with gainGroupId), reloads the visible
 * bcm_docmodel items, filters them by page dimensions and member permissions, writes them back as
 * list rows, and refreshes the list, whose setFilter adds the model and group conditions. Report
 * attachments from bcm_chknoteinfo and bcm_chkattachment are merged in under the fixed
 * report-compilation folder. The page cache holds the focused folder id and the entity selection
 * that every rebuild reads. Toolbar and button actions open modal forms whose results return
 * through closedCallBack or confirmCallBack.
 */
package kd.fi.bcm.formplugin.form;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.UserUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.util.DocumentUtils;
import kd.fi.bcm.formplugin.util.FormShowParameterUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 文档管理插件
 *
 */
public class DocumentManagePlugin extends AbstractBaseListPlugin implements TreeNodeClickListener {

	/**
	 * Key of the model field, and also the name of the model column filtered on in bcm_docmodel,
	 * bcm_documentlist and the entity member tree.
	 */
	private static final String model = "model";
	private static final String DOC_TREE = "doc_tree";
	/**
	 * Page-cache key holding the id of the focused tree folder as a string; "0" is the synthetic
	 * root node built in initLeftTree, not a bcm_docmodel row.
	 */
	private static final String FOCUS_NODE_ID = "focusnodeid";
	/**
	 * Parameter names passed to the upload and folder-edit forms: the focused folder id and
	 * "addnew" or "edit".
	 */
	private static final String ACTION_NAME = "actionname";
	private static final String CATALOG_ID = "catalogid";
	private static final String ENTRYENTITY = "entryentity";
	/**
	 * Permission item passed to BcmBasePluginUtil.checkPermission; a result of 0 hides the
	 * report-compilation folder from non-admin users in the tree and in the list queries.
	 */
	private static final String AUTH_REPORT = "2QAFPU2JQCQR";
	/**
	 * Field keys of the page's scenario, year and period F7s; they are limited to leaf members,
	 * and propertyChanged uses them to recognise a dimension change.
	 */
	private static final Set<String> DIM_KEY = Sets.newHashSet("scenario", "year", "period");
	/**
	 * Type codes stored in the type column of both bcm_docmodel and bcm_documentlist; they are
	 * compared as strings and, when saving folders, as the single char FOLDER.charAt(0).
	 */
	private static final String FILE = "0";
	private static final String FOLDER = "1";
	private static final String HYPERLINK = "2";
	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DocumentManagePlugin.class);
	/**
	 * Dimension numbers whose complete member number-to-id maps getDim2MemNum2Id loads; the entity
	 * dimension is left out here and mapped only for the numbers the rows actually contain.
	 */
	private static final Set<String> DIMS = Sets.newHashSet(DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber());

	private static final String BILLLISTAP = "billlistap";

	/**
	 * Temp-file cache for zipped downloads, obtained lazily on the first multi-file download and
	 * then reused by this plugin instance.
	 */
	TempFileCache cache;

	@Override
	public void initialize() {
		super.initialize();
		String focusNodeId = getPageCache().get(FOCUS_NODE_ID);
		if (StringUtil.isEmptyString(focusNodeId) || "0".equals(focusNodeId)) {
			disableBtn(false, "btn_edit", "btn_delete", "btn_up", "btn_down");
		}

		// 场景、年、期间的成员F7只能选择明细成员
		Map<String, SingleF7TypeEnum> map = new HashMap<>();
		// asMapF7toType puts LEAF into the map for each of the three keys, so initSingleMemberF7
		// lets those F7s pick leaf members only.
		asMapF7toType(new ArrayList<>(DIM_KEY), SingleF7TypeEnum.LEAF, map);
		initSingleMemberF7(map);
		// 控制过滤容器可操作的字段
		FilterContainer filtercontainerap = this.getControl("filtercontainerap");
		// Binds the filter container to the temporary list entity, so its filter fields come from
		// bcm_documentlist columns rather than bcm_docmodel.
		filtercontainerap.setBillFormId("bcm_documentlist");

		BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
		// Registers setFilter so every list load, including refreshBillList(null), receives the
		// model and group-id conditions.
		billList.addSetFilterListener(this::setFilter);
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// The FilterParameter serves only as a fresh QFilter list; its conditions are copied into
		// the event's own list.
		FilterParameter fp = new FilterParameter();
		List<QFilter> qFilters = fp.getQFilters();
		qFilters.add(new QFilter(model, QCP.equals, getModelId()));
		qFilters.add(new QFilter("groupid",QCP.equals, gainGroupId()) );
		e.getQFilters().addAll(qFilters);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The "entitys" key is listened to as a click so that pressing the field opens the custom
		// multi-member picker handled in click.
		this.addClickListeners("btn_add", "btn_edit", "btn_delete", "btn_up", "btn_down", "entitys");
		TreeView tview = (TreeView) this.getControl(DOC_TREE);
		tview.addTreeNodeClickListener(this);
		FilterContainer filtercontainerap = this.getControl("filtercontainerap");
		// f7SelectFilter limits each filter-container F7 to the current model; searching goes
		// through doRefreshBillList instead of the default search.
		filtercontainerap.addBeforeF7SelectListener(this::f7SelectFilter);
		filtercontainerap.addSearchClickListener(this::doRefreshBillList);
		this.<BasedataEdit>getControl(model).addBeforeF7SelectListener(evt->evt.getCustomQFilters());

		BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
		// Clicking the parent column of a list row jumps to the folder that contains it; clicking
		// any other hyperlink column opens, downloads or navigates through doOpen.
		billList.addHyperClickListener(event -> {
			String fieldName = event.getFieldName();
			if ("parent".equals(fieldName) || "parent_name".equals(fieldName)) {
				toFolder(billList);
			} else {
				doOpen();
			}
		});
	}

	/**
	 * Reads the parent column of the first selected list row and makes it the focused folder. The
	 * tree is rebuilt, and focusOnNode reloads the buttons and the list through showBtn. A row
	 * that has already vanished from the temporary table is ignored.
	 */
	private void toFolder(BillList billList) {
		// The primary key of a list row is the bcm_documentlist id, not the docid of the
		// bcm_docmodel record, so the parent is read from the temporary table.
		long pkid = (long) billList.getSelectedRows().get(0).getPrimaryKeyValue();
		DynamicObject doc = QueryServiceHelper.queryOne("bcm_documentlist", "parent",
				new QFilter[] { new QFilter("id", "=", pkid) });
		if (doc == null) {
			return;
		}
		long id = doc.getLong("parent");
		getPageCache().put(FOCUS_NODE_ID, String.valueOf(id));
		initLeftTree();
		focusOnNode(String.valueOf(id));
	}

	/**
	 * Every filter-container F7 except the user picker is narrowed to the current model. The
	 * entity member tree also excludes the member whose number equals the entity dimension number,
	 * which removes the dimension's own top node.
	 */
	private void f7SelectFilter(BeforeFilterF7SelectEvent f7evt) {
		if(!"bos_user".equals(f7evt.getRefEntityId())){
			f7evt.addCustomQFilter(new QFilter(model,QCP.equals, getModelId()));
		}
		if ("bcm_entitymembertree".equals(f7evt.getRefEntityId())) {
			f7evt.addCustomQFilter(new QFilter("number", QCP.not_equals, DimTypesEnum.ENTITY.getNumber()));
		}
	}

	/**
	 * Rebuilds the list filter from the search event's fast filters and filter-parameter filters,
	 * then refreshes without rebuilding the temporary rows. Nothing happens while no model is
	 * selected.
	 */
	private void doRefreshBillList(SearchClickEvent evt) {
		QFBuilder qf = new QFBuilder();
		DynamicObject modelDy = (DynamicObject) this.getModel().getValue(model);
		if (modelDy != null) {
			if (evt.getFastQFilters() != null) {
				qf.add(evt.getFastQFilters());
			}
			if (evt.getFilterParameter().getQFilters() != null) {
				qf.add(evt.getFilterParameter().getQFilters());
			}
			refreshBillList(qf.toList());
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		ArrayList<String> dims = new ArrayList<>(DIM_KEY);
		if (key.equals(model)) { // 切换模型
			propertyChangedModelUse(dims);
			removeEntitys(true);
			// constructorData creates the report-compilation folder for the new model when it is
			// missing, then rebuilds the tree, so the folder already shows on the first render.
			constructorData();
			// The focus must be reset to the root before refrushEntityList, because that method
			// reads the focused folder from the page cache; the old folder id belongs to the
			// previous model.
			getPageCache().put(FOCUS_NODE_ID, "0");
			refrushEntityList(0);

		} else if (dims.contains(key)) { // 切换维度
			// Only the first entry of the change set is read; for a single-value F7 edit that
			// holds the new member.
			DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
			Boolean isSureReturn = propertyChangedDimUse(key, newValue, false, false);
			if (!isSureReturn) {
				return;
			}
			// 刷新数据
			refreshData();

		} else if ("entitys".equals(key)) { // 成员选择

			// Only a cleared value is handled here; a non-empty selection comes back through
			// closedCallBack under the "entitys" action id.
			if (e.getChangeSet()[0].getNewValue() == null
					|| StringUtils.isEmpty(e.getChangeSet()[0].getNewValue().toString())) {
				removeEntitys(false);
				refreshData();
			}

		} else if ("showall".equals(key)) {
			long modelId = getModelId();
			if(modelId!=0L) {
				// focusOnNode runs showBtn, which rebuilds the list, so the "show all" flag is
				// applied to the folder that is already focused.
				focusOnNode(this.getPageCache().get(FOCUS_NODE_ID));
			}
		}
	}

	/**
	 * Drops both cached entity selections. When asked, it also blanks the field inside
	 * beginInit/endInit, so the change counts as initialisation rather than a user edit, then
	 * pushes the cleared value to the client.
	 */
	private void removeEntitys(boolean isNeedUpdateView) {
		getPageCache().remove("entitys");
		getPageCache().remove("selectentitys");
		if (isNeedUpdateView) {
			getModel().beginInit();
			getModel().setValue("entitys", null);
			getModel().endInit();
			getView().updateView("entitys");
		}
	}

	/**
	 * 刷新数据
	 */
	private void refreshData() {
		// Report rows are rebuilt by refreshReportEntityList when the focused folder is the
		// report-compilation catalog; every other folder, the root included, uses
		// refrushEntityList.
		String focusNodeId = getPageCache().get(FOCUS_NODE_ID);
		if (isReportCatalog(focusNodeId)) {
			refreshReportEntityList(0);
		} else {
			refrushEntityList(0);
		}
	}


	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		TreeNodeClickListener.super.treeNodeClick(evt);
		getPageCache().put(FOCUS_NODE_ID, evt.getNodeId().toString());
		showBtn(evt.getNodeId().toString());
	}

	/**
	 * Sets button states for the focused folder and rebuilds the list. Root: only "add" is
	 * enabled. Report catalog: all folder buttons are disabled. Any other folder: all are enabled.
	 * Each branch reloads the list, so callers use this method, or focusOnNode, as the reload
	 * step.
	 */
	private void showBtn(String nodeId) {
		if ("0".equals(nodeId)) {
			disableBtn(false, "btn_edit", "btn_delete", "btn_up", "btn_down");
			disableBtn(true, "btn_add");
			refrushEntityList(0);
		} else if (isReportCatalog(nodeId)) {
			disableBtn(false, "btn_add", "btn_edit", "btn_delete", "btn_up", "btn_down");
			refreshReportEntityList(0);
		} else {
			disableBtn(true, "btn_add", "btn_edit", "btn_delete", "btn_up", "btn_down");
			refrushEntityList(0);
		}
	}

	/**
	 * True only when a bcm_docmodel row has this id, level 1 and the localized report-compilation
	 * name. The root "0" matches no row and so returns false.
	 */
	private boolean isReportCatalog(Object nodeId) {
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add(new QFilter("id", QCP.equals, LongUtil.toLong(nodeId)));
		qfBuilder.add(new QFilter("level", QCP.equals, 1));
		qfBuilder.add(new QFilter("name", QCP.equals, ResManager.loadKDString("报表编制", "DocumentManagePlugin_1", "fi-bcm-formplugin", new Object[0])));
		return QueryServiceHelper.exists("bcm_docmodel", qfBuilder.toArray());
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		//选择默认体系
		String modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), model);
		if(kd.bos.util.StringUtils.isEmpty(modelId)) {
			this.getPageCache().put("KEY_MODEL_ID", null);
			this.getView().showTipNotification(
					ResManager.loadKDString("没有体系可以使用。", "DocumentManagePlugin_2", "fi-bcm-formplugin", new Object[0]));
			return ;
		}else {
			//设置默认值;
			this.getView().getModel().setValue(model, modelId);
			this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
		}
		ArrayList<String> dims = new ArrayList<>(DIM_KEY);
		refreshBillByUserSelect(dims,false);
		// 初始数据
		getPageCache().put(FOCUS_NODE_ID, "0");
		constructorData();
		refrushEntityList(0);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String opkey = evt.getItemKey();
		String focusNodeId = getPageCache().get(FOCUS_NODE_ID);
		switch (opkey) {
		case "baritemap_upload": // 上传document
			doOpenUpload(focusNodeId, true);
			break;
		case "baritemap_download": // 下载
			doDocDownloadZip();
			break;
		case "baritemap_delete": // 删除Document节点
			doDocDelete(false);
			break;
		case "baritemap_move": // 移动document节点
			doMove();
			break;
		case "baritemap_refresh": // 刷新
			// checkModel throws when no model is chosen, which aborts the refresh before the tree
			// is rebuilt. The cached "selectentitys" value is dropped before refocusing, so the
			// reload starts without it.
			checkModel();
			initLeftTree();
			getPageCache().remove("selectentitys");
			focusOnNode(getPageCache().get(FOCUS_NODE_ID));
			break;
		case "baritemap_exit": // 退出
			this.getView().close();
			break;
		default:
			break;
		}
	}

	/**
	 * Throws a business exception with a "select a model" message when getModelId returns 0.
	 */
	private void checkModel() {
		long modelId = getModelId();
		if (modelId == 0L) {
			throw new KDBizException(
					ResManager.loadKDString("请选择体系。", "DocumentManagePlugin_37", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * Runs in two phases. With confirm false it only asks the user; confirmCallBack calls it again
	 * with true. The confirmed pass drops rows inside the report-compilation folder, checks write
	 * permission and type for each remaining row, and deletes each bcm_docmodel record with its
	 * file. A failing row returns at once, so rows handled before it stay deleted and the tree is
	 * not rebuilt.
	 */
	private void doDocDelete(boolean confirm) {
		DynamicObjectCollection dynamicObjectCollection = getSelectRows();
		if (dynamicObjectCollection.size() == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择文件进行删除。", "DocumentManagePlugin_3", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		if (!confirm) { //提供弹窗
			this.getView().showConfirm(
					ResManager.loadKDString("是否删除？", "DocumentManagePlugin_4", "fi-bcm-formplugin", new Object[0]),
					MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener("baritemap_delete", this));
			return;
		}
		// Report attachment rows carry the report folder id as their parent, and those rows cannot
		// be deleted from here.
		DynamicObject[] docReports = getReportFolder();
		List<DynamicObject> docs = new ArrayList<>(16);
		// Without a report folder every selected row is kept; the filter below replaces this list
		// only when a report folder exists.
		docs.addAll(dynamicObjectCollection);
		if (docReports != null && docReports.length != 0) {
			List<Long> reportFolderIds = Arrays.stream(docReports).map(
					doc -> doc.getLong("id")).collect(Collectors.toList());
			docs = dynamicObjectCollection.stream().filter(
					doc -> !reportFolderIds.contains(doc.getLong("parent"))).collect(Collectors.toList());
			// A tip shows only when every selected row lay in the report folder; a mixed selection
			// silently skips the report rows.
			if (docs.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("报表编制文件夹附件不能删除。", "DocumentManagePlugin_40",
						"fi-bcm-formplugin", new Object[0]));
				return;
			}
		}
		// Type codes are sorted in descending string order, so links ("2") are handled first,
		// folders ("1") next and files ("0") last.
		docs = docs.stream().sorted(((v1, v2) -> v2.getString("type").compareTo(v1.getString("type"))))
				.collect(Collectors.toCollection(DynamicObjectCollection::new));

		List<String> names = new ArrayList<>(10);
		// For admins collectId2Doc returns an empty map; the ifCanWrite overload never reads it
		// when admin is true.
		Map<Long, DynamicObject> id2Doc = collectId2Doc(docs);
		boolean admin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
				String.valueOf(getModelId()));
		// Ids on which the user has only read permission or no permission; a document or direct
		// parent in this set is not writable.
		Collection<Long> rightData = DocumentUtils.getPermIds(getModelId(), DataTypeEnum.READ, DataTypeEnum.NO);
		for (int i = 0; i < docs.size(); i++) {
			DynamicObject dynamicObject = docs.get(i);
			// docid links the temporary list row back to its bcm_docmodel record, which is the
			// record actually deleted.
			long id = dynamicObject.getLong("docid");
			if (!ifCanWrite(id, admin, rightData, id2Doc)) {
				return;
			}
			String type = dynamicObject.getString("type");
			// 只能删除文件和链接
			if (!"0".equals(type) && !"2".equals(type)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择文件进行删除。", "DocumentManagePlugin_3", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			// The record is re-read to get its url and to confirm it still exists before the row
			// is deleted.
			DynamicObjectCollection list = QueryServiceHelper.query("bcm_docmodel", "id,name,url",
					new QFilter[]{new QFilter("id", "=", id)});
			if (list.size() == 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("要删除的文件已不存在或没有权限。", "DocumentManagePlugin_5", "fi-bcm-formplugin",
								new Object[0]));
				return;
			}
			doDelete((DynamicObject) list.get(0));
			names.add(((DynamicObject) list.get(0)).getString("name"));
		}
		// The tree and list are rebuilt once, after all deletions, so the removed rows leave the
		// temporary table.
		initLeftTree();
		refrushEntityList(0);	
		// The operation log lists only names actually deleted, joined by semicolons.
		if (!names.isEmpty()) { // 文档删除操作日志
			String opName = ResManager.loadKDString("文档删除", "UploadDocumentPlugin_14", "fi-bcm-formplugin",
					new Object[0]);
			String opDescribe = String.format(
					ResManager.loadKDString("%s 文档删除成功", "UploadDocumentPlugin_15", "fi-bcm-formplugin", new Object[0]),
					String.join(";", names));
			OperationLogUtil.writeOperationLog(opName, opDescribe, getModelId(), "bcm_docmodel");
		}
		this.getView().showSuccessNotification(
				ResManager.loadKDString("删除成功。", "DocumentManagePlugin_6", "fi-bcm-formplugin", new Object[0]));
	}

	/**
	 * 收集文档id到docmodel行的对应关系，管理员返回空
	 *
	 * @param docs
	 * @return
	 */
	private Map<Long, DynamicObject> collectId2Doc(List<DynamicObject> docs) {
		// For non-admins, loads the docmodel records (id, parentid, name) for the docids of the
		// given rows, keyed by id; when ids repeat, the merge keeps the later record. Admins and
		// empty input get an empty map.
		boolean admin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
				String.valueOf(getModelId()));
		Map<Long, DynamicObject> id2doc = new HashMap<>(16);
		if (!admin) {
			List<Long> docIds = docs.stream().map(doc -> doc.getLong("docid")).collect(Collectors.toList());
			if (!CollectionUtil.isEmpty(docIds)) {
				DynamicObjectCollection docDys = QueryServiceHelper.query("bcm_docmodel", "id,parentid,name",
						new QFilter[] { new QFilter("id", "in", docIds) });
				id2doc = docDys.stream().collect(Collectors.toMap(doc -> doc.getLong("id"), doc -> doc, (e1, e2) -> e2));
			}
		}
		return id2doc;
	}

	/**
	 * Re-reads the selected rows from bcm_documentlist by list primary key to get docid, type,
	 * isreport, name and parent. With nothing selected it returns an empty collection, so callers
	 * test its size.
	 */
	private DynamicObjectCollection getSelectRows() {
		BillList billList = (BillList) this.getControl(BILLLISTAP);
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		if (selectedRows.isEmpty()) {
			return new DynamicObjectCollection();
		}
		Object[] ids = selectedRows.getPrimaryKeyValues();
		DynamicObjectCollection selectData = QueryServiceHelper.query("bcm_documentlist",
				"docid, type, isreport, name,parent", // 按列表行的 id 查询,不是docid
				new QFilter[] { new QFilter("id", "in", ids) });
		return selectData;
	}

	/**
	 * Removes the bcm_docmodel record first and then the attachment file at its url through the
	 * attachment file service.
	 */
	private void doDelete(DynamicObject obj) {
		long id = obj.getLong("id");
		DeleteServiceHelper.delete("bcm_docmodel", new QFilter[] { new QFilter("id", "=", id) });

		String path = obj.getString("url");
		FileService fs = FileServiceFactory.getAttachmentFileService();
		fs.delete(path);
	}

	/**
	 * Downloads the selection. A single plain file is served directly. A single report attachment
	 * is looked up in bcm_chkattachment by id and name. Everything else is packed into one zip in
	 * memory, stored in the temp-file cache and offered for download. Names that could not be
	 * found are gathered in fails and reported at the end.
	 */
	private void doDocDownloadZip() {
		DynamicObjectCollection dynamicObjectCollection = getSelectRows();
		List<String> fails = Lists.newArrayListWithExpectedSize(16);
		if (dynamicObjectCollection.size() == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择要下载的文件。", "DocumentManagePlugin_7", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// 没有权限，则不提供下载
		if (!ifCanRead(dynamicObjectCollection)) {
			return;
		}
		// 如果只有一个文件，直接下载
		if (dynamicObjectCollection.size() == 1) {
			DynamicObject doc = QueryServiceHelper.queryOne("bcm_docmodel", "id,name,url",
					new QFilter[] { new QFilter("id", "=", dynamicObjectCollection.get(0).getLong("docid")) });
			// The shortcut applies only to a file row ("0") whose docid exists in bcm_docmodel; a
			// single folder or link falls through to the zip branch.
			if (doc != null //
					&& dynamicObjectCollection.get(0).getString("type").equals("0"))
			{
				doDownload(doc);
				String opName = ResManager.loadKDString("文档管理-下载", "DocumentManagePlugin_38", "fi-bcm-formplugin",
						new Object[0]);
				OperationLogUtil.writeOperationLog(opName, ResultStatusEnum.SUCCESS.getName(), getModelId(),
						"bcm_docmodel"); // 下载操作日志
				return;
			}
			// A docid missing from bcm_docmodel is tried as a report attachment, matched by id and
			// name because one attachment record can store several files.
			if (doc == null) {
				doc = QueryServiceHelper.queryOne("bcm_chkattachment", "name,url",
						new QFilter[] { new QFilter("id", "=", dynamicObjectCollection.get(0).getLong("docid")),
								new QFilter("name", "=", dynamicObjectCollection.get(0).getString("name")) });
				if (doc != null) {
					doDownload(doc);
					return;
				}
				fails.add(dynamicObjectCollection.get(0).getString("name"));
			}
		}
		if (cache == null) {
			cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		}
		// Both streams are closed by try-with-resources; the whole archive is built in the byte
		// array before it is cached.
		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				ZipOutputStream zipOStream = new ZipOutputStream(outputStream);) {
			// One name-count map is shared by all entries, so a repeated name anywhere in the
			// archive gets a numbered suffix from zip.
			Map<String, Integer> nameCountMap = Maps.newHashMapWithExpectedSize(16);
			for (int i = 0; i < dynamicObjectCollection.size(); i++) {
				DynamicObject dynamicObject = dynamicObjectCollection.get(i);
				long id = dynamicObject.getLong("docid");
				String type = dynamicObject.getString("type");
				String name = dynamicObject.getString("name");
				boolean isreport = dynamicObject.getBoolean("isreport");

				// Any row that is not a file, links included, takes the folder branch below.
				if (type.equals(FILE)) {
					DynamicObject doc;
					// 如果是docmodel 取docmodel 反之取attachment
					if (!isreport) {
						doc = QueryServiceHelper.queryOne("bcm_docmodel", "name,url",
								new QFilter[] { new QFilter("id", "=", id) });
					} else {
						doc = QueryServiceHelper.queryOne("bcm_chkattachment", "name,url", new QFilter[] {
								new QFilter("id", "=", id), new QFilter("name", QCP.equals, name) });// 根据名称需要确认，因为附件下可以存储多个文件
					}
					if (doc == null) {
						fails.add(dynamicObject.getString("name"));
						continue;
					}
					zip(zipOStream, doc.getString("name"), doc.getString("url"), nameCountMap);
				} else {// 文件夹
					// The report-compilation folder is recognised by its localized name and
					// expanded from the attachment tables; any other folder is walked through
					// bcm_docmodel children.
					if (ResManager.loadKDString("报表编制", "DocumentManagePlugin_1", "fi-bcm-formplugin", new Object[0])
							.equals(name)) {
						// 报表附件
						collectReportAttachment(zipOStream, nameCountMap);
					} else {
						// 普通文件夹
						collectDocsByParent(zipOStream, id, name, nameCountMap);
					}
				}
			}
			// finish writes the remaining zip data and the central directory; toByteArray below
			// runs before the stream closes, so without it the archive would be incomplete.
			zipOStream.finish();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			// The date part of the zip file name comes from the server time service in yyyyMMdd
			// form.
			String dateStr = sdf.format(TimeServiceHelper.now());
			// 文档管理yyyyMMdd.zip
			String orgZipUrl = cache.saveAsUrl(String.format(ResManager.loadKDString("文档管理%1$s%2$s",
					"DocumentManagePlugin_8", "fi-bcm-formplugin", new Object[0]), dateStr, ".zip"),
					outputStream.toByteArray(), 5000);
			downloadFile(orgZipUrl, "bcm_doc_manage", "4730fc9f000007ae");
			String opName = ResManager.loadKDString("文档管理-下载", "DocumentManagePlugin_38", "fi-bcm-formplugin",
					new Object[0]);
			OperationLogUtil.writeOperationLog(opName, ResultStatusEnum.SUCCESS.getName(), getModelId(), "bcm_docmodel"); // 下载操作日志
		} catch (IOException e1) {
			log.warn(e1.getMessage());
		}
		// Names that could not be found are joined with spaces into one tip instead of the success
		// message.
		if (fails.size() > 0) {
			StringBuilder sb = new StringBuilder();
			fails.stream().forEach(o -> sb.append(o).append(' '));
			this.getView().showTipNotification(String.format(
					ResManager.loadKDString("要下载的文件“%s”不存在，或无权限。", "DocumentManagePlugin_9", "fi-bcm-formplugin",
							new Object[0]),
					sb.toString()));
		} else {
			this.getView().showSuccessNotification(
					ResManager.loadKDString("下载完成。", "DocumentManagePlugin_10", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * Adds every attachment returned by getReportAttachments under a report-compilation path
	 * prefix. When there are none, it writes a single entry named by the prefix alone, with no
	 * content.
	 */
	private void collectReportAttachment(ZipOutputStream zipOStream, Map<String, Integer> nameCountMap)
			throws IOException {
		Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> reportAttachments = getReportAttachments();
		Map<Long, List<DynamicObject>> attachments = reportAttachments.p2;
		if (attachments != null) {
			for (List<DynamicObject> attachmentList : attachments.values()) {
				for (DynamicObject attachment : attachmentList) {
					zip(zipOStream,
							String.format(ResManager.loadKDString("报表编制/%s", "DocumentManagePlugin_11",
									"fi-bcm-formplugin", new Object[0]), attachment.getString("name")),
							attachment.getString("url"), nameCountMap);
				}
			}
		} else {
			zip(zipOStream, String.format(
					ResManager.loadKDString("报表编制/%s", "DocumentManagePlugin_11", "fi-bcm-formplugin", new Object[0]), ""),
					null, nameCountMap);
		}
	}

	/**
	 * Zips the children of one bcm_docmodel folder. Non-admins skip ids in the no-permission set.
	 * An empty folder becomes a directory entry "name/". Subfolders recurse with only their own
	 * name as prefix, so a file in folder B inside folder A is stored as "B/file", not "A/B/file".
	 */
	private void collectDocsByParent(ZipOutputStream zipOStream, long parentId, String name,
			Map<String, Integer> nameCountMap) throws IOException {

		boolean admin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
				String.valueOf(getModelId()));
		// parentId is the internal bcm_docmodel id, which the caller passes from the list row's
		// docid.
		QFilter qf = new QFilter("parentid", QCP.equals, parentId); // 传递parentID,内部编号 ,不是docid
		if (!admin) {
			qf.and(new QFilter("id", QCP.not_in, DocumentUtils.getPermIds(getModelId(), DataTypeEnum.NO)));
		}
		DynamicObjectCollection nodes = QueryServiceHelper.query("bcm_docmodel", "id,type,name,url",
				new QFilter[] { qf });
		if (nodes.size() == 0) {
			zip(zipOStream, name + "/", null, nameCountMap);
			return;
		}

		for (DynamicObject node : nodes) {
			long id = node.getLong("id");// 内部编码
			String type = node.getString("type");
			String nodeName = node.getString("name");
			// 如果是文件夹
			if (type.equals(FOLDER)) {
				collectDocsByParent(zipOStream, id, nodeName, nameCountMap);
			} else {
				zip(zipOStream, name + "/" + node.getString("name"), node.getString("url"), nameCountMap);
			}

		}

	}

	/**
	 * Adds one entry and copies the file at url into it. A name already used, ignoring case, gets
	 * a counter before its last extension. For example, the second "report.xlsx" becomes
	 * "report.(1).xlsx", a third becomes "report.(2).xlsx", and a dotless "notes" becomes
	 * "notes(1)".
	 */
	private void zip(ZipOutputStream zipOStream, String name, String url, Map<String, Integer> nameCountMap)
			throws IOException {
		byte[] buffer = new byte[512];
		int readLength = 0;
		// 文件名忽略大小写
		if (containsIgnoreCase(nameCountMap.keySet(), name)) {
			// The count is read by the exact-case name, so a first clash with a differently cased
			// name starts from 0 and yields suffix 1.
			Integer existingCount = nameCountMap.get(name);
			int count = (existingCount == null ? 0 : existingCount) + 1;
			nameCountMap.put(name, count);
			String[] split = name.split("\\.");
			StringBuilder sb = new StringBuilder();
			// Every dot-separated part except the last is re-joined with a trailing dot, so the
			// counter ends up between the final dot and the extension.
			if (split.length > 1) {
				for (int i = 0; i < split.length - 1; i++) {
					sb.append(split[i]).append('.');
				}
				sb.append('(').append(count).append(')').append('.').append(split[split.length - 1]);
				name = sb.toString();
			} else {
				name = name + '(' + count + ')';
			}
		} else {
			// A new name is recorded with count 0, so its first clash produces "(1)".
			nameCountMap.put(name, 0);
		}

		ZipEntry docEntry = new ZipEntry(name);
		// 通过zipOutputStream.putNextEntry方法添加到压缩文件条目
		zipOStream.putNextEntry(docEntry);
		// An empty url writes an entry without content, which is how folder placeholders and empty
		// report prefixes are produced.
		if (!StringUtil.isEmptyString(url)) {
			try (InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(url);) {
				while ((readLength = inputStream.read(buffer, 0, 512)) != -1) {
					zipOStream.write(buffer, 0, readLength); // 将数据写入到ZIP文件中
				}
			} catch (IOException e) {
				log.warn(e.getMessage());
			}
		}
		zipOStream.closeEntry();
	}

	/**
	 * Linear, case-insensitive scan over the names already used; its cost grows with the number of
	 * entries in the archive.
	 */
	private boolean containsIgnoreCase(Collection<String> collection, String str) {
		for (String s : collection) {
			if (s.equalsIgnoreCase(str)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Serves one file: opens its stream from the attachment file service, stores it in the
	 * temp-file cache under its own name for 1200, and triggers the download from that temporary
	 * url.
	 */
	private void doDownload(DynamicObject obj) {
		FileService fs = FileServiceFactory.getAttachmentFileService();
		TempFileCache tfc = CacheFactory.getCommonCacheFactory().getTempFileCache();
		String url = obj.getString("url");// 文件路径
		String name = obj.getString("name");// 文件名字

		// 保存文件流 获取临时url
		InputStream is = fs.getInputStream(url);
		int timeout = 1200;
		String url1 = tfc.saveAsUrl(name, is, timeout);
		this.downloadFile(url1, "bcm_doc_manage", "4730fc9f000007ae");
	}

	/**
	 * Validates the selection before opening the move dialog. Checks run in order: empty
	 * selection, any folder, write permission per row, then dropping report-compilation children.
	 * The chosen target comes back through closedCallBack under "bcm_doc_moveto".
	 */
	private void doMove() {
		DynamicObjectCollection selectRows = getSelectRows();

		if (selectRows.size() == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择要移动的文档。", "DocumentManagePlugin_12", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		Map<Long, DynamicObject> id2Doc = collectId2Doc(selectRows);
		boolean admin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
				String.valueOf(getModelId()));
		Collection<Long> rightData = DocumentUtils.getPermIds(getModelId(), DataTypeEnum.READ, DataTypeEnum.NO);
		for (DynamicObject selectRow : selectRows) {
			String type = selectRow.getString("type");
			// One folder anywhere in the selection stops the whole move, before any permission
			// check.
			if (FOLDER.equals(type)) {
				this.getView().showTipNotification(ResManager.loadKDString("不能移动文件夹。", "DocumentManagePlugin_13",
						"fi-bcm-formplugin", new Object[0]));
				return;
			}
			if (!ifCanWrite(selectRow.getLong("docid"), admin, rightData, id2Doc)) {
				return;
			}
		}
		DynamicObject[] docReports = getReportFolder();
		List<DynamicObject> docs = new ArrayList<>();
		docs.addAll(selectRows);
		if (docReports != null && docReports.length != 0) {
			List<Long> reportFolderIds = Arrays.stream(docReports).map(
					doc -> doc.getLong("id")).collect(Collectors.toList());
			docs = selectRows.stream().filter(
					doc -> !reportFolderIds.contains(doc.getLong("parent"))).collect(Collectors.toList());
			if (docs.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("报表编制文件夹附件不能移动。", "DocumentManagePlugin_41",
						"fi-bcm-formplugin", new Object[0]));
				return;
			}
		}

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_doc_moveto");
		// 获取全局体系
		showParameter.setCustomParam("KEY_MODEL_ID", getModelId());

		// The dialog receives the bcm_docmodel ids (docid) of the rows left after the report
		// filter, not the list-row ids.
		List<Long> ids = docs.stream().map(
				v -> v.getLong("docid")).collect(Collectors.toList());
		showParameter.setCustomParam("ids", ids);

		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_doc_moveto");
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}

	/**
	 * Opens the upload dialog for the focused folder after the write check. An empty focus id is
	 * sent as catalog 0. The result returns under "bcm_doc_uploads".
	 */
	private void doOpenUpload(String focusNodeId, boolean isAddNew) {
		if (!ifCanWrite(Long.parseLong(focusNodeId))) {
			return;
		}
		Map<String, Object> params = new HashMap<>(16);
		// 获取全局体系
		params.put("KEY_MODEL_ID", getModelId());
		long id = StringUtil.isEmptyString(focusNodeId) ? 0 : Long.parseLong(focusNodeId);
		params.put(CATALOG_ID, String.valueOf(id));
		params.put(ACTION_NAME, isAddNew ? "addnew" : "edit");
		CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_doc_uploads");
		showUploadForm(params, closeCallBack, true);
	}

	/**
	 * Besides the given parameters, the upload dialog gets the page's scenario, year and period
	 * member ids and, when entities are selected, the id of the first entity in the set's
	 * iteration order, as default dimensions.
	 */
	private void showUploadForm(Map<String, Object> params, CloseCallBack closeCallBack, boolean isAddNew) {
		FormShowParameter param = new FormShowParameter();
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setFormId("bcm_doc_uploads");
		param.setStatus(isAddNew ? OperationStatus.ADDNEW : OperationStatus.EDIT);

		if (closeCallBack != null) {
			param.setCloseCallBack(closeCallBack);
		}
		param.setCustomParams(params);
		if (this.getModel().getValue("scenario") != null) {
			param.setCustomParam("scenario", ((DynamicObject) this.getModel().getValue("scenario")).getLong("id"));
		}
		if (this.getModel().getValue("year") != null) {
			param.setCustomParam("year", ((DynamicObject) this.getModel().getValue("year")).getLong("id"));
		}
		if (this.getModel().getValue("period") != null) {
			param.setCustomParam("period",((DynamicObject) this.getModel().getValue("period")).getLong("id"));
		}
		Set<String> selectOrgs = DocumentUtils.getSelectOrgs(getPageCache(), getModelId());
		if(!selectOrgs.isEmpty()) {
			param.setCustomParam("entity",
					MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(getModelId()),
							selectOrgs.iterator().next())
							.getId());
		}
		this.getView().showForm(param);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String focusNodeId = getPageCache().get(FOCUS_NODE_ID);
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case "btn_add": // 新增目录节点
			addNewTreeNode(focusNodeId, true);
			break;
		case "btn_edit": // 编辑目录节点
			addNewTreeNode(focusNodeId, false);
			break;
		case "btn_up": // 上移节点
			moveTreeNode(focusNodeId, true);
			break;
		case "btn_down": // 下移节点
			moveTreeNode(focusNodeId, false);
			break;
		case "btn_delete": // 删除目录节点
			deleteTreeNode(focusNodeId);
			break;
		case "entitys":
			// 弹出组织维度的成员多选F7
			Long dimensionId = MemberReader.getDimensionIdByNum(getModelId(), DimTypesEnum.ENTITY.getNumber());
			// The caption puts the entity dimension's name into the localized "member selection"
			// format.
			String caption = String.format(ResManager.loadKDString("%s - 成员选择", "TemplateFloatSettingPlugin_16", "fi-bcm-formplugin", new Object[0]), MemberReader.getDimensionNameById(dimensionId.longValue()));

			Map<String, Object> params = new HashMap<>(16);
			params.put("KEY_MODEL_ID", Long.toString(getModelId()));
			params.put("dimensionid", dimensionId);
			params.put("sign", "entitys");
			params.put("disableRateCls", true);
			getView().showForm(FormShowParameterUtil.getFormShowParameter("bcm_mulmemberf7base_tem", ShowType.Modal, caption, new CloseCallBack(this, "entitys"), null, params));

			break;
		default:
			break;
		}
	}

	/**
	 * Swaps the position of the focused folder with its nearest sibling folder above or below by
	 * exchanging fseq values. Siblings are folders of the same model and parent, read in fseq
	 * order. For example, siblings A(1), B(3), C(5): moving C up picks B, leaving C at 3 and B at
	 * 5.
	 */
	private void moveTreeNode(String focusNodeId, boolean isUp) {
		if (!ifCanWrite(Long.parseLong(focusNodeId))) {
			return;
		}
		// Only folders take part in ordering; the char form of FOLDER matches how folder types are
		// saved.
		QFilter qf = new QFilter(model, QCP.equals, getModelId()).and("type", QCP.equals, FOLDER.charAt(0));
		if (StringUtil.isEmptyString(focusNodeId)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择要移动的节点。", "DocumentManagePlugin_14", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		if ("0".equals(focusNodeId)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("不能移动根节点。", "DocumentManagePlugin_15", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		long id = Long.parseLong(focusNodeId);
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "bcm_docmodel");
		Long parentid;
		DynamicObjectCollection coll;
		// A top-level folder has no parent reference; its siblings are then read with parentid 0,
		// the value getReportFolder also uses for the top level.
		if (null != obj.getDynamicObject("parentid")) {
			parentid = obj.getDynamicObject("parentid").getLong("id");
			coll = QueryServiceHelper.query("bcm_docmodel", "id,fseq", new QFilter[] {
					new QFilter("parentid", QCP.equals, parentid), qf }, "fseq ASC");
		} else {
			parentid = 0L;
			coll = QueryServiceHelper.query("bcm_docmodel", "id,fseq", new QFilter[] {
					new QFilter("parentid", QCP.equals, parentid), qf }, "fseq ASC");
		}
		// With only one folder under the parent there is nothing to swap with.
		if (coll.size() <= 1) {
			this.getView().showTipNotification(ResManager.loadKDString("当前目录下只有一个节点，无法移动。",
					"DocumentManagePlugin_16", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		if (isUp) { // 上移
			// A folder is already at the top when its fseq is 1 or equal to the first sibling's
			// fseq.
			if ((1 == obj.getLong("fseq")) || (coll.get(0).getLong("fseq") == obj.getLong("fseq"))) {// 如果当前选中的节点已经是最上面的节点，完全没有必要上移
				this.getView().showTipNotification(ResManager.loadKDString("已经是最上面的节点，无法往上移动。",
						"DocumentManagePlugin_17", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			QFilter qf1 = new QFilter("parentid", QCP.equals, parentid);
			QFilter qf2 = new QFilter("fseq", QCP.less_than, obj.getLong("fseq"));
			// Descending fseq with limit 1 gives the closest sibling with a smaller fseq; the
			// guard above ensures one exists.
			DynamicObject upperPlain = (DynamicObject) QueryServiceHelper
					.query("bcm_docmodel", "id,fseq", new QFilter[] { qf, qf1, qf2 }, "fseq DESC", 1).get(0);
			DynamicObject upper = BusinessDataServiceHelper.loadSingle(upperPlain.getLong("id"), "bcm_docmodel");
			swapDseq(obj, upper);
			// The two records are saved separately after swapDseq has changed both in memory.
			BusinessDataWriter.save(obj.getDataEntityType(), new Object[] { obj });
			BusinessDataWriter.save(obj.getDataEntityType(), new Object[] { upper });

			// 节点上移
			String opName = ResManager.loadKDString("节点上移", "UploadDocumentPlugin_24", "fi-bcm-formplugin", new Object[0]);
			String opDescribe = String.format(
					ResManager.loadKDString("%1$s -> %2$s 节点上移成功", "UploadDocumentPlugin_25", "fi-bcm-formplugin",
							new Object[0]),
					obj.getString("name"), upper.getString("name"));
			OperationLogUtil.writeOperationLog(opName, opDescribe, getModelId(), "bcm_docmodel");

		} else {
			if (coll.get(coll.size() - 1).getLong("fseq") == obj.getLong("fseq")) {
				this.getView().showTipNotification(ResManager.loadKDString("已经是最下面的节点，无法往下移动。",
						"DocumentManagePlugin_18", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			QFilter qf1 = new QFilter("parentid", QCP.equals, parentid);
			QFilter qf2 = new QFilter("fseq", QCP.large_than, obj.getLong("fseq"));
			DynamicObject downerPlain = (DynamicObject) QueryServiceHelper.query("bcm_docmodel", "id,fseq",
					new QFilter[] { qf, qf1, qf2 }, "fseq ASC", 1).get(0);
			DynamicObject downer = BusinessDataServiceHelper.loadSingle(downerPlain.getLong("id"), "bcm_docmodel");
			swapDseq(obj, downer);
			BusinessDataWriter.save(obj.getDataEntityType(), new Object[] { obj });
			BusinessDataWriter.save(obj.getDataEntityType(), new Object[] { downer });

			// 节点下移
			String opName = ResManager.loadKDString("节点下移", "UploadDocumentPlugin_26", "fi-bcm-formplugin", new Object[0]);
			String opDescribe = String.format(
					ResManager.loadKDString("%1$s -> %2$s 节点下移成功", "UploadDocumentPlugin_27", "fi-bcm-formplugin",
							new Object[0]),
					obj.getString("name"), downer.getString("name"));
			OperationLogUtil.writeOperationLog(opName, opDescribe, getModelId(), "bcm_docmodel");
		}
		// The tree is rebuilt and refocused on the moved node; focusOnNode already reloads the
		// list, and the list is reloaded once more afterwards.
		initLeftTree();
		focusOnNode(focusNodeId);
		refrushEntityList(0);
		this.getView().showSuccessNotification(
				ResManager.loadKDString("移动成功。", "DocumentManagePlugin_19", "fi-bcm-formplugin", new Object[0]));
	}

	/**
	 * Exchanges the fseq values of the two records in memory only; the caller must save both.
	 */
	private void swapDseq(DynamicObject obj1, DynamicObject obj2) {
		long fseq = obj1.getLong("fseq");
		obj1.set("fseq", obj2.getLong("fseq"));
		obj2.set("fseq", fseq);
	}

	/**
	 * Checks the focused folder before asking for confirmation: write permission, a non-root node,
	 * and no bcm_docmodel row (folder or document) whose parent is this folder. The deletion
	 * itself happens in confirmCallBack under "btn_delete".
	 */
	private void deleteTreeNode(String focusNodeId) {
		if (!ifCanWrite(Long.parseLong(focusNodeId))) {
			return;
		}
		if (StringUtil.isEmptyString(focusNodeId)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择要删除的节点。", "DocumentManagePlugin_20", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		if ("0".equals(focusNodeId)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("不能删除根节点。", "DocumentManagePlugin_21", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		long id = Long.parseLong(focusNodeId);
		DynamicObjectCollection coll = QueryServiceHelper.query("bcm_docmodel", "id",
				new QFilter("parentid", QCP.equals, id).toArray());
		if (coll != null && !coll.isEmpty()) {

			this.getView().showTipNotification(ResManager.loadKDString("该节点下存在子节点或文档，无法删除。",
					"DocumentManagePlugin_22", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		this.getView().showConfirm(
				ResManager.loadKDString("是否删除？", "DocumentManagePlugin_4", "fi-bcm-formplugin", new Object[0]),
				MessageBoxOptions.OKCancel,
				new ConfirmCallBackListener("btn_delete", this));
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		if (evt.getResult() == MessageBoxResult.Yes && "btn_delete".equals(evt.getCallBackId())) {
			String focusNodeId = getPageCache().get(FOCUS_NODE_ID);
			long docId = Long.parseLong(focusNodeId);

			DynamicObject document = QueryServiceHelper.queryOne("bcm_docmodel", "id,parentid,name",
					getIdQfilter(docId).toArray());
			DeleteServiceHelper.delete("bcm_docmodel", getIdQfilter(docId).toArray());
			String parentid = "0";
			if (null != document.get("parentid")) {
				parentid = document.getString("parentid");
			}
			// The parent becomes the focus before initLeftTree, which expands the path to the
			// focused node from the page cache.
			getPageCache().put(FOCUS_NODE_ID, parentid);
			this.initLeftTree();
			this.focusOnNode(parentid);
			refrushEntityList(0);

			if (document != null) { // 目录删除操作日志
				String opName = ResManager.loadKDString("目录删除", "UploadDocumentPlugin_22", "fi-bcm-formplugin",
						new Object[0]);
				String opDescribe = String.format(
						ResManager.loadKDString("%s 删除成功", "UploadDocumentPlugin_23", "fi-bcm-formplugin",
								new Object[0]),
						document.getString("name"));
				OperationLogUtil.writeOperationLog(opName, opDescribe, getModelId(), "bcm_docmodel");
			}

			this.getView().showSuccessNotification(
					ResManager.loadKDString("删除成功。", "DocumentManagePlugin_6", "fi-bcm-formplugin", new Object[0]));
		}
		if (evt.getResult() == MessageBoxResult.Yes && "baritemap_delete".equals(evt.getCallBackId())) {
			// 删除
			doDocDelete(true);
		}
	}

	/**
	 * Moves the tree highlight to the node and calls showBtn, which also sets the buttons and
	 * rebuilds the list; callers use it as the common reload after a navigation.
	 */
	private void focusOnNode(String nodeId) {
		TreeView tree = (TreeView) this.getControl(DOC_TREE);
		TreeNode treeNode = new TreeNode();
		treeNode.setId(nodeId);
		tree.focusNode(treeNode);
		showBtn(nodeId);
	}

	/**
	 * Opens the folder editor in add or edit mode after the write check. The focused folder id is
	 * passed as catalogid in both modes, and actionname tells the form which mode applies. The
	 * saved folder id returns under "bcm_docmodel".
	 */
	private void addNewTreeNode(String focusNodeId, boolean isAddNew) {
		if (!ifCanWrite(Long.parseLong(focusNodeId))) {
			return;
		}
		Map<String, Object> params = new HashMap<>(16);
		// 获取全局体系
		params.put("KEY_MODEL_ID", getModelId());
		long id = StringUtil.isEmptyString(focusNodeId) ? 0 : Long.parseLong(focusNodeId);
		params.put(CATALOG_ID, String.valueOf(id));
		params.put(ACTION_NAME, isAddNew ? "addnew" : "edit");
		CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_docmodel");
		showEditForm(params, closeCallBack, isAddNew);
	}


	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		Object id = evt.getReturnData();
		switch (actionId) {
		case "bcm_doc_uploads":
			if (id != null) {
				this.getView().showSuccessNotification(
						ResManager.loadKDString("上传成功。", "DocumentManagePlugin_39", "fi-bcm-formplugin", new Object[0]));
			}
			this.refrushEntityList(0);
			break;
		case "bcm_docmodel": // 目录编辑关闭之后的回调
			if (!ObjectUtils.isEmpty(id)) {
				getPageCache().put(FOCUS_NODE_ID, id.toString());
				this.initLeftTree();
				this.focusOnNode(id.toString());
				this.getView().showSuccessNotification(
						ResManager.loadKDString("保存成功。", "DocumentManagePlugin_23", "fi-bcm-formplugin", new Object[0]));
			}
			// The list is reloaded even when the folder editor was cancelled and returned nothing.
			this.refrushEntityList(0);
			break;
		case "bcm_doc_moveto":
			if (!ObjectUtils.isEmpty(id)) {
				getPageCache().put(FOCUS_NODE_ID, id.toString());
				this.getView().showSuccessNotification(
						ResManager.loadKDString("移动成功。", "DocumentManagePlugin_19", "fi-bcm-formplugin", new Object[0]));
				this.initLeftTree();
				this.focusOnNode(id.toString());
				this.refrushEntityList(0);
			}
			break;
		case "entitys":
			DynamicObjectCollection doc = (DynamicObjectCollection) evt.getReturnData();
			// A null result without the "okbtn" thread-cache flag means the picker was cancelled,
			// so the current selection and list stay as they are.
			if (doc == null && ThreadCache.get("okbtn") == null) {
				return;
			}
			// A non-empty choice shows its display text in the field and caches the serialized
			// member list under "entitys", which DocumentUtils.getSelectOrgs and getPageDimMemMap
			// receive as the page cache.
			if (doc != null && doc.size() > 0) {
				MultiF7Results results = MultiF7Results.buildParam(doc, getModelId());
				this.getModel().setValue(actionId, results.getShowText());
				this.getPageCache().put(actionId, SerializationUtils.toJsonString(results.toList()));
				this.getPageCache().remove("selectentitys");
			} else if (doc != null && doc.isEmpty()) {
				this.getModel().setValue(actionId, " ");
				this.getPageCache().put(actionId, null);
				this.getPageCache().remove("selectentitys");
			}

			// 刷新数据
			refreshData();
			break;
		default:
			break;
		}
	}

	// 展示修改目录表单
	private void showEditForm(Map<String, Object> params, CloseCallBack closeCallBack, boolean isAddNew) {
		// Opens the bcm_docmodel folder form as a modal, in ADDNEW or EDIT status.
		FormShowParameter param = new FormShowParameter();
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setFormId("bcm_docmodel");
		param.setStatus(isAddNew ? OperationStatus.ADDNEW : OperationStatus.EDIT);
		if (closeCallBack != null) {
			param.setCloseCallBack(closeCallBack);
		}
		param.setCustomParams(params);
		this.getView().showForm(param);

	}

	/**
	 * The report-compilation folder is created before the tree is built so that it appears in the
	 * first render for a model.
	 */
	private void constructorData() {
		//初始化报表编制附件目录
		initReportCatalog();
		// 填充树
		initLeftTree();
	}

	/**
	 * Creates the top-level report-compilation folder when getReportFolder finds none for the
	 * model. It gets level 1, fseq 0 and number "doc_report", so it sorts first among top-level
	 * folders and isReportCatalog recognises it.
	 */
	private void initReportCatalog() {
		DynamicObject[] docReports = getReportFolder();
		String reportName = ResManager.loadKDString("报表编制", "DocumentManagePlugin_1", "fi-bcm-formplugin", new Object[0]);
		if (docReports.length == 0) {
			//新建一层菜单
			DynamicObject catalog = BusinessDataServiceHelper.newDynamicObject("bcm_docmodel");
			catalog.set("type", FOLDER.charAt(0));
			catalog.set("name", reportName);
			catalog.set("level", 1);
			catalog.set("fseq", 0);
			catalog.set("description", ResManager.loadKDString("报表编制内上传的附件", "DocumentManagePlugin_24", "fi-bcm-formplugin", new Object[0]));
			catalog.set(model, getModelId());
			catalog.set("creator", UserUtils.getUserId());
			catalog.set("modifier", UserUtils.getUserId());
			catalog.set("createtime", new Date());
			catalog.set("modifytime", new Date());
			catalog.set("number","doc_report");
			SaveServiceHelper.save(new DynamicObject[] { catalog });
		}
	}

	/**
	 * Finds the report-compilation folder of the current model: a top-level folder (parentid 0)
	 * whose number is "doc_report" or whose name equals the localized report-compilation name.
	 */
	private DynamicObject[] getReportFolder() {
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add(new QFilter(model, QCP.equals, getModelId()));
		qfBuilder.add(new QFilter("type", QCP.equals, FOLDER));
		qfBuilder.add(new QFilter("parentid", QCP.in, 0L));
		qfBuilder.add(new QFilter("number",QCP.equals,"doc_report")
				.or(new QFilter("name", QCP.equals, ResManager.loadKDString("报表编制", "DocumentManagePlugin_1", "fi-bcm-formplugin", new Object[0]))));
		DynamicObject[] docReports = BusinessDataServiceHelper.load("bcm_docmodel", "name, description, id",
				qfBuilder.toArray());
		return docReports;
	}

	/**
	 * Rebuilds the folder tree. All folders of the model are loaded, less those a non-admin has no
	 * permission on, and less the report folder when the AUTH_REPORT check returns 0. They are
	 * nested under the synthetic root "0", the old nodes are replaced, and the path to the focused
	 * folder is expanded.
	 */
	private void initLeftTree() {
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add(new QFilter(model, QCP.equals, getModelId()));
		qfBuilder.add(new QFilter("type", QCP.in, FOLDER));
		boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(
				Long.parseLong(RequestContext.get().getUserId()), String.valueOf(getModelId()));
		if (!adminUserBol) {
			qfBuilder.add(new QFilter("id", QCP.not_in, DocumentUtils.getPermIds(getModelId(), DataTypeEnum.NO)));
			int permResult = BcmBasePluginUtil.checkPermission(UserUtils.getUserId(), getModelId(),
					AppMetadataCache.getAppInfo(ApplicationTypeEnum.CM.appnum).getId(), "bcm_doc_manage", AUTH_REPORT);
			if (permResult == 0) {
				qfBuilder.add(new QFilter("name", QCP.not_equals, ResManager.loadKDString("报表编制", "DocumentManagePlugin_1", "fi-bcm-formplugin", new Object[0])));
			}
		}
		DynamicObjectCollection nodes = QueryServiceHelper.query("bcm_docmodel",
				"id,name,type,parentid,fseq,url,description", qfBuilder.toArray(), "level asc, fseq asc");

		TreeNode catalog = new TreeNode();
		List<Map<String, String>> treeList = new ArrayList<>(10);
		if (!CollectionUtils.isEmpty(nodes)) {
			for (DynamicObject node : nodes) {
				Map<String, String> memberMap = new HashMap<>(16);
				// Ids are kept as strings so that each parentid string matches an id key in
				// setEntryNode; top-level folders have parentid 0 and therefore hang under the
				// root "0".
				memberMap.put("id", node.getString("id"));
				memberMap.put("name", node.getString("name"));
				memberMap.put("parentid", node.getString("parentid"));
				treeList.add(memberMap);
			}
		}
		catalog.setParentid("");
		catalog.setText(ResManager.loadKDString("根", "DocumentManagePlugin_25", "fi-bcm-formplugin", new Object[0]));
		catalog.setId("0");
		catalog.setIcon("kdfont kdfont-wenjianjia");
		setEntryNode(catalog, treeList, catalog.getId());

		TreeView tree = (TreeView) this.getControl(DOC_TREE);
		tree.deleteAllNodes();
		tree.addNode(catalog);
		expandeAllSelectedNode(catalog, tree);
		tree.expand(catalog.getId());
		// The root takes the tree focus here; callers that need another folder highlighted call
		// focusOnNode afterwards.
		tree.focusNode(catalog);

	}

	/**
	 * Handles a hyperlink click on a list row. A file is downloaded from bcm_docmodel or, for
	 * report rows, from bcm_chkattachment. A folder becomes the focus and is opened in the tree. A
	 * link opens its stored url.
	 */
	private void doOpen() {
		checkPerm("baritemap_download");
		BillList billList = (BillList) this.getControl(BILLLISTAP);
		if (billList.getSelectedRows().isEmpty()) {
			return;
		}
		long pkid = (long) billList.getSelectedRows().get(0).getPrimaryKeyValue();
		DynamicObject doc = QueryServiceHelper.queryOne("bcm_documentlist", "docid, type, isreport, name",
				new QFilter[] { new QFilter("id", "=", pkid) });
		if (doc == null) {
			return;
		}
		String type = doc.getString("type");
		boolean isreport = doc.getBoolean("isreport");
		long id = doc.getLong("docid");
		if (FILE.equals(type)) {
			DynamicObject dynamicObject;
			// 如果是docmodel 取docmodel 反之取attachment
			if (!isreport) {
				QFilter qFilter = new QFilter("id", "=", id);
				dynamicObject = QueryServiceHelper.queryOne("bcm_docmodel", "url, name", qFilter.toArray());
			} else {
				QFilter qFilter = new QFilter("id", "=", id);
				// The name is matched too because one attachment record can store several files
				// under the same id.
				qFilter.and("name", QCP.equals, doc.getString("name"));// 根据名称需要确认，因为附件下可以存储多个文件
				dynamicObject = QueryServiceHelper.queryOne("bcm_chkattachment", "url, name", qFilter.toArray());
			}
			doDownload(dynamicObject);
			this.getView().showSuccessNotification(
					ResManager.loadKDString("下载成功。", "DocumentManagePlugin_26", "fi-bcm-formplugin", new Object[0]));
		} else if (FOLDER.equals(type)) {
			getPageCache().put(FOCUS_NODE_ID, String.valueOf(id));
			initLeftTree();
			focusOnNode(String.valueOf(id));
		} else if (HYPERLINK.equals(type)) {
			// 如果是超级链接
			QFilter qFilter = new QFilter("id", "=", id);
			DynamicObject dy = QueryServiceHelper.queryOne("bcm_docmodel", "url", qFilter.toArray());
			String url = dy.getString("url");
			this.getView().openUrl(url);
		}
	}

	/**
	 * Clears the selection and reloads the list. A null filter list keeps the current filter
	 * parameter, and setFilter still adds the model and group conditions on every load.
	 */
	private void refreshBillList(List<QFilter> qfs) {
		BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
		billList.clearSelection();
		FilterParameter fp = new FilterParameter();
		if (qfs != null) {
			fp.setQFilters(qfs);
			billList.setFilterParameter(fp);
		}
		billList.refresh();
	}

	/**
	 * Rebuilds the temporary rows with report attachments only. It shows the dimension columns and
	 * disables upload, delete and move. When an entity filter is set but yields no usable entity,
	 * or when the model has no attachments, it returns after updateView, leaving the rows empty.
	 */
	private void refreshReportEntityList(int rowNum) {
		// 删除收集表中的内容
		deleteDocs();
		getView().setVisible(true, new String[] { "scene", "org", "fyear", "perioddim" });
		this.getView().setEnable(false, "baritemap_upload", "baritemap_delete", "baritemap_move");
		// 设置了组织过滤但没有可用组织时不显示报表附件
		if (DocumentUtils.getSelectOrgs(getPageCache(), getModelId()).isEmpty() && this.getPageCache().get("entitys") != null) {
			getView().updateView();
			return;
		}
		// 数据源根据模板类型 附件属性分组获取
		Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> pair = getReportAttachments();
		List<DynamicObject> chkNoteInfos = pair.p1;
		Map<Long, List<DynamicObject>> chkAttachments = pair.p2;
		if (chkAttachments == null) {
			getView().updateView();
			return;
		}
		// 收集器
		List<DynamicObject> docs = collectRreportDocs(chkNoteInfos, chkAttachments);
		saveDocs(docs);

		this.refreshBillList(null);
	}

	/**
	 * The first pass puts folders before other rows. The second, stable pass orders rows of the
	 * same kind by createtime and treats a folder and a non-folder as equal, so their order from
	 * the first pass is kept.
	 */
	public static List<DynamicObject> sortDocs(List<DynamicObject> docs) {
		// 文档居后，文件夹居前
		docs.sort(compareType());
		docs.sort(compareTime());
		return docs;
	}

	/**
	 * Compares createtime only when both rows are folders or both are not; mixed pairs return 0. A
	 * null time on the left sorts it first; a null time on the right alone returns 0.
	 */
	private static Comparator<DynamicObject> compareTime() {
		return (v1, v2) -> {
			String type = v1.getString("type");
			String type2 = v2.getString("type");
			if ("1".equals(type) && "1".equals(type2) || !"1".equals(type) && !"1".equals(type2)) {
				Date createtime1 = v1.getDate("createtime");
				if (createtime1 == null) {
					return -1;
				}
				Date createtime2 = v2.getDate("createtime");
				if (createtime2 == null) {
					return 0;
				}
				return createtime1.compareTo(createtime2);
			}
			return 0;
		};
	}

	/**
	 * Turns report attachments into bcm_documentlist rows under the report-compilation folder
	 * (parent 0 when it is missing). Note infos first pass filterDatas with the report rules. Each
	 * attachment of each remaining note info becomes one file row carrying the group id, template
	 * and dimension members.
	 */
	private List<DynamicObject> collectRreportDocs(List<DynamicObject> chkNoteInfos,
			Map<Long, List<DynamicObject>> chkAttachments) {
		long modelId = getModelId();
		// 按页面维度成员和权限过滤
		chkNoteInfos = filterDatas(chkNoteInfos, false, true);

		List<DynamicObject> docs = new ArrayList<>(16);

		DynamicObject[] reportFolder = getReportFolder();
		long parent = 0L;
		if (reportFolder != null && reportFolder.length != 0) {
			parent = reportFolder[0].getLong("id");
		}
		if (!CollectionUtil.isEmpty(chkNoteInfos)) {
			List<Long> notInfosIds = chkNoteInfos.stream().map(
					e -> e.getLong("id")).collect(Collectors.toList());
			AtomicInteger size = new AtomicInteger();
			chkAttachments.entrySet().stream().filter(
					e -> notInfosIds.contains(e.getKey())).forEach(
							e -> size.addAndGet(e.getValue().size()));

			// Member ids for the cell-attachment dimension strings are resolved through one
			// prebuilt map instead of one lookup per row.
			Map<String, Map<String, Long>> dim2memNum2id = getDim2MemNum2Id(modelId, chkNoteInfos, "dimensionstr");
			for (DynamicObject row : chkNoteInfos) {
				long id = row.getLong("id");
				long templateId = row.getLong("template");
				// Each note info here has a list, because getReportAttachments keeps only note
				// infos that own at least one attachment.
				List<DynamicObject> attachments = chkAttachments.get(id);
				for (DynamicObject attachment : attachments) {
					String name = attachment.getString("name");
					DynamicObject doc = BusinessDataServiceHelper.newDynamicObject("bcm_documentlist");
					doc.set(model, modelId);
					doc.set("parent", parent);// 报表编制目录
					doc.set("docid", attachment.getLong("id"));
					doc.set("name", name);// 文档名称(文档名称.扩展名)
					doc.set("description", attachment.getString("description"));
					// The attachment's modification date and modifier fill the created-time and
					// creator columns.
					doc.set("createtime", attachment.get("modifydate"));
					doc.set("type", FILE);
					doc.set("creator", attachment.getLong("modifier"));
					doc.set("isreport", Character.valueOf('1'));// 报表文件
					doc.set("template", Long.valueOf(templateId));
					doc.set("groupid",gainGroupId());
					// 文档性质是扩展名
					Object o2 = ResManager.getLocaleString("文件", "DocumentManagePlugin_43", "fi-bcm-formplugin");
					// The document kind is the text after the last dot, for example "plan.v2.xlsx"
					// gives "xlsx"; a name without a dot keeps the localized "file" label.
					int lastIndexOf = name.lastIndexOf(".");
					if (lastIndexOf != -1) {
						o2 = name.substring(lastIndexOf + 1);
					}
					doc.set("catalog", o2); // 文档性质
					// Attachment type "1" takes its members from the cell's dimension string; type
					// "2" copies the note info's header entity, scenario, year and period ids.
					if (row.getString("attachmenttype").equals("1")) { // 单元格附件
						// 来源：单元格维度组合
						String dimStr = row.getString("dimensionstr");
						if (kd.bos.util.StringUtils.isNotEmpty(dimStr)) {
							generateInfoByDimensionStr(dimStr, dim2memNum2id, doc);
						}
						doc.set("source", String.format(
								ResManager.loadKDString("单元格维度组合：%s", "DocumentManagePlugin_27", "fi-bcm-formplugin", new Object[0]),
								DocumentUtils.getCellAttachmentSource(row.getString("dimensionstr"), getModelId())));
					} else if (row.getString("attachmenttype").equals("2")) { // 报表
						// 实体 场景 年 会计期间，来源：报表名称
						doc.set("entity", row.getLong("entity"));// 表头维度
						doc.set("scene", row.getLong("scene"));// 表头维度
						doc.set("year", row.getLong("year"));// 表头维度
						doc.set("period", row.getLong("period"));// 表头维度
						doc.set("source", String.format(
								ResManager.loadKDString("报表：%s", "DocumentManagePlugin_28", "fi-bcm-formplugin", new Object[0]),
								row.getString("template.name")));
					}
					docs.add(doc);
				}
			}

		}
		return docs;
	}

	/**
	 * Parses a dimension string of comma-separated "dimension|member" pairs and sets the entity,
	 * scene, year or period column from the member-number maps. Dimension names are compared
	 * ignoring case. Segments without exactly one "|", and dimensions other than these four, are
	 * skipped.
	 */
	private void generateInfoByDimensionStr(String dimensionstr, Map<String, Map<String, Long>> dim2memNum2id,
			DynamicObject doc) {
		String[] split = dimensionstr.split(",");
		for (String s : split) {
			String[] dimension = s.split("\\|");
			if (dimension.length == 2) {
				if (dimension[0].equalsIgnoreCase(DimEntityNumEnum.ENTITY.getNumber())) {
					docSetMemId(dim2memNum2id, doc, dimension[1], DimEntityNumEnum.ENTITY.getNumber(), "entity");
				} else if (dimension[0].equalsIgnoreCase(DimEntityNumEnum.SCENARIO.getNumber())) {
					docSetMemId(dim2memNum2id, doc, dimension[1], DimEntityNumEnum.SCENARIO.getNumber(), "scene");
				} else if (dimension[0].equalsIgnoreCase(DimEntityNumEnum.YEAR.getNumber())) {
					docSetMemId(dim2memNum2id, doc, dimension[1], DimEntityNumEnum.YEAR.getNumber(), "year");
				} else if (dimension[0].equalsIgnoreCase(DimEntityNumEnum.PERIOD.getNumber())) {
					docSetMemId(dim2memNum2id, doc, dimension[1], DimEntityNumEnum.PERIOD.getNumber(), "period");
				}
			}
		}

	}

	/**
	 * Looks up the member number in the map for that dimension and sets the column only when it is
	 * found, so an unknown member leaves the column empty.
	 */
	private static void docSetMemId(Map<String, Map<String, Long>> dim2memNum2id, DynamicObject doc, String memNum,
			String entityNumber, String property) {
		Map<String, Long> dimnum2id = dim2memNum2id.get(entityNumber);
		if (dimnum2id.containsKey(memNum)) {
			doc.set(property, dimnum2id.get(memNum));
		}
	}

	/**
	 * Loads the report attachments with three queries: note infos of the model, the attachments of
	 * those note infos, and descriptions from bos_attachment matched by uid. It returns the note
	 * infos that own attachments together with their attachments grouped by note info id, or
	 * (null, null) when there are no attachments.
	 */
	private Pair<List<DynamicObject>, Map<Long,  List<DynamicObject>>>
	getReportAttachments() {
		QFilter modelQf = new QFilter(model, QCP.equals, getModelId());
		DynamicObjectCollection chkNoteInfos = QueryServiceHelper.query("bcm_chknoteinfo",
				"id,dimensionstr,scene,scene.number,scene.name,year,year.number,year.name,"
						+ "period,period.number,period.name,currency,entity,entity.id,entity.number,entity.name,template,template.name,attachmenttype",
				new QFilter[] { modelQf });
		Set<Long> ids = chkNoteInfos.stream().map(
				o1 -> o1.getLong("id")).collect(Collectors.toSet());
		// Note infos are gathered as a set, so each id appears once in the IN condition.
		QFilter qf = new QFilter("noteinfo", QCP.in, ids);
		DynamicObjectCollection chkAttachments = QueryServiceHelper.query("bcm_chkattachment",
				"id,noteinfo,name,url,uid,description,modifier,modifydate",
				new QFilter[] { qf });
		if (chkAttachments.size() == 0) {
			return Pair.onePair(null, null);
		}
		Set<String> uids = chkAttachments.stream().map(
				o1 -> o1.getString("uid")).collect(Collectors.toSet());
		QFilter uidFilter = new QFilter("FNUMBER", QCP.in, uids);
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bos_attachment", "FNUMBER,fdescription",
				new QFilter[] { uidFilter });
		Map<String, String> uidDesMap = Maps.newHashMapWithExpectedSize(dynamicObjects.size());
		for (DynamicObject dynamicObject : dynamicObjects) {
			uidDesMap.put(dynamicObject.getString("FNUMBER"), dynamicObject.getString("fdescription"));
		}
		Set<Long> idList = Sets.newHashSetWithExpectedSize(16);
		Map<Long, List<DynamicObject>> chkAttachmentMap = Maps.newHashMapWithExpectedSize(16);

		for (DynamicObject chkAttachment : chkAttachments) {
			long noteinfo = chkAttachment.getLong("noteinfo");
			String uid = chkAttachment.getString("uid");
			// 设置 描述
			chkAttachment.set("description", uidDesMap.get(uid));
			idList.add(noteinfo);
			List<DynamicObject> atts = chkAttachmentMap.get(noteinfo);
			if (CollectionUtils.isEmpty(atts)) {
				atts = Lists.newArrayList(chkAttachment);
			} else {
				atts.add(chkAttachment);
			}
			chkAttachmentMap.put(noteinfo, atts);
		}
		// Note infos without attachments are dropped, so every id in p1 has a list in p2.
		List<DynamicObject> chkNoteInfo = chkNoteInfos.stream().filter(
				o1 -> idList.contains(o1.getLong("id"))).collect(Collectors.toList());
		return Pair.onePair(chkNoteInfo, chkAttachmentMap);
	}

	/**
	 * 按页面维度成员和用户权限过滤数据
	 *
	 * @param dyos
	 * @return
	 */
	public List<DynamicObject> filterDatas(Collection<DynamicObject> dyos, boolean flag, boolean isReport) {
		if (CollectionUtil.isEmpty(dyos)) {
			return new ArrayList<>(16);
		}
		long modelId = getModelId();
		Map<String, Object> pageDimMemMap = DocumentUtils.getPageDimMemMap(getPageCache(), modelId, getModel());
		Predicate<DynamicObject> predicate = new Predicate<DynamicObject>() {

			@Override
			public boolean test(DynamicObject e) {
				// 如果没有组织权限，则不看任何报表数据
				if (isReport) {
					// isNoOrgPerm is checked first, so the dimension match runs only for rows
					// whose entity the user may see.
					return !isNoOrgPerm(e.getLong("entity.id"), e.getString("dimensionstr")) && DocumentUtils
							.isMatchDimMems(e, pageDimMemMap, false);
				} else {
					// 文件夹没有维度
					return FOLDER.equals(e.getString("type")) || DocumentUtils
							.isMatchDimMems(e, pageDimMemMap, flag);
				}
			}
		};
		List<DynamicObject> filetDocs = dyos.stream().filter(predicate).collect(Collectors.toList());
		String userId = RequestContext.get().getUserId();
		boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(userId), String.valueOf(modelId));
		if (isAdmin) {
			return filetDocs;
		}
		HashMultimap<String, String> dim2nums = HashMultimap.create();
		HashMultimap<String, Long> dim2ids = HashMultimap.create();
		Map<Long, Map<String, String>> docId2DinMem = new HashMap<>(16);
		Set<Long> noPermTemplateIds = new HashSet<>(16);
		if (isReport) {
			collectDimMems(filetDocs, dim2nums, dim2ids, docId2DinMem);
			// Only report rows are checked against template permission; document rows use an empty
			// set, so no template filter applies to them.
			noPermTemplateIds = DocumentUtils.getNoPermTemplateIds(modelId);
		} else {
			// Document rows collect member numbers only when member authority is enabled for the
			// model; otherwise both collections stay empty and the second stage keeps every row.
			collectDimMems4Doc(filetDocs, dim2nums, docId2DinMem, modelId);
		}
		Pair<HashMultimap<String, Long>, HashMultimap<String, String>> noPermDimMems = collectNoPermDimMems(modelId,
				dim2nums, dim2ids);
		HashMultimap<String, String> noPermDim2nums = noPermDimMems.p2;
		HashMultimap<String, Long> noPermDim2ids = noPermDimMems.p1;
		// 如果 docId2DinMem 有，但是对应的维度没权限也过滤掉
		filetDocs = filetDocs.stream().filter(
						permFilterPredicate(docId2DinMem, noPermDim2nums, noPermDim2ids,
								noPermTemplateIds)).collect(Collectors.toList());

		return filetDocs;
	}

	/**
	 * Builds the permission filter. A row is removed when its template is forbidden. Rows with a
	 * parsed dimension string are checked by member number against the forbidden numbers of each
	 * checked dimension. Other rows are checked by the member ids in the columns that
	 * NEED_CHECKDIM names.
	 */
	private static Predicate<DynamicObject> permFilterPredicate(Map<Long, Map<String, String>> docId2DinMem,
			HashMultimap<String, String> noPermDim2nums, HashMultimap<String, Long> noPermDim2ids, Set<Long> noPermTemplateIds) {
		boolean hasNoPermTemplate = !noPermTemplateIds.isEmpty();
		return doc -> {
			// 无报表模板权限的过滤掉
			if (hasNoPermTemplate && noPermTemplateIds.contains(doc.getLong("template"))) {
				return false;
			}
			// 是否有维度权限控制过滤
			if (docId2DinMem.containsKey(doc.getLong("id"))) {
				for (String dim : DocumentUtils.NEED_CHECKDIM.keySet()) {
					if (noPermDim2nums.containsKey(dim)
							&& noPermDim2nums.get(dim).contains(docId2DinMem.get(doc.getLong("id")).get(dim))) {
						return false;
					}
				}
			} else {
				for (Map.Entry<String, String> entry : DocumentUtils.NEED_CHECKDIM
						.entrySet()) {
					String dim = entry.getKey();
					if (noPermDim2ids.containsKey(dim)
							&& noPermDim2ids.get(dim).contains(doc.getLong(entry.getValue()))) {
						return false;
					}
				}
			}
			return true;
		};
	}

	/**
	 * For each dimension that has collected members, it resolves the dimension id and entity
	 * number and asks the model's permission service which of those members are forbidden, by
	 * number and by id separately. p1 holds forbidden ids and p2 forbidden numbers.
	 */
	private static Pair<HashMultimap<String, Long>, HashMultimap<String, String>> collectNoPermDimMems(long modelId,
			HashMultimap<String, String> dim2nums, HashMultimap<String, Long> dim2ids) {

		PermissionService permissionService = PermissionServiceImpl.getInstance(modelId);
		HashMultimap<String, String> noPermDim2nums = HashMultimap.create();
		HashMultimap<String, Long> noPermDim2ids = HashMultimap.create();
		for (String dim : dim2nums.keySet()) {
			String entieyNumByNumber = DimEntityNumEnum.getEntieyNumByNumber(dim);
			Long dimensionId = MemberReader.getDimensionIdByNum(modelId, dim);
			Set<String> nums = permissionService.matchNoPermMembersByNum(dimensionId, entieyNumByNumber,
					dim2nums.get(dim));
			noPermDim2nums.putAll(dim, nums);
		}
		for (String dim : dim2ids.keySet()) {
			String entieyNumByNumber = DimEntityNumEnum.getEntieyNumByNumber(dim);
			Long dimensionId = MemberReader.getDimensionIdByNum(modelId, dim);
			Set<Long> ids = permissionService.matchNoPermMembers(dimensionId, entieyNumByNumber, dim2ids.get(dim));
			noPermDim2ids.putAll(dim, ids);
		}
		Pair<HashMultimap<String, Long>, HashMultimap<String, String>> noPermMems = new Pair<>(noPermDim2ids,
				noPermDim2nums);
		return noPermMems;
	}

	/**
	 * 收集dim2mems
	 *
	 * @param filetDocs
	 * @param dim2nums
	 * @param docId2DinMem
	 */
	private static void collectDimMems(List<DynamicObject> filetDocs, HashMultimap<String, String> dim2nums,
			HashMultimap<String, Long> dim2ids,
			Map<Long, Map<String, String>> docId2DinMem) {
		for (DynamicObject doc : filetDocs) {
			String dimensionstr = doc.getString("dimensionstr");
			if (kd.bos.util.StringUtils.isNotEmpty(dimensionstr)) {
				Map<String, String> dim2mem = DocumentUtils.parseDocDimension(dimensionstr);
				for (String dim : DocumentUtils.NEED_CHECKDIM.keySet()) {
					String memNum = dim2mem.get(dim);
					if (kd.bos.util.StringUtils.isNotEmpty(memNum)) {
						dim2nums.put(dim, memNum);
					}
				}
				if (!dim2mem.isEmpty()) {
					docId2DinMem.put(doc.getLong("id"), dim2mem);
				}
			} else {
				DocumentUtils.NEED_CHECKDIM.forEach((dimNum, dimSelect) -> {
					long memId = doc.getLong(dimSelect);
					if (memId != 0) {
						dim2ids.put(dimNum, memId);
					}
				});
			}
		}
	}

	/**
	 * 收集dim2mems
	 *
	 * @param filetDocs
	 * @param dim2nums
	 * @param docId2DinMem
	 * @param modelId
	 */
	private static void collectDimMems4Doc(List<DynamicObject> filetDocs, HashMultimap<String, String> dim2nums,
			Map<Long, Map<String, String>> docId2DinMem, Long modelId) {
		// 开启维度权限才判断
		if (ConfigServiceHelper.getBoolParam(modelId, "isAllowMemAuthority")) {
			for (DynamicObject doc : filetDocs) {
				String dimensionstr = doc.getString("dims");
				if (kd.bos.util.StringUtils.isNotEmpty(dimensionstr)) {
					Map<String, String> dim2mem = DocumentUtils.parseDocDimension(dimensionstr);
					for (String dim : DocumentUtils.NEED_CHECKDIM.keySet()) {
						String memNum = dim2mem.get(dim);
						if (kd.bos.util.StringUtils.isNotEmpty(memNum)) {
							dim2nums.put(dim, memNum);
						}
					}
					if (!dim2mem.isEmpty()) {
						docId2DinMem.put(doc.getLong("id"), dim2mem);
					}
				}
			}
		}
	}

	/**
	 * 组织无权限时返回true
	 *
	 * @param orgId
	 * @param dimensionStr
	 * @return
	 */
	private boolean isNoOrgPerm(long orgId, String dimensionStr) {
		long modelId = getModelId();
		Long dimensionId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.ENTITY.getNumber());
		if (orgId != 0) {
			return PermissionServiceImpl.getInstance(modelId).hasNoPerm(dimensionId, orgId);
		} else {
			String modelNum = MemberReader.findModelNumberById(modelId);
			String[] split = dimensionStr.split(",");
			for (String s : split) {
				String[] dimension = s.split("\\|");
				if (dimension[0].equalsIgnoreCase(DimEntityNumEnum.ENTITY.getNumber())) {
					String memberNum = dimension[1];
					return PermissionServiceImpl.getInstance(modelId).hasNoPerm(dimensionId,
							MemberReader.findEntityMemberByNum(modelNum, memberNum).getId());
				}
			}
		}
		return true;
	}

	/**
	 * Deletes every temporary list row of this page's group with direct SQL; it runs before each
	 * rebuild and before closing, so the table holds only the latest rows of the group.
	 */
	private void deleteDocs() {
		SqlParameter[] params = new SqlParameter[1];
		params[0] = new SqlParameter(":fgroupid", 1, gainGroupId());
		DB.execute(BCMConstant.DBROUTE, "delete from t_bcm_documentlist where fgroupid = ? ", params);
	}

	/**
	 * Rebuilds the temporary rows for the focused folder. It reloads the visible bcm_docmodel
	 * items, filters them, copies their fields, kind label and permission class into new
	 * bcm_documentlist rows, optionally appends report attachments, saves everything in batches
	 * and refreshes the list.
	 */
	private void refrushEntityList(int rowNum) {
		// 删除收集表中的内容
		deleteDocs();
		// Normal folders re-enable upload, delete and move, which refreshReportEntityList had
		// disabled.
		this.getView().setEnable(true, "baritemap_upload", "baritemap_delete", "baritemap_move");
		DynamicObjectCollection coll = getViewableDynamicObjects();
		// 文档对应的权限分类
		Map<Long, Long> permMap = getPermClassMap();
		List<DynamicObject> docs = new ArrayList<>(16);
		long modelId = getModelId();
		// The flag is true when an entity filter is set but no usable entity remains; filterDatas
		// passes it to the dimension match for document rows.
		List<DynamicObject> filterCols = filterDatas(coll,
				DocumentUtils.getSelectOrgs(getPageCache(), modelId).isEmpty() && this.getPageCache().get("entitys") != null,
				false);
		if (!filterCols.isEmpty()) {
			Map<String, Map<String, Long>> dim2memNum2id = getDim2MemNum2Id(modelId, filterCols, "dims");
			for (int i = 0; i < filterCols.size(); i++) {
				DynamicObject doc = BusinessDataServiceHelper.newDynamicObject("bcm_documentlist");
				DynamicObject row = filterCols.get(i);
				String type = row.getString("type");
				String dims = row.getString("dims");
				// Only files and links carry dimension strings; folder rows keep their dimension
				// columns empty.
				if ((FILE.equals(type) || HYPERLINK.equals(type)) && kd.bos.util.StringUtils.isNotEmpty(dims)) {
					generateInfoByDimensionStr(dims, dim2memNum2id, doc);
				}
				doc.set("parent", row.getLong("parentid")); // 父节点编号
				doc.set(model, modelId);
				doc.set("fseq", row.getInt("fseq"));
				long docId = row.getLong("id");
				doc.set("docid", docId); // 主键
				doc.set("name", row.getString("name")); // 文档名
				doc.set("description", row.getString("description"));// 描述
				doc.set("createtime", row.get("createtime"));// 创建时间
				doc.set("type", type);
				if (permMap.containsKey(docId)) {
					doc.set("permid", permMap.get(docId));
				}

				doc.set("creator", row.getLong("creator")); // 创建人的基础信息
				doc.set("isreport", Character.valueOf('0')); // isReport标志位
				doc.set("groupid",gainGroupId());
				// Localized kind labels for folder, file and link; a file's label is replaced by
				// its extension when its name has a dot.
				Object o1 = ResManager.getLocaleString("文件夹", "DocumentManagePlugin_35", "fi-bcm-formplugin");
				Object o2 = ResManager.getLocaleString("文件", "DocumentManagePlugin_36", "fi-bcm-formplugin");
				Object o3 = ResManager.getLocaleString("链接", "DocumentManagePlugin_34", "fi-bcm-formplugin");

				if (FILE.equals(type)) {
					String name = row.getString("name");
					int lastIndexOf = name.lastIndexOf(".");
					if (lastIndexOf != -1) {
						o2 = name.substring(lastIndexOf + 1);
					}
					doc.set("catalog", o2);
				} else if (HYPERLINK.equals(type)) {
					doc.set("catalog", o3); // 超级链接
					// For links the description column shows the url instead of the stored
					// description.
					doc.set("description", row.getString("url"));// 超级链接的描述
				} else if (FOLDER.equals(type)) {
					doc.set("catalog", o1); // 文件夹
				}
				docs.add(doc);
			}
		}
		boolean showAll = isShowAll();
		String focusNodeId = getPageCache().get(FOCUS_NODE_ID);
		// 1、只有体系根目录显示报表
		// 2、选择了组织成员或未设置组织过滤才显示
		// 3、选择了勾选框
		if (showAll && "0".equals(focusNodeId) && (!DocumentUtils.getSelectOrgs(getPageCache(), getModelId()).isEmpty()
				|| this.getPageCache().get("entitys") == null)) {
			Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> pair = getReportAttachments();
			List<DynamicObject> chkNoteInfos = pair.p1;
			Map<Long, List<DynamicObject>> chkAttachments = pair.p2;
			List<DynamicObject> reportDocs = collectRreportDocs(chkNoteInfos, chkAttachments);
			docs.addAll(reportDocs);
		}
		saveDocs(docs);
		// 刷新表内容
		this.refreshBillList(null);

	}

	/**
	 * A null or non-Boolean value counts as unticked.
	 */
	private boolean isShowAll() {
		Object showall = getModel().getValue("showall");
		boolean showAll = showall instanceof Boolean ? (boolean) showall : false;
		return showAll;
	}

	/**
	 * Sorts the rows, then saves them in slices of at most 10000. For 25000 rows, slices 0-10000,
	 * 10000-20000 and 20000-25000 are written. At pos 25000 the slice size drops to 0, nothing is
	 * saved, pos stops advancing, and the fetchSize guard ends the loop.
	 */
	private static void saveDocs(List<DynamicObject> docs) {
		if (!docs.isEmpty()) {
			docs = sortDocs(docs);
			// This empty object only provides the entity type for BusinessDataWriter; it is never
			// saved itself.
			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_documentlist");
			int fetchSize = 10000;
			int orm_maxobjects = 10000;
			int docSize = docs.size();
			for (int pos = 0; pos <= docSize; pos += fetchSize) {
				if (fetchSize <= 0) {
					break;
				}
				fetchSize = orm_maxobjects;
				if (fetchSize > (docSize - pos)) { // NOSONAR
					fetchSize = docSize - pos;
				}
				if (fetchSize > 0) {
					BusinessDataWriter.save(dynamicObject.getDynamicObjectType(),
							docs.subList(pos, pos + fetchSize).toArray(new DynamicObject[0]));
				}
			}
		}
	}

	private static Comparator<DynamicObject> compareType() {
		return (v1, v2) -> {
			String type = v1.getString("type");
			String type2 = v2.getString("type");
			// A folder on the left sorts before a non-folder. Two folders or
			// two non-folders are otherwise left in place by the stable sort.
			if (FOLDER.equals(type)) {
				return FOLDER.equals(type2) ? 0 : -1;
			}
			if (FOLDER.equals(type2)) {
				return 1;
			}
			return 0;
		};
	}

	/**
	 * Builds the number-to-id maps used by generateInfoByDimensionStr. Scenario, year and period
	 * get every member of the model's cube. The entity map covers only the entity numbers found in
	 * the rows' dimension strings, read from the named column.
	 */
	private Map<String, Map<String, Long>> getDim2MemNum2Id(long modelId, List<DynamicObject> filterCols,
			String dimProperty) {
		String cube = MemberReader.findModelNumberById(modelId);
		Map<String, Map<String, Long>> dim2memNum2id = new HashMap<>(16);
		for (String dim : DIMS) {
			Collection<IDNumberTreeNode> nodes = MemberReader.getAllNodeByDimNum(dim, cube);
			Map<String, Long> numMap = new HashMap<>(16);
			for (IDNumberTreeNode node : nodes) {
				numMap.put(node.getNumber(), node.getId());
			}
			dim2memNum2id.put(dim, numMap);
		}
		Map<String, Long> entityNum2Id = entityNum2Id(filterCols, dimProperty);
		dim2memNum2id.put(DimTypesEnum.ENTITY.getNumber(), entityNum2Id);
		return dim2memNum2id;
	}

	/**
	 * Collects entity numbers from "dimension|member" segments whose dimension equals the entity
	 * number, ignoring case, after a quick case-sensitive check for "Entity|". It then maps each
	 * number to the id of its non-shared member in the current model; a number found twice keeps
	 * the last id read.
	 */
	private Map<String, Long> entityNum2Id(List<DynamicObject> filterCols, String dimProperty) {

		String entityKey = "Entity|";
		Set<String> orgNums = new HashSet<>(16);
		for (DynamicObject filterCol : filterCols) {
			String dims = filterCol.getString(dimProperty);
			if (kd.bos.util.StringUtils.isNotEmpty(dims) && dims.contains(entityKey)) {
				String[] split = dims.split(",");
				for (String s : split) {
					String[] dimension = s.split("\\|");
					if (dimension.length == 2
							&& dimension[0].equalsIgnoreCase(DimEntityNumEnum.ENTITY.getNumber())) {
						orgNums.add(dimension[1]);
					}
				}
			}
		}
		QFilter qf = new QFilter(model, QCP.equals, getModelId());
		qf.and("number", QCP.in, orgNums);
		qf.and("storagetype", QCP.not_equals,StorageTypeEnum.SHARE.index );
		DynamicObjectCollection entitys = QueryServiceHelper.query("bcm_entitymembertree", "id,number", qf.toArray());
		Map<String, Long> entityNum2Id = new HashMap<>(16);
		for (DynamicObject entity : entitys) {
			entityNum2Id.put(entity.getString("number"), entity.getLong("id"));
		}

		return entityNum2Id;
	}


	/**
	 * Queries the bcm_docmodel items that the list shows for the focused folder. With "show all"
	 * ticked they come from the folder and all visible descendant folders; otherwise from its
	 * direct children only. Non-admins lose items without permission and, when AUTH_REPORT returns
	 * 0, the report folder. Results are ordered by fseq, then newest first.
	 */
	private DynamicObjectCollection getViewableDynamicObjects() {
		String catalogid = getPageCache().get(FOCUS_NODE_ID);
		Long folderId = LongUtil.toLong(catalogid);
		boolean admin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
				String.valueOf(getModelId()));
		QFilter qf = null;
		boolean showAll = isShowAll();
		if (showAll) {
			QFBuilder qfBuilder = new QFBuilder();
			qfBuilder.add(new QFilter(model, QCP.equals, getModelId()));
			qfBuilder.add(new QFilter("type", QCP.in, FOLDER));
			// 非管理员
			if (!admin) {
				qfBuilder.add(new QFilter("id", QCP.not_in, DocumentUtils.getPermIds(getModelId(), DataTypeEnum.NO)));
				int permResult = BcmBasePluginUtil.checkPermission(UserUtils.getUserId(), getModelId(),
						AppMetadataCache.getAppInfo(ApplicationTypeEnum.CM.appnum).getId(), "bcm_doc_manage",
						AUTH_REPORT);
				if (permResult == 0) {
					qfBuilder.add(new QFilter("name", QCP.not_equals,
							ResManager.loadKDString("报表编制", "DocumentManagePlugin_1", "fi-bcm-formplugin", new Object[0])));
				}
			}
			DynamicObjectCollection folders = QueryServiceHelper.query("bcm_docmodel", "id,parentid", qfBuilder.toArray());
			Multimap<Long, Long> parent2sonIds = HashMultimap.create();
			for (DynamicObject folder : folders) {
				long parentid = folder.getLong("parentid");
				long id = folder.getLong("id");
				parent2sonIds.put(parentid, id);
			}
			List<Long> sons = new ArrayList<>(16);
			// The focused folder itself goes first, so with the root "0" the top-level items are
			// included.
			sons.add(folderId);
			getChild(parent2sonIds, folderId, sons);
			// Example: folders 5→{7,8} and 7→{9}; focusing 5 gives ids 5, 7, 8 and 9, and items
			// under any of them are listed.
			qf = new QFilter("parentid", QCP.in, sons);
		} else {
			qf = new QFilter("parentid", QCP.equals, folderId);
		}
		qf.and(model, QCP.equals, getModelId());

		if (!admin) {
			qf.and(new QFilter("id", QCP.not_in, DocumentUtils.getPermIds(getModelId(), DataTypeEnum.NO)));
			int permResult = BcmBasePluginUtil.checkPermission(UserUtils.getUserId(), getModelId(),
					AppMetadataCache.getAppInfo(ApplicationTypeEnum.CM.appnum).getId(), "bcm_doc_manage",
					AUTH_REPORT);
			if (permResult == 0) {
				qf.and(new QFilter("name", QCP.not_equals,
						ResManager.loadKDString("报表编制", "DocumentManagePlugin_1", "fi-bcm-formplugin", new Object[0])));
			}
		}

		DynamicObjectCollection collect = QueryServiceHelper.query("bcm_docmodel",
				"id,name,description,type,createtime,creator, dims, url, fseq, parentid", new QFilter[] { qf },
				"fseq asc, createtime desc");
		return collect;
	}

	/**
	 * Appends all descendants of parentId depth-first, using the parent-to-children multimap built
	 * from the folder rows.
	 */
	private void getChild(Multimap<Long, Long> parent2sonIds, long parentId, List<Long> sons) {
		Collection<Long> children = parent2sonIds.get(parentId);
		if (CollectionUtils.isEmpty(children)) {
			return;
		}
		sons.addAll(children);
		for (Long child : children) {
			getChild(parent2sonIds, child, sons);
		}
	}

    /**
	 * 选中节点展开
	 *
	 * @param catalog
	 * @param tree
	 */
	private void expandeAllSelectedNode(TreeNode catalog, TreeView tree) {
		String nodeID = getPageCache().get(FOCUS_NODE_ID);
		if (!"0".equals(nodeID)) {
			TreeNode currentNode = catalog.getTreeNode(nodeID, 10);
			tree.expand(nodeID);
			if (null != currentNode && currentNode.getId() != null) {
				String parentid = currentNode.getParentid();
				while (!parentid.equals(catalog.getId())) {
					tree.expand(parentid);
					TreeNode parentNode = catalog.getTreeNode(parentid, 10);
					parentid = parentNode.getParentid();
				}
			}
		}
	}

	/**
	 * Groups the flat folder maps by parentid, then builds the nested nodes from headId with
	 * createNode. Only folders reachable from headId through parent links end up in the tree.
	 */
	private static TreeNode setEntryNode(TreeNode root, List<Map<String, String>> rootNodeList, String headId) {

		Map<String, List<Map<String, String>>> nodeMap = new HashMap<>(16);
		// 构造树形菜单map
		for (Map<String, String> node : rootNodeList) {
			String parentId = node.get("parentid");
			List<Map<String, String>> nodeList = nodeMap.get(parentId);
			if (nodeList == null) {
				nodeList = new ArrayList<>(10);
				nodeMap.put(parentId, nodeList);
			}
			nodeList.add(node);
		}
		return createNode(root, nodeMap, headId);
	}

	/**
	 * Attaches a new node for each folder whose parent is headId, in list order, and recurses into
	 * it before adding it to the children.
	 */
	private static TreeNode createNode(TreeNode root, Map<String, List<Map<String, String>>> nodeMap, String headId) {
		List<Map<String, String>> list = nodeMap.get(headId);
		if (list != null) {

			List<TreeNode> children = root.getChildren();
			if (children == null) {
				children = new ArrayList<>(list.size());
				root.setChildren(children);
			}

			TreeNode entry;
			for (Map<String, String> map : list) {
				entry = new TreeNode();
				entry.setParentid(headId);
                entry.setId(map.get("id"));
                entry.setText(map.get("name"));
				entry.setIcon("kdfont kdfont-wenjianjia");

				String entryHeadId = map.get("id");
				createNode(entry, nodeMap, entryHeadId);
				children.add(entry);
			}
		}
		return root;
	}

	/**
	 * 根据选中的参数设定按钮的可编辑状态
	 *
	 * @param flag
	 * @param strings
	 */
	private void disableBtn(boolean flag, String... strings) {
		if (null != strings && strings.length > 0) {
			for (String str : strings) {
				this.getView().setEnable(flag, str);
			}
		}
	}

	/**
	 * 判断读取的权限
	 *
	 * @param collect
	 * @return
	 */
	private boolean ifCanRead(DynamicObjectCollection collect) {
		boolean flag = true;
		boolean admin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
				String.valueOf(getModelId()));
		DynamicObject obj = null;
		if (!admin) {
			Collection<Long> noRightData = DocumentUtils.getPermIds(getModelId(), DataTypeEnum.NO);
			for (DynamicObject dynamicObject : collect) {
				long id = dynamicObject.getLong("docid");
				if (noRightData.contains(id)) {
					flag = false;
					obj = dynamicObject;
					break;
				}
			}
		}
		if (!flag) {
			this.getView()
					.showTipNotification(String.format(
							ResManager.loadKDString("您没有操作“%s”的权限。", "DocumentManagePlugin_29", "fi-bcm-formplugin", new Object[0]),
							obj.getString("name")));
		}
		return flag;
	}



	private QFilter getIdQfilter(long id) {
		return new QFilter("id", QCP.equals, id);
	}

	/**
	 * 判断写入权限，文档或其上级目录为只读或无权限时不可写
	 *
	 * @return
	 */
	private boolean ifCanWrite(Long docId) {
		boolean admin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
				String.valueOf(getModelId()));
		boolean flag = true;
		DynamicObject dynamicObject = null;
		if (!admin && docId != 0L) {
			dynamicObject = QueryServiceHelper.queryOne("bcm_docmodel", "id,parentid,name", new QFilter[] { getIdQfilter(docId) });
			if (dynamicObject == null) {
				this.getView().showTipNotification(ResManager.loadKDString("报表编制文件夹附件不能操作。", "DocumentManagePlugin_42",
						"fi-bcm-formplugin", new Object[0]));
				return false;
			}
			Collection<Long> rightData = DocumentUtils.getPermIds(getModelId(), DataTypeEnum.READ, DataTypeEnum.NO);
			if (rightData.contains(dynamicObject.getLong("id"))
					|| (dynamicObject.get("parentid") != null && rightData.contains(dynamicObject.getLong("parentid")))) {
				flag = false;
			}
		}
		if (!flag) {
			this.getView().showTipNotification(
					String.format(ResManager.loadKDString("您没有操作“%s”的权限。", "DocumentManagePlugin_29", "fi-bcm-formplugin", new Object[0]),
							dynamicObject.getString("name")));
		}
		return flag;
	}

	/**
	 * 判断写入权限，文档或其上级目录为只读或无权限时不可写
	 *
	 * @return
	 */
	private boolean ifCanWrite(Long docId, boolean admin, Collection<Long> rightData,
							   Map<Long, DynamicObject> id2dy) {
		boolean flag = true;
		if (!admin && docId != 0L) {
			DynamicObject doc = id2dy.get(docId);
			if (doc == null) {
				this.getView().showTipNotification(ResManager.loadKDString("报表编制文件夹附件不能操作。", "DocumentManagePlugin_42",
						"fi-bcm-formplugin", new Object[0]));
				return false;
			}
			if (rightData.contains(doc.getLong("id"))
					|| (doc.get("parentid") != null && rightData.contains(doc.getLong("parentid")))) {
				flag = false;
			}
			if (!flag) {
				this.getView().showTipNotification(
						String.format(ResManager.loadKDString("您没有操作“%s”的权限。", "DocumentManagePlugin_29", "fi-bcm-formplugin", new Object[0]),
								doc.getString("name")));
			}
		}
		return flag;
	}

	/**
	 * Maps document id to permission-class id. The batch helper returns document ids grouped under
	 * string keys, and for each group the class assignments of those ids are read from
	 * bcm_permclass_entity. An empty batch result gives an empty map.
	 */
	private Map<Long, Long> getPermClassMap() {
		ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMapBatch("bcm_docmodel",
				String.valueOf(getModelId()), RequestContext.get().getUserId());
		if (map.size() == 0) {
			return new HashMap<>();
		}
		Map<String, Collection<Long>> permMap = map.asMap();
		Map<Long, Long> newMap = new HashMap<>();
		for (Map.Entry<String, Collection<Long>> entry : permMap.entrySet()) {
			Collection<Long> ids = entry.getValue();
			QueryServiceHelper
					.query("bcm_permclass_entity", "entityid, permclass.id",
							new QFilter[] { new QFilter("model", QCP.equals, getModelId()).and("entityid", QCP.in, ids) })
					.forEach(e -> newMap.put(e.getLong("entityid"), e.getLong("permclass.id")));
		}
		return newMap;
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		deleteDocs();
		super.beforeClosed(e);
	}
}
