package kd.fi.bcm.formplugin.report.csl;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.CHKMultiTabReportProcessPlugin;
import kd.fi.bcm.formplugin.report.merge.thread.MergeSumThread;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.AnalysisMemberUtil;
import kd.fi.bcm.spread.common.util.ReportSpecialVariableUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;

public class CslReportProcessPlugin extends CHKMultiTabReportProcessPlugin
		implements MainPage {

	@Override
	protected boolean setMsgBack2Cell(int r, int c, String entitynumber, boolean noUpdateSeq, boolean isnewMem) {
		SpreadManager sm = getSpreadModel();
		// The period supplier is cached on the spread model before the write-back, which passes
		// null for its last two arguments.
		ReportSpecialVariableUtil.cachePeriodSupplier(sm, (IRelaMembSupplier)getPeriodRelaMembSupplier());
		return TemplateFloatUtil.setMsgBack2Cell(getModelId(), sm, r, c, entitynumber, noUpdateSeq, isnewMem, null, null);
	}

	@Override
	protected void registSpreadShortcutKey() {
		super.registSpreadShortcutKey();
		SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), "report", "showDetailMsg", "A", true,
				true, true);
	}

	public void showDetailMsg() {
		Cell cell = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol());
		Map<String, String> cellInfo = getCellDimMemberMap(cell, false);
		// Without dimension members for the selected cell, no dialog opens.
		if (cellInfo == null) {
			return;
		}
		String msg = AnalysisMemberUtil.analyMember(getModelId(), cell, getSpreadModel(), cellInfo);
		FormShowParameter formparam = new FormShowParameter();
		formparam.setFormId("bcm_crossdiminfo");
		formparam.setParentPageId(this.getView().getPageId());
		formparam.getOpenStyle().setShowType(ShowType.Modal);
		formparam.setCustomParam("showMessage", msg);
		this.getView().showForm(formparam);
	}


	/**
	 * 拓展整体汇总 选择来源组织
	 */
	private void selectExtMergeType() {
		// Blocked when the organization's data period is closed or not opened.
		if( checkPeriodCanNotSave())
		{
			getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。","AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_extmergetype");			
		CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_extmergetype");
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCloseCallBack(closeCallBack);
		this.getView().showForm(param);
	}



	private void extTY(boolean keepEntity) {
		// 展示进度条，通过后台线程执行操作
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_datacollect_progress");
		param.setCaption(ResManager.loadKDString("数据汇总", "CslReportProcessPlugin_295", "fi-bcm-formplugin", new Object[0]));
		String pageId = getView().getPageId();
		param.setCustomParam("ppageId", pageId);
		param.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, "extty_callback");
		param.setCloseCallBack(closeCallBack);
		this.getView().showForm(param);
		// 启动后台执行汇总
		ExtMergeThread dt = new ExtMergeThread(getSpreadModel(), MemberReader.findModelSNumberById(getModelId()),
				getOrgRelaMembSupplier(), pageId, keepEntity);
		// The progress form is opened first and gets this page id, and the thread receives the
		// same id. The log below is written when the job is submitted, not when it finishes.
		ThreadPoolService.runExtMergeThread(() -> dt.run());
		OPDescMultiLangEnumBridge msg = keepEntity ? new OPDescMultiLangEnumBridge("%s 汇总拓展数据-保留来源组织", "CslReportProcessPlugin_38", "fi-bcm-formplugin", new String[]{getReportMsgForLog()})
		        : new OPDescMultiLangEnumBridge("%s 汇总拓展数据-不保留来源组织", "CslReportProcessPlugin_39", "fi-bcm-formplugin", new String[]{getReportMsgForLog()});
		writeMultiLangLog(new OpNameMultiLangEnumBridge("汇总拓展数据", "CslReportProcessPlugin_37", "fi-bcm-formplugin", "mergeExtData"), msg);
	}

	private void extTYCallback() {
		// The error is removed after it is shown, so a later callback does not show it again.
		Object error = getPageCache().get("exterror");
		if (error != null) {
			getView().showTipNotification(error.toString(), 5000);
			getPageCache().remove("exterror");
		} else {
			if (getPageCache().get("isTop") != null) {
				ThreadCache.put("isTop", "0");
			}

			getPageCache().remove("isClosePageConfirm");
			getPageCache().remove("before_convert_change_confirm");
			// 刷新单元格信息
			refresh();
			setICMemeberBackgroundColor();
			controlSpreadStyle(null);
		}
	}

	private void showMergeParma() {
		if( checkPeriodCanNotSave())
		{
			getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。","AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_choosemergepparam");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(new CloseCallBack(this, "mergeByTemplate"));
		this.getView().showForm(showParameter);

	}

	/**
	 * 按表合并汇总
	 */
	private void execMergeSumBYTemplate(boolean isContainNotMergeMember) {
		Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
		Pair<Long, String> orgPair = currentReportCommonParam4Pair.get(DimTypesEnum.ENTITY.getNumber());
		IDNumberTreeNode orgTreeNode = MemberReader.findEntityMemberById(getModelId(), orgPair.p1);
		// A leaf organization has no children to sum, so nothing runs and no progress form opens.
		if (orgTreeNode.isLeaf()) {
			return;
		}
		// 展示进度条，通过后台线程执行操作
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_datacollect_progress");
		param.setCaption(ResManager.loadKDString("按表合并汇总", "CslReportProcessPlugin_298", "fi-bcm-formplugin", new Object[0]));
		String pageId = getView().getPageId();
		param.setCustomParam("ppageId", pageId);
		param.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, "mergesum_callback");
		param.setCloseCallBack(closeCallBack);
		this.getView().showForm(param);
		Pair<Long, String> modelPair = Pair.onePair(getModelId(), getModelNumber());
		Long currentTplId = (Long) getCurrentReportTabInfo().getTemplateId();
		MergeSumThread mergeSumThread = new MergeSumThread(modelPair, currentTplId, currentReportCommonParam4Pair,
				pageId);
		mergeSumThread.setContainNotMergeMember(isContainNotMergeMember);
		// 启动后台执行汇总
		ThreadPoolService.runExtMergeThread(mergeSumThread::run);

	}

	private void execMergeSumByTplCallBack()
	{
		// Uses the same completion handling as the extended-data summary.
		extTYCallback();
	}

	@Override
	public void dealShowOnceDimMembSetExtends(AskExcuteInfo excuteInfo) {
		// Deleted rows or columns have nothing to copy into.
		if (excuteInfo.getMethod() == RowColExcuteEnum.DELETEROW
				|| excuteInfo.getMethod() == RowColExcuteEnum.DELETECOL) {
			return;
		}
		List<Integer> opDatas = excuteInfo.getOperationdata();
		if (opDatas.isEmpty())
			return;
		int insertIndex = opDatas.get(0);
		int opSize = excuteInfo.getOperationdata().size();
		List<Integer> rcIndex = getSpreadModel().getAreaShowOnceRCIndex(insertIndex);
		if (rcIndex.isEmpty())
			return;
		BasePointInfo basePointInfo = getSpreadModel().getInAreaBasePosInfo(insertIndex);
		if (basePointInfo == null)
			return;
		RangeModel rangeModel = new RangeModel(basePointInfo.getDynaRange());
		// A horizontal base point expands along columns, so the X range applies; otherwise it
		// expands along rows and the Y range applies.
		int startIndex = basePointInfo.isDirectHoriz() ? rangeModel.getX_start() : rangeModel.getY_start();
		int endIndex = basePointInfo.isDirectHoriz() ? rangeModel.getX_end() : rangeModel.getY_end();
		Sheet sheet = getEffectiveSheet();
		// Fills the inserted indices insertIndex+1 to insertIndex+opSize and stops at the first
		// one outside the dynamic range. For example, insertIndex 5, opSize 3 and range end 7 fill
		// only 6 and 7.
		for (int i = 1; i <= opSize; i++) {
			int currentLoopIndex = insertIndex + i;
			if (startIndex > currentLoopIndex || endIndex < currentLoopIndex)
				break;
			for (Integer index : rcIndex) {
				Cell cell = basePointInfo.isDirectHoriz() ? sheet.getCell(index, currentLoopIndex)
						: sheet.getCell(currentLoopIndex, index);
				Cell extendedCell = basePointInfo.isDirectHoriz() ? sheet.getCell(index, insertIndex)
						: sheet.getCell(insertIndex, index);
				for (IDimMember e : extendedCell.getNotNullMemberUserObject()) {
					// Each new cell gets its own deep copy of the source members, so the inserted
					// cells share no member objects with the cell they were extended from.
					IDimMember copyDim = ObjectSerialUtil.deepCopy((DimMember) e);
					cell.addDim2UserObject(copyDim);
				}
			}
			// The message is written back once per inserted index, at the first show-once row or
			// column.
			int r = basePointInfo.isDirectHoriz() ? rcIndex.get(0) : currentLoopIndex;
			int c = basePointInfo.isDirectHoriz() ? currentLoopIndex : rcIndex.get(0);
			TemplateFloatUtil.setMsgBack2Cell(getModelId(), getSpreadModel(), r, c);
		}
		// The spread model is cached only after all inserted cells are filled.
		cacheSpreadModel();
	}
	/**
	 * 锁定单元格
	 */
	@Override
	protected void lockDataAreaRange(SpreadEasyInvoker invoker) {
		getSpreadModel().getAreaManager().getPostionInfoSet().forEach(e -> {
			RangeModel rangeModel = new RangeModel(e.getAreaRange());
			// lockCell takes row, column, row count and column count, so Y maps to rows and X to
			// columns.
			invoker.lockCell(rangeModel.getY_start(), rangeModel.getX_start(), rangeModel.getRowSize().intValue(),
					rangeModel.getColSize().intValue());
		});
	}

	@Override
	protected void controlSpreadStyle(Map<String, Object> spreadStyle) {
		// The lock comes after the base style, so every style refresh locks the sheet again while
		// a unit is set.
		super.controlSpreadStyle(spreadStyle);
		lockSheetWithUnit();
	}

	/**
	 * 监听转换单位切换
	 */
	@Override
	public void invokeUnitChangeClickEvent(String itemKey) {
		// The unit size is read from the characters after the first eight of the item key, so the
		// rest of the key must be a plain integer or parsing throws. The old size is read before
		// the super call handles the switch, so both values can be compared.
		int newUnitSize = Integer.parseInt(itemKey.substring(8));
		int oldUnitSize = getReportUnitInfo();
		super.invokeUnitChangeClickEvent(itemKey);
		lockSheetWhenUnitChange(newUnitSize, oldUnitSize);
	}

	/**
	 * CM059
	 * 当转换单位从无到有时,锁定sheet
	 * 当转换单位从有到无时,解锁sheet
	 */
	private void lockSheetWhenUnitChange(int newUnitSize, int oldUnitSize) {
		if (!ConfigServiceHelper.getBoolParam(this.getModelId(), "CM059")) {
			return;
		}
		// Only switches between no unit (zero) and some unit change the lock; going from one
		// nonzero unit to another leaves it as it is.
		if (oldUnitSize == 0 && newUnitSize != 0) {
			SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), "report",
					Collections.singletonList(getEffectiveSheet().getSheetName()));
		} else if (oldUnitSize != 0 && newUnitSize == 0 && !"true".equals(getPageCache().get(NOT_UNIT_SHEET_LOCK))) {
			SpreadClientInvoker.invokeUnLockSheetMethod(getClientViewProxy(), "report",
					Collections.singletonList(getEffectiveSheet().getSheetName()));
			// 解锁后重新应用基础样式
			super.controlSpreadStyle(null);
		}
	}

	/**
	 * 如果当前有单位,则锁定sheet
	 */
	private void lockSheetWithUnit() {
		int unit = getReportUnitInfo();
		if (!ConfigServiceHelper.getBoolParam(this.getModelId(), "CM059") || unit == 0) {
			return;
		}
		SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), "report",
				Collections.singletonList(getEffectiveSheet().getSheetName()));
	}

}
