/*
 * Applies business-status masking and locking to the first sheet of a multi-report spreadsheet,
 * and builds the message that explains why a cell is locked. Each entry point builds a status
 * query from the filter's viewpoint and page members plus the row and column members of the data
 * cells in scope. It sends the query to BizStatusServer and matches the returned keys, of the form
 * dim|member; in cross-dimension order, against keys built from each cell. Matched cells are
 * masked or flagged by invisibleCell and collected for locking by lockCell, and client calls go
 * through a batched SpreadEasyInvoker flushed at the end. The rangeModel field narrows every cell
 * walk, and dimMoveRCModel is rebuilt by each query build and read by later key building, so a
 * query must be built before its results are matched.
 */
package kd.fi.bcm.formplugin.report.style;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizstatus.BizStatusServer;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.util.AssoStorageMemUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.config.SamePeriodLastYearVo;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.config.ChildConfigEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.report.extreport.ExtReportViewHandle;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.MultiAreaPositionsManager;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;

public class ReportStyleHandle {


	/**
	 * Source of the spread model, template model, client proxy and model parameters; the
	 * constructor is the only place it is set.
	 */
	private AbstractMultiReportPlugin plugin;
	
	/**
	 * Each public entry calls startWatch, and most end with an info line, so the elapsed time of
	 * that call is logged.
	 */
	private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(ReportStyleHandle.class);
	
	/**
	 * Status codes for a normal, non-adjust pass with permission checks; the static block fills it
	 * with twenty codes.
	 */
	protected static final List<Integer> inUseType = new ArrayList<>(16);
	

	
	/**
	 * Codes used only by the per-area intercompany query in queryAreaStatus; it holds a single
	 * code.
	 */
	protected static final List<Integer> inUseType_area = new ArrayList<>(16);
	
	/**
	 * Codes that can involve redirected members, used by statusControlRedirect and
	 * statusControlWithRedirect.
	 */
	public static final List<Integer> hasRedirectMember = new ArrayList<>(16);
	
	/**
	 * Codes used whenever the plugin is in adjust mode, and for the second query in
	 * statusAdjustControl.
	 */
	public static final List<Integer> adjustCheckType = new ArrayList<>(16);
	
	/**
	 * Only the no-permission code: a query with this list decides which cells are masked, not
	 * which are locked.
	 */
	protected static final List<Integer> typeNoPerm = new ArrayList<>(16);
	
	/**
	 * Optional cell window. When set, cell walks and unlocks are limited to it. When null, unlocks
	 * span the whole sheet, and the status path runs only for save-by-dim templates that have a
	 * common position.
	 */
	private RangeModel rangeModel;
	
	/**
	 * Rebuilt by every initQueryStatusCommandInfo call and read later by getCrossMemberKey, so
	 * keys follow the period handling of the most recent query.
	 */
	private DimMoveRCModel dimMoveRCModel;
	



	static {

		// Filled once at class load and shared by every instance of this class.
		typeNoPerm.add(BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode());
		
		hasRedirectMember.add(BizStatusAccessFactory.StatusCodeEnum.PeriodManageControl.getCode());
		hasRedirectMember.add(BizStatusAccessFactory.StatusCodeEnum.AdjustPeriodControl.getCode());
		hasRedirectMember.add(BizStatusAccessFactory.StatusCodeEnum.ValidCrossControl.getCode());
		hasRedirectMember.add(BizStatusAccessFactory.StatusCodeEnum.MemberSelfControl.getCode());
		hasRedirectMember.add(BizStatusAccessFactory.StatusCodeEnum.ValidCalAccControl.getCode());
		hasRedirectMember.add(BizStatusAccessFactory.StatusCodeEnum.InnerLogicGenerate.getCode());
		hasRedirectMember.add(BizStatusAccessFactory.StatusCodeEnum.PCControl.getCode());
		hasRedirectMember.add(BizStatusAccessFactory.StatusCodeEnum.InputMemberControl.getCode());
		hasRedirectMember.add(BizStatusAccessFactory.StatusCodeEnum.RedirectMemberAccess.getCode());
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode());
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.OnlyReadTemplate.getCode());
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.PeriodManageControl.getCode());
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.AdjustPeriodControl.getCode());
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.DataFlowControl.getCode());
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.DataStageArchiveAccess.getCode());
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.DataStageStatusAccess.getCode());
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.ReportStatusControl.getCode());
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.RootEntity.getCode());
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.RedirectMemberAccess.getCode());
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.ValidCrossControl.getCode());
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.MemberSelfControl.getCode());
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.ValidCalAccControl.getCode());
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.InnerLogicGenerate.getCode());
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.PCControl.getCode());
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.BLFYControl.getCode());
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.InitPeriodControl.getCode());
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.InputMemberControl.getCode());
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.PermissionControl.getCode());
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.ICVersionControlAccess.getCode());

		inUseType_area.add(BizStatusAccessFactory.StatusCodeEnum.ICVersionControlAccess.getCode());

		adjustCheckType.add(BizStatusAccessFactory.StatusCodeEnum.RootEntity.getCode());
		adjustCheckType.add(BizStatusAccessFactory.StatusCodeEnum.AdjustMemberSelfControl.getCode());
		adjustCheckType.add(BizStatusAccessFactory.StatusCodeEnum.ValidCalAccControl.getCode());
	}
	
	public ReportStyleHandle(AbstractMultiReportPlugin p) {
		this.plugin = p;
	}


	public RangeModel getRangeModel() {
		return rangeModel;
	}

	public void setRangeModel(RangeModel rangeModel) {
		this.rangeModel = rangeModel;
	}


	/**
	 * Status pass for adjust mode. Template locks are collected only when the CM045 child
	 * parameter with the LOCKCELL business type is on. When a range or a save-by-dim common
	 * position exists, it first queries only the no-permission code to mask cells. It then unlocks
	 * the range (or the whole sheet), relocks cells matched by the adjust codes together with any
	 * template-locked cells, and flags redirect members. Without a range, the extended-report
	 * handle then runs its own pass.
	 */
	public void statusAdjustControl() {
		
		LOG.startWatch();

		Sheet sheet = plugin.getSpreadModel().getBook().getSheet(0);

		SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), plugin.getSpreadKey());
		invoker.setBatch(true);

		boolean isLockCellBySheet = ConfigServiceHelper.getBoolChildParam(plugin.getModelId(), "CM045", ChildConfigEnum.LOCKCELL.getBusinesstypevalue());
		// An empty map here means the later lockCell returns only the cells matched by status.
		Map<String, Map<String, Object>> cellsMap = isLockCellBySheet ? lockCellByTemplateStyle(sheet) : new HashMap<>(16);

		if (rangeModel != null || (plugin.getTemplateModel().isSaveByDim() && plugin.getSpreadModel().getCommonPositionInfo() != null)) {
			QueryStatusCommandInfo commandInfo = initQueryStatusCommandInfo(true, true);
			// Overrides the adjust or normal list chosen inside initQueryStatusCommandInfo, so
			// this first query only finds cells to mask.
			commandInfo.setBizStatusQueryTypes(typeNoPerm);
			markRedirectFixMember(commandInfo);			
			invisibleCell(sheet, BizStatusServer.queryStatus(new BizStatusContext(commandInfo)), invoker, commandInfo.getCrossDimensions());
			//先unlock，在lock
			if(rangeModel != null) {
				// Unlock takes start row, start column, row count and column count. For Y from 2
				// to 5 and X from 1 to 3 it clears 4 rows by 3 columns. Unlocking before relocking
				// drops locks from an earlier pass on cells that no longer match.
				invoker.unlockCell(rangeModel.getY_start(), rangeModel.getX_start(), rangeModel.getY_end() - rangeModel.getY_start() + 1, rangeModel.getX_end() - rangeModel.getX_start() + 1);
			} else {
			    invoker.unlockCell(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
			}	
			// Reuses the same command with the adjust codes; its cross members and fix dimensions
			// stay as built above.
			commandInfo.setBizStatusQueryTypes(adjustCheckType);
			Map<String, StatusResult> statusMap = BizStatusServer.queryStatus(new BizStatusContext(commandInfo));
			// false means keys come from the cells' own members, without redirection.
			List<Map<String, Object>> cells = lockCell(statusMap, sheet, cellsMap, commandInfo.getCrossDimensions(), false);
			if (!cells.isEmpty()) {
				invoker.lockCell(cells);
			}	
			markRedirectMember(commandInfo);
		} 

		// Flushes the calls queued on the batched invoker.
		invoker.startToInvoke();
		// The extended-report pass runs only for full-sheet passes, not for a range refresh.
		if (rangeModel == null) {
			EXTReportStyleHandle handle = new EXTReportStyleHandle(this.plugin);
			handle.statusControl();
		}
		LOG.info(String.format("报表锁定ReportStyleHandle[%s]执行耗时", "statusAdjustControl"));
	
	}


	/**
	 * Main lock pass. Template-locked and special-member cells are always collected first. When a
	 * range or save-by-dim common position exists and the query has cross dimensions, it masks
	 * no-permission cells and applies attachment styling unless the sheet carries issource. When
	 * isNoPerm is false it also unlocks the scope and relocks template cells plus cells matched by
	 * the normal and area queries. Without such a scope only the template cells are locked; with a
	 * scope but no cross dimensions nothing is locked. The returned map holds every locked cell,
	 * keyed row:Rcol:C.
	 */
	public Map<String, Map<String, Object>> statusControl(boolean isNoPerm) {

		LOG.startWatch();

		Sheet sheet = plugin.getSpreadModel().getBook().getSheet(0);
		
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), plugin.getSpreadKey());
		invoker.setBatch(true);
		Map<String, Map<String, Object>> cellsMap = lockCellByTemplateStyle(sheet);
		
		if (rangeModel != null || (plugin.getTemplateModel().isSaveByDim() && plugin.getSpreadModel().getCommonPositionInfo() != null)) {


			// isNeedRedirect is false here, so fix dimensions are redirected only if the filter
			// already carries the hasReactFixMember flag.
			QueryStatusCommandInfo commandInfo = initQueryStatusCommandInfo(isNoPerm, false);
			if (commandInfo.hasCrossDims()) {

				// 查询行上该维度和和列维度的交叉维度

				BizStatusContext statusContext = new BizStatusContext(commandInfo);
				// The command's fix dimensions are already built, so a flag set here affects later
				// query builds, not this one.
				markRedirectFixMember(commandInfo);
				Map<String, StatusResult> statusMap = BizStatusServer.queryStatus(statusContext);
				// Net effect on rangeModel here is none: with a range it is set to the same value,
				// and without one it is reset to null.
				Map<String, StatusResult> areaStatusMap = queryAreaStatus(isNoPerm, this.rangeModel);
				List<String> crossDimensions = commandInfo.getCrossDimensions();
				invisibleCell(sheet, statusMap, invoker, crossDimensions);
				// The issource flag skips attachment styling for one pass only, because it is
				// removed right after.
				if (!sheet.getUserObject().containsKey("issource")) {
					CellControlerByAttachment attchController = new CellControlerByAttachment(plugin);
					attchController.setRangeModel(rangeModel);
					attchController.controlStyle();
				}
				sheet.getUserObject().remove("issource");
				if (!isNoPerm) {
					if(rangeModel != null) {
						invoker.unlockCell(rangeModel.getY_start(), rangeModel.getX_start(), rangeModel.getY_end() - rangeModel.getY_start() + 1, rangeModel.getX_end() - rangeModel.getX_start() + 1);
					} else {
						invoker.unlockCell(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
					}	
					List<Map<String, Object>> cells = lockCell(statusMap, sheet, cellsMap, crossDimensions, false);
					// Area results are matched with the same cross dimensions and the same
					// cellsMap, so both results add to one set of locks.
					List<Map<String, Object>> areCells = lockCell(areaStatusMap, sheet, cellsMap, crossDimensions, false);
					if (!cells.isEmpty()) {
						invoker.lockCell(cells);
					}
					if (!areCells.isEmpty()) {
						invoker.lockCell(areCells);
					}
					// Cell redirect flags are set after locking, so they affect later redirect
					// passes rather than this one.
					markRedirectMember(commandInfo);
				}
			}

		} else {
			// Without a status scope only template and special-member locks apply.
			invoker.lockCell(cellsMap.values().stream().collect(Collectors.toList()));
		}
		invoker.startToInvoke();
		if (rangeModel == null) {
			EXTReportStyleHandle handle = new EXTReportStyleHandle(this.plugin);
			handle.statusControl();
		}
		LOG.info(String.format("报表锁定ReportStyleHandle[%s]执行耗时", "statusControl"));

		return cellsMap;
	}



	/**
	 * 查询区域的权限并置状态
	 * @param isNoPerm
	 * @param rangeModel
	 * @return
	 */
	private Map<String, StatusResult> queryAreaStatus(boolean isNoPerm, RangeModel rangeModel) {
		// Queries only the intercompany-version code for areas whose base point has an
		// intercompany line. With a range, the area is found by its start column in horizontal
		// layout, or its start row otherwise, and the given range is left in this.rangeModel
		// afterwards. Without a range, every base point of every position is checked. rangeModel
		// is pointed at each dynamic range in turn, so the command holds only that area's cells,
		// and is reset to null at the end.
		Map<String, StatusResult> areaStatusMap = new HashMap<>(16);
		if (rangeModel != null) {
			// isHorizon returns an int; 1 selects the column index, and any other value selects
			// the row index.
			int index = 1 == plugin.getSpreadModel().isHorizon() ? rangeModel.getX_start() : rangeModel.getY_start();
			BasePointInfo basePoint = plugin.getSpreadModel().getInAreaBasePosInfo(index);
			if (basePoint != null) {
				// The query runs once per intercompany line, so a base point with two such lines
				// queries twice; putAll keeps the later result for a repeated key.
				for (BasePointInnerLineInfo lineInfo : basePoint.getBasePointInnerLineInfo()) {
					if (DimTypesEnum.INTERCOMPANY.getNumber().equals(lineInfo.getDimension().getNumber())) {
						this.setRangeModel(rangeModel);
						QueryStatusCommandInfo areaCommandInfo = initQueryStatusCommandInfo(isNoPerm, false);
						BizStatusContext areaStatusContext = new BizStatusContext(areaCommandInfo);
						areaStatusContext.setPointInfo(basePoint);
						areaStatusContext.getQueryCommandInfo().setBizStatusQueryTypes(inUseType_area);
						areaStatusMap.putAll(BizStatusServer.queryStatus(areaStatusContext));
					}
				}
			}
		} else {
			for (PositionInfo pos : plugin.getSpreadModel().getAreaManager().getPostionInfoSet()) {
				for (BasePointInfo basePoint : pos.getBasePoints()) {
					for (BasePointInnerLineInfo lineInfo : basePoint.getBasePointInnerLineInfo()) {
						if (DimTypesEnum.INTERCOMPANY.getNumber().equals(lineInfo.getDimension().getNumber())) {
							// Narrowing rangeModel is what limits the cell walk inside
							// initQueryStatusCommandInfo to this area.
							rangeModel = new RangeModel(basePoint.getDynaRange());
							this.setRangeModel(rangeModel);
							QueryStatusCommandInfo areaCommandInfo = initQueryStatusCommandInfo(isNoPerm, false);
							BizStatusContext areaStatusContext = new BizStatusContext(areaCommandInfo);
							areaStatusContext.setPointInfo(basePoint);
							areaStatusContext.getQueryCommandInfo().setBizStatusQueryTypes(inUseType_area);
							areaStatusMap.putAll(BizStatusServer.queryStatus(areaStatusContext));
						}
					}
				}
			}
			// Restores the full-sheet scope for the caller.
			this.setRangeModel(null);
		}
		return areaStatusMap;
	}
	
	
	/**
	 * Redirect lock pass, active only when model parameter CM043 is on; otherwise it returns an
	 * empty list without touching the view. It queries the redirect-related codes and masks
	 * no-permission cells. When isNoPerm is false it also unlocks the scope and relocks cells
	 * whose redirected cross key matches, returning that list. With no status scope it locks the
	 * template cells but returns an empty list.
	 */
	public List<Map<String, Object>> statusControlRedirect(boolean isNoPerm, boolean isNeedRedirect) {

		if (!ConfigServiceHelper.getBoolParam(Long.valueOf(plugin.getModelId()), "CM043")) {
			return new ArrayList<>();
		}
		LOG.startWatch();

		Sheet sheet = plugin.getSpreadModel().getBook().getSheet(0);
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), plugin.getSpreadKey());
		invoker.setBatch(true);
		Map<String, Map<String, Object>> cellsMap = lockCellByTemplateStyle(sheet);
		List<Map<String, Object>> cells = new ArrayList<>(16);

		if (rangeModel != null || (plugin.getTemplateModel().isSaveByDim() && plugin.getSpreadModel().getCommonPositionInfo() != null)) {

			QueryStatusCommandInfo commandInfo = initQueryStatusCommandInfo(isNoPerm, isNeedRedirect);
			// Overrides the list chosen by initQueryStatusCommandInfo, including the adjust list.
			commandInfo.setBizStatusQueryTypes(hasRedirectMember);
			BizStatusContext statusContext = new BizStatusContext(commandInfo);
			//标识固定成员
			markRedirectFixMember(commandInfo);			
			Map<String, StatusResult> statusMap = BizStatusServer.queryStatus(statusContext);
			List<String> crossDimensions = commandInfo.getCrossDimensions();
			invisibleCell(sheet, statusMap, invoker, crossDimensions);
			if (!isNoPerm) {
				if (rangeModel == null) {
				    invoker.unlockCell(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
				} else {
					invoker.unlockCell(rangeModel.getY_start(), rangeModel.getX_start(), rangeModel.getY_end() - rangeModel.getY_start() + 1, rangeModel.getX_end() - rangeModel.getX_start() + 1);
				}
				// true makes lockCell translate the members of cells flagged hasReactMember before
				// keying, matching the redirected cross members sent in the query.
				cells = lockCell(statusMap, sheet, cellsMap, crossDimensions, true);
				if (!cells.isEmpty()) {
					invoker.lockCell(cells);
				}
				markRedirectMember(commandInfo);
			}
		} else {
			invoker.lockCell(cellsMap.values().stream().collect(Collectors.toList()));
		}
		invoker.startToInvoke();
		LOG.info(String.format("报表重定向锁定ReportStyleHandle[%s]执行耗时", "statusControl"));
		return cells;
	}
	

	


	/**
	 * Single-cell check: builds a redirected query for just this cell with the redirect-related
	 * codes. It returns true only when isNoPerm is false and any status comes back, and returns
	 * false whenever isNoPerm is true without looking at the result.
	 */
	public boolean statusControlWithRedirect(Cell cell, boolean isNoPerm) {

		LOG.startWatch();
		
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), plugin.getSpreadKey());
		invoker.setBatch(true);

		QueryStatusCommandInfo commandInfo = initQueryStatusCommandInfo(cell, isNoPerm, true);
		commandInfo.setBizStatusQueryTypes(hasRedirectMember);
		BizStatusContext statusContext = new BizStatusContext(commandInfo);
		Map<String, StatusResult> statusMap = BizStatusServer.queryStatus(statusContext);
		if (!isNoPerm) {
			if (statusMap.isEmpty()) {
				return false;
			} else
				return true;
		}
		return false;
	}

	// 如果选择的成员触发了重定向的设置，则标记该成员为需要重定向成员
	private void markRedirectFixMember(QueryStatusCommandInfo commandInfo) {
		// Sets the filter's hasReactFixMember flag when any fix-dimension member appears as a
		// row/column pair in the association table; it never clears the flag. The table is
		// consulted only when the common dims include the entity. Adjust mode loads it without an
		// org; otherwise the entity number is first resolved through MemberReader. Without an
		// entity an empty table is used, so nothing matches.
		Map<String, String> fixDimension = commandInfo.getFixDimension();
		Table<String, String, String> assoMembs;
		if(isCommonDimsIncludeDim(commandInfo, DimTypesEnum.ENTITY.getNumber())) {			
			if(plugin.isAdjust()) {
				assoMembs = ThreadCache.get("assoMembInModel_adjust", () -> {
					return AssoStorageMemUtil.getAllAssoMembersExcludeOrg(commandInfo.getModelNumber(), null);
				});
			}else {
				// Element 1 of the entity's common-dim entry is read as its member number; the
				// thread-cache key for the lookup prefixes it with on.
				String par_sonNum = (String) commandInfo.getCommonDims().get(DimTypesEnum.ENTITY.getNumber())[1];
				String orgRealNum = ThreadCache.get("on"+par_sonNum, () ->{
					return MemberReader.findMemberByNumber(commandInfo.getModelNumber(), DimTypesEnum.ENTITY.getNumber(), par_sonNum).getNumber();
				});	
				// The cache key does not include the org, so the first table loaded under
				// assoMembInModel in a thread is the one every later lookup here, in
				// markRedirectMember and in initQueryStatusCommandInfo sees.
				assoMembs = ThreadCache.get("assoMembInModel", () -> {
					return AssoStorageMemUtil.getAllAssoMembersExcludeOrg(commandInfo.getModelNumber(), orgRealNum);
				});
			}			
		}else {			
			assoMembs = HashBasedTable.create();
		}
		for (Map.Entry<String, String> dim2Memb : fixDimension.entrySet()) {
			if (assoMembs.contains(dim2Memb.getKey(), dim2Memb.getValue())) {
				plugin.getSpreadModel().getFilter().setHasReactFixMember(true);
			}
		}
	}

	/**
	 * True only when commandInfo and its common dims are non-null and the dimension maps to a
	 * non-null entry.
	 */
	public boolean isCommonDimsIncludeDim(QueryStatusCommandInfo commandInfo, String dimNum) {
		if (commandInfo != null) {
			Map<String, Object[]> commonDims = commandInfo.getCommonDims();
			if (commonDims != null) {
				if (commonDims.get(dimNum) != null) {
					return true;
				}
			}			
		}		
		return false;
	}

	// 标记存在重定向的成员
	
	private void markRedirectMember(QueryStatusCommandInfo commandInfo) {
		//先标识固定设置的重定向组织成员
		markRedirectFixMember(commandInfo);
		// Org keeps its initial value when the common dims have no entity.
		Recorder<String> org = new Recorder<>("");
		if (isCommonDimsIncludeDim(commandInfo, DimTypesEnum.ENTITY.getNumber())) {
			org.setRecord((String) commandInfo.getCommonDims().get(DimTypesEnum.ENTITY.getNumber())[1]);
		}
		Table<String, String, String> assoMembs;
		// When the common dims include the entity, markRedirectFixMember above has already filled
		// these cache entries, so this returns that same table.
		if (plugin.isAdjust()) {
			assoMembs = ThreadCache.get("assoMembInModel_adjust", () -> {
				return AssoStorageMemUtil.getAllAssoMembersExcludeOrg(commandInfo.getModelNumber(), null);
			});
		} else {
			assoMembs = ThreadCache.get("assoMembInModel", () -> {
				return AssoStorageMemUtil.getAllAssoMembersExcludeOrg(commandInfo.getModelNumber(), (String) org.getRecord());
			});
		}
		WatchLoggerUtil.debug(LOG,"assoMembs_" +assoMembs);
		final Table<String, String, String> assoMembsInitial=assoMembs;
		// Walks every cell of sheet 0, not just rangeModel. Each data cell with members gets
		// hasReactMember set true when any member's dimension/number pair is in the table, and
		// false otherwise. Cells with no members keep their previous flag.
		plugin.getSpreadModel().getBook().getSheet(0).iteratorCells(cell -> {
			if (cell.isMdDataDomain()) {

				List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
				if (!memberFromUserObject.isEmpty()) {
					boolean redirectMem = false;
					for (IDimMember member : memberFromUserObject) {
						if (assoMembsInitial.contains(member.getDimension().getNumber(),
								member.getNumber())) {
							redirectMem = true;
							break;
						}
					}
					cell.setHasReactMember(redirectMem);
				}
			}
		});
		// Caches the spread model after the cell flags change.
		plugin.cacheSpreadModel();
	}

	/**
	 * Builds a cell's lookup key from its own members. For each cross dimension in order it
	 * appends dim|member;, so for D1 and D2 with members m1 and m2 the key is D1|m1;D2|m2;. A
	 * dimension the cell lacks appends the text null. When the period was moved to the row/column
	 * side, a cell without a period takes the page/viewpoint one, and a LastYear cell has its
	 * period exchanged.
	 */
	private String getCrossMemberKey(List<IDimMember> memberFromUserObject, List<String> crossDimNumber) {

		StringBuilder stringBuilder = new StringBuilder();

		Map<String, String> map = new HashMap<>(16);
		memberFromUserObject.forEach(iDimMember -> {
			map.put(iDimMember.getDimension().getNumber(), iDimMember.getNumber());
		});
		
		Predicate<DimMember> testLastYear = (DimMember c) -> DimTypesEnum.YEAR.getNumber()
				.equals(c.getDimension().getNumber()) && "LastYear".equals(c.getOriNumber());
		
		// Uses the model left by the latest initQueryStatusCommandInfo; before any query it is
		// null and this block is skipped.
		if (dimMoveRCModel != null && dimMoveRCModel.isNeedPutPeriodInRC()) {
			Recorder<Boolean> isLastYear = new Recorder<>(false);
			memberFromUserObject.forEach(iDimMember -> {
				map.put(iDimMember.getDimension().getNumber(), iDimMember.getNumber());
				if (testLastYear.test(((DimMember) iDimMember))) {
					isLastYear.setRecord(true);
				}
			});
			if(!map.containsKey(DimTypesEnum.PERIOD.getNumber())) {
				map.put(DimTypesEnum.PERIOD.getNumber(), dimMoveRCModel.getAllDim2Membs().get(DimTypesEnum.PERIOD.getNumber()));
			}
			// Example: with a CM056 entry for scenario S whose current period is P6 and exchange
			// period P12, a LastYear cell in P6 under S is keyed with P12. Only the first matching
			// entry is used.
			if (dimMoveRCModel.isNeedPutPeriodInRC() && isLastYear.getRecord()) {
				List<SamePeriodLastYearVo> pyVos = ConfigServiceHelper.getCM056Config(plugin.getModelId());
				for (SamePeriodLastYearVo pyVo : pyVos) {
					if (pyVo.getSceario().equals(dimMoveRCModel.getDim2Membs().get(DimTypesEnum.SCENARIO.getNumber()))
							&& pyVo.getCurrentPeriod().equals(map.get(DimTypesEnum.PERIOD.getNumber()))) {
						map.put(DimTypesEnum.PERIOD.getNumber(), pyVo.getExchangePeriod());
						break;
					}
				}
			}
		}
		crossDimNumber.forEach(dimNumber -> {
			stringBuilder.append(dimNumber).append('|');
			stringBuilder.append(map.get(dimNumber)).append(";");
		});		
		return  stringBuilder.toString();
	}

	/**
	 * 隐藏、设置为只读单元格
	 */
	private void invisibleCell(Sheet sheet, Map<String, StatusResult> re, SpreadEasyInvoker invoker, List<String> crossDimNumber) {

		// Splits results by code: no-permission entries mask a cell, PermissionControl entries
		// mark it read-only, and other codes are left to lockCell.
		Map<String, StatusResult> noPermMap = new HashMap<>(16);
		Map<String, StatusResult> onlyReadPermMap = new HashMap<>(16);
		for (Map.Entry<String, StatusResult> entry : re.entrySet()) {
			if (entry.getValue().getStatusCode() == BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode()) {
				noPermMap.put(entry.getKey(), entry.getValue());
			} else if (entry.getValue().getStatusCode() == BizStatusAccessFactory.StatusCodeEnum.PermissionControl.getCode()) {
				onlyReadPermMap.put(entry.getKey(), entry.getValue());
			}
		}

		// Flags are rewritten on every pass, so a cell follows the latest result: p=1 with its
		// shown value replaced by asterisks, r=1 for read-only, or both removed. Keys come from
		// getCrossMemberKey and must match the command's key packer.
		sheet.iteratorRangeCells(this.rangeModel, cell -> {
	        if(cell.isMdDataDomain()) {
	            String crossMemberKey = getCrossMemberKey(cell.getMemberFromUserObject(), crossDimNumber);
	            if(noPermMap.containsKey(crossMemberKey)) {
	                // Only the client value is replaced here; the cell model's value is not set in
	                // this method.
	                invoker.updataValue(cell.getRow(), cell.getCol(), "******");
	                cell.setUserObject("p", 1);
	                cell.removeUserObject("r");
	            }else if(onlyReadPermMap.containsKey(crossMemberKey)) {
	                cell.setUserObject("r", 1);
	                cell.removeUserObject("p");
	            }else {
	                cell.removeUserObject("r");
	                cell.removeUserObject("p");
	            }
	        }
	    });

		
	}

	/**
	 * Collects cells to lock from the template alone: cells marked locked, plus data cells with a
	 * LastYear year or LastPeriod period member when the page view lacks the year or the period.
	 * Keys are row:Rcol:C, so each cell is held once. The map is later extended by lockCell and
	 * sent whole to the client.
	 */
	private Map<String, Map<String, Object>> lockCellByTemplateStyle(Sheet sheet) {

		Map<String, Map<String, Object>> cellsMap = new HashMap<>(16);

		Map<String, Pair<Long, String>> pageViewMember = plugin.getPageViewMember();

		// If both year and period are on the page view, the special-member test is skipped.
		boolean isNeedCheck = !pageViewMember.containsKey(DimTypesEnum.YEAR.getNumber())
				|| !pageViewMember.containsKey(DimTypesEnum.PERIOD.getNumber());

		sheet.iteratorRangeCells(this.rangeModel, cell -> {
			if (cell.isLock()) {
				cellsMap.putAll(createLockMap(cell));
			} else if (cell.isMdDataDomain() && isNeedCheck) {
			     if(hasSpecialMember(cell)) {
                     cellsMap.putAll(createLockMap(cell));
                 }
			}
		});
		return cellsMap;
	}

    /**
     * True when any member is in the FY dimension with LastYear as its number or original number,
     * or in the period dimension with LastPeriod. && binds tighter than ||, so each name is tested
     * only against its own dimension. All members are scanned even after a hit, and each must be a
     * DimMember because of the cast.
     */
    private boolean hasSpecialMember(Cell cell) {
        boolean hasSpecial = false;
        for (IDimMember m : cell.getMemberFromUserObject()) {
            String dNumber = m.getDimension().getNumber();

            if (PresetConstant.FY_DIM.equals(dNumber)
                    && Arrays.asList(m.getNumber(), ((DimMember) m).getOriNumber()).contains("LastYear")
                    || PresetConstant.PERIOD_DIM.equals(dNumber)
                            && Arrays.asList(m.getNumber(), ((DimMember) m).getOriNumber()).contains("LastPeriod")) {
                hasSpecial = true;
            }
        }
        return hasSpecial;
    }

	/**
	 * Returns a one-entry map keyed row:Rcol:C, so row 3 and column 4 give row:3col:4. Its value
	 * is a lock region of one row by one column starting at the cell, in the property keys the
	 * client lock call reads.
	 */
	private Map<String, Map<String, Object>>  createLockMap(Cell cell) {

		Map<String, Map<String, Object>> maps = new HashMap<>(16);
		String keyMap = "row:" + cell.getRow() + "col:" + cell.getCol();
		Map<String, Object> map = new HashMap<>(16);
		map.put(SpreadProperties.UnlockCellMethod.R.k(), cell.getRow());
		map.put(SpreadProperties.UnlockCellMethod.C.k(), cell.getCol());
		map.put(SpreadProperties.UnlockCellMethod.RC.k(), 1);
		map.put(SpreadProperties.UnlockCellMethod.CC.k(), 1);
		maps.put(keyMap, map);
		return maps;
	}


	/**
	 * Without a cell, the query covers every data cell in rangeModel.
	 */
	private QueryStatusCommandInfo initQueryStatusCommandInfo(boolean isNoPerm, boolean isNeedRedirect) {
	    return initQueryStatusCommandInfo(null, isNoPerm, isNeedRedirect);
	}
	
	/**
	 * 
	 * @param isNeedRedirect
	 *            是否触发状态管理中的重定向
	 * @return
	 */
	private QueryStatusCommandInfo initQueryStatusCommandInfo(Cell cell, boolean isNoPerm, boolean isNeedRedirect) {

		// Assembles the status command. Fix dimensions come from viewpoint then page members, so a
		// page member replaces a viewpoint member of the same dimension. Cross dimensions come
		// from the template's common area, and cross members from one cell or from every data cell
		// in rangeModel. The type list depends on adjust mode and isNoPerm. DYNA and FIX templates
		// also get the report id, template id and common dims.
		QueryStatusCommandInfo queryStatusCommandInfo = new QueryStatusCommandInfo(plugin.getModelNumber());

		Map<String, String> dim2Membs = new HashMap<>(16);
		

		Map<String, String> fixDim2RCMembs = new HashMap<>(16);
		FilterView filterView = plugin.getSpreadModel().getFilter();

		for (IDimMember member : filterView.getViewPointDomain().getAllMembers()) {
			dim2Membs.put(member.getDimension().getNumber(), TemplateUtil.getMemberNumber(member));
		}

		for (IDimMember member: filterView.getPageDomain().getAllMembers()) {
			dim2Membs.put(member.getDimension().getNumber(), TemplateUtil.getMemberNumber(member));
		}
		
		
		String cyNum = dim2Membs.get(DimTypesEnum.CURRENCY.getNumber());
		String bpNum = dim2Membs.get(DimTypesEnum.PROCESS.getNumber());
		String orgNum = dim2Membs.get(DimTypesEnum.ENTITY.getNumber());
		// For DC or EC currency with a process and a non-empty entity, the currency is replaced by
		// the second value TransMemberUtil returns for the current org.
		if (cyNum != null && bpNum != null && (cyNum.equals("DC") || cyNum.equals("EC")) && StringUtils.isNotEmpty(orgNum)) {
			Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(plugin.getModelId(), plugin.getCurrentOrgId(), bpNum, cyNum, 0L, 0L);
			dim2Membs.put(DimTypesEnum.CURRENCY.getNumber(), pair.p2);
		}
		// Must run before moveCommonDim2RC and before any key building, since both read this
		// model.
		dimMoveRCModel = getDimMoveRCModel(dim2Membs);
		moveCommonDim2RC(dim2Membs, fixDim2RCMembs, dimMoveRCModel);

		for (Map.Entry<String, String> entry : dim2Membs.entrySet()) {
		    // Without redirect and without the filter flag, members go in unchanged. Otherwise
		    // each dimension/member pair is replaced by its association-table entry when one
		    // exists.
		    if(!isNeedRedirect && !filterView.isHasReactFixMember()) {
		        queryStatusCommandInfo.addFixDimension(entry.getKey(), entry.getValue());
		    }else {		       
		        // Shares the assoMembInModel cache key with the two mark methods, so the entity
		        // passed here applies only if this call loads the table first in the thread.
		        Table<String, String, String> assoMembs = ThreadCache.get("assoMembInModel", () -> {
                    return AssoStorageMemUtil.getAllAssoMembersExcludeOrg(plugin.getModelNumber(), dim2Membs.get(DimTypesEnum.ENTITY.getNumber()));
                });
		        if(assoMembs.get(entry.getKey(), entry.getValue())!=null) {
		            queryStatusCommandInfo.addFixDimension(entry.getKey(), assoMembs.get(entry.getKey(), entry.getValue()));
		        }else {
		            queryStatusCommandInfo.addFixDimension(entry.getKey(), entry.getValue());
		        }
		        
		    }
		}
		// Includes the period when it was moved to the row/column side.
		List<String> crossDimensions = getcrossDimensionNumber(dimMoveRCModel);
		queryStatusCommandInfo.setCrossDimensions(crossDimensions);
		
		if(cell!= null){
	         if (cell.isMdDataDomain()) {
	             queryStatusCommandInfo.addCrossMembers(getCrossMembersByCell(cell,crossDimensions,isNeedRedirect, dimMoveRCModel));
	         }
		}else {
	        plugin.getSpreadModel().getBook().getSheet(0).iteratorRangeCells(this.rangeModel, (singeleCell)->{
	            if (singeleCell.isMdDataDomain()) {
	                queryStatusCommandInfo.addCrossMembers(getCrossMembersByCell(singeleCell,crossDimensions,isNeedRedirect, dimMoveRCModel));
	            }
	        });			
		}
		

		if (plugin.isAdjust()) {
			queryStatusCommandInfo.setBizStatusQueryTypes(adjustCheckType);
		} else {
			queryStatusCommandInfo.setBizStatusQueryTypes(isNoPerm ? typeNoPerm : inUseType);
		}
		// Must yield the same text as getCrossMemberKey and lockCell: dim|member; for each cross
		// dimension in order. It skips dimensions with no member, so keys agree when every cross
		// dimension has a member.
		queryStatusCommandInfo.setKeyPacker(membs -> {
			
			StringBuilder sb = new StringBuilder();
			crossDimensions.forEach(dim -> {
				if (membs.get(dim) != null)
					sb.append(dim).append('|').append(membs.get(dim)).append(";");
			});
			return sb.toString();
		});
		
        // Only DYNA and FIX templates carry report, template and common-dim data on the command.
        if(Sets.newHashSet(TemplateTypeEnum.DYNA.getType(), TemplateTypeEnum.FIX.getType()).contains(plugin.getTemplateModel().getTemplateType())){
		ReportTabInfo reportTabInfo = plugin.getCurrentReportTabInfo();
        Object reportId = reportTabInfo.getReportId();
        // A missing report id becomes 0.
        if(reportId==null) {
            reportId = 0L;
        }
		queryStatusCommandInfo.setReportId(LongUtil.toLong(reportId));
		queryStatusCommandInfo.setTemplateId(LongUtil.toLong(reportTabInfo.getTemplateId()));
        addCommonDimensions(queryStatusCommandInfo);
        }
		return queryStatusCommandInfo;
	}

    /**
     * Records all page/viewpoint members in the model. When the period belongs on the row/column
     * side, it moves the period from dim2Membs into fixDim2RCMembs so it is not sent as a fix
     * dimension, and stores the trimmed map. dim2Membs is changed in place.
     */
    private void moveCommonDim2RC(Map<String, String> dim2Membs, Map<String, String> fixDim2RCMembs,
        DimMoveRCModel dimMoveRCModel) {
        dimMoveRCModel.putAllDim2Membs(dim2Membs);

        if (dimMoveRCModel.isNeedPutPeriodInRC()) {
            fixDim2RCMembs.put(DimTypesEnum.PERIOD.getNumber(), dim2Membs.remove(DimTypesEnum.PERIOD.getNumber()));
        }
        dimMoveRCModel.putDim2Membs(dim2Membs);
        dimMoveRCModel.putFixDim2RCMembs(fixDim2RCMembs);
    }

    /**
     * True only when CM056 has entries, the year is not a page/viewpoint member, the period is,
     * and some position's row or column domain with a year dimension holds a member whose original
     * number is LastYear. The search stops at the first such member.
     */
    private DimMoveRCModel getDimMoveRCModel(Map<String, String> dim2Membs) {
        DimMoveRCModel dimMoveRCModel = new DimMoveRCModel();
        boolean isPeriodInPV = false;
        boolean isfyInPV = false;
        for (Map.Entry<String, String> entry : dim2Membs.entrySet()) {
            if (DimTypesEnum.YEAR.getNumber().equals(entry.getKey())) {
                isfyInPV = true;
            }else if (DimTypesEnum.PERIOD.getNumber().equals(entry.getKey())) {
                isPeriodInPV = true;
            }
        }
        List<SamePeriodLastYearVo> pyVos = ConfigServiceHelper.getCM056Config(plugin.getModelId());
        MultiAreaPositionsManager spreadmanager = plugin.getSpreadModel().getAreaManager();
        boolean isLastYearInRC = false;
        if (!pyVos.isEmpty()) {
            for (PositionInfo pos : spreadmanager.getPostionInfoSet()) {
                if (!isfyInPV && isPeriodInPV) {
                    if (spreadmanager.getRowDimDoman(pos).containsDimension(DimTypesEnum.YEAR.getNumber())) {
                        for (IDimMember member : spreadmanager.getRowDimDoman(pos).getAllMembers()) {
                            if ("LastYear".equals(((DimMember) member).getOriNumber())) {
                                isLastYearInRC = true;
                                break;
                            }
                        }
                        if (isLastYearInRC) {
                            break;
                        }
                    }
                    if (spreadmanager.getColDimDomain(pos).containsDimension(DimTypesEnum.YEAR.getNumber())) {
                        for (IDimMember member : spreadmanager.getColDimDomain(pos).getAllMembers()) {
                            if ("LastYear".equals(((DimMember) member).getOriNumber())) {
                                isLastYearInRC = true;
                                break;
                            }
                        }
                        if (isLastYearInRC) {
                            break;
                        }
                    }
                }
            }
        }
        dimMoveRCModel.setNeedPutPeriodInRC(isLastYearInRC);
        return dimMoveRCModel;
    }

    /**
     * Parses the common filter JSON, each entry an object with number and id, maps the entry key
     * to a dimension, and adds it with its id and number. For the entity tree the member is found
     * by id, and its number becomes parent number + _ + number when it has a parent. An unknown
     * key still adds an entry with an empty dimension number; an empty JSON string adds nothing.
     */
    public void addCommonDimensions(QueryStatusCommandInfo queryStatusCommandInfo) {

        String commonFilterDimensionInfo = plugin.getCommonFilterDimensionInfo();
        JSONObject dims = new JSONObject();
        if (StringUtils.isNotEmpty(commonFilterDimensionInfo)) {
            dims = JSONObject.parseObject(commonFilterDimensionInfo);
        }

        for (Map.Entry<String, Object> entry : dims.entrySet()) {
            String dimNumber = "";
            JSONObject item = (JSONObject) entry.getValue();

            String key = entry.getKey();
            String memNumber = item.getString("number");
            Long id = item.getLong("id");

            switch (key) {
                case "bcm_entitymembertree":
                    IDNumberTreeNode numberTreeNode = MemberReader.findEntityMemberById(plugin.getModelNumber(), id);
                    if (numberTreeNode.getParent() != null)
                        memNumber = numberTreeNode.getParent().getNumber() + "_" + numberTreeNode.getNumber();
                    dimNumber = DimTypesEnum.ENTITY.getNumber();
                    break;
                case "bcm_scenemembertree":
                    dimNumber = DimTypesEnum.SCENARIO.getNumber();
                    break;
                case "bcm_fymembertree":
                    dimNumber = DimTypesEnum.YEAR.getNumber();
                    break;
                case "bcm_periodmembertree":
                    dimNumber = DimTypesEnum.PERIOD.getNumber();
                    break;
                case "bcm_currencymembertree":
                    dimNumber = DimTypesEnum.CURRENCY.getNumber();
                    break;
                default:
                    break;
            }
            
            queryStatusCommandInfo.addCommonDims(dimNumber, id, memNumber);
        }
    }

	/**
	 * Returns the common area's dimension list, with the period appended when it moved to
	 * rows/columns, by adding it to the list object the helper returned. No common area gives an
	 * empty list, which leaves statusControl with no cross dimensions.
	 */
	private List<String> getcrossDimensionNumber(DimMoveRCModel dimMoveRCModel) {
		Pair<AreaRangeEntry, List<String>> pair = kd.fi.bcm.formplugin.util.TemplateUtil
				.getCommonAreaRangeEntry(plugin.getTemplateModel());
		if (pair != null && dimMoveRCModel.isNeedPutPeriodInRC()) {
			pair.p2.add(DimTypesEnum.PERIOD.getNumber());
		}
		return pair == null ? new ArrayList<>(16) : pair.p2;
	}

	/**
	 * 获取单元格对应行列维度成员的编码
	 * 
	 * @param cell
	 * @return
	 */
	private List<String> getCrossMembersByCell(Cell cell, List<String> crossDimensions, boolean isNeedRedirect, DimMoveRCModel dimMoveRCModel) {

		// Returns the cell's member numbers in cross-dimension order, with null for a missing
		// dimension, such as [m1, m2] for D1 and D2. When redirect is asked, members of cells
		// flagged hasReactMember are replaced by their association entries. Period handling
		// matches getCrossMemberKey, and a non-data cell gives an empty list.
		List<String> rowOrColDimNumber = new ArrayList<>(16);

		if (cell.isMdDataDomain()) {

			Map<String, String> map = new HashMap<>(16);
			Recorder<Boolean> isLastYear = new Recorder<>(false);
			Predicate<DimMember> testLastYear = (DimMember c) -> DimTypesEnum.YEAR.getNumber()
					.equals(c.getDimension().getNumber()) && "LastYear".equals(c.getOriNumber());
			if (isNeedRedirect && cell.hasReactMember()) {

				// Uses getAllAssoMembers, not the org-excluding variant, under its own
				// thread-cache key.
				Table<String, String, String> assoMembs = ThreadCache.get("assoMembAllInModel", () -> {
					return AssoStorageMemUtil.getAllAssoMembers(plugin.getModelNumber());
				});

				cell.getMemberFromUserObject().forEach(iDimMember -> {
					if (assoMembs.get(iDimMember.getDimension().getNumber(), iDimMember.getNumber()) == null) {
						map.put(iDimMember.getDimension().getNumber(), iDimMember.getNumber());

					} else {

						map.put(iDimMember.getDimension().getNumber(), assoMembs.get(iDimMember.getDimension().getNumber(), iDimMember.getNumber()));

					}
					if (testLastYear.test(((DimMember) iDimMember))) {
						isLastYear.setRecord(true);
					}
				});
			
			} else {
			    
				cell.getMemberFromUserObject().forEach(iDimMember -> {					
					map.put(iDimMember.getDimension().getNumber(), iDimMember.getNumber());
					if (testLastYear.test(((DimMember) iDimMember))) {
						isLastYear.setRecord(true);
					}
				});	
			}
			if (!map.containsKey(DimTypesEnum.PERIOD.getNumber()) && dimMoveRCModel.isNeedPutPeriodInRC()) {
			    map.put(DimTypesEnum.PERIOD.getNumber(), dimMoveRCModel.getAllDim2Membs().get(DimTypesEnum.PERIOD.getNumber()));
			}
			if (dimMoveRCModel.isNeedPutPeriodInRC() && isLastYear.getRecord()) {
				List<SamePeriodLastYearVo> pyVos = ConfigServiceHelper.getCM056Config(plugin.getModelId());
				for (SamePeriodLastYearVo pyVo : pyVos) {
					if (pyVo.getSceario().equals(dimMoveRCModel.getDim2Membs().get(DimTypesEnum.SCENARIO.getNumber()))
							&& pyVo.getCurrentPeriod().equals(map.get(DimTypesEnum.PERIOD.getNumber()))) {
						map.put(DimTypesEnum.PERIOD.getNumber(), pyVo.getExchangePeriod());
						break;
					}
				}
			}
			
			crossDimensions.forEach(dimNumber -> {				
				rowOrColDimNumber.add(map.get(dimNumber));
			});

			return rowOrColDimNumber;
		}

		return rowOrColDimNumber;
	}

	/**
	 * 锁定单元格
	 */
	private List<Map<String, Object>> lockCell(Map<String, StatusResult> statusMap, Sheet sheet, Map<String, Map<String, Object>> cellsMap, List<String> crossDimensions, boolean isNeedRedirect) {

		// For each data cell in rangeModel whose key is in statusMap, adds a lock entry to
		// cellsMap unless the cell already has one. It returns all of cellsMap's values, so
		// template locks are resent after the preceding unlock. An empty statusMap returns just
		// the existing entries.
		if (!statusMap.isEmpty()) {
			
			sheet.iteratorRangeCells(this.rangeModel, cell -> {
				if (cell.isMdDataDomain()) {
					List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
					if(!memberFromUserObject.isEmpty()) {
						String keyMap = "row:" + cell.getRow() + "col:" + cell.getCol();					
						// This redirected key skips getCrossMemberKey's period handling and, like
						// it, appends null for missing dimensions.
						if (isNeedRedirect && cell.hasReactMember()) {

							Table<String, String, String> assoMembs = ThreadCache.get("assoMembAllInModel", () -> {
								return AssoStorageMemUtil.getAllAssoMembers(plugin.getModelNumber());
							});					
							StringBuilder stringBuilder = new StringBuilder();

							Map<String, String> map = new HashMap<>(16);
							memberFromUserObject.forEach(iDimMember -> {

								if (assoMembs.get(iDimMember.getDimension().getNumber(), iDimMember.getNumber()) == null) {
									map.put(iDimMember.getDimension().getNumber(), iDimMember.getNumber());
								} else {
									map.put(iDimMember.getDimension().getNumber(), assoMembs.get(iDimMember.getDimension().getNumber(), iDimMember.getNumber()));
								}

							});
							crossDimensions.forEach(dimNumber -> {
								stringBuilder.append(dimNumber).append('|');
								stringBuilder.append(map.get(dimNumber)).append(";");
							});						
							String crossMemberKey = stringBuilder.toString();	    					
							if (statusMap.containsKey(crossMemberKey)) {
								if (!cellsMap.containsKey(keyMap))
									cellsMap.putAll(createLockMap(cell));
							}			
						} else {
							String crossMemberKey = getCrossMemberKey(memberFromUserObject, crossDimensions);						
							if (statusMap.containsKey(crossMemberKey)) {
								if (!cellsMap.containsKey(keyMap))
									cellsMap.putAll(createLockMap(cell));
						}
					}		
				}
				}
			});	
		} 
		if(cellsMap.values().isEmpty())
			return new ArrayList<>(16);
		else
			return cellsMap.values().stream().collect(Collectors.toList());
	}

	/**
	 * Returns the first reason that applies, in order: template lock (cell flag, or double click
	 * on a template not saved by dim), read-only template, special LastYear/LastPeriod member,
	 * status of the cell and its area, extended-area status and stage-locked rows, committed or
	 * completed report, and a non-zero unit under CM059. An empty string means editable. A
	 * non-null lockTypes replaces the queried codes.
	 */
	public String getLockMsg(Cell cell, boolean isNoPerm, boolean isDoubleClick,  List<Integer> lockTypes){

		String lockMsg = "";
	    if((boolean)cell.getUserObject("locked", false)||(isDoubleClick&&!plugin.getTemplateModel().isSaveByDim())){
			return ResManager.loadKDString("模板内设置锁定。", "ReportStyleHandle_3", "fi-bcm-formplugin");
	    }


        if (isOnlyReadTempStatus()) {
            return ResManager.loadKDString("只读状态已锁定。","ReportStyleHandle_2", "fi-bcm-formplugin");
        }

        if (cell.isMdDataDomain()) {
            // 判断是否需要特殊锁定
            Map<String, Pair<Long, String>> pageViewMember = plugin.getPageViewMember();
            boolean isNeedCheck = !pageViewMember.containsKey(DimTypesEnum.YEAR.getNumber())
                    || !pageViewMember.containsKey(DimTypesEnum.PERIOD.getNumber());
            if (isNeedCheck && hasSpecialMember(cell)) {
                lockMsg = ResManager.loadKDString("特殊财年期间上年上期锁定。", "ReportStyleHandle_5",
                        "fi-bcm-formplugin");
            }
            if(StringUtils.isEmpty(lockMsg)) {
                QueryStatusCommandInfo commandInfo = initQueryStatusCommandInfo(cell, isNoPerm, false);
                if (lockTypes != null) {
                    commandInfo.setBizStatusQueryTypes(lockTypes);
                }
                BizStatusContext statusContext = new BizStatusContext(commandInfo);
                Map<String, StatusResult> statusMap = BizStatusServer.queryStatus(statusContext);
                // This leaves this.rangeModel set to the cell-sized range after the call.
                Map<String, StatusResult> areaStatusMap = queryAreaStatus(isNoPerm,
                        new RangeModel(cell.getCol(), cell.getCol(), cell.getRow(), cell.getRow()));
                statusMap.putAll(areaStatusMap);
                if (!statusMap.isEmpty()) {
                    // Only one entry's code drives the message: whichever the map's iterator
                    // returns first.
                    int statusCode = statusMap.values().iterator().next().getStatusCode();
                    lockMsg = BizStatusServer.getLockMsg(statusContext, statusCode);
                }
            }
        }

        PositionInfo pos = plugin.getSpreadModel().getInAreaPositionByRow(cell.getRow(), cell.getCol());
        if (pos != null && pos.getExtendInfo() != null && StringUtils.isEmpty(lockMsg)) {
            QueryStatusCommandInfo commandInfo = initQueryStatusCommandInfo(cell, isNoPerm, false);
            commandInfo.setBizStatusQueryTypes(EXTReportStyleHandle.types);
            BizStatusContext statusContext = new BizStatusContext(commandInfo);
            Map<String, StatusResult> statusMap = BizStatusServer.queryExtStatus(statusContext);
            if (!statusMap.isEmpty()) {
                int statusCode = statusMap.values().iterator().next().getStatusCode();
                lockMsg = BizStatusServer.getLockMsg(statusContext, statusCode);
            }
            if (StringUtils.isEmpty(lockMsg)) {
                ExtReportViewHandle viewHandle = new ExtReportViewHandle(plugin.getClientViewProxy(),
                        plugin.getSpreadKey(), plugin.getView());
                viewHandle.setPlugin(plugin);
                // p2 lists the locked rows, and p1 fills the stage name into the message.
                Pair<String, List<Integer>> lockRow = viewHandle.lockStageLockCols(plugin.getSpreadModel(),false);
                if (lockRow.p2.contains(cell.getRow())) {
                    lockMsg = String.format(ResManager.loadKDString("当前组织的智能合并默认币流程%s阶段已锁定，数据不可编辑。",
                            "BizStatusServer_22", "fi-bcm-business"), lockRow.p1);
                }
            }
        }

        if(StringUtils.isNotEmpty(lockMsg)) {
            return lockMsg;
        }

        if(isCommitOrCompleteForReport()){
            return ResManager.loadKDString("报表状态控制锁定。",
                "ReportStyleHandle_4", "fi-bcm-formplugin");
        }

        // Checked only after every status reason, so a status message takes precedence over the
        // unit rule.
        int unit = plugin.getReportUnitInfo();
        // 模型参数的控制
        boolean isZeroUnit = ConfigServiceHelper.getBoolParam(Long.valueOf(plugin.getModelId()), "CM059");
        if(isZeroUnit&&unit!=0){
            return ResManager.loadKDString("非元表单位下数据不可录入。",
                    "ReportStyleHandle_6", "fi-bcm-formplugin");
        }
		return lockMsg;
	}

    /**
     * True when the current tab's template row in bcm_templateentity has isonlyread set to 1.
     */
    private boolean isOnlyReadTempStatus() {

        ReportTabInfo reportTabInfo = this.plugin.getCurrentReportTabInfo();
        Long templateId = LongUtil.toLong(reportTabInfo.getTemplateId());
        QFilter templateFilter = new QFilter("id", "=", templateId);
        templateFilter.and("isonlyread", "=", "1");
        return QueryServiceHelper.exists("bcm_templateentity", templateFilter.toArray());

    }

    /**
     * False for a missing id or a Long zero; otherwise true when the report row's status is
     * COMPLETE or COMMIT.
     */
    public boolean isCommitOrCompleteForReport() {
        ReportTabInfo reportTabInfo = this.plugin.getCurrentReportTabInfo();
        Object reportId = reportTabInfo.getReportId();
        if (reportId == null || reportId.equals(0L)) {
            return false;
        }
        QFilter filter = new QFilter("id", "=", LongUtil.toLong(reportId));
        filter.and("reportstatus", "in",
                Arrays.asList(ReportStatusEnum.COMPLETE.status(), ReportStatusEnum.COMMIT.status()));

        return QueryServiceHelper.exists("bcm_reportentity", filter.toArray());
    }
}
