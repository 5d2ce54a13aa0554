/*
 * Builds a detail drill-down view for one cell of a consolidation model. On creation it reads each
 * dimension's context member from the custom parameters and expands the members that can be
 * drilled into their valid stored children. It then queries OLAP for the money measure, plus the
 * source measure when the model has one, and fills one grid row per non-zero result. The drilled
 * dimension order and a row-key-to-source map are kept in the page cache under "selectDim" and
 * "keySourceMap". Row clicks, the link button and the source panel all rebuild row keys and member
 * maps from those entries, so they depend on afterCreateNewData having filled them first. The link
 * button opens a formula trace, an adjustment list or an external-data form, and records the
 * opened page id under "lastPageId" so that the next link can close it.
 */
package kd.fi.bcm.formplugin.linkdata;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromService;
import kd.fi.bcm.business.linkquery.LinkQueryService;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.NumberUtils;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.intergration.util.LinkExtDataUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

/**
 * 联查明细数据的插件
 */
public class DataDetailPlugin extends AbstractBaseFormPlugin implements RowClickEventListener {
	/**
	 * REDATA is both a custom-parameter key and a model field; the value is shown through
	 * parseNumber. PAGE holds the comma-joined "number|name" of every context member.
	 */
	public static final String REDATA = "redata";
	public static final String PAGE = "page";
	/**
	 * Separates member number from name in grid cells and joins members in row keys; because "|"
	 * is a regex metacharacter, every split escapes it as "\\|".
	 */
	public static final String SPLIT = "|";

	/** 明细实体数据字段名 */
	public static final String DATA = "data";
	/** 明细分录实体名称 */
    public static final String ENTRY_ENTITY = "entryentity";
    public static final String BTN_REFRESH = "btn_refresh";
	public static final String BTN_LINK = "btn_link";

	/**
	 * These dimensions always come first in the processing order, and the model's remaining
	 * dimensions follow in their own order.
	 */
	private static final List<String> DEFAULT_DIMS_SET = Collections.unmodifiableList(Arrays.asList(
			PresetConstant.SCENE_DIM, PresetConstant.FY_DIM, PresetConstant.ENTITY_DIM, PresetConstant.PERIOD_DIM,
			PresetConstant.PROCESS_DIM, PresetConstant.CURRENCY_DIM, PresetConstant.AUDITTRIAL_DIM));
	/**
	 * Process member numbers for which openAdjustForm returns without opening anything.
	 */
	private static final Set<String> doNotShowHyperlink = new HashSet<>(Arrays.asList(
			"ADJT", "SADJ", "EJET", "SEJE", "CCTotal", "CC", "PRPT", "ARPT", "Rpt", "ERpt", "CT",
			"CSTE", "SRPT", "SCADJ", "SCCADJ", "SEIC", "SEOE", "SEOther", "SEIT", "SECF"));
	/** 明细分录列 */
	private static final List<String> ALL_ENTRY_COLS = Collections
			.unmodifiableList(Arrays.asList("scenario", "year", "entity", "period", "process",
					"currency", "audittrail", "account", "changetype", "internalcompany", "mycompany", "datasort",
					"multigaap", "dim1", "dim2", "dim3", "dim4", "dim5", "dim6"));
	/**
	 * Dimensions whose leaf members do not get scope 90 in openAdjustForm; they fall through to
	 * the later scope branches instead.
	 */
	private static final Set<String> doNotIncludeSub = new HashSet<>(Arrays.asList("Account", "ChangeType", "Currency",
			"Process", "AuditTrail"));

	/**
	 * Maps process numbers SADJ, SCADJ and SCCADJ to ADJ, CADJ and CCADJ; openAdjustForm consults
	 * it while building the process parameters.
	 */
	private static final Map<String, String> TRANSFER_PROCESS = MapInitHelper.ofMap("SADJ", "ADJ", "SCADJ", "CADJ",
			"SCCADJ", "CCADJ");
	/**
	 * Lower-cased dimension numbers that keep the default scope "10" in openAdjustForm, apart from
	 * the ADJE audit-trail case.
	 */
	private static final List<String> FIX_HEAD = Arrays.asList("process", "audittrail", "entity", "account",
			"changetype", "currency");

	/** 查询调整分录时不作为过滤条件的维度 **/
	private static final List<String> NOT_INCLUDE_DIM_FILTER = Arrays.asList(SysDimensionEnum.Scenario.getNumber(),
			SysDimensionEnum.Year.getNumber(), SysDimensionEnum.Period.getNumber());

	/**
	 * Storage-type indexes that count as holding data: stored, shared and unshared. Dynamic
	 * members are excluded here and are only walked through for their children.
	 */
	private static final List<String> IN_STORAGE_TYPES = Arrays.asList(StorageTypeEnum.STORAGE.getOIndex(),
			StorageTypeEnum.SHARE.getOIndex(), StorageTypeEnum.UNSHARE.getOIndex());
	
	/**
	 * DecimalFormat is not thread-safe, and parseNumber is public and static, so each thread keeps its own.
	 */
	private static final ThreadLocal<DecimalFormat> df = ThreadLocal.withInitial(() -> new DecimalFormat(",###,##0.00####"));

	/**
	 * Rebuilds the whole view. It is also rerun by the refresh button with a null event. Every
	 * dimension's context member must resolve; otherwise nothing after REDATA is set.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// 页面参数
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		// A missing REDATA shows as an empty string; a numeric one is formatted, for example
		// "1234.5" becomes "1,234.50".
		getModel().setValue(REDATA,
				customParams.get(REDATA) == null ? "" : parseNumber(customParams.get(REDATA).toString()));

		// 设置维度级次展示
		Map<String, String> dimNumNameMap = MemberReader.getDimNumberMapNameById(getModelId());
		// Orders dimensions as the seven defaults followed by the model's other dimensions. For
		// example, model dims [Scenario, Account, Year, …] become [Scenario, Year, Entity, Period,
		// Process, Currency, AuditTrail, Account, …]. The LinkedHashSet keeps the model order of
		// the remainder.
		Set<String> map = new LinkedHashSet<>(dimNumNameMap.keySet());
		List<String> list = new ArrayList<>(DEFAULT_DIMS_SET);
		DEFAULT_DIMS_SET.forEach(map::remove);
		list.addAll(map);
		String modelNum = MemberReader.findModelNumberById(getModelId());
		// 存储维度值
		List<List<String>> dimensionValue = new ArrayList<>(10);
		List<Map<String, String>> dimNameMap = new ArrayList<>(10);
		
		List<String> dimList = new ArrayList<>(10);
		// 用于显示上面下钻部分的显示格式
		StringJoiner dimSB = new StringJoiner(",");
		// Each context parameter is a {p1: id, p2: number} JSON pair and is resolved by id in that
		// dimension's member entity.
		for (String dim : list) {
			Pair<Long, String> pair = transferJSONObjectToPair(customParams.get(dim));
			IDNumberTreeNode node = MemberReader.findMemberById(getModelId(),
					MemberReader.getEntityNumberByDim(modelNum, dim), pair.p1);
			// One unresolved member aborts the rebuild, so the page, grid, tab name and cached
			// keys keep their previous values.
			if (node == (IDNumberTreeNode.NotFoundTreeNode)) {
				// 没有查到该成员，退出不执行后续操作。
				return;
			}
			List<String> dims = new ArrayList<>(10);
			String showValue = node.getNumber() + SPLIT + node.getName();
			dimSB.add(showValue);

			Map<String, String> temp = new HashMap<>(16);

			
			// Process member Rpt is expanded over all descendants, not just direct children. Only
			// stored/shared/unshared members whose aggregation is not SKIP are kept.
			if (SysDimensionEnum.Process.getNumber().equals(dim) && node.getNumber().equals("Rpt")) {
				// 特殊处理下
				node.getAllChildren().stream().filter(
						child -> IN_STORAGE_TYPES.contains(child.getStorageType().getOIndex())
								&& !AggOprtEnum.SKIP.name.equals(child.getAggOprt()))
						.forEach(child -> {
							dims.add(child.getNumber());
							temp.put(child.getNumber(), child.getName());
						});

			} else {
				// A non-dynamic member other than the dimension root is not drilled, so the query
				// filters on it alone. The exception is a non-leaf shared member whose base member
				// is dynamic: it is looked up again by number and its valid children are
				// collected.
				if (node.getStorageType() != StorageTypeEnum.DYNAMIC && !node.getNumber().equals(dim)) {
					// 共享成员且其基础成员为动态时，取基础成员的有效子成员
					if (node.getStorageType() == StorageTypeEnum.SHARE
							&& node.getBaseTreeNode().getStorageType() == StorageTypeEnum.DYNAMIC) {
						if (!node.isLeaf()) {
							node = MemberReader.findMemberByNumber(getModelNumber(), dim, node.getNumber());
							getValidChildNode(node, temp);
							if (!temp.isEmpty()) {
								dims.addAll(temp.keySet());
							}
						}
					}
				} else {
					// A dynamic member or the dimension root itself is expanded into its valid
					// stored children.
					getValidChildNode(node, temp);
					
					// 如果是集团内部单位特殊处理下，只保留有效的成员
					matchIC(customParams, dim, temp);


					// temp is a HashMap, so the order of drilled members does not follow the tree
					// order.
					if (!temp.isEmpty()) {
						dims.addAll(temp.keySet());
					}
				}
			}
			// Only dimensions that gained at least one member are treated as drilled. The others
			// are filtered by their context member in getOlapData.
			if (!dims.isEmpty()) {
				if (SysDimensionEnum.Process.getNumber().equals(dim)) {
					// 特殊转换：EIRpt转IRpt， ERAdj转RAdj
					int index1 = dims.indexOf("EIRpt");
					if (index1 >= 0) {
						dims.set(index1, "IRpt");
					}
					int index2 = dims.indexOf("ERAdj");
					if (index2 >= 0) {
						dims.set(index2, "RAdj");
					}
				}
				
				dimensionValue.add(dims);
				dimList.add(dim);
				dimNameMap.add(temp);
			}
		}
		// The heading for the drill context is one "number|name" item per dimension in processing
		// order, for example "S1|Actual,FY1|2023,…".
		if (dimSB.length() > 0) {
			getModel().setValue(PAGE, dimSB.toString());
		}

		// dimensionNumMapped maps a dimension number to its grid column key, such as a custom
		// dimension to "dim1". mapToDim is the reverse, used to find header names.
		Map<String, String> dimensionNumMapped = DimensionServiceHelper.getDimensionNumMapped(getModelId());
		// 对dim和dimenson控件编号做一个反映射
		Map<String, String> mapToDim = new HashMap<>(16);
		dimensionNumMapped.forEach((key1, val) -> {
			String s = mapToDim.put(val, key1);
		});
		// 维度显示的注意有顺序
		List<String> appears = dimList.stream().map(dimensionNumMapped::get).collect(Collectors.toList());
		// 更新表头中的名字
		Map<String, Object> updateNameMap = new HashMap<>(8);
		// 更新自定义维度列的表头
		appears.stream().filter(appear -> appear.startsWith("dim")).forEach(appear -> {
			// Only columns whose key starts with "dim" are renamed, and only the zh_CN caption is
			// set, to the model's dimension name.
			Map<String, Object> temp = new HashMap<>(8);
			temp.put("zh_CN", dimNumNameMap.get(mapToDim.get(appear)));
			updateNameMap.put(appear, temp);
		});
		// 批量更新列名
		getView().updateControlMetadata(ENTRY_ENTITY, updateNameMap);
		// 批量设置无效列不显示
		getView().setVisible(false, ALL_ENTRY_COLS.stream().filter(col -> !appears.contains(col)).toArray(String[]::new));

		// isShowDataSource asks the model whether the source measure exists. It is evaluated again
		// per result row and in getOlapData.
		if (!isShowDataSource()) {
			// 如果不显示取值来源列就隐藏
			getView().setVisible(false, new String[] { "source" });
		}
		boolean appearDynProcess = isAppearDynProcess(dimList,
				transferJSONObjectToPair(customParams.get(SysDimensionEnum.Process.getNumber())));

		// Nothing is queried when no dimension could be drilled, and the grid keeps its previous
		// rows.
		if (!dimensionValue.isEmpty()) {
			// 真正开始联查明细数据源，查询OLAP
			MDResultSet olapData = getOlapData(modelNum, list, dimList, dimensionValue);
			Map<String, Object> moneyMap = new LinkedHashMap<>(16);
			Map<String, Object> sourceMap = new HashMap<>(16);
			// 用于记录每行实际来源
			Map<String, String> rowSourceMap = new HashMap<>(16);
			dimList.contains(SysDimensionEnum.Process.getNumber());
			while (olapData.next()) {
				// A row key is the drilled members of one result row, joined with "|" in dimList
				// order, for example "1001|IRpt". getRowKey later rebuilds the same string from
				// the grid cells.
				StringJoiner key = new StringJoiner(SPLIT);
				for (String dim : dimList) {
					key.add(olapData.getString(dim));
				}
				String money = olapData.getString(FacTabFieldDefEnum.FIELD_MONEY.getField());
				// A null money value is kept, and the row is still created with an empty amount.
				if (money != null) {
					// 用于过滤掉0和这种0.000这种
					BigDecimal bigDecimal = null;
					// A value that BigDecimal cannot parse is only logged. It stays in the map,
					// and parseNumber returns it unchanged.
					try {
						bigDecimal = new BigDecimal(money);
					} catch (Exception exp) {
						// value值异常
						log.info("linkdetail：" + money);
					}

					// Rows equal to zero at any scale are dropped: "0.000" compares equal to ZERO.
					// A repeated key overwrites the earlier entry, so the later row wins.
					if (bigDecimal != null && BigDecimal.ZERO.compareTo(bigDecimal) == 0) {
						continue;
					}
					money = parseNumber(money);
				}
				// Insertion order of the LinkedHashMap becomes the grid row order.
				moneyMap.put(key.toString(), money);
				if (isShowDataSource()) {
					sourceMap.put(key.toString(), olapData.getString(FacTabFieldDefEnum.FIELD_SOURCE.getField()));
				}
			}
			// When every result was zero or none came back, the existing rows and the cached keys
			// are left as they were.
			if (!moneyMap.isEmpty()) {
				EntryGrid entryGrid = getControl(ENTRY_ENTITY);
				// Model events are suspended while the grid is cleared and bulk-filled; endInit
				// resumes them.
				getModel().beginInit();
				// 先删除全部数据
				getModel().deleteEntryData(ENTRY_ENTITY);
				// Rows are created up front, one per key. A key that does not split into exactly
				// one part per drilled dimension is skipped without advancing row, leaving an
				// unfilled row at the end.
				getModel().batchCreateNewEntryRow(ENTRY_ENTITY, moneyMap.size());
				int processIndex = dimList.indexOf(SysDimensionEnum.Process.getNumber());
				int row = 0;
				boolean setSource = !sourceMap.isEmpty();

				for (Map.Entry<String, Object> entry : moneyMap.entrySet()) {
					String key = entry.getKey();
					String[] split = key.split("\\" + SPLIT);
					if (split.length == dimList.size()) {
						if (setSource) {
							// A missing or null source becomes 0. The grid shows that code's name,
							// and the key is cached with its source string for showSourceInfo.
							Object o = sourceMap.getOrDefault(key, 0L);
							if (o == null) {
								o = 0L;
							}
							getModel().setValue("source", OlapSourceEnum.getName(Long.parseLong(o.toString())), row);
							rowSourceMap.put(key, o.toString());
						}
						getModel().setValue(DATA, entry.getValue(), row);

						for (int j = 0; j < dimList.size(); j++) {
							// The process column shows EIRpt or ERAdj in place of IRpt or RAdj
							// when the context process has such children. Its name comes from the
							// member tree because dimNameMap still holds the original numbers.
							if (processIndex == j && appearDynProcess) {
								String process = split[j];
								if ("IRpt".equals(process)) {
									process = "EIRpt";
								} else if ("RAdj".equals(process)) {
									process = "ERAdj";
								}
								String name = MemberReader.findProcessMemberByNum(modelNum, process).getName();
								getModel().setValue(dimensionNumMapped.get(dimList.get(j)), process + SPLIT + name,
										row);
							} else {
								// Other columns show "number|name", with an empty name when the
								// member is not in that dimension's name map.
								Map<String, String> nameMap = dimNameMap.get(j);
								String name = nameMap.getOrDefault(split[j], "");
								getModel().setValue(dimensionNumMapped.get(dimList.get(j)), split[j] + SPLIT + name, row);
							}
						}
						row++;
					}
				}
				// The drilled dimension order and the key-to-source map must be cached together,
				// since every row action decodes keys by this order.
				getView().getPageCache().put("selectDim", toByteSerialized(dimList));
				getView().getPageCache().put("keySourceMap", toByteSerialized(rowSourceMap));
			}
			getModel().endInit();
			// 修改tab名称
			((EntryProp) getModel().getProperty(ENTRY_ENTITY)).setDisplayName(new LocaleString(String
					.format(ResManager.loadKDString("联查明细来源_明细数据_%s", "DataDetailPlugin_5", "fi-bcm-formplugin", new Object[0]), DateTimeUtils.getYear(new Date()))));
		}
	}

	/**
	 * For the intercompany dimension only, it keeps the collected members that the member-range
	 * match (range 90 from the context IC member, for the context scenario/year/period) returns.
	 * Any exception is logged and leaves temp unfiltered.
	 */
	private void matchIC(Map<String, Object> customParams, String dim, Map<String, String> temp) {
		try {
			if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dim)) {
				long sceneId = transferJSONObjectToPair(customParams.get(DimTypesEnum.SCENARIO.getNumber())).p1;
				long yearId = transferJSONObjectToPair(customParams.get(DimTypesEnum.YEAR.getNumber())).p1;
				long periodId = transferJSONObjectToPair(customParams.get(DimTypesEnum.PERIOD.getNumber())).p1;
				long icId = transferJSONObjectToPair(customParams.get(DimTypesEnum.INTERCOMPANY.getNumber())).p1;
				String icNumber = transferJSONObjectToPair(customParams.get(DimTypesEnum.INTERCOMPANY.getNumber())).p2;
				VersionParam param = new VersionParam(getModelId(), sceneId, yearId, periodId);
				Set<String> icValidNums = new HashSet<>(16);
                new MembRangeItem("bcm_icmembertree", icId, icNumber, RangeEnum.VALUE_90, false, getModelId()).matchItem4Ic(param, item -> icValidNums.add(item.getNumber()));
				temp.keySet().retainAll(icValidNums);
			}
		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * Recursively adds number→name entries to temp. A leaf adds itself when stored/shared/unshared
	 * and not SKIP. For a parent, a valid direct child is added as is, except a shared non-leaf
	 * child, whose base member's children are walked instead. A dynamic child is walked through to
	 * its children. Any other child is dropped.
	 */
	private void getValidChildNode(IDNumberTreeNode node, Map<String, String> temp) {

		if (node.isLeaf()) {
			// 若是叶子,是存储等就添加
			if (IN_STORAGE_TYPES.contains(node.getStorageType().getOIndex())
					&& !AggOprtEnum.SKIP.name.equals(node.getAggOprt())) {
				temp.put(node.getNumber(), node.getName());
			}
		} else {
			// 若不是叶子，就拿到所有有包含的子对象,
			for (IDNumberTreeNode child : node.getChildren()) {
				if (IN_STORAGE_TYPES.contains(child.getStorageType().getOIndex())
						&& !AggOprtEnum.SKIP.name.equals(child.getAggOprt())) {
					if (child.isShare() && !child.isLeaf()) {
						// 若是共享，取基础成员的子对象
						for (IDNumberTreeNode childChild : child.getBaseTreeNode().getChildren()) {
							getValidChildNode(childChild, temp);
						}
					} else {
						temp.put(child.getNumber(), child.getName());
					}
				} else {
					// 子对象为动态时，继续取其有效的存储子对象
					if (child.getStorageType() == StorageTypeEnum.DYNAMIC) {
						for (IDNumberTreeNode childChild : child.getChildren()) {
							getValidChildNode(childChild, temp);
						}
					}
				}
			}
		}
	}

	/**
	 * 是否展示动态Process
	 */
	private boolean isAppearDynProcess(List<String> dimList, Pair<Long, String> pair) {
		// Dynamic process display applies only when Process is drilled and the context process has
		// EIRpt or ERAdj among its descendants.
		if (dimList.contains(SysDimensionEnum.Process.getNumber())) {
			IDNumberTreeNode processNode = MemberReader.findProcessMemberById(getModelNumber(), pair.p1);
			// 只要子对象里有EIRpt或ERAdj，就展示动态Process
			return processNode.getAllChildren().stream()
					.anyMatch(child -> child.getNumber().equals("EIRpt")
							|| child.getNumber().equals("ERAdj"));
		}
		return false;
	}

	/**
	 * 工具栏按钮：刷新明细数据与联查选中行
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		// Refresh rebuilds the data, clears the grid selection and reloads the source panel with
		// row -1, which sends no row parameters.
		String itemKey = evt.getItemKey();
		if (BTN_REFRESH.equals(itemKey)) {
			afterCreateNewData(null);
			EntryGrid entryGrid = (EntryGrid) getControl(ENTRY_ENTITY);
			entryGrid.clearEntryState();
			showSourceInfoPanel(-1);
		} else if (BTN_LINK.equals(itemKey)) {
			// Any form opened by the previous link is closed before a new one opens, so at most
			// one stays open.
			closeLastForm();
			// 底部联查按钮
			EntryGrid entryGrid = (EntryGrid) getControl(ENTRY_ENTITY);
			int[] selectRows = entryGrid.getSelectRows();
			if (selectRows.length == 0) {
				getView().showTipNotification(ResManager.loadKDString("请选择一条明细数据行。", "DataDetailPlugin_10", "fi-bcm-formplugin", new Object[0]));
			} else {
				// Only the first selected row is linked.
				boolean newForm = showSourceInfo(selectRows[0]);
				if (!newForm) {
					getView().showTipNotification(ResManager.loadKDString("当前选中行无联查记录。", "DataDetailPlugin_11", "fi-bcm-formplugin", new Object[0]));
				}
			}
		}
	}

	@Override
    public void registerListener(EventObject e) {
		// Row clicks on the grid and clicks on toolbar "toolbarap" are routed to this plugin.
		super.registerListener(e);
		EntryGrid entryGrid = getControl(ENTRY_ENTITY);
		entryGrid.addRowClickListener(this);
		addItemClickListeners("toolbarap");
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		// A single click on a row refreshes the source panel for that row.
		showSourceInfoPanel(evt.getRow());
	}

	/**
	 * Closes the page recorded under "lastPageId", pushes the close action to the client and
	 * forgets the id. Nothing happens when no id is cached or the view is gone.
	 */
	private void closeLastForm() {
		String pageId = (String) getPageCache().get("lastPageId");
		IFormView childView = getView().getView(pageId);
		if (StringUtils.isNotEmpty(pageId) && childView != null) {
			childView.close();
			getView().sendFormAction(childView);
			getPageCache().remove("lastPageId");
		}
	}

	/**
	 * 双击行，显示选中行的来源信息
	 */
	@Override
	public void entryRowDoubleClick(RowClickEvent evt) {
		// A double click behaves like a single click and only refreshes the panel.
		int row = evt.getRow();
		showSourceInfoPanel(row);
	}

	@Override
	public long getModelId() {
		// The model id comes from the "model" custom parameter, unboxed from a Long.
		return (Long) getFormCustomParam("model");
	}

	@Override
	public String getModelNumber() {
		return MemberReader.findModelNumberById(getFormCustomParam("model"));
	}

	/**
	 * Returns whether a form was opened. The cached source code for the row's key selects the link
	 * type, and a key not in the cache defaults to "0". When the code maps to no enum value, a
	 * formula trace is tried first, then adjustment entries, then external data.
	 */
	private boolean showSourceInfo(int row) {
		// 根据选中行的取值来源，打开公式来源、调整分录或外部数据的联查

		// 获取选中行的维度key值
		boolean newForm = false;
		Map<String, String> rowSourceMap = (Map<String, String>) deSerializedBytes(
				getView().getPageCache().get("keySourceMap"));
		// The key must match the one used at fill time, which is why getRowKey normalises process
		// numbers.
		StringJoiner key = getRowKey(row);

		String sourceType = rowSourceMap.getOrDefault(key.toString(), "0");
		// 后续通过获取的值来进行不同的联查方式
		OlapSourceEnum enumByType = OlapSourceEnum.getSourceEnumByType(Integer.parseInt(sourceType));
		Map<String, String> dimMap = getRowDimMap(row);
		Map<String, Long> dimIdMap = getRowDimIdMap(row);
		String dimStr = LinkExtDataUtil.getTotalDimStr(dimMap, getModelId());
		if (enumByType == null) {
			// 可能为公式下钻或单元格填报
			newForm = showFormulaSource(dimMap, dimIdMap);
			if (!newForm && checkExistAdjustData(dimMap, dimIdMap)) {
				// 若公式下钻没查到，尝试去查询调整抵销
				openAdjustForm(dimMap, dimIdMap);
				newForm = true;
			} else if (LinkExtDataUtil.existExtData(dimStr, getModelId(), false)) {
				FormShowParameter parameter = LinkExtDataUtil.getLinkExtDataParameter(getModelId(), dimMap, dimStr);
				getView().showForm(parameter);
				newForm = true;
			}
		} else {
			switch (enumByType) {
			case F1:
			case I1:
				// 公式源
				newForm = showFormulaSource(dimMap, dimIdMap);
				break;
			case J1:
				// 调整本位
				openAdjustForm(dimMap, dimIdMap);
				newForm = true;
				break;
			case X1:
				// 外部数据
				if (LinkExtDataUtil.existExtData(dimStr, getModelId(), true)) {
					FormShowParameter parameter = LinkExtDataUtil.getLinkExtDataParameter(getModelId(), dimMap, dimStr);
					getView().showForm(parameter);
					newForm = true;
				}
				break;
			default:
				// 其他来源不联查
				break;
			}
		}
		return newForm;
	}

	/**
	 * Rebuilds a row's key from its grid cells: each cell is cut at "|" and then the process is
	 * normalised. For example "EIRpt|name" becomes "EIRpt" and then "IRpt", matching the queried
	 * key.
	 */
	private StringJoiner getRowKey(int row) {
		List<String> selectDim = (List<String>) deSerializedBytes(getView().getPageCache().get("selectDim"));
		Map<String, String> dimensionNumMapped = DimensionServiceHelper.getDimensionNumMapped(getModelId());
		StringJoiner key = new StringJoiner(SPLIT);
		for (String select : selectDim) {
			String numAndName = getModel().getValue(dimensionNumMapped.get(select), row).toString();
			if (numAndName.contains(SPLIT)) {
				numAndName = numAndName.split("\\" + SPLIT)[0];
			}
			if (select.equals(SysDimensionEnum.Process.getNumber())) {
				numAndName = switchProcess(numAndName);
			}
			key.add(numAndName);
		}
		return key;
	}

	/**
	 * Checks whether adjustment entries exist for the row. Scenario, year and period are passed
	 * directly, not as filters. Entity filters "olaporg" by number. RAdj and ERAdj both match
	 * either process id. Other dimensions filter their mapped column by member id, and unmapped
	 * ones are skipped.
	 */
	private boolean checkExistAdjustData(Map<String, String> dimMap, Map<String, Long> dimIdMap) {
		Long scenario = dimIdMap.get(SysDimensionEnum.Scenario.getNumber());
		Long year = dimIdMap.get(SysDimensionEnum.Year.getNumber());
		Long period = dimIdMap.get(SysDimensionEnum.Period.getNumber());
		List<QFilter> filters = new ArrayList<>(10);
		Map<String, String> dimensionNumMapped = DimensionServiceHelper.getDimensionNumMapped(getModelId());

		for (Map.Entry<String, String> entry : dimMap.entrySet()) {
			if (!NOT_INCLUDE_DIM_FILTER.contains(entry.getKey())) {
				QFilter qFilter = null;
				if (SysDimensionEnum.Entity.getNumber().equals(entry.getKey())) {
					qFilter = new QFilter("olaporg", "=", entry.getValue());
				} else if (SysDimensionEnum.Process.getNumber().equals(entry.getKey())) {
					if (dimMap.get(SysDimensionEnum.Process.getNumber()).equals("RAdj")
							|| dimMap.get(SysDimensionEnum.Process.getNumber()).equals("ERAdj")) {
						Long rAdj = MemberReader.findProcessMemberByNum(getModelNumber(), "RAdj")
								.getId();
						Long erAdj = MemberReader
								.findProcessMemberByNum(getModelNumber(), "ERAdj").getId();
						qFilter = new QFilter("process", "in", Arrays.asList(rAdj, erAdj));
					} else {
						qFilter = new QFilter("process", "=",
								dimIdMap.get(SysDimensionEnum.Process.getNumber()));
					}
				} else if (dimensionNumMapped.get(entry.getKey()) != null) {
					qFilter = new QFilter(dimensionNumMapped.get(entry.getKey()), "=",
							dimIdMap.get(entry.getKey()));
				}

				if (qFilter != null) {
					filters.add(qFilter);
				}
			}
		}
		return !AdjustQueryServiceHelper.queryAdjustIds(getModelId(), scenario, year, period, null, filters).isEmpty();
	}

	/**
	 * Opens the adjustment query list in a new tab for the row's members. It returns silently for
	 * excluded processes, a non-leaf EJE process, a missing audit trail, an audit trail whose data
	 * source is not entry adjustment, a non-leaf account, or when the user lacks list permission.
	 */
	private void openAdjustForm(Map<String, String> dimMap, Map<String, Long> dimIdMap) {
		String processNum = dimMap.get(SysDimensionEnum.Process.getNumber());
		String auditNum = dimMap.get(SysDimensionEnum.AuditTrail.getNumber());
		IDNumberTreeNode processNode = MemberReader.findProcessMemberByNum(getModelNumber(), processNum);
		if (doNotShowHyperlink.contains(processNum) || ("EJE".equals(processNum) && !processNode.isLeaf())
				|| auditNum == null) {
			return;
		}
		closeLastForm();
		Long auditId = dimIdMap.get(SysDimensionEnum.AuditTrail.getNumber());
		DynamicObjectCollection query = QueryServiceHelper
				.query(MemberReader.getEntityNumberByDim(getModelNumber(), SysDimensionEnum.AuditTrail.getNumber()),
						"datasource", new QFBuilder("id", "=", auditId).toArray());
		IDNumberTreeNode accountNode = MemberReader.findMemberByNumber(getModelNumber(),
				SysDimensionEnum.Account.getNumber(), dimMap.get(SysDimensionEnum.Account.getNumber()));
		// Only the first queried audit-trail record's data source is checked.
		if (!query.isEmpty()) {
			if (DataSourceEnum.ENTRYADJUSTMENT.getOIndex().equals(query.get(0).getString("datasource"))
					&& accountNode.isLeaf()) {
				// 若无调整分录列表权限，提示并直接返回
				if(!BcmFunPermissionHelper.isHasModelFuncPermToPage(getModelId(), "bcm_rptadjustquery_list")) {
					getView().showTipNotification(ResManager.loadKDString("无调整抵销分录查询列表的功能权限，无法使用该功能。", "DataTracePlugin_23", "fi-bcm-formplugin", new Object[0]));
		    		return;
				}
				ListShowParameter showParameter = new ListShowParameter();
				showParameter.setCustomParam("datatrace", 1);
				showParameter.setCustomParam("model", getModelId());
				showParameter.setCustomParam("KEY_MODEL_ID", String.valueOf(getModelId()));
				Long year = dimIdMap.get(SysDimensionEnum.Year.getNumber());
				showParameter.setCustomParam("year", year);
				showParameter.setCustomParam("yearName",
						MemberReader.findFyMemberById(getModelId(), year).getName());
				showParameter.setCustomParam("yearScope", "10");
				Long period = dimIdMap.get(SysDimensionEnum.Period.getNumber());
				showParameter.setCustomParam("period", period);
				showParameter.setCustomParam("periodName",
						MemberReader.findPeriodMemberById(getModelId(), period).getName());
				showParameter.setCustomParam("periodScope", "10");
				Long scenario = dimIdMap.get(SysDimensionEnum.Scenario.getNumber());
				showParameter.setCustomParam("scenario", scenario);
				showParameter.setCustomParam("scenarioName",
						MemberReader.findScenaMemberById(getModelId(), scenario).getName());
				showParameter.setCustomParam("scenarioScope", "10");

				IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(getModelId(),
						dimIdMap.get(SysDimensionEnum.Entity.getNumber()));
				showParameter.setCustomParam("schemeId", entityNode.getProperty("cslscheme.id"));

				for (Map.Entry<String, String> entry : dimMap.entrySet()) {

					// Scope codes: "10" by default, 90 (RangeEnum.VALUE_90) for leaf members
					// outside doNotIncludeSub and for all non-fixed dimensions, and "30" for an
					// ADJE audit trail or for EJE combined with a journal audit trail. For
					// example, leaf account 1001 stays "10" because Account is in both
					// doNotIncludeSub and FIX_HEAD.
					String scope = "10";
					String dimNum = entry.getKey().toLowerCase();
					IDNumberTreeNode node = MemberReader.findMemberById(getModelId(),
							MemberReader.getEntityNumberByDim(getModelNumber(), entry.getKey()),
							dimIdMap.get(entry.getKey()));
					if (SysDimensionEnum.Entity.getNumber().equals(entry.getKey())) {
						if (OrgRelaProcessMembPool
								.isRelaProcess(dimMap.get(SysDimensionEnum.Process.getNumber()))) {
							// For an organisation-relation process, the merge id is the entity's
							// parent.
							showParameter.setCustomParam("mergeId", entityNode.getParent().getId());
						}
						showParameter.setCustomParam(dimNum + "Number", entry.getValue());
					} else if (!doNotIncludeSub.contains(entry.getKey()) && node.isLeaf()) {
						scope = Integer.toString(RangeEnum.VALUE_90.getValue());
					} else if (SysDimensionEnum.Process.getNumber().equals(entry.getKey())) {
						if (TRANSFER_PROCESS.containsKey(entry.getKey())) {
							showParameter.setCustomParam(dimNum + "Number",
									TRANSFER_PROCESS.get(entry.getKey()));
						}
						String audiNum = dimMap.get(SysDimensionEnum.AuditTrail.getNumber());
						if ("EJE".equalsIgnoreCase(entry.getValue()) && ("ADJE".equalsIgnoreCase(audiNum)
								|| "ManualJournal".equalsIgnoreCase(audiNum)
								|| "AutoJournal".equalsIgnoreCase(audiNum)
								|| "LinkageJournal".equalsIgnoreCase(audiNum))) {
							scope = "30";
						}
						if ("ADJT".equalsIgnoreCase(entry.getValue())) {
							showParameter.setCustomParam("specialAdjt", true);
						}
					} else if (!FIX_HEAD.contains(dimNum)) {
						scope = Integer.toString(RangeEnum.VALUE_90.getValue());
					} else if (SysDimensionEnum.AuditTrail.getNumber().equals(entry.getKey())
							&& "ADJE".equals(entry.getValue())) {
						scope = "30";
					}
					// Every dimension is passed as three parameters keyed by its lower-cased
					// number: the member id, the name with "Name" appended, and the scope with
					// "Scope" appended.
					showParameter.setCustomParam(entry.getKey().toLowerCase(), dimIdMap.get(entry.getKey()));
					showParameter.setCustomParam(entry.getKey().toLowerCase() + "Name", node.getName());
					showParameter.setCustomParam(entry.getKey().toLowerCase() + "Scope", scope);
				}
				showParameter.setCustomParam("status", "3");
				showParameter.setBillFormId("bcm_rptadjustdata");
                showParameter.setFormId("bcm_rptadjustquery_edit");
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				showParameter.setCaption(
						ResManager.loadKDString("调整抵销分录查询列表", "DataTracePlugin_12", "fi-bcm-formplugin", new Object[0]));

				// A fresh page id is stored so the next link can close this tab through
				// closeLastForm.
				String pageId = UUID.randomUUID().toString();
				showParameter.setPageId(pageId);

				getView().showForm(showParameter);
				getPageCache().put("lastPageId", pageId);
			}
		}
	}

	/**
	 * Empty override; nothing extra runs after binding.
	 */
	@Override
	public void afterBindData(EventObject e) {
	}

	/**
	 * Returns false when no trace-from record exists for the member map. Otherwise it links
	 * through LinkQueryService with org/fy/period/model/memberMap plus every dimension's member
	 * id, and caches the returned page id as "lastPageId".
	 */
	private boolean showFormulaSource(Map<String, String> dimMap, Map<String, Long> dimIdMap) {
		DataTrace2FromService service = new DataTrace2FromService(getModelId(), 0L);
		DataTraceFrom dtf = service.queryDataTraceFrom(dimMap);
		if (dtf == null) {
			return false;
		}
		LinkQueryService linkService = new LinkQueryService(getModelId(), getView());
		Map<String, Object> commParam = collectCommonParams(dimMap.get(SysDimensionEnum.Entity.getNumber()),
				dimMap.get(SysDimensionEnum.Year.getNumber()), dimMap.get(SysDimensionEnum.Period.getNumber()), dimMap);
		commParam.putAll(dimIdMap);
		
		String lastPageId = linkService.link(dtf, dimMap, true, commParam);
		getPageCache().put("lastPageId", lastPageId);
		return true;
	}

	/**
	 * org, fy and period are member numbers; memberMap is the whole dimension-to-number map of the
	 * row.
	 */
	private Map<String, Object> collectCommonParams(String org, String yearNum, String periodNum,
			Map<String, String> memberMap) {
		Map<String, Object> commParam = new HashMap<>(16);
		commParam.put("org", org);
		commParam.put("fy", yearNum);
		commParam.put("period", periodNum);
		commParam.put("model", getModelId());
		commParam.put("memberMap", memberMap);
		return commParam;
	}

	/**
	 * Queries money (and source when available) grouped by the drilled dimensions. Drilled
	 * dimensions are filtered to their expanded members. Every other dimension is filtered to its
	 * context member number, for example Process EIRpt becomes IRpt. Entity also includes the
	 * context entity's parent-son number.
	 */
	private MDResultSet getOlapData(String modelNum, List<String> allDims, List<String> selectDims,
			List<List<String>> result) {
		// select dim1,dim2.. from model where dim1 = X and dim2 = Y
		// 非查询的维度维度成员使用指定值
		SQLBuilder sql = new SQLBuilder(modelNum);
		sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
		if (isShowDataSource()) {
			sql.addMeasures(FacTabFieldDefEnum.FIELD_SOURCE.getField());
		}
		sql.addSelectField(selectDims.toArray(new String[0]));
		Map<String, Object> dimMap = getView().getFormShowParameter().getCustomParams();
		for (String dim : allDims) {
			Pair<Long, String> pair = transferJSONObjectToPair(dimMap.get(dim));
			int index = selectDims.indexOf(dim);
			if (index < 0) {
				// 若查询维度没选维度，则用上下文
				String value = pair.p2;
				if (SysDimensionEnum.Process.getNumber().equals(dim)) {
					value = switchProcess(value);
				}
				// Entity处理为本身和父
				if (SysDimensionEnum.Entity.getNumber().equals(dim)) {
					IDNumberTreeNode node = MemberReader.findEntityMemberById(modelNum, pair.p1);
					sql.addFilter(dim, new String[] { value, node.getParent_SonNumber() });
				} else {
					sql.addFilter(dim, new String[] { value });
				}

			} else {
				sql.addFilter(dim, result.get(index).toArray(new String[0]));
			}
		}
		return OlapServiceHelper.queryData(sql, true);
	}

	/**
	 * True when the model defines the source measure; it decides both the query measures and the
	 * source column.
	 */
	private boolean isShowDataSource() {
		return OlapCommandUtil.checkMeasure(MemberReader.findModelNumberById(getModelId()),
				FacTabFieldDefEnum.FIELD_SOURCE.getField());
	}

	/**
	 * EIRpt→IRpt and ERAdj→RAdj; any other number, including one still carrying "|name", is
	 * returned unchanged.
	 */
	private String switchProcess(String process) {
		String res = process;
		if ("EIRpt".equals(process)) {
			res = "IRpt";
		} else if ("ERAdj".equals(process)) {
			res = "RAdj";
		}
		return res;
	}

	/**
	 * pairObject 转换成正常的Pair
	 */
	private Pair<Long, String> transferJSONObjectToPair(Object pairObject) {
		// Anything that is not a JSONObject with both p1 and p2 yields (0, ""). A p1 that is not a
		// Long, such as an Integer, stays 0, and a p2 that is not a String stays "".
		Pair<Long, String> pair = Pair.onePair(0L, "");
		if (pairObject instanceof JSONObject) {
			JSONObject jsonObject = (JSONObject) pairObject;
			if (jsonObject.containsKey("p1") && jsonObject.containsKey("p2")) {
				long p1 = 0L;
				String p2 = "";
				if (jsonObject.get("p1") instanceof Long) {
					p1 = (Long) jsonObject.get("p1");
				}
				if (jsonObject.get("p2") instanceof String) {
					p2 = (String) jsonObject.get("p2");
				}
				pair = Pair.onePair(p1, p2);
			}
		}
		return pair;
	}

	/**
	 * Shows the source-detail panel inside container "flexpanelap3". For row -1 it is shown
	 * without row parameters.
	 */
	private void showSourceInfoPanel(int row) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_sourcedetail_panel");
		formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		formShowParameter.getOpenStyle().setTargetKey("flexpanelap3");
		if (row >= 0) {
            Map<String, String> dimMap = getRowDimMap(row);
			formShowParameter.setCustomParam("dimMap", dimMap);
			Map<String, String> rowSourceMap = (Map<String, String>) deSerializedBytes(
					getView().getPageCache().get("keySourceMap"));
			StringJoiner key = getRowKey(row);
			String sourceType = rowSourceMap.get(key.toString());
			// A row with no cached source is sent as R1 when external data exists, and otherwise
			// sends a null sourceType. An X1 source is also sent as R1.
			if (sourceType == null) {
				// 存在外部数据时按R1处理
				String dimStr = LinkExtDataUtil.getTotalDimStr(dimMap, getModelId());
				if (LinkExtDataUtil.existExtData(dimStr, getModelId(), false)) {
					sourceType = String.valueOf(OlapSourceEnum.R1.getType());
				}
			} else if (String.valueOf(OlapSourceEnum.X1.getType()).equals(sourceType)) {
				sourceType = String.valueOf(OlapSourceEnum.R1.getType());
			}
			formShowParameter.setCustomParam("sourceType", sourceType);
			formShowParameter.setCustomParam("model", getModelId());
		}
		getView().showForm(formShowParameter);
	}

	/**
	 * 通过指定行获取其钻取维度的成员id值
	 */
	private Map<String, Long> getRowDimIdMap(int row) {
		// Gives every model dimension a member id. Undrilled dimensions take the context id,
		// except Process, which is looked up again by its normalised number. Drilled dimensions
		// take the grid cell's number, looked up by number.
		if (row < 0) {
			return Collections.emptyMap();
		}

		List<String> selectDim = (List<String>) deSerializedBytes(getView().getPageCache().get("selectDim"));
		Set<String> allDim = MemberReader.getDimNumberMapNameById(getModelId()).keySet();
		Map<String, Long> dimIdMap = new HashMap<>(16);
        // toMap would throw on duplicate keys; dimList holds each dimension once because it is
        // built from the deduplicated ordering list.
        Map<String, Integer> dimIndexMap = selectDim.stream().collect(Collectors.toMap(k -> k, selectDim::indexOf));
		for (String dim : allDim) {
			Integer index = dimIndexMap.getOrDefault(dim, -1);
			if (index < 0) {
				Pair<Long, String> pair = transferJSONObjectToPair(
						getView().getFormShowParameter().getCustomParams().get(dim));
				String memNum = pair.p2;
				dimIdMap.put(dim, pair.p1);
				if (SysDimensionEnum.Process.getNumber().equals(dim)) {
					memNum = switchProcess(memNum);
					dimIdMap.put(dim, MemberReader.findProcessMemberByNum(getModelNumber(), memNum).getId());
				}
			} else {
				String memNum = switchDimIdMap(row, dim);
				dimIdMap.put(dim, MemberReader.findMemberByNumber(getModelNumber(), dim, memNum).getId());
			}
		}
		return dimIdMap;
	}

	/**
	 * Reads a drilled dimension's cell and returns its member number. The process conversion runs
	 * before the cut at "|", so "EIRpt|name" becomes "EIRpt", not "IRpt".
	 */
	private String switchDimIdMap(int row, String dim) {
		Map<String, String> dimensionNumMapped = DimensionServiceHelper.getDimensionNumMapped(getModelId());
		String memNum = getModel().getValue(dimensionNumMapped.get(dim), row).toString();
		if (SysDimensionEnum.Process.getNumber().equals(dim)) {
			memNum = switchProcess(memNum);
		}
		if (memNum.contains(SPLIT)) {
			memNum = memNum.split("\\" + SPLIT)[0];
		}
		return memNum;
	}

	/**
	 * 通过指定行获取其钻取维度的成员值
	 */
	private Map<String, String> getRowDimMap(int row) {
		if (row < 0) {
			return Collections.emptyMap();
		}
		List<String> selectDim = (List<String>) deSerializedBytes(getView().getPageCache().get("selectDim"));
		Set<String> allDim = MemberReader.getDimNumberMapNameById(getModelId()).keySet();
		Map<String, String> dimMap = new LinkedHashMap<>(16);
        Map<String, Integer> dimIndexMap = selectDim.stream().collect(Collectors.toMap(k -> k, selectDim::indexOf));
		for (String dim : allDim) {
			Integer index = dimIndexMap.getOrDefault(dim, -1);
			if (index < 0) {
				Pair<Long, String> pair = transferJSONObjectToPair(
						getView().getFormShowParameter().getCustomParams().get(dim));
				String memNum = pair.p2;
				dimMap.put(dim, memNum);
				if (SysDimensionEnum.Process.getNumber().equals(dim)) {
					memNum = switchProcess(memNum);
					dimMap.put(dim, memNum);
				}
			} else {
				String memNum = switchDimIdMap(row, dim);
				dimMap.put(dim, memNum);
			}
		}
		if (OrgRelaProcessMembPool.isRelaProcess(dimMap.get(SysDimensionEnum.Process.getNumber()))) {
			Pair<Long, String> pair = transferJSONObjectToPair(
					getView().getFormShowParameter().getCustomParams().get(SysDimensionEnum.Entity.getNumber()));
			IDNumberTreeNode node = MemberReader.findEntityMemberById(getModelId(), pair.p1);
			dimMap.put(SysDimensionEnum.Entity.getNumber(), node.getParent_SonNumber());
		}
		return dimMap;
	}
	
	/**
	 * A numeric string gets thousands grouping and 2 to 6 decimals, for example "1234567.5"
	 * becomes "1,234,567.50" and "0.1234567" becomes "0.123457". A non-numeric string is returned
	 * unchanged.
	 */
	public static String parseNumber(String value) {
		String tra = value;
		if (NumberUtils.isNumber(value)) {
			BigDecimal bd = new BigDecimal(value);
			tra = df.get().format(bd);
		}
		return tra;
	}
}
