/*
 * Base plugin for the spreadsheet page where an adjustment entry is drafted. The entry's
 * AdjustModel lives in the field adjust for the current request and in the page cache as a
 * serialized big object, while the sheet model is cached by the spread base. Header row 0 marks
 * each column with a sign, and createOrGetIndexMap maps signs to column numbers for the money and
 * validation code. Every cell edit, batched pastes included, goes through handleUpdateCellvalue,
 * which resolves members or parses amounts, marks the row changed and pushes the shown value to
 * the client. doAfterSpreadEventHandle then shows collected errors and re-caches both models.
 * Saving validates first and asks the client for the sheet JSON; actionSave then writes the header
 * and replaces every data row of the entry.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.Table;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.inputReader.AdjustInputMemberReader;
import kd.fi.bcm.business.adjust.inputReader.DimMemberNode;
import kd.fi.bcm.business.adjust.factory.adjustLockOper.AdjustLockOperFactory;
import kd.fi.bcm.business.adjust.factory.adjustLockOper.AdjustRedisOperLocker;
import kd.fi.bcm.business.adjust.factory.adjustLockOper.BcmMutexLockDataInfo;
import kd.fi.bcm.business.adjust.model.AdjustApplicationLocker;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.common.enums.adjust.AdjustLockOperTypeEnum;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.adjust.model.AdjustAreaPositionManger;
import kd.fi.bcm.formplugin.adjust.model.AdjustErrorCatcher;
import kd.fi.bcm.formplugin.adjust.model.AdjustSheetHandler;
import kd.fi.bcm.formplugin.adjust.model.AdjustSpreadContext;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustSpreadValidatorExecute;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.EventConstant.ActionName;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * 调整分录底稿（表格录入）的基类：分录模型（AdjustModel）与表格模型按页面缓存；表头第 0 行为列，
 * 其下每行一条分录数据；表格事件分给子类的 handle 方法；保存时表格的分录写入 bcm_rptadjust 及 bcm_rptadjustdata。
 */
public abstract class AbstractRptAdjustDraftBasePlugin extends SpreadBasePlugin implements MainPage {

	/** 页面缓存中分录模型的键（同打开页面的参数名） */
	protected static final String KEY_ADJUST_MODEL = "adjust_model";
	/**
	 * Holds "1" while there are unsaved edits; any other value or no value means none.
	 */
	private static final String KEY_MODIFY_STATUS = "modifyStatus";
	private static final String KEY_DATA_PERM = "dataPerm";
	private static final String KEY_OPERATION_PERM = "operationPerm";
	private static final String KEY_SAVE_STATUS = "saveStatus";
	/**
	 * Comma-joined row numbers edited since the last save; actionSave removes it.
	 */
	private static final String KEY_CHANGE_ROWS = "changeDataRows";
	private static final String KEY_SPILT_PAGE = "spiltScreanPageId";
	/**
	 * Serialized map from child page id to form id, rewritten by setPageRelation and
	 * clearSpiltPageRelation.
	 */
	private static final String KEY_PAGE_POOL = "adjustPagePool";
	private static final String KEY_SAVE_CONFIRM = "save_comfirm";

	/** 金额列：录入时按数值保存 */
	private static final Set<String> MONEY_SIGNS = new HashSet<>(Arrays.asList("debit", "credit", "summoney",
			"cvtbeforedebit", "cvtbeforecredit", "cvtbeforesummoney", "rate"));

	/** 本次请求内的分录模型（为空时从页面缓存或打开参数读取） */
	protected AdjustModel adjust;
	/** 列标识到列号 */
	protected Map<String, Integer> indexMap;
	/** 页面初始化中（不记为修改） */
	protected boolean isInitPage;

	private AdjustAreaPositionManger areaPositionManger;
	private AdjustErrorCatcher errorCatcher;

	@Override
	public String getSpreadKey() {
		return "adjustreport";
	}

	@Override
	public void initialize() {
		super.initialize();
		// The before-hook runs first so a subclass can drop cells from the same list that the
		// after-hook then writes.
		registerBeforeEvent(ActionName.UPDATE_MULVALUE, e -> {
			// 整批录入由本插件逐格处理，表格基类不再逐格写入
			@SuppressWarnings("unchecked")
			List<LinkedHashMap<String, Object>> values = ((kd.bos.form.spread.SpreadPostDataInfo) e.getSource()).getValues();
			handleUpdateMulvalueBeforeEvent(values);
			handleUpdateMulvalueAfterEvent(values);
			e.setCancel(true);
		});
		registerAfterEvent(ActionName.CELL_SELECT, this::handleCellSelectEvent);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners("toolbarap");
	}

	// ---------------- 分录模型 ----------------

	public AdjustModel getAdjustModel() {
		// Loaded once per request: the page cache first, then the form's adjust_model parameter,
		// otherwise a blank model bound to the current model id. The result is not written back to
		// the cache here.
		if (adjust == null) {
			String serial = getPageCache().getBigObject(KEY_ADJUST_MODEL);
			if (StringUtils.isEmpty(serial)) {
				serial = (String) getView().getFormShowParameter().getCustomParam(KEY_ADJUST_MODEL);
			}
			if (StringUtils.isNotEmpty(serial)) {
				adjust = (AdjustModel) ObjectSerialUtil.deSerializedBytes(serial);
			} else {
				adjust = new AdjustModel();
				adjust.setModelId(getModelId());
			}
		}
		return adjust;
	}

	protected void cacheAdjustModel(AdjustModel model) {
		// Keeps field and cache in step. Null drops the cached copy, so the next request falls
		// back to the open parameter again.
		adjust = model;
		if (model == null) {
			getPageCache().removeBigObject(KEY_ADJUST_MODEL);
		} else {
			getPageCache().putBigObject(KEY_ADJUST_MODEL, ObjectSerialUtil.toByteSerialized(model));
		}
	}

	@Override
	public long getModelId() {
		// Reads the field directly, so calling this never loads the model. An unloaded model or a
		// zero model id falls back to the page's own model id.
		long modelId = adjust == null ? 0L : adjust.getModelId();
		return modelId != 0L ? modelId : super.getModelId();
	}

	/** 分录所在的合并体系、情景、年、期 */
	protected AdjustSpreadContext getCtx() {
		AdjustModel am = getAdjustModel();
		return new AdjustSpreadContext(getModelId(), am.getScenarioId(), am.getYearId(), am.getPeriodId());
	}

	/** 联动分录页面 */
	protected boolean isLinkPage() {
		Object isLinkPage = getView().getFormShowParameter().getCustomParam("isLinkPage");
		return isLinkPage != null && Boolean.parseBoolean(isLinkPage.toString());
	}

	/** 新增的分录（还未保存过） */
	protected boolean isAddNew() {
		// True for an unsaved id of 0, and also when the page was opened in add-new status even
		// though the model already has an id.
		return getAdjustModel().getId() == 0L || getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW;
	}

	/** 多币种分录 */
	protected boolean isConvert() {
		return StringUtils.isNotEmpty(getAdjustModel().getMultiplecurrency());
	}

	protected boolean isMultiCurrencySave() {
		return false;
	}

	protected boolean isCalcBefore() {
		return false;
	}

	/** 多币种分录可选的币种，isIncludeDefaultCurrency 为 false 时不含分录的默认币种 */
	protected List<DimMember> getMultipleCurrency(boolean isIncludeDefaultCurrency) {
		return new ArrayList<>(0);
	}

	/** 分录的默认合并组织：打开参数 selectOrgId 的组织，没有时为体系的第一个组织 */
	protected DynamicObject getDefaultCslOrg() {
		Object orgId = getView().getFormShowParameter().getCustomParam("selectOrgId");
		QFilter filter = new QFilter("model", "=", getModelId());
		if (orgId != null && LongUtil.toLong(orgId) != 0L) {
			filter.and("id", "=", LongUtil.toLong(orgId));
		}
		return QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number,name", filter.toArray());
	}

	// ---------------- 页面状态 ----------------

	protected boolean isModifyStatus() {
		return "1".equals(getPageCache().get(KEY_MODIFY_STATUS));
	}

	protected void setModifyStatus(boolean modified) {
		// While the page initializes, writes that would mark it modified are ignored. Clearing the
		// flag still goes through.
		if (isInitPage && modified) {
			return;
		}
		getPageCache().put(KEY_MODIFY_STATUS, modified ? "1" : "0");
	}

	/** 分录的数据权限（PermEnum 的值），没有设置时为读写 */
	protected int getDataPerm() {
		String perm = getPageCache().get(KEY_DATA_PERM);
		return StringUtils.isEmpty(perm) ? PermEnum.READWRITE.getValue() : Integer.parseInt(perm);
	}

	protected void setDataPerm(int perm) {
		getPageCache().put(KEY_DATA_PERM, String.valueOf(perm));
	}

	public boolean getOperationPerm() {
		// Only a stored "0" denies the operation; no value counts as permitted.
		return !"0".equals(getPageCache().get(KEY_OPERATION_PERM));
	}

	protected void setOperationPerm(boolean perm) {
		getPageCache().put(KEY_OPERATION_PERM, perm ? "1" : "0");
	}

	private static final String LOCK_OPERATION = "modify";

	private static AdjustRedisOperLocker getAdjustLocker() {
		return (AdjustRedisOperLocker) AdjustLockOperFactory.getLockerInstance(
				AdjustApplicationLocker.getLockType(AdjustLockOperTypeEnum.ADJUST_EDIT));
	}

	/**
	 * 分录的编辑锁（调整互斥锁，体系为分组）：加锁；其他用户持有时为提示文字，否则为空
	 */
	protected String isMutexLocked() {
		long id = getAdjustModel().getId();
		// isMutexLocked asks for no lock when the id is 0, since an unsaved entry has nothing to
		// lock.
		if (id == 0L) {
			return null;
		}
		String entityKey = AdjustLockOperTypeEnum.ADJUST_EDIT.entityKey();
		String groupId = String.valueOf(getModelId());
		AdjustRedisOperLocker locker = getAdjustLocker();
		// When the lock is granted, null is returned. Otherwise the holder is looked up under the
		// key model id, entry id and modify joined by vertical bars.
		if (locker.request(entityKey, groupId, String.valueOf(id), LOCK_OPERATION)) {
			return null;
		}
		BcmMutexLockDataInfo held = locker.getAllLockInfos(entityKey).get(groupId + "|" + id + "|" + LOCK_OPERATION);
		// A missing holder record, or a lock held by the current user, both count as not locked,
		// so a user can reopen their own entry.
		if (held == null || RequestContext.get().getUserId().equals(held.getUserId())) {
			return null;
		}
		return ResManager.loadKDString("分录正在被其他用户修改，请稍后再试。", "AbstractRptAdjustDraftBasePlugin_0", "fi-bcm-formplugin");
	}

	/** 释放当前用户持有的分录编辑锁 */
	protected void releaseMutexLock() {
		// Called on close and on page release. No lock is requested for id 0, so there is nothing
		// to release then.
		long id = getAdjustModel().getId();
		if (id == 0L) {
			return;
		}
		Map<String, Object> lock = new HashMap<>(8);
		lock.put("entityKey", AdjustLockOperTypeEnum.ADJUST_EDIT.entityKey());
		lock.put("groupId", String.valueOf(getModelId()));
		lock.put("dataObjId", String.valueOf(id));
		lock.put("operationKey", LOCK_OPERATION);
		lock.put("isStrict", Boolean.TRUE);
		getAdjustLocker().batchRelease(java.util.Collections.singletonList(lock));
	}

	// ---------------- 表格 ----------------

	protected AdjustAreaPositionManger getAreaPositionManger() {
		// Created once per plugin instance. Layout changes rebind it to the current spread model
		// rather than building a new one.
		if (areaPositionManger == null) {
			areaPositionManger = new AdjustAreaPositionManger(getModelId());
			areaPositionManger.setSpreadManager(getOrCreateSpreadModel(), true);
		}
		return areaPositionManger;
	}

	private SpreadManager getOrCreateSpreadModel() {
		getEffectiveSheet();
		return getSpreadModel();
	}

	protected AdjustSheetHandler getAdjustSheetHandler() {
		// A new handler is built on each call, bound to the current spread model, position manager
		// and cached entry.
		return new AdjustSheetHandler(getOrCreateSpreadModel(), getClientViewProxy(), getSpreadKey(), getAreaPositionManger(),
				getAdjustModel());
	}

	protected AdjustInputMemberReader getInputMemberReader() {
		return new AdjustInputMemberReader(MemberReader.findModelNumberById(getModelId()));
	}

	protected AdjustErrorCatcher getErrorCatcher() {
		if (errorCatcher == null) {
			errorCatcher = new AdjustErrorCatcher();
		}
		return errorCatcher;
	}

	/** 列标识到列号（表头第 0 行） */
	protected Map<String, Integer> createOrGetIndexMap() {
		if (indexMap == null) {
			// Cached per request. clearSpreadModel, RemoveOrAddRowCol and afterCreateNewData set
			// indexMap to null so the columns are read again.
			indexMap = getAreaPositionManger().createOrGetIndexMap();
		}
		return indexMap;
	}

	public void cacheSpreadModel() {
		cacheSpreadModel(getSpreadModel());
	}

	public String getSpreadModelSerial() {
		return toSerialSpreadModel(getOrCreateSpreadModel());
	}

	/** 换成空表格，列位置重新读取 */
	protected void clearSpreadModel() {
		cacheSpreadModel(new SpreadManager());
		indexMap = null;
		getAreaPositionManger().setSpreadManager(getSpreadModel(), true);
	}

	/** 列的表头单元格；不是分录列时为 null */
	protected Cell getHeader(int col) {
		Cell header = getEffectiveSheet().getCell(0, col);
		// Row-0 cells without a sign user object are not entry columns, so they give null just
		// like missing cells.
		return header == null || header.getUserObject("sign") == null ? null : header;
	}

	/** 第 row 行上列标识（或维度成员实体）为 sign 的单元格，没有该列时为 null */
	protected Cell getHeaderBySignAndRow(String sign, int row) {
		for (Cell header : AdjustModelUtil.getHeaderCells(getEffectiveSheet())) {
			if (header == null || header.getUserObject("sign") == null) {
				continue;
			}
			// A header matches by its sign or by the member model of any of its dimensions. The
			// first matching header wins, and the row's cell is fetched with the create flag set.
			boolean match = sign.equals(header.getUserObject("sign"));
			for (IDimension dim : header.getDimensions()) {
				match = match || sign.equals(dim.getMemberModel());
			}
			if (match) {
				return getEffectiveSheet().getCell(row, header.getCol(), true);
			}
		}
		return null;
	}

	/** 不能手工录入的列：序号、分组号之外由系统算出的列 */
	protected Set<String> getNoNeedManualChangedColNumSet() {
		return new HashSet<>(Arrays.asList("summoney", "cvtbeforesummoney", "entryrowtype", "entrysource", "linksource", "ischanged"));
	}

	/** 一行是否没有任何分录数据（表头行除外） */
	protected boolean isEmptyRow(int row) {
		for (Map.Entry<String, Integer> entry : createOrGetIndexMap().entrySet()) {
			// Sequence and group-number columns are ignored, so a row holding only those counts as
			// empty.
			if ("dseq".equals(entry.getKey()) || "groupnum".equals(entry.getKey())) {
				continue;
			}
			Cell cell = getEffectiveSheet().getCell(row, entry.getValue());
			if (cell != null && cell.getValue() != null && StringUtils.isNotEmpty(cell.getValue().toString())) {
				return false;
			}
		}
		return true;
	}

	/** 分组之间的分隔行（行首单元格标记 separate） */
	protected boolean isSeparateRow(Sheet sheet, int row) {
		Cell first = sheet.getCell(row, 0);
		return first != null && Boolean.TRUE.equals(first.getUserObject("separate"));
	}

	/** 有分录数据的行 */
	protected List<Integer> getRealEffectRows() {
		List<Integer> rows = new ArrayList<>();
		Sheet sheet = getEffectiveSheet();
		// Starts at row 1 to skip the header. For example, data in rows 1 and 3 with a separator
		// in row 2 gives [1, 3].
		for (int row = 1; row < sheet.getMaxRowCount(); row++) {
			if (!isEmptyRow(row) && !isSeparateRow(sheet, row)) {
				rows.add(row);
			}
		}
		return rows;
	}

	/** 记下被修改过数据的行 */
	protected void addChangeDataSign(int row) {
		String rows = getPageCache().get(KEY_CHANGE_ROWS);
		// Stored as a set, so editing the same row twice records it once; the order in the cache
		// carries no meaning.
		Set<String> set = new HashSet<>(StringUtils.isEmpty(rows) ? new ArrayList<>(0) : Arrays.asList(rows.split(",")));
		set.add(String.valueOf(row));
		getPageCache().put(KEY_CHANGE_ROWS, String.join(",", set));
		Cell cell = getEffectiveSheet().getCell(row, 0, true);
		cell.setChangeVal(true);
	}

	/** 可以选成员的单元格所在列 */
	protected void setF7Cell(List<Integer> cols) {
		AdjustSheetHandler handler = getAdjustSheetHandler();
		// rows is max(maxRow - 1, 1). For example, a maxRow of 10 gives 9, and an empty sheet
		// still gives 1.
		int rows = Math.max(handler.getMaxRow() - 1, 1);
		for (Integer col : cols) {
			handler.setCellF7Style(1, col, rows, 1, 0, 0);
		}
	}

	/** 锁定的分录（已提交、已审核）整张表只读 */
	protected void lockAuditedSheet() {
		SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), getSpreadKey(), new HashMap<>(0));
	}

	/** 不能手工录入的列加锁 */
	protected void restAjustLockCell() {
		AdjustSheetHandler handler = getAdjustSheetHandler();
		int rows = Math.max(handler.getMaxRow() - 1, 1);
		for (String sign : getNoNeedManualChangedColNumSet()) {
			int col = getAreaPositionManger().getColIndexBySign(sign);
			// Only non-negative indexes are locked, so signs missing from this layout are skipped.
			if (col >= 0) {
				handler.setCellLock(1, rows, col, 1);
			}
		}
	}

	/** 表格右键菜单只留分录能用的项 */
	protected void hideContextMenuItems() {
		SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), getSpreadKey(),
				Arrays.asList("insertColumn", "deleteColumn", "hideColumn"));
	}

	// ---------------- 录入 ----------------

	/**
	 * 写一个单元格：维度列按录入（成员 id 或文字）解析成员，记成员 id、编码并显示“编码 名称”；金额列按数值保存
	 */
	protected void handleUpdateCellvalue(int row, int col, Object value) {
		Cell cell = getEffectiveSheet().getCell(row, col, true);
		Cell header = getHeader(col);
		Object show = value;
		// A dimension column is one whose header has dimensions. Only the first dimension's number
		// is used to resolve the input.
		if (header != null && !header.getDimensions().isEmpty()) {
			DimMemberNode node = getInputMemberReader().resolveSingleDimMemInputValue(header.getDimensions().get(0).getNumber(), value);
			// An unresolved value clears the stored member id and number but still shows the raw
			// text. An error is collected only for non-blank input, so clearing a cell stays
			// silent.
			if (node == null) {
				cell.removeUserObject("membid");
				cell.removeUserObject("membnumber");
				if (value != null && StringUtils.isNotEmpty(value.toString())) {
					getErrorCatcher().collectErrorMsg(row, String.format(ResManager.loadKDString("成员“%s”不存在。",
							"AbstractRptAdjustDraftBasePlugin_1", "fi-bcm-formplugin"), value));
				}
			} else {
				cell.setUserObject("membid", node.getId());
				cell.setUserObject("membnumber", node.getNumber());
				// The cell shows the node's string form, while the member id and number stay on
				// the cell as user objects.
				show = node.toString();
			}
			cell.setValue(show);
			afterF7ValueChanged(cell);
		} else {
			String sign = header == null ? null : (String) header.getUserObject("sign");
			// Only money columns are parsed; BigDecimal values pass through unchanged. Commas are
			// stripped, so " 1,234.50 " becomes 1234.50. Blank text gives null, and text that does
			// not parse gives null plus an error for the row.
			if (sign != null && MONEY_SIGNS.contains(sign) && value != null && !(value instanceof BigDecimal)) {
				String text = value.toString().replace(",", "").trim();
				try {
					show = text.isEmpty() ? null : new BigDecimal(text);
				} catch (NumberFormatException ex) {
					show = null;
					getErrorCatcher().collectErrorMsg(row, String.format(ResManager.loadKDString("“%s”不是有效的数值。",
							"AbstractRptAdjustDraftBasePlugin_21", "fi-bcm-formplugin"), value));
				}
			}
			cell.setValue(show);
		}
		dealUpdateValue(cell);
		// Writes made while the page initializes are not marked, so loading an entry does not make
		// it look modified.
		if (!isInitPage) {
			cell.setChangeVal(true);
			addChangeDataSign(row);
			setModifyStatus(true);
		}
		// The client gets the normalized value (member text or parsed number), not the raw input.
		SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(),
				java.util.Collections.singletonList(AdjustModelUtil.packedUpdateCellMap(row, col, show)));
	}

	/** 系统算出的值（行, 列, 值）写入表格 */
	protected void handleMutiUpdateSummuryValue(Table<Integer, Integer, Object> values) {
		AdjustSheetHandler handler = getAdjustSheetHandler();
		for (Table.Cell<Integer, Integer, Object> cell : values.cellSet()) {
			handler.setCellValue(cell.getRowKey(), cell.getColumnKey(), cell.getValue());
		}
	}

	/** 整批录入前：子类可剔除不能录入的单元格 */
	protected void handleUpdateMulvalueBeforeEvent(List<LinkedHashMap<String, Object>> values) {
	}

	/** 整批录入：逐格写入（r 行、c 列、v 值） */
	protected void handleUpdateMulvalueAfterEvent(List<LinkedHashMap<String, Object>> postDataInfoList) {
		for (Map<String, Object> data : postDataInfoList) {
			int row = Integer.parseInt(data.get("r").toString());
			int col = Integer.parseInt(data.get("c").toString());
			Cell cell = getEffectiveSheet().getCell(row, col, true);
			Object value = data.get("v");
			// Only string values starting with = go through the formula hook. If a subclass
			// cancels it, that cell is skipped entirely, with no write and no special-value
			// handling.
			if (value instanceof String && ((String) value).startsWith("=")) {
				NotifyEvent event = new NotifyEvent(cell, ActionName.UPDATE_VALUE, value);
				handleUpdateFormulaBeforeEvent(event);
				if (event.isCancel()) {
					continue;
				}
			}
			handleUpdateCellvalue(row, col, value);
			dealSpecialCellValue(cell);
		}
		// Amounts are recalculated once after the whole batch, not per cell.
		calMoney();
	}

	/** 单元格录入公式前，子类可取消 */
	protected void handleUpdateFormulaBeforeEvent(NotifyEvent e) {
	}

	protected void handleCellSelectEvent(NotifyEvent e) {
	}

	/** 行列插入、删除之后 */
	protected void RemoveOrAddRowCol(NotifyEvent e) {
		// Column positions may have shifted, so the cached map is dropped and the position manager
		// is rebound to the sheet.
		indexMap = null;
		getAreaPositionManger().setSpreadManager(getSpreadModel(), true);
	}

	protected void handleDealCol2RowAfterEvent(NotifyEvent e) {
	}

	@Override
	public void updateRowAndCol(AskExcuteInfo excuteinfo) {
		super.updateRowAndCol(excuteinfo);
		ActionName action;
		// Any method other than insert row, delete row or insert column is treated as column
		// removal.
		switch (excuteinfo.getMethod()) {
		case INSERTROW:
			action = ActionName.ADD_ROW;
			break;
		case DELETEROW:
			action = ActionName.REMOVE_ROW;
			break;
		case INSERTCOL:
			action = ActionName.ADD_COL;
			break;
		default:
			action = ActionName.REMOVE_COL;
			break;
		}
		NotifyEvent event = new NotifyEvent(excuteinfo, action, excuteinfo);
		RemoveOrAddRowCol(event);
		handleDealCol2RowAfterEvent(event);
		// The models are re-cached after a layout change, just as after any other spread event.
		doAfterSpreadEventHandle();
	}

	protected void dealUpdateValue(Cell selectCell) {
	}

	protected void dealSpecialCellValue(Cell selectCell) {
	}

	protected void afterF7ValueChanged(Cell newCell) {
	}

	@Override
	public void afterSpreadEventHandle(ActionName actionName) {
		doAfterSpreadEventHandle();
	}

	/** 一次表格事件处理完：显示收集的提示，缓存表格与分录模型 */
	protected void doAfterSpreadEventHandle() {
		// Both caches are rewritten after every event, so the next request starts from the edited
		// sheet and entry model.
		getErrorCatcher().show(getView());
		cacheSpreadModel(getOrCreateSpreadModel());
		cacheAdjustModel(getAdjustModel());
	}

	// ---------------- 金额 ----------------

	/** 每行金额 = 借方 - 贷方（有金额列时），折算前金额同理 */
	protected void calMoney() {
		Map<String, Integer> index = createOrGetIndexMap();
		// A pair is skipped when any of its three columns is missing; a layout without the
		// cvtbefore columns fills summoney only.
		calMoney(index.get("debit"), index.get("credit"), index.get("summoney"));
		calMoney(index.get("cvtbeforedebit"), index.get("cvtbeforecredit"), index.get("cvtbeforesummoney"));
	}

	private void calMoney(Integer debitCol, Integer creditCol, Integer sumCol) {
		if (debitCol == null || creditCol == null || sumCol == null) {
			return;
		}
		Sheet sheet = getEffectiveSheet();
		AdjustSheetHandler handler = getAdjustSheetHandler();
		for (Integer row : getRealEffectRows()) {
			BigDecimal debit = handler.getCellValue(row, debitCol, BigDecimal.class);
			BigDecimal credit = handler.getCellValue(row, creditCol, BigDecimal.class);
			// A blank debit or credit counts as zero. Debit 100 with an empty credit gives 100;
			// debit 30 with credit 50 gives -20.
			BigDecimal sum = (debit == null ? BigDecimal.ZERO : debit).subtract(credit == null ? BigDecimal.ZERO : credit);
			Cell sumCell = sheet.getCell(row, sumCol, true);
			// BigDecimal equals compares scale as well, so 100 against a stored 100.00 counts as
			// different and the cell is rewritten.
			if (!sum.equals(sumCell.getValue())) {
				handler.setCellValue(row, sumCol, sum);
			}
		}
	}

	/** 汇率变化后：折算前金额乘汇率得借贷方，再算金额 */
	protected void resetMoney() {
		Map<String, Integer> index = createOrGetIndexMap();
		Integer rateCol = index.get("rate");
		if (rateCol != null) {
			AdjustSheetHandler handler = getAdjustSheetHandler();
			for (Integer row : getRealEffectRows()) {
				BigDecimal rate = handler.getCellValue(row, rateCol, BigDecimal.class);
				// Rows without a rate keep their debit and credit, and only their summoney is
				// recalculated.
				if (rate == null) {
					continue;
				}
				convert(handler, row, index.get("cvtbeforedebit"), index.get("debit"), rate);
				convert(handler, row, index.get("cvtbeforecredit"), index.get("credit"), rate);
			}
		}
		calMoney();
	}

	private void convert(AdjustSheetHandler handler, int row, Integer fromCol, Integer toCol, BigDecimal rate) {
		if (fromCol == null || toCol == null) {
			return;
		}
		BigDecimal before = handler.getCellValue(row, fromCol, BigDecimal.class);
		if (before != null) {
			// Rounded to 2 places, half up. A before-amount of 333 at rate 0.1234 is 41.0922,
			// which is stored as 41.09.
			handler.setCellValue(row, toCol, before.multiply(rate).setScale(2, BigDecimal.ROUND_HALF_UP));
		}
	}

	/** 按表格模型重算金额，并缓存表格模型 */
	protected void recalMoneyFromCache() {
		calMoney();
		cacheSpreadModel(getOrCreateSpreadModel());
	}

	// ---------------- 页面 ----------------

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String serial = (String) getView().getFormShowParameter().getCustomParam(KEY_ADJUST_MODEL);
		// The open parameter is cached only while the cache is still empty, so a model already
		// edited on this page is not replaced.
		if (StringUtils.isNotEmpty(serial) && StringUtils.isEmpty(getPageCache().getBigObject(KEY_ADJUST_MODEL))) {
			cacheAdjustModel((AdjustModel) ObjectSerialUtil.deSerializedBytes(serial));
		}
		// 分录带着表格模型（如按常用分录新增）时从该表格开始
		if (StringUtils.isNotEmpty(getAdjustModel().getData())) {
			// The model's data field holds a serialized SpreadManager. It replaces the current
			// sheet, and the column map is read again from it.
			cacheSpreadModel((SpreadManager) ObjectSerialUtil.deSerializedBytes(getAdjustModel().getData()));
			indexMap = null;
			getAreaPositionManger().setSpreadManager(getSpreadModel(), true);
		}
	}

	/** 页面初始化：建表格 */
	protected void initPage() {
		buildSpreadData();
	}

	/** 按分录模型建表格：表头及分录数据 */
	protected void buildSpreadData() {
		SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), getSpreadKey(),
				AdjustModelUtil.getEmptyJson(Math.max(getEffectiveSheet().getMaxRowCount(), 100), getAreaPositionManger().getCurrentMaxCol() + 1));
	}

	/** 重新从数据库读分录并重建表格 */
	protected void refreshSpreadData() {
		// Unsaved entries keep their in-memory model. Saved ones are rebuilt from the database
		// before the sheet is cleared and built again.
		if (getAdjustModel().getId() != 0L) {
			cacheAdjustModel(kd.fi.bcm.formplugin.adjust.servicehelper.AdjustModelBuildServiceHelper.buildAdjustModel(getAdjustModel().getId()));
		}
		clearSpreadModel();
		initPage();
	}

	/** 标题：编码、名称 */
	protected void setTitle() {
		AdjustModel am = getAdjustModel();
		kd.bos.form.control.Label title = getControl("title");
		if (title != null) {
			// Without a number the title is the generic caption. A null name shows nothing after
			// the number.
			title.setText(StringUtils.isEmpty(am.getNumber())
					? ResManager.loadKDString("调整抵销分录", "AbstractRptAdjustDraftBasePlugin_2", "fi-bcm-formplugin")
					: am.getNumber() + " " + (am.getName() == null ? "" : am.getName()));
		}
	}

	protected void setCommonTitle() {
	}

	/** 按分录状态与权限设置按钮 */
	public void setVisible() {
		// Save, temp-save and submit are enabled only with operation permission and a status other
		// than committed or audited.
		boolean editable = getOperationPerm() && !RptAdjustStatusEnum.COMMIT.status().equals(getAdjustModel().getStatus())
				&& !RptAdjustStatusEnum.AUDIT.status().equals(getAdjustModel().getStatus());
		getView().setEnable(editable, "btn_save", "btn_tempsave", "btn_submit");
	}

	/** 单元格的成员选择，由子类处理 */
	public void spreadF7Click(int row, int col) {
	}

	@Override
	protected void onF7Click(int row, int col) {
		spreadF7Click(row, col);
	}

	public boolean isOpenZoomChange() {
		return false;
	}

	public void zoomChange(BigDecimal zoomChange) {
	}

	/** 关闭时分录有未保存的修改、且可以保存时，先问是否保存 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// The close is cancelled while the question is open, and the answer arrives in
		// confirmCallBack. Only the branch that closes directly releases the edit lock here.
		if (isModifyStatus() && getOperationPerm()) {
			getView().showConfirm(ResManager.loadKDString("分录发生了变化，是否进行保存？", "AbstractRptAdjustDraftBasePlugin_20", "fi-bcm-formplugin"),
					kd.bos.form.MessageBoxOptions.YesNo, new kd.bos.form.ConfirmCallBackListener(KEY_SAVE_CONFIRM, this));
			e.setCancel(true);
		} else {
			releaseMutexLock();
		}
	}

	/** 关闭前问保存的回答：是则校验并保存，保存后关闭；否则不保存关闭 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		if (!KEY_SAVE_CONFIRM.equals(evt.getCallBackId())) {
			return;
		}
		if (evt.getResult() == kd.bos.form.MessageBoxResult.Yes) {
			getPageCache().put("canCloseWindow", "true");
			// spreadValidate throws on errors, so a failed check stops before the sheet is
			// requested and the page stays open.
			spreadValidate("btn_save");
			invokeSaveEvent(RptAdjustStatusEnum.SAVE.status());
		} else {
			// The modified flag is reset first, so the beforeClosed triggered by close neither
			// asks again nor keeps the lock; it takes the branch that releases it.
			setModifyStatus(false);
			getView().close();
		}
	}

	public void pageRelease(EventObject e) {
		releaseMutexLock();
	}

	// ---------------- 分屏与子页面 ----------------

	public boolean isSpiltScreanModel() {
		String pageId = getSpiltScreanPageId();
		// A stored page id counts only while its view still exists.
		return pageId != null && getView().getView(pageId) != null;
	}

	protected String getSpiltScreanPageId() {
		return getPageCache().get(KEY_SPILT_PAGE);
	}

	protected String getMainPageId() {
		return getView().getPageId();
	}

	/** 记下主页面与分屏页面 */
	protected void setPageRelation(String mainPageId, String spiltPageId) {
		getPageCache().put(KEY_SPILT_PAGE, spiltPageId);
		Map<String, String> pool = getPagePool(getPageCache());
		pool.put(spiltPageId, "bcm_adjustoffset_bottom");
		getPageCache().put(KEY_PAGE_POOL, ObjectSerialUtil.toByteSerialized(new HashMap<>(pool)));
	}

	protected void clearSpiltPageRelation() {
		String pageId = getSpiltScreanPageId();
		getPageCache().remove(KEY_SPILT_PAGE);
		Map<String, String> pool = getPagePool(getPageCache());
		pool.remove(pageId);
		getPageCache().put(KEY_PAGE_POOL, ObjectSerialUtil.toByteSerialized(new HashMap<>(pool)));
	}

	/** 本页面打开的子页面：页面 id 到表单 */
	@SuppressWarnings("unchecked")
	protected Map<String, String> getPagePool(IPageCache pageCache) {
		String serial = pageCache.get(KEY_PAGE_POOL);
		// With no stored pool a new empty map is returned, which callers fill and store back.
		return StringUtils.isEmpty(serial) ? new HashMap<>(4) : (Map<String, String>) ObjectSerialUtil.deSerializedBytes(serial);
	}

	/** 命令发给接收方子页面 */
	public void disPatchMsg(IFormView curview, CommandParam com) {
		sendMsg(curview, com);
	}

	// ---------------- 校验与保存 ----------------

	/** 校验器读取的表格、数据行与列 */
	public Sheet getEffectiveSheetForValidate() {
		return getEffectiveSheet();
	}

	public List<Integer> getEffectRowsForValidate() {
		return getRealEffectRows();
	}

	public Map<String, Integer> getIndexMapForValidate() {
		return createOrGetIndexMap();
	}

	/** 分录模型的保存串 */
	protected String toSerialAdjustModel(AdjustModel model) {
		return ObjectSerialUtil.toByteSerialized(model);
	}

	/**
	 * 分录按钮：保存、暂存、提交先校验再取表格保存；打回、审核、批准改分录状态
	 */
	@Override
	public void itemClick(kd.bos.form.control.events.ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// Save, temp-save and submit differ only in the status handed to actionSave. Each
		// validates first, and a failed validation throws before the sheet is requested.
		switch (key) {
		case "btn_save":
			spreadValidate(key);
			invokeSaveEvent(RptAdjustStatusEnum.SAVE.status());
			break;
		case "btn_tempsave":
			spreadValidate(key);
			invokeSaveEvent(RptAdjustStatusEnum.TEMPSAVE.status());
			break;
		case "btn_submit":
			spreadValidate(key);
			invokeSaveEvent(RptAdjustStatusEnum.COMMIT.status());
			break;
		case "btn_back":
			changeStatus(RptAdjustStatusEnum.BACK.status());
			// afterBack and afterRatify run only if the status change did not throw. Audit has no
			// follow-up hook.
			afterBack();
			break;
		case "btn_audit":
			changeStatus(RptAdjustStatusEnum.AUDIT.status());
			break;
		case "btn_ratify":
			changeStatus(RptAdjustStatusEnum.RATIFY.status());
			afterRatify();
			break;
		case "btn_checkbalance":
			spreadValidate(key);
			checkBalance();
			break;
		default:
			break;
		}
	}

	/** 借贷平衡检查：表格中分录行的借方合计等于贷方合计时提示平衡，否则提示两边合计 */
	private void checkBalance() {
		Map<String, Integer> index = createOrGetIndexMap();
		BigDecimal debit = BigDecimal.ZERO;
		BigDecimal credit = BigDecimal.ZERO;
		for (Integer row : getRealEffectRows()) {
			// A missing debit or credit column, or a blank cell, adds nothing. For example, debits
			// 100 and 50 against one credit of 150 report balanced.
			BigDecimal d = index.get("debit") == null ? null : getAdjustSheetHandler().getCellValue(row, index.get("debit"), BigDecimal.class);
			BigDecimal c = index.get("credit") == null ? null : getAdjustSheetHandler().getCellValue(row, index.get("credit"), BigDecimal.class);
			debit = d == null ? debit : debit.add(d);
			credit = c == null ? credit : credit.add(c);
		}
		// compareTo ignores scale, so 150 and 150.00 balance.
		if (debit.compareTo(credit) == 0) {
			getView().showSuccessNotification(ResManager.loadKDString("借贷平衡。", "AbstractRptAdjustDraftBasePlugin_9", "fi-bcm-formplugin"));
		} else {
			getView().showTipNotification(String.format(ResManager.loadKDString("借贷不平衡：借方合计 %1$s，贷方合计 %2$s。", "AbstractRptAdjustDraftBasePlugin_10", "fi-bcm-formplugin"),
					debit.stripTrailingZeros().toPlainString(), credit.stripTrailingZeros().toPlainString()));
		}
	}

	/** 改已保存分录的状态；未保存的分录提示先保存 */
	private void changeStatus(String status) {
		AdjustModel am = getAdjustModel();
		// An id of 0 and a row that no longer exists both mean there is no saved header, and the
		// change is refused.
		DynamicObject head = am.getId() == 0L ? null : BusinessDataServiceHelper.loadSingle(am.getId(), "bcm_rptadjust");
		if (head == null) {
			throw new KDBizException(ResManager.loadKDString("请先保存分录。", "AbstractRptAdjustDraftBasePlugin_6", "fi-bcm-formplugin"));
		}
		head.set("status", status);
		SaveServiceHelper.save(new DynamicObject[] {head});
		am.setStatus(status);
		cacheAdjustModel(am);
	}

	/** 提交之后 */
	protected void afterSubmit() {
	}

	/** 打回之后 */
	protected void afterBack() {
	}

	/** 批准之后 */
	protected void afterRatify() {
	}

	/** 操作前的校验，子类加校验器 */
	protected void initSpreadValidators(AdjustSpreadValidatorExecute e) {
	}

	/** 按操作校验表格中的分录，有错误时抛出（提示所有错误） */
	protected void spreadValidate(String operationKey) {
		AdjustSpreadValidatorExecute execute = new AdjustSpreadValidatorExecute(operationKey, getCtx(), this);
		initSpreadValidators(execute);
		List<String> errors = execute.execute();
		if (!errors.isEmpty()) {
			throw new KDBizException(String.join("\r\n", errors));
		}
	}

	/** 保存：记下保存状态，向表格取表格 json，回调 actionSave */
	protected void invokeSaveEvent(String saveStatus) {
		if (saveStatus == null) {
			// A null status removes the key, so actionSave then falls back to the SAVE status.
			getPageCache().remove(KEY_SAVE_STATUS);
		} else {
			getPageCache().put(KEY_SAVE_STATUS, saveStatus);
		}
		Map<String, String> params = new HashMap<>(4);
		params.put("callback", "invokeAction");
		params.put("invokemethod", "actionSave");
		// Saving continues after the client answers: it sends the sheet JSON back, and actionSave
		// is called by name with it.
		SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), getSpreadKey(), params);
	}

	/**
	 * 表格回传 json 后保存：分录头写入 bcm_rptadjust，表格各行写入 bcm_rptadjustdata（先删后写）
	 */
	public void actionSave(String spreadJson) {
		AdjustModel am = getAdjustModel();
		String status = getPageCache().get(KEY_SAVE_STATUS);
		// A model id with no row is saved as a new header under that same id. Creator and create
		// time are set only for new headers.
		DynamicObject head = am.getId() == 0L ? null : BusinessDataServiceHelper.loadSingle(am.getId(), "bcm_rptadjust");
		if (head == null) {
			head = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
			head.set("id", am.getId() == 0L ? GlobalIdUtil.genGlobalLongId() : am.getId());
			head.set("creator", RequestContext.get().getCurrUserId());
			head.set("createtime", new Date());
		}
		head.set("model", getModelId());
		head.set("number", am.getNumber());
		head.set("name", am.getName());
		head.set("entity", am.getMergeId());
		head.set("scenario", am.getScenarioId());
		head.set("year", am.getYearId());
		head.set("period", am.getPeriodId());
		head.set("process", am.getProcess());
		head.set("bussnesstype", am.getBussnesstype());
		head.set("multiplecurrency", am.getMultiplecurrency());
		// Takes the status stored by invokeSaveEvent; if none is stored, SAVE is used.
		head.set("status", StringUtils.isEmpty(status) ? RptAdjustStatusEnum.SAVE.status() : status);
		head.set("modifier", RequestContext.get().getCurrUserId());
		head.set("modifytime", new Date());
		SaveServiceHelper.save(new DynamicObject[] {head});
		long adjustId = head.getLong("id");
		// The id is written back to the model, so later saves update this header and the lock
		// calls use it.
		am.setId(adjustId);

		// Every data row of the entry is deleted and then rebuilt from the current sheet, so rows
		// removed from the sheet are gone from the table too.
		DeleteServiceHelper.delete("bcm_rptadjustdata", new QFilter("adjust", "=", adjustId).toArray());
		LinkedHashMap<String, Map<String, Object>> entries = AdjustModelUtil.transSheetToEntry(getEffectiveSheet(), false);
		List<DynamicObject> datas = new ArrayList<>(entries.size());
		int seq = 1;
		for (Map<String, Object> entry : entries.values()) {
			DynamicObject data = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
			data.set("id", GlobalIdUtil.genGlobalLongId());
			data.set("model", getModelId());
			data.set("adjust", adjustId);
			data.set("scenario", am.getScenarioId());
			data.set("year", am.getYearId());
			data.set("period", am.getPeriodId());
			// showseq follows the order of the entries map, starting at 1.
			data.set("showseq", seq++);
			for (Map.Entry<String, Object> field : entry.entrySet()) {
				// Keys are lower-cased in the English locale. Only keys that are properties of
				// bcm_rptadjustdata are copied, and the rest are dropped without notice.
				String prop = field.getKey().toLowerCase(java.util.Locale.ENGLISH);
				if (data.getDataEntityType().getProperties().containsKey(prop)) {
					data.set(prop, field.getValue());
				}
			}
			datas.add(data);
		}
		// A sheet with no entries saves no data rows, so after the delete above the header has
		// none.
		if (!datas.isEmpty()) {
			SaveServiceHelper.save(datas.toArray(new DynamicObject[0]));
		}
		am.setStatus(head.getString("status"));
		cacheAdjustModel(am);
		setModifyStatus(false);
		getPageCache().remove(KEY_CHANGE_ROWS);
		// afterSubmit runs only when the saved status is COMMIT.
		if (RptAdjustStatusEnum.COMMIT.status().equals(am.getStatus())) {
			afterSubmit();
		}
		getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractRptAdjustDraftBasePlugin_3", "fi-bcm-formplugin"));
	}

	protected void writeOperationLogForConsole(OpNameMultiLangEnumBridge opName, boolean success) {
		writeOperationLog(opName, success ? ResManager.loadKDString("成功", "AbstractRptAdjustDraftBasePlugin_4", "fi-bcm-formplugin")
				: ResManager.loadKDString("失败", "AbstractRptAdjustDraftBasePlugin_5", "fi-bcm-formplugin"));
	}
}
