/*
 * Lists the dimension members that are out of step with the model's multidimensional cube and
 * pushes them across. Choosing a model, or the search button, refills the entry grid through
 * refreshData from DimensionServiceHelper.getNotSyncDimensionMember. The sync button checks the
 * model, then pushes short numbers, organisation members, the selected grid rows and the
 * shared-node structure. The two factor-sync buttons first pass through a confirm dialog, which
 * replies through confirmCallBack. The per-dimension variant adds a dimension picker whose
 * selection is handed from closedCallBack to confirmCallBack through the page cache. The
 * memberSyncFailed field carries the outcome of syncMembers back to itemClick.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import com.google.common.collect.LinkedHashMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.DynamicComputingServiceHelper;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.dimension.DimensionCircleCheckAlgorithm;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * 维度成员同步：查询并同步体系对应多维数据库中的维度成员
 */
public class DimMemberSycnPlugin extends AbstractBaseListPlugin {

	/**
	 * Times each grid refresh and logs the duration of each dimension repair and any cycle-risk
	 * members found.
	 */
	private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DimMemberSycnPlugin.class);

	/**
	 * Reset at the start of every syncMembers call and set only in its catch block; itemClick
	 * reads it to skip the success notice.
	 */
	private boolean memberSyncFailed = false;

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Pre-fills the model from the user's current selection; when none is found the field
		// stays as it is, and checkModelExists then stops search and sync.
		String modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model");
		if (StringUtils.isEmpty(modelId)) {
			return;
		}
		this.getModel().setValue("model", modelId);
	}

	private static String getOperationSyn() {
		return ResManager.loadKDString("同步", "DimMemberSycnPlugin_0", "fi-bcm-formplugin");
	}

	private static String getOperationStstusSuccess() {
		return ResManager.loadKDString("成功", "DimMemberSycnPlugin_1", "fi-bcm-formplugin");
	}

	private static String getOperationStstusFail() {
		return ResManager.loadKDString("失败", "DimMemberSycnPlugin_2", "fi-bcm-formplugin");
	}

	/**
	 * Text written into the result column of every row that refreshData creates.
	 */
	private static String getResult() {
		return ResManager.loadKDString("未同步", "DimMemberSycnPlugin_12", "fi-bcm-formplugin");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
		case "bar_search":
			// Throws before refreshData runs when no model is chosen, so an empty model never
			// reaches the member query.
			checkModelExists();
			refreshData();
			break;
		case "bar_sycn":
			// Short numbers, organisation members, selected members and then shared-node structure
			// are pushed in that order. The success notice only shows if no step fails.
			checkModelExists();
			syncDimensionShortNumber2Cube();
			syncOrg();
			syncMembers();
			// Runs whether or not syncMembers failed, because syncMembers catches its own
			// exceptions and the flag is only checked afterwards.
			ShareNodeStructSyncHelper.resyncShareNodeStructureForAllDimensions(getModelId());
			if (memberSyncFailed) {
				break;
			}
			getView().showSuccessNotification(ResManager.loadKDString("同步成功。",
					"DimMemberSycnPlugin_3", "fi-bcm-formplugin"));
			break;
		case "bar_syncfactor":
			// The callback id "bar_syncfactor" is what confirmCallBack matches to start the
			// whole-model factor sync.
			getView().showConfirm(
					ResManager.loadKDString("快速同步", "DimMemberSycnPlugin_4", "fi-bcm-formplugin"),
					ResManager.loadKDString("将当前体系的所有维度的存储类型为“动态计算”的成员的动态计算逻辑同步到对应的多维数据库中，该操作仅修复多维数据库的存储类型为“动态计算”的成员的计算逻辑，不会改变成员的任何属性和内容。确定同步？",
							"DimMemberSycnPlugin_5", "fi-bcm-formplugin"),
					MessageBoxOptions.YesNo, ConfirmTypes.Wait,
					new ConfirmCallBackListener("bar_syncfactor", this));
			break;
		case "bar_syncfactorbydim":
			// Opens a multi-select dimension list limited to the current model with Scenario
			// excluded; on close, the action id "syncfactorbydim" routes the selection to
			// closedCallBack.
			ListShowParameter lsp = ShowFormHelper.createShowListForm("bcm_dimension", true);
			QFilter filter = QFilter.of("model = ?", getModelId());
			filter.and("number", "!=", SysDimensionEnum.Scenario.getNumber());
			lsp.getListFilterParameter().setFilter(filter);
			CloseCallBack closeCallBack = new CloseCallBack(this, "syncfactorbydim");
			lsp.setCloseCallBack(closeCallBack);
			this.getView().showForm(lsp);
			break;
		default:
			break;
		}
	}

	/**
	 * 同步所有维度的简码到对应的多维数据库
	 */
	private void syncDimensionShortNumber2Cube() {
		// The model's number is used as the cube name by every OLAP call in this class.
		String modelCUBE = MemberReader.findModelNumberById(getModelId());
		OlapServiceHelper.syncDimensionShortNumber2Cube(modelCUBE);
	}

	/**
	 * 同步组织架构成员到olap多维模型
	 */
	private void syncOrg() {
		QFilter modelFilter = new QFilter("model", "=", Long.valueOf(getModelId()));
		QFilter statusFilter = new QFilter("status", "=", "C");
		// 防止顶级节点同步
		QFilter parentFilter = QFilter.isNotNull("parent").and(new QFilter("parent", "!=", Long.valueOf(0L)));
		QFilter[] f = new QFilter[] { modelFilter, statusFilter, parentFilter, new QFilter("isexchangerate", "=", "0")};
		DynamicObjectCollection query = QueryServiceHelper.query("bcm_entitymembertree", "number,aggoprt,parent.number,storagetype", f);
		Set<Object> set = new HashSet<>(query.size());
		for (DynamicObject dyn : query) {
			String number = dyn.getString("number");
			String pNumber = dyn.getString("parent.number");
			String storagetype = dyn.getString("storagetype");
			// Shared members add only the parent_child key, because the plain number exists
			// elsewhere; e.g. E1 under P1 stored normally adds "E1" and "P1_E1", while a shared E1
			// adds only "P1_E1". The set drops repeats across rows.
			if (!StorageTypeEnum.SHARE.getOIndex().equals(storagetype))
				set.add(number);
			set.add(pNumber + "_" + number);
		}
		String modelNum = MemberReader.findModelNumberById(getModelId());
		// All collected names go to the Entity dimension in one batch call.
		OlapServiceHelper.batchCreateDimensionMembers(modelNum, "Entity", set.toArray(new String[0]));
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String key = messageBoxClosedEvent.getCallBackId();
		if ("bar_syncfactor".equals(key)) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				this.getView().showLoading(new LocaleString(
						ResManager.loadKDString("同步中。。。", "DimMemberSycnPlugin_6", "fi-bcm-formplugin")));
				// The finally block hides the loading mask even when syncMemberFactor throws.
				try {
					syncMemberFactor();
				} finally {
					this.getView().hideLoading();
				}
			}
		} else if ("bar_syncfactorbydim".equals(key)) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				this.getView().showLoading(new LocaleString(
						ResManager.loadKDString("同步中。。。", "DimMemberSycnPlugin_6", "fi-bcm-formplugin")));
				try {
					DynamicObject model = BusinessDataServiceHelper.loadSingle(Long.valueOf(getModelId()), "bcm_model", "number");
					String cube = model.getString("number");
					// The picker's selection arrives in a later request, so it is read back from
					// the JSON that closedCallBack stored under the same cache key.
					ListSelectedRowCollection lsp = SerializationUtils
							.fromJsonString(this.getPageCache().get("syncfactorbydim"), ListSelectedRowCollection.class);
					List<String> syncDimNums = new ArrayList<>(5);
					StringBuilder sb = new StringBuilder();
					lsp.forEach(l -> {
						String dimNum = l.getNumber();
						sb.append(l.getName()).append(' ');
						syncDimNums.add(dimNum);
					});
					// The lambda repairs one dimension per call and returns null because no result
					// is collected; 500 is passed to the helper as given.
					BatchProcessHelper.handle(syncDimNums, dimNum -> {
						long tick = System.currentTimeMillis();
						// Only Account gets a cycle check over the long numbers of its members
						// whose status is not "A"; the risks are only logged and the repair below
						// still runs.
						if ("Account".equals(dimNum)) {
							String memberform = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
							DynamicObjectCollection allLongNums = QueryServiceHelper.query(memberform, "longnumber",
									new QFilter("model.number", "=", cube)
											.and(new QFilter("dimension.number", "=", dimNum))
											.and(new QFilter("status", "!=", "A")).toArray());
							Collection<String> riskMembers = DimensionCircleCheckAlgorithm.staticCheckCycle(
									allLongNums.stream().map(x -> x.getString("longnumber")).collect(Collectors.toList()));
							riskMembers.stream()
									.forEach(x -> logger.info("member_cycle_risk member:" + x));
						}
						DynamicComputingServiceHelper.repairModelByDim(cube, dimNum, true);
						logger.info(String.format("update_model for entity: %s %s cost time: %s", cube, dimNum,
								System.currentTimeMillis() - tick));
						return null;
					}, 500);
					// The notice is formatted from the dimension names before the log text is
					// appended to the same builder, so the notice shows names only.
					String msg = String.format(ResManager.loadKDString(
							"已完成“%1$s”维度的计算因子同步。", "DimMemberSycnPlugin_7", "fi-bcm-formplugin"),
							sb.toString());
					sb.append(OpItemEnum.DIMENSION.getName()).append(",").append(OpItemEnum.SYNC.getName())
							.append(ResultStatusEnum.SUCCESS.getName());
					OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("同步动态计算-全量同步",
							"DimMemberSycnPlugin_19", "fi-bcm-formplugin", "syncDynAllSync");
					this.writeMultiLangLog(opName, OPDescMultiLangEnumBridge.genUnTransBridge(sb.toString()));
					this.getView().showSuccessNotification(msg);
				} finally {
					this.getView().hideLoading();
				}
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String key = closedCallBackEvent.getActionId();
		if ("syncfactorbydim".equals(key)) {
			// Null return data means the picker closed without a choice; nothing is cached and no
			// confirm appears.
			if (closedCallBackEvent.getReturnData() != null) {
				ListSelectedRowCollection lsp = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
				this.getPageCache().put("syncfactorbydim", SerializationUtils.toJsonString(lsp));
				StringBuilder sb = new StringBuilder();
				lsp.forEach(l -> {
					sb.append(l.getName()).append(' ');
				});
				// Answering Yes routes to the "bar_syncfactorbydim" branch of confirmCallBack,
				// which reads the cached selection.
				this.getView().showConfirm(
						String.format(ResManager.loadKDString("%s全量同步", "DimMemberSycnPlugin_8", "fi-bcm-formplugin"),
								sb.toString()),
						ResManager.loadKDString(
								"将当前体系的选择维度的所有成员的动态计算逻辑同步到对应的多维数据库中，该操作将修复多维数据库的选择维度的所有成员的计算逻辑，不会改变成员的任何属性和内容。确定同步？",
								"DimMemberSycnPlugin_9", "fi-bcm-formplugin"), MessageBoxOptions.YesNo,
						ConfirmTypes.Wait, new ConfirmCallBackListener("bar_syncfactorbydim", this));
			} else {
				return;
			}
		}

	}

	/**
	 * Syncs the dynamic-computing logic of the whole model; if syncModel throws, neither the
	 * notice nor the operation log is written.
	 */
	private void syncMemberFactor() {
		DynamicComputingServiceHelper.syncModel(getModelId());
		this.getView().showSuccessNotification(
				ResManager.loadKDString("同步成功。", "DimMemberSycnPlugin_3", "fi-bcm-formplugin"));
		OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("同步动态计算-快速同步",
				"DimMemberSycnPlugin_17", "fi-bcm-formplugin", "syncDynQucklySync");
		OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("同步成功",
				"DimMemberSycnPlugin_18", "fi-bcm-formplugin", null);
		this.writeMultiLangLog(opName, opDes);
	}

	private void checkModelExists() {
		if (getModelId() == 0L) {
			// The exception aborts the calling handler, so no later sync step runs.
			throw new KDBizException(
					ResManager.loadKDString("请选择体系。", "DimMemberSycnPlugin_10", "fi-bcm-formplugin"));
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Only a change to the model field reloads the grid; other fields leave it alone.
		if (e.getProperty().getName().equals("model")) {
			refreshData();
		}
	}

	private void refreshData() {
		logger.startWatch();
		IDataModel dataModel = this.getModel();
		// Rows are cleared first so stale rows vanish even when nothing remains unsynchronized.
		dataModel.deleteEntryData("entryentity");
		LinkedHashMultimap<String, Map<String, String>> notSycnRecord = DimensionServiceHelper
				.getNotSyncDimensionMember(getModelId());
		logger.info("refresh olap data size:" + notSycnRecord.size());
		if (!notSycnRecord.isEmpty()) {
			dataModel.beginInit();
			// All rows are created up front; values().size() equals the sum of every key's
			// records, so the running index below never passes the last row.
			dataModel.batchCreateNewEntryRow("entryentity", notSycnRecord.values().size());
			dataModel.endInit();
			DynamicObjectCollection entryRows = dataModel.getEntryEntity("entryentity");
			// An AtomicInteger lets the nested lambdas advance one shared row index across all
			// dimensions in key order.
			AtomicInteger rowIndex = new AtomicInteger(0);
			notSycnRecord.keySet().forEach(dimNum -> {
				long dimId = MemberReader.getDimensionIdByNum(getModelId(), dimNum);
				String dimName = MemberReader.getDimensionNameById(dimId);
				notSycnRecord.get(dimNum).forEach(record -> {
					DynamicObject rowEntry = entryRows.get(rowIndex.getAndIncrement());
					rowEntry.set("dimensionname", dimName);
					rowEntry.set("dimensionnum", dimNum);
					rowEntry.set("sycnresult", getResult());
					String member = record.get("num");
					String olapMember = record.get("onum");
					String numbers = record.get("numbers");
					// A record fills its row from "num" first, then from "numbers", then from
					// "onum"; e.g. numbers "M1|X1" gives member number M1 and OLAP number X1.
					if (StringUtils.isNotEmpty(member)){
						rowEntry.set("relationmembernum", record.get("num"));
						rowEntry.set("relationmembername", record.get("name"));
					}else if (StringUtils.isNotEmpty(numbers)){
						// numbers 以“|”分隔，依次为成员编码和多维成员编码
						String[] str = numbers.split("\\|");
						// A "numbers" value without a second part leaves both member-number
						// columns empty.
						if(str.length > 1){
							rowEntry.set("relationmembernum", str[0]);
							rowEntry.set("relationmembername", record.get("name"));
							rowEntry.set("olapmembernum", str[1]);
						}
					}else if (StringUtils.isNotEmpty(olapMember)){
						rowEntry.set("olapmembernum", olapMember);
					}
				});
			});
		}
		// Grid state is cleared so old row state is not applied to the newly built rows.
		EntryGrid grid = this.getView().getControl("entryentity");
		grid.clearEntryState();
		this.getView().updateView("entryentity");
		logger.infoEnd("refresh olap data end.");
	}

	private void syncMembers() {
		memberSyncFailed = false;
		// Selection is read before the try; with no rows selected the map is empty, and success is
		// still logged and the grid refreshed.
		Map<String, PairList<String, String>> allMembers = getNeededSynchronizeMembers();
		try {
			if (!allMembers.isEmpty()) {
				String cubeName = MemberReader.findModelNumberById(getModelId());
				allMembers.keySet().stream().forEach(p -> {
					Map<String, String> olapMap = new HashMap<>(16);
					List<Pair<String, String>> pairList = allMembers.get(p).toList();

					// Maps OLAP number to member number for rows that carry an OLAP number; a
					// repeated OLAP number keeps the later member.
					pairList.stream().filter(m -> StringUtils.isNotEmpty(m.p2)).forEach(f -> {
						String s = olapMap.put(f.p2, f.p1);
					});

					String entityNum = DimEntityNumEnum.getEntieyNumByNumber(p);
					QFilter filter = new QFilter("model", "=", Long.valueOf(getModelId()));
					// Members whose storagetype is "3" are left out of creation, though they can
					// still appear in the rename map.
					filter.and("storagetype", "!=", "3");
					filter.and("number", "in", pairList.stream().map(m -> m.p1).collect(Collectors.toSet()));
					DynamicObjectCollection docs = QueryServiceHelper.query(entityNum, "number, aggoprt, parent.number", new QFilter[] { filter });
					List<Tuple<String, Integer, String>> tuples = new ArrayList<Tuple<String, Integer, String>>(16);
					if (docs != null && docs.size() > 0)
					{
						Set<String> members = new HashSet<String>(16);
						for (DynamicObject dynamicObject : docs) {
							String number = dynamicObject.getString("number");
							// Only the first queried row for each number is turned into a tuple.
							if (members.contains(number)){
								continue;
							}
							members.add(number);
							tuples.add(Tuple.create(number, dynamicObject.getInt("aggoprt"),
									dynamicObject.getString("parent.number")));
						}
						// Each tuple sends number, aggoprt and parent number; the call is skipped
						// when the query finds no rows.
						OlapServiceHelper.batchCreateDimensionMembers(cubeName, p, tuples);
					}

					// After creation, each OLAP number is passed to alterMemberName together with
					// its paired member number.
					olapMap.forEach((k, v) -> {
						OlapServiceHelper.alterMemberName(cubeName, p, k, v);
					});
				});
			}
			writeOperationLog(getOperationSyn(), getOperationStstusSuccess());
		} catch (Exception e) {
			writeOperationLog(getOperationSyn(), getOperationStstusFail());
			memberSyncFailed = true;
			this.getView().showErrorNotification(String.format(
					ResManager.loadKDString("“%s”同步失败，请重新查询。", "DimMemberSycnPlugin_13", "fi-bcm-formplugin"),
					e.getMessage()));
			return;
		}

		// Refills the grid with what is still unsynchronized once every dimension has been
		// processed.
		refreshData();
	}

	public Map<String, PairList<String, String>> getNeededSynchronizeMembers() {
		DynamicObjectCollection entryData = getModel().getEntryEntity("entryentity");
		// Selected row indexes are used directly as positions in the entry data.
		int[] selects = ((EntryGrid) this.getView().getControl("entryentity")).getSelectRows();
		if (selects != null && selects.length > 0) {
			Map<String, PairList<String, String>> allMembers = new HashMap<>(selects.length);
			Arrays.stream(selects).forEach(p -> {
				DynamicObject record = entryData.get(p);
				String number = record.getString("relationmembernum");
				String olapNumber = record.getString("olapmembernum");
				// Rows with only an OLAP number are skipped; the rest are grouped by dimension
				// number as (member, OLAP number) pairs.
				if (StringUtils.isNotEmpty(number)) {
					allMembers.computeIfAbsent(record.getString("dimensionnum"), k -> new PairList<String, String>())
							.add(Pair.onePair(number, olapNumber));
				}
			});
			return allMembers;
		}
		// An empty map makes syncMembers skip all OLAP calls.
		return new HashMap<String, PairList<String, String>>(0);
	}
}
