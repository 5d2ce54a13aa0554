package kd.fi.bcm.formplugin.linkdata;

import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.model.HeadObject;
import org.apache.commons.lang.StringUtils;

/**
 * Serves as both event handler for the buttons and listener for the scheme tree; the focused tree
 * node id in the page cache is the shared input for delete, set-default and move.
 */
public class LinkDataTracePlugin extends AbstractTemplateBasePlugin implements DynamicPage, TreeNodeClickListener {

	/**
	 * Page dimension fields whose key is in this map go to the always-visible panel in
	 * setPageDimensionView; all other fields go to the collapsible "more" panel.
	 */
	public static final Map<String, Integer> displaySequence = MapInitHelper.ofMap("bcm_scenemembertree",
			0, "bcm_fymembertree", 1, "bcm_periodmembertree", 2,
			"bcm_audittrialmembertree", 4);

	private static final String SWITCH_PROCESS = "switchProcess";

	private static final String SHOW_MORE = "show_more";

	private static final String SHOW_LESS = "show_less";

	private static final String ADD_SCHEME = "btn_addscheme";

	private static final String SET_DEFAULT = "btn_setdefault";

	private static final String EDIT_SCHEME = "btn_editscheme";

	private static final String REMOVE_SCHEME = "btn_delscheme";

	private static final String SCHEME_SORT_CACHE = "schemeSortCache";


	private static final String BTN_UP = "btn_up";


	private static final String BTN_DOWN = "btn_down";

	private static final String F7_MAP_FIELDS = "f7MapFields";

	private static final String PRE_SCHEME = "preScheme";

	private static final String TREE_FOCUS_NODE_ID = "treeFocusNodeId";

	@Override
	public void click(EventObject evt) {
		String key = ((Button) evt.getSource()).getKey();
		switch (key) {
			case REMOVE_SCHEME:
				// 判断体系管理员与当前用户为创建人才有权删除
				this.delScheme();
				// 树刷新
				this.initLeftTree();
				break;
			case SET_DEFAULT:
				setDefaultScheme();
				this.initLeftTree();
				break;
			case ADD_SCHEME:
				this.openSchemeView(true);
				break;
			case EDIT_SCHEME:
				this.openSchemeView(false);
				break;
			case BTN_UP:
			case BTN_DOWN:
				changeSchemeSeq(key);
				this.initLeftTree();
				break;
			case SHOW_MORE:
				this.getView().setVisible(true, "morefieldsetpanel", SHOW_LESS);
				this.getView().setVisible(false, SHOW_MORE);
				break;
			case SHOW_LESS:
				this.getView().setVisible(false, "morefieldsetpanel", SHOW_LESS);
				this.getView().setVisible(true, SHOW_MORE);
				break;
			default:
				break;
		}
	}

	/**
	 * 按页面维成员添加过滤条件
	 */
	private void addPageFilter(SelectCommandInfo queryInfo) {
		Map<String, JSONObject> pageMemberMap = getPageAndHideDimMap();
		for (Map.Entry<String, JSONObject> entry : pageMemberMap.entrySet()) {
			String entityNumber = MemberReader.getEntityNumberByDim(MemberReader.findModelNumberById(getModelId()), entry.getKey());
			String f7Key = sugarF7Key(entityNumber, entry.getKey());
			if (getModel().getDataEntityType().getProperties().containsKey(f7Key)) {
				Object value = getModel().getValue(f7Key);
				// An empty F7 adds no filter, so that dimension stays unrestricted. The process
				// member is mapped through switchProcess so the filter uses the same number as the
				// stored data.
				if (value instanceof DynamicObject) {
					String memNum = ((DynamicObject) value).getString("number");
					if (entry.getKey().equals(SysDimensionEnum.Process.getNumber())) {
						memNum = switchProcess(memNum);
					}
					queryInfo.addFilter(entry.getKey(), new String[]{memNum});
				}
			}
		}
	}

	/**
	 * 按页面维成员添加过滤条件
	 */
	private void addPageFilter(SQLBuilder queryInfo) {
		Map<String, JSONObject> pageMemberMap = getPageAndHideDimMap();
		for (Map.Entry<String, JSONObject> entry : pageMemberMap.entrySet()) {
			String entityNumber = MemberReader.getEntityNumberByDim(MemberReader.findModelNumberById(getModelId()), entry.getKey());
			String f7Key = sugarF7Key(entityNumber, entry.getKey());
			if (getModel().getDataEntityType().getProperties().containsKey(f7Key)) {
				Object value = getModel().getValue(f7Key);
				// Same rules as the SelectCommandInfo overload: empty F7 values add no filter, and
				// the process member is mapped through switchProcess.
				if (value instanceof DynamicObject) {
					String memNum = ((DynamicObject) value).getString("number");
					if (entry.getKey().equals(SysDimensionEnum.Process.getNumber())) {
						memNum = switchProcess(memNum);
					}
					queryInfo.addFilter(entry.getKey(), new String[]{memNum});
				}
			}
		}
	}

	/**
	 * 切换取数Key
	 *
	 * @param process 流程
	 */
	private String switchProcess(String process) {
		// Cached per thread under "switchProcess" plus the member number, so each process member
		// is mapped once per request. Only EIRpt and ERAdj are rewritten (to IRpt and RAdj); any
		// other number, including null, is returned unchanged.
		return (String) ThreadCache.get(SWITCH_PROCESS + process, () -> {
			String nSpace = process;
			if ("EIRpt".equals(nSpace)) {
				nSpace = "IRpt";
			} else if ("ERAdj".equals(nSpace)) {
				nSpace = "RAdj";
			}
			return nSpace;
		});
	}

	/**
	 * 变更方案顺序
	 */
	private void changeSchemeSeq(String action) {
		String selectNodeId = (String) getPageCache().get(TREE_FOCUS_NODE_ID);
		if (StringUtils.isEmpty(selectNodeId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择方案后再操作。",
					"LinkDataTracePlugin_9", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// The cached order list has the preset scheme at index 0, so the move rules below are
		// checked against that position.
		LinkedList<String> nodeSeqList = (LinkedList<String>) ObjectSerialUtil
				.deSerializedBytes(this.getView().getPageCache().get(SCHEME_SORT_CACHE));
		//定义树
		TreeView leftTree = (TreeView) this.getView().getControl("schemetree");
		int indexOfSelect = -1;
		for (int i = 0; i < nodeSeqList.size(); i++) {
			if (selectNodeId.equals(nodeSeqList.get(i))) {
				indexOfSelect = i;
				break;
			}
		}
		String exchangeNodeId = "";
		if (BTN_UP.equals(action)) {
			// Index 0 is the preset scheme and index 1 would swap with it, so moving up needs
			// index 2 or more. A node not found in the list gives -1 and is also refused here.
			if (indexOfSelect <= 1) {
				this.getView().showTipNotification(ResManager.loadKDString("预置方案或者第二行无法上移。",
						"LinkDataTracePlugin_11", "fi-bcm-formplugin", new Object[0]));
				return;
			} else {
				exchangeNodeId = nodeSeqList.get(indexOfSelect - 1);
			}
		} else if (BTN_DOWN.equals(action)) {
			if (indexOfSelect == 0 || indexOfSelect == nodeSeqList.size() - 1) {
				this.getView().showTipNotification(ResManager.loadKDString("预置方案或者最后一行无法下移。",
						"LinkDataTracePlugin_12", "fi-bcm-formplugin", new Object[0]));
				return;
			} else {
				exchangeNodeId = nodeSeqList.get(indexOfSelect + 1);
			}
		}
		DynamicObject[] schemes = BusinessDataServiceHelper.load("bcm_datatracescheme", "id,seqnum", new QFilter[]{
				new QFilter("id", "in", Arrays.asList(LongUtil.toLong(selectNodeId), LongUtil.toLong(exchangeNodeId)))
		});
		// Fewer than two rows means one scheme was deleted or the list changed elsewhere. The swap
		// below is symmetric, so the order of the loaded array does not matter.
		if (schemes.length != 2) {
			this.getView().showTipNotification(ResManager.loadKDString("方案列表已被发生变化，请刷新后重试。",
					"LinkDataTracePlugin_13", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		int tempSeq = schemes[0].getInt("seqnum");
		schemes[0].set("seqnum", schemes[1].get("seqnum"));
		schemes[1].set("seqnum", tempSeq);
		SaveServiceHelper.save(schemes);
	}

	/**
	 * 删除方案
	 */
	private void delScheme() {
		String selectNodeId = (String) getPageCache().get(TREE_FOCUS_NODE_ID);
		if (StringUtils.isEmpty(selectNodeId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择方案后再操作。",
					"LinkDataTracePlugin_9", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		DynamicObject query = QueryServiceHelper.queryOne("bcm_datatracescheme", "number,isdefault,creator",
				new QFBuilder("id", "=", LongUtil.toLong(selectNodeId)).toArray());
		// A scheme deleted by someone else leaves nothing to do, so this returns without a
		// message.
		if (query == null) {
			return;
		}
		if (PRE_SCHEME.equals(query.getString("number"))) {
			this.getView().showTipNotification(ResManager.loadKDString("预置方案不能删除。",
					"LinkDataTracePlugin_10", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		if (query.getBoolean("isdefault")) {
			this.getView().showTipNotification(ResManager.loadKDString("默认方案不能删除。",
					"LinkDataTracePlugin_14", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// The creator may delete their own scheme; anyone else must be the model administrator.
		// Preset and default schemes are refused before this check for everyone.
		if (RequestContext.get().getCurrUserId() != query.getLong("creator") && !isCurModelAdmin(getModelId())) {
			this.getView().showTipNotification(ResManager.loadKDString("仅创建人与体系管理员支持删除自定义方案。",
					"LinkDataTracePlugin_18", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject("bcm_datatracescheme").getDataEntityType(),
				new Object[]{selectNodeId});
	}

	/**
	 * 设置默认方案
	 */
	private void setDefaultScheme() {
		String selectNodeId = (String) getPageCache().get(TREE_FOCUS_NODE_ID);
		if (StringUtils.isEmpty(selectNodeId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择方案后再操作。",
					"LinkDataTracePlugin_9", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		if (!isCurModelAdmin(getModelId())) {
			this.getView().showTipNotification(ResManager.loadKDString("仅管理员可以操作，请联系体系管理员。",
					"LinkDataTracePlugin_17", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		DynamicObject newDyn = BusinessDataServiceHelper.loadSingle(selectNodeId, "bcm_datatracescheme");
		// An already-default custom scheme needs no change. The preset scheme falls through even
		// when flagged default, so selecting it clears the custom default.
		if (newDyn.getBoolean("isdefault") && !PRE_SCHEME.equals(newDyn.getString("number"))) {
			return;
		}
		newDyn.set("isdefault", true);
		// The preset scheme is excluded here, so its own isdefault flag is never cleared. At most
		// one custom scheme is expected to be default; both rows are saved in one call.
		DynamicObject oldDyn = BusinessDataServiceHelper.loadSingleFromCache("bcm_datatracescheme", new QFilter[]{
				new QFilter("model", "=", getModelId()),
				new QFilter("isdefault", "=", true),
				new QFilter("number", "!=", PRE_SCHEME)});
		if (oldDyn != null) {
			oldDyn.set("isdefault", false);
			SaveServiceHelper.save(new DynamicObject[]{newDyn, oldDyn});
		} else {
			SaveServiceHelper.save(new DynamicObject[]{newDyn});
		}
	}

	/**
	 * 打开方案视图
	 */
	private void openSchemeView(boolean isNew) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_datatraceschemeedit");
		//设置弹出页面样式为模态
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		if (!isNew) {
			formShowParameter.setCustomParam("bcm_datatracescheme", getPageCache().get(TREE_FOCUS_NODE_ID));
		}
		// The "openScheme" callback fires when the modal closes; add and edit do not rebuild the
		// tree here, unlike delete, default and move.
		CloseCallBack ccb = new CloseCallBack(this, "openScheme");
		formShowParameter.setCloseCallBack(ccb);
		this.getView().showForm(formShowParameter);
	}


	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		String selectedNodeId = (String) evt.getNodeId();
		this.getPageCache().put(TREE_FOCUS_NODE_ID, selectedNodeId);
		this.refreshPage();
	}

	/**
	 * 更新单元格数据
	 *
	 * @param result     数据结果
	 * @param sheet      页签
	 * @param beginRow   开始行
	 * @param endRow     结束行
	 * @param isFMoney   是否同时写入页签单元格
	 * @return 单元格数据
	 */
	public List<Map<String, Object>> updateCellValues(Map<String, Object> result, Sheet sheet, int beginRow, int endRow, boolean isFMoney) {
		List<Map<String, Object>> cellValues = new ArrayList<>(16);
		Header rowHeader = sheet.getRowHeader();
		Header colHeader = sheet.getColHeader();
		List<String> rowDimNums = rowHeader.getDimNums();
		int rowDimSize = rowDimNums.size();
		List<String> colDimNums = colHeader.getDimNums();
		int maxColCount = sheet.getMaxColHeaderSize();
		HeadObject rowHeadObj;
		HeadObject colHeadObj;
		String parent;
		String entity;
		for (int j = beginRow; j <= endRow; j++) {
			rowHeadObj = rowHeader.get(j, false);
			// Columns before rowDimSize hold the row headers, so data columns start at rowDimSize.
			for (int i = rowDimSize; i < maxColCount; i++) {
				colHeadObj = colHeader.get(i, false);
				Object value = null;

				if (rowHeadObj != null && colHeadObj != null) {
					// Insertion order gives the lookup key: row dimensions first, then column
					// dimensions. Example: rows [Entity=E1, Account=A1] and columns
					// [Process=EIRpt] give "E1|A1|IRpt" after the process rewrite. A dimension on
					// both axes keeps its first position but takes the column member.
					Map<String, String> dimMemMap = new LinkedHashMap<>(10);
					Map<String, Object> res;

					parent = "";
					for (String rowDim : rowDimNums) {
						res = (Map<String, Object>) rowHeadObj.getAllMemberMap().get(rowDim);
						dimMemMap.put(rowDim, (String) res.get("number"));
						if (DimEntityNumEnum.ENTITY.getNumber().equals(rowDim)) {
							parent = res.get("parentNum") == null ? "" : (String) res.get("parentNum");
						}
					}
					for (String colDim : colDimNums) {
						res = (Map<String, Object>) colHeadObj.getAllMemberMap().get(colDim);
						dimMemMap.put(colDim, (String) res.get("number"));
						if (DimEntityNumEnum.ENTITY.getNumber().equals(colDim)) {
							parent = res.get("parentNum") == null ? "" : (String) res.get("parentNum");
						}
					}
					// The related-process test must see the original process number, so it runs
					// before the process is rewritten below. For such processes the entity becomes
					// parent plus "_" plus entity, e.g. "P1_E1", only when a parent number is
					// present.
					if (OrgRelaProcessMembPool.isRelaProcess((dimMemMap.get(DimEntityNumEnum.PROCESS.getNumber())))) {
						entity = dimMemMap.get(DimEntityNumEnum.ENTITY.getNumber());
						if (StringUtils.isNotEmpty(parent)) {
							entity = parent + "_" + entity;
							dimMemMap.put(DimEntityNumEnum.ENTITY.getNumber(), entity);
						}
					}
					dimMemMap.put(DimEntityNumEnum.PROCESS.getNumber(),
							switchProcess(dimMemMap.get(DimEntityNumEnum.PROCESS.getNumber())));
					String key = String.join("|", dimMemMap.values());
					value = result.get(key);
				}
				if (value != null) {
					cellValues.add(SpreadEasyInvoker.packedUpdateCellMap(j, i, value));
				}
				// When writing into the sheet, a cell is created only for a non-null value. A null
				// value clears an existing cell and drops it from its row, so stale results do not
				// remain.
				if (isFMoney) {
					Cell cell = sheet.getCell(j, i, value != null);
					if (cell != null) {
						cell.setValue(value);
						if (value == null) {
							List<Cell> row = sheet.getRow(j);
							row.set(row.indexOf(cell), null);
						} else {
							// A value loaded from the result is marked unchanged so it is not
							// treated as a user edit.
							cell.setChangeVal(false);
						}
					}
				}
			}
		}
		return cellValues;
	}

	private void buildPageMeta() {
		FlexPanelAp flexPanelAp = new FlexPanelAp();
		flexPanelAp.setKey("fieldsetpanelap");
		flexPanelAp.setGrow(0);
		flexPanelAp.setName(new LocaleString(ResManager.loadKDString("视点页面维",
				"AbstractMultiReportPlugin_36", "fi-bcm-formplugin", new Object[0])));
		flexPanelAp.setOverflow("visible");
		FlexPanelAp morFlexPanelAp = new FlexPanelAp();
		morFlexPanelAp.setKey("morefieldsetpanel");
		morFlexPanelAp.setGrow(0);
		morFlexPanelAp.setName(new LocaleString(ResManager.loadKDString("更多信息",
				"AbstractMultiReportPlugin_37", "fi-bcm-formplugin", new Object[0])));
		morFlexPanelAp.setOverflow("visible");
		// 固定F7添加
		TreeMap<Integer, EntryFieldAp> defaultDisplay = addF7Items(morFlexPanelAp);
		initDefaultDisplay(defaultDisplay, flexPanelAp);
		getView().updateControlMetadata("fieldsetpanelap", flexPanelAp.createControl());
		getView().updateControlMetadata("morefieldsetpanel", morFlexPanelAp.createControl());
		// The "more" panel starts collapsed; the show_more and show_less buttons toggle it along
		// with each other.
		getView().setVisible(false, "morefieldsetpanel");
		List<ControlAp<?>> items = new ArrayList<>(flexPanelAp.getItems());
		items.addAll(morFlexPanelAp.getItems());
		StringJoiner joiner = new StringJoiner(";");
		items.forEach(item -> {
			if (checkControlKeyPrefix(getView(), item.getKey())) {
				joiner.add(item.getKey());
			}
		});
		// The keys of the dynamically added F7 fields are kept as a ";"-joined string so
		// bindCtrlMapping can re-add them to the entity on later requests, where they are not part
		// of the static metadata.
		this.getPageCache().put(F7_MAP_FIELDS, joiner.toString());
		bindCtrlMapping();
		//添加视点过来的数据
		Map<String, JSONObject> pageMemberMap = getPageAndHideDimMap();
		for (Map.Entry<String, JSONObject> entry : pageMemberMap.entrySet()) {
			String entityNumber = MemberReader.getEntityNumberByDim(MemberReader.findModelNumberById(getModelId()), entry.getKey());
			String f7Key = sugarF7Key(entityNumber, entry.getKey());
			if (getModel().getDataEntityType().getProperties().containsKey(f7Key)) {
				// Preset values come from the "p1" entry of each page or hidden dimension, and are
				// set only for fields that now exist on the entity.
				getModel().setValue(f7Key, entry.getValue().get("p1"));
			}
		}
	}

	private void bindCtrlMapping() {
		String f7MapFields = (String) this.getPageCache().get(F7_MAP_FIELDS);
		if (StringUtils.isEmpty(f7MapFields)) {
			return;
		}
		String[] fields = f7MapFields.split(";");
		MainEntityType mainEntityType = this.getModel().getDataEntityType();
		DataEntityPropertyCollection props = mainEntityType.getProperties();
		setPageDimensionView(fields, mainEntityType, props, LinkDataTracePlugin.displaySequence);
	}

	private void setPageDimensionView(String[] fields, MainEntityType mainEntityType, DataEntityPropertyCollection props, Map<String, Integer> displaySequenceMap) {
		for (String field : fields) {
			// Only fields missing from the entity are added, so repeated calls do not add a field
			// twice.
			if (!props.containsKey(field)) {
				if (displaySequenceMap.containsKey(field)) {
					DataEntityUtils.addBasedataF7ToMainEntity((Container) this.getControl("fieldsetpanelap"), mainEntityType, field, unpackEntityNumber(field), this.getModel(), this.getView());
				} else {
					DataEntityUtils.addBasedataF7ToMainEntity((Container) this.getControl("morefieldsetpanel"), mainEntityType, field, unpackEntityNumber(field), this.getModel(), this.getView());
				}
			}
		}
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		String ctrlKey = e.getKey();
		// Keys ending in "_id" are the id companions of F7 fields and get no custom control.
		// Intercompany uses the plain platform F7 instead of the dimension-filtered one.
		if (this.checkControlKeyPrefix(this.getView(), ctrlKey) && !ctrlKey.endsWith("_id")) {
			if (DimEntityNumEnum.INTERCOMPANY.getEntityNum().equals(ctrlKey)) {
				BasedataEdit bsEdit = getBosF7(ctrlKey);
				e.setControl(bsEdit);
				return;
			}
			String dimNumber = getDimNumberByCtrlKey(ctrlKey);
			BasedataEdit bsEdit = updateBasedataEdit(ctrlKey, dimNumber);
			e.setControl(bsEdit);
		} else if (SHOW_MORE.equals(ctrlKey) || SHOW_LESS.equals(ctrlKey)) {
			ButtonAp btnMore = new ButtonAp();
			btnMore.setKey(ctrlKey);
			btnMore.setForeColor("#0000ff");
			btnMore.setButtonStyle(1);
			e.setControl(btnMore.buildRuntimeControl());
		}
	}

}
