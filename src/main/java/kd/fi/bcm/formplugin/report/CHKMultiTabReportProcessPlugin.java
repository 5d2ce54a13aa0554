/*
 * Drives the side tab container of a check-rule report view. The description tab shows the
 * template description. The check report tab embeds a bill list filtered by the current report's
 * dimensions and the formulas that reference this template. The annotation tab embeds a note list
 * for the selected cell, and the attachment tab binds files stored against note info records. On
 * load, a dimension-to-member map passed as "numtomems" can move the selection to a matching cell
 * and overwrite the process, currency and audit trial page members. The page cache carries shared
 * state between requests: side tab key, attachment type, uploaded file descriptors, selection and
 * the one-shot flag. Uploads and removals are cancelled for committed or completed reports.
 */
package kd.fi.bcm.formplugin.report;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.AttachmentMarkEvent;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.model.DimensionCombination;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckReportListHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckStatusHelper;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.report.AttachmentTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.report.style.CellControlerByAttachment;
import kd.fi.bcm.formplugin.report.workBench.util.AttachmentUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.util.TemplateExtDataAreaUtil;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.util.SpreadMemberUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 *  校验报表多页签处理插件，含说明、校验报告、批注和附件页签。
 */
public class CHKMultiTabReportProcessPlugin extends MultiTabReportProcessPlugin implements UploadListener, AttachmentMarkListener {

	private static final String ANNOTATE_TAB = "annotatetab";
	/**
	 * Page-cache key holding the side tab key last chosen; selectCurAnnotateTabAgain and
	 * reportTabSelected read it back and fall back to the description tab when it is empty.
	 */
	private static final String TABSELECT = "tabselect";
	/**
	 * Key used both as a form custom parameter and as a thread-cache entry; its value maps
	 * dimension numbers to member numbers and may also hold the entries extendsmodel and
	 * extendsfield read by fixCellPosition.
	 */
	private static final String NUMTOMEMS = "numtomems";
	private static final String SELECTCELL = "selectCell";
	private static final String DIMENSION = "dimension";
	private static final String DESCRIPTION = "description";
	private static final String MODEL = "model";
	private static final String NUMBER = "number";
	protected static final String DIMENSION_STR = "dimensionstr";
	private static final String ANNOTATION = "annotation";
	/**
	 * Used both as the side tab key and as the target container key into which checkReportTab
	 * opens the embedded check report form.
	 */
	private static final String CHECK_REPORT = "checkkreport";
	private static final String IS_SELECT_ENTITY_TAB = "isselectentitytab";
	private static final String ATTACHMENT_PANELAP = "attachmentpanelap";
	/**
	 * Upload descriptors from the latest upload, filled in afterUpload; saveAttachment reloads
	 * them from the page cache key urls before saving.
	 */
	private List<Map<String, Object>> urls;

	@Override
	public void registerListener(EventObject e) {
		// Binds this plugin to the side tab and the attachment panel, so that upload, remove,
		// mark, afterUpload and afterRemove below receive panel events.
		super.registerListener(e);
		Tab reporttab = this.getControl(ANNOTATE_TAB);
		reporttab.addTabSelectListener(this::annotateTabSelected);
		AttachmentPanel panel = (AttachmentPanel) getView().getControl(ATTACHMENT_PANELAP);
		panel.addUploadListener(this);
		panel.addMarkListener(this);
		// 第1次是否选中的是标注tab
		if (ANNOTATION.equals(reporttab.getCurrentTab())) {
			this.setAnnotationListen();
		}
		// 添加多页签的校验报告事件
		if (CHECK_REPORT.equals(reporttab.getCurrentTab())) {
			this.setCheckReportListen();
		}

	}

	/**
	 * 选中当前注释tab
	 */
	public void selectCurAnnotateTabAgain() {
		Tab tab = this.getControl(ANNOTATE_TAB);
		String tabselect = DESCRIPTION;
		if (StringUtils.isNotEmpty(getPageCache().get(TABSELECT))) {
			tabselect = getPageCache().get(TABSELECT);
		}
		TabSelectEvent evt = new TabSelectEvent(tab, tabselect);
		this.annotateTabSelected(evt);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.setReportViewVisible(false, ANNOTATION);
	}

	@Override
	protected void afterLoadReport() {
		// Order matters here: relocation from the passed members runs first, and an explicit
		// selectCell parameter then overrides it, so when both are given the final selection is
		// the parameter's cell.
		super.afterLoadReport();

		// 动态更新坐标，如果存在有CS这种需要，CS更新为Rpt
		if (hasNumtoMems()) {
			fixCellPosition();
		}

		// 默认选中单元格
		if (this.getFormCustomParam(SELECTCELL) != null) {

			String cell = this.getFormCustomParam(SELECTCELL);
			// The position string is converted to a point whose y is passed as the row and whose x
			// is passed as the column.
			Point point = ExcelUtils.pos2Point(cell);
			this.selectCell(point.y, point.x);
		}

		// CSTE 工序下隐藏折算按钮
		Map<String, Pair<Long, String>> pageViewMemMap = getPageViewMember();
		if (pageViewMemMap.containsKey(DimTypesEnum.PROCESS.getNumber())) {
			String processNum = pageViewMemMap.get(DimTypesEnum.PROCESS.getNumber()).p2;
			if ("CSTE".equals(processNum)) {
				setReportViewVisible(false, "btn_convert");
			}
		}

		// Defaults the attachment type to "2" unless propertyChanged cached a user choice, which
		// keeps the choice across report reloads; the value "1" is the one that triggers cell
		// corner marks elsewhere.
		String type = "2";
		if (this.getPageCache().get("attachmenttype") != null) {
			type = this.getPageCache().get("attachmenttype");
		}
		this.getModel().setValue("attachmenttype", type);
		this.getView().updateView("attachmenttype");

	}
	
	private boolean isHySelect()
	{
		// Only the presence of the key is tested; setHySelect writes "1", but that value is never
		// read.
		if (this.getPageCache().get("isHySelect") != null) {
			
			  return true;
		   }
		else
			{
			  return false;
			}
	}
	private void setHySelect(boolean flag)
	{
		// Passing false removes the key rather than storing a false value; afterInitShortCut
		// clears the flag once the passed process member has been applied.
		if(flag)
		{
			this.getPageCache().put("isHySelect","1");
		}
		else
		{
			this.getPageCache().remove("isHySelect");
		}
	}

	/**
	 *  动态更新坐标
	 */
	@Override
	public void fixCellPosition() {

		// After the members are read, the custom parameter is nulled and the show parameter
		// re-cached, so later reads of it, as in getHyMemb, see null and fall back to the thread
		// cache.
		Map<String, String> map = getNumToMems();
		if (this.getFormCustomParam(NUMTOMEMS) != null) {
			this.getView().getFormShowParameter().getCustomParams().put(NUMTOMEMS, null);
			this.getView().cacheFormShowParameter();
		}
		// Rewrites the map in place, so a passed process "CS" is compared against cell members as
		// "Rpt".
		changeBp(map);
		SpreadManager spreadModel = getSpreadModel();
		String extModelNumber = map.get("extendsmodel");
		String extFieldNumber = map.get("extendsfield");
		// 根据引用成员更新行列号
		getEffectiveSheet().iteratorCellsByPredicateBreak(c -> {
			// For multi-dimensional data cells with no extends field given, a cell matches unless
			// one of its members belongs to a dimension that is a key in the map with a different
			// member number. Dimensions absent from the map are ignored. Example: the map
			// {process: Rpt} rejects a cell whose process member is CS and accepts one whose
			// process member is Rpt.
			if (c.isMdDataDomain() && StringUtils.isEmpty(extFieldNumber)){
				boolean flag = true;
				for (IDimMember dimMember : c.getMemberFromUserObject()) {
					for (Map.Entry<String, String> entry : map.entrySet()) {
						if (entry.getKey().equals(dimMember.getDimension().getNumber()) && !entry.getValue().equals(dimMember.getNumber())) {
							flag = false;
						}
					}
				}
				if (flag) {
					handleCell(c);
					return true;
				}
				return false;
			}
			// All other cases, including any cell once extendsfield is set, match only when the
			// cell lies in an extended area of model extendsmodel and its extended header field at
			// that row and column equals extendsfield.
			PositionInfo position = spreadModel.getInAreaPositionByRow(c.getRow(),c.getCol());
			if (position != null && position.getExtendInfo() != null && position.getExtendInfo().getExtModelNumber().equals(extModelNumber)
					&& spreadModel.getExtHeadCol2(c.getRow(),c.getCol()).equals(extFieldNumber)) {
				handleCell(c);
				return true;
			}
			return false;
		});
	}

	private void handleCell(Cell c) {
		// Order: store the coordinates on the current report tab info, then select the cell on the
		// client, then tag it.
		recordChkReportSelectCell(c);
		selectCell(c.getRow(), c.getCol());
		setCellTag(c);
	}

	private void setCellTag(Cell c) {
		// 选中cell，设置标记
		List<Map<String, Object>> markRedPoints = Collections.singletonList(
				TemplateExtDataAreaUtil.packedCellMap4AllPoint(c.getRow(), c.getCol(), true));
		// Sends a one-point list to the client's setCellTag method on the report spread. The page
		// cache then remembers the coordinates as row@col, so row 5, column 3 is stored as "5@3".
		SpreadClientInvoker
				.invokeMethod((IClientViewProxy) this.getView().getService(IClientViewProxy.class),
						"setCellTag",
						"report", markRedPoints);
		// 记录最后标记的单元格坐标
		this.getPageCache().put("chkMarkCell", c.getRow() + "@" + c.getCol());
	}

	private void recordChkReportSelectCell(Cell c) {
		// Any failure while recording the tab's selected cell is logged and swallowed, so
		// selection and tagging still happen.
		try {
			getCurrentReportTabInfo().setSelectCell(c.getRow(), c.getCol());
			this.cacherReportTabManager();
		}
		catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * 选中单元格
	 * 
	 * @param row
	 * @param col
	 */
	protected void selectCell(int row, int col) {

		// Requests a one-by-one selection at the given row and column, with autofocus and the cell
		// scrolled to the centre both ways.
		Map<String, Object> params = new HashMap<>();
		params.put(SpreadProperties.FieldInsertMethod.R.k(), row);
		params.put(SpreadProperties.FieldInsertMethod.C.k(), col);
		params.put(SpreadProperties.FieldInsertMethod.RC.k(), 1);
		params.put(SpreadProperties.FieldInsertMethod.CC.k(), 1);
		params.put(SpreadProperties.SetSelectionsMethod.AUTOFOCUS.k(), true);
		Map<String, Object> pos = new HashMap<>();
		pos.put("row", "center");
		pos.put("col", "center");
		params.put("position", pos);

		SpreadClientInvoker.invokeSetSelectionsMethod(this.getClientViewProxy(),
				"report", params);

		// 记忆选中状态
		SpreadSelector selector = new SpreadSelector(row, col, row, col);
		String sj = ObjectSerialUtil.toByteSerialized(selector);
		if (ThreadCache.exists("reloadReportSchema")) {
			this.getPageCache().put("spread_selector_init", sj);
		}

		this.getPageCache().put("spread_selector", sj);
	}

	@Override
	protected void afterInitPage() {
		super.afterInitPage();


	}

	@Override
	protected void afterInitShortCut() {
		// Runs only when the one-shot flag is set or members were passed. Every early return below
		// skips the currency and audit trial steps and leaves the flag set; only a full pass
		// clears it.
		super.afterInitShortCut();

		// 按传入的工序成员修正页面维度
		if (isHySelect() || hasNumtoMems()) {
			DynamicObject processDy =getHyMemb(DimTypesEnum.PROCESS.getNumber(),"bcm_processmembertree");
			if(processDy == null )
			{
				return;
			}
			// In consolidation (isCsl), the passed process member overrides even a process filter
			// set manually on the current tab.
			boolean hasManualSetting = getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey(PresetConstant.PROCESS_DIM);
			// 非合并报表且已手动设置工序时不覆盖
			if(hasManualSetting && !isCsl())
			{
				return;
			}
	        // 页面维度中不存在工序维度时不处理
	        boolean isExistAssignDim = this.getSpreadModel().getFilter()
	            .getPageDomain().getDimensions().stream()
	            .anyMatch(d -> d.getNumber().equals(PresetConstant.PROCESS_DIM));
	        if (!isExistAssignDim)
	          return;
			// Builds a dimension from the member's dimension reference and adds the member to it.
			// It then swaps it into the page domain, writes the member to the model field and
			// remembers it as the tab's filter, so all three views of the page member agree.
			IDimension procDim = ObjectConvertUtils.toIDimension(processDy.getDynamicObject(DIMENSION));
			IDimMember procM = ObjectConvertUtils.toDimMember(processDy, procDim);
			procDim.addMember(procM);
			
			getSpreadModel().getFilter().changePageDim(procDim);
			getModel().getDataEntity().set("bcm_processmembertree", processDy);
			this.rememberPageViewDimFilter("bcm_processmembertree", this.convertDyna2Map(processDy));
			this.setHyCYDynamicObject();
			this.setHyATDynamicObject();
			this.setHySelect(false);
		}
		
		
	}

	/**
	 * 选中上次记录的坐标
	 */
	public void selectCell() {
		// 记忆选中状态
		if (this.getCurrentReportTabInfo().getSelRow() == -1 || this.getCurrentReportTabInfo().getSelCol() == -1) {

		} else {
			// A stored row or column of -1 means no remembered selection, so nothing is selected;
			// otherwise the remembered cell is reselected.
			this.selectCell(this.getCurrentReportTabInfo().getSelRow(), this.getCurrentReportTabInfo().getSelCol());
		}

	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);

		// The batch note button is handled after the parent has processed the click.
		if ("btn_batchnote".equals(evt.getItemKey())) {
			batchNote();
		}
	}

	/**
	 * 批量注释
	 */
	protected void batchNote() {
		// The check report list is looked up by the same page id checkReportTab uses, so if that
		// tab was never opened, or no rows are selected, only a tip is shown. closedCallBack later
		// reads the ids back from the page cache key batchNoteIds.
		IFormView chkReportView = this.getView().getView(this.buildChkreportListPageId());
		if (chkReportView == null) {
			getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "CHKMultiTabReportProcessPlugin_14", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		BillList billList = (BillList) chkReportView.getControl("billlistap");
		if (billList.getSelectedRows().isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "CHKMultiTabReportProcessPlugin_14", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		
		// 打开批量注释界面
		ChkCheckReportListHelper.openBatchNoteView(this, getView(), billList.getSelectedRows().getPrimaryKeyValues());
	}
	
	private void setHyCYDynamicObject()
	{
		// Same steps as the process member in afterInitShortCut, but any currency filter already
		// on the current tab wins, whatever the application.
		DynamicObject cyDy =getHyMemb(DimTypesEnum.CURRENCY.getNumber(),"bcm_currencymembertree");
		if(cyDy == null )
		{
			return;
		}
		IDimension cyDim = ObjectConvertUtils.toIDimension(cyDy.getDynamicObject(DIMENSION));
		boolean hasCYSetting = getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey(DimTypesEnum.CURRENCY.getNumber());
		// 当前页签是否已设置币种
		if(hasCYSetting)
		{
			return;
		}
		// 是否有币种维度
		boolean isExistCYAssignDim = this.getSpreadModel().getFilter()
	            .getPageDomain().getDimensions().stream()
	            .anyMatch(d -> d.getNumber().equals(DimTypesEnum.CURRENCY.getNumber()));
	        if (!isExistCYAssignDim)
	          return;
		IDimMember cyM = ObjectConvertUtils.toDimMember(cyDy, cyDim);
		cyDim.addMember(cyM);
		
		getSpreadModel().getFilter().changePageDim(cyDim);
		getModel().getDataEntity().set("bcm_currencymembertree", cyDy);
		this.rememberPageViewDimFilter("bcm_currencymembertree", this.convertDyna2Map(cyDy));
	}
	
	private void setHyATDynamicObject()
	{
		// Mirrors setHyCYDynamicObject for the audit trial dimension: it is skipped when the tab
		// already filters on it or when the page has no such dimension.
		DynamicObject atDy =getHyMemb(DimTypesEnum.AUDITTRIAL.getNumber(),"bcm_audittrialmembertree");
		if(atDy == null )
		{
			return;
		}
		IDimension atDim = ObjectConvertUtils.toIDimension(atDy.getDynamicObject(DIMENSION));
		boolean hasATSetting = getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey(DimTypesEnum.AUDITTRIAL.getNumber());
		// 当前页签是否已设置审计
		if(hasATSetting)
		{
			return;
		}
		// 是否有审计维度
		boolean isExistATAssignDim = this.getSpreadModel().getFilter()
	            .getPageDomain().getDimensions().stream()
	            .anyMatch(d -> d.getNumber().equals(DimTypesEnum.AUDITTRIAL.getNumber()));
	        if (!isExistATAssignDim)
	          return;
		IDimMember atM = ObjectConvertUtils.toDimMember(atDy, atDim);
		atDim.addMember(atM);
		
		getSpreadModel().getFilter().changePageDim(atDim);
		getModel().getDataEntity().set("bcm_audittrialmembertree", atDy);
		this.rememberPageViewDimFilter("bcm_audittrialmembertree", this.convertDyna2Map(atDy));
	}
	
	// 从外部传入的参数获取维度成员
	private DynamicObject getHyMemb(String dimNum,String entity)
	{
		// The custom parameter takes precedence over the thread cache. A null map or a missing
		// dimension key returns null, which makes the callers skip that dimension.
		Map<String, String> map;
		if (this.getFormCustomParam(NUMTOMEMS) == null) {
			map = (Map<String, String>) ThreadCache.get(NUMTOMEMS);
		} else {
			map = this.getFormCustomParam(NUMTOMEMS);
		}
		if(map == null || map.get(dimNum) == null )
		{
			return null;
		}
		// Rewrites the map in place before the query, so a passed process "CS" loads the member
		// "Rpt". The member is loaded by model id and number and is null when no row matches.
		changeBp(map);
		QFBuilder qf = new QFBuilder();
		qf.add(MODEL, "=", getModelId());
		qf.add(NUMBER, "=", map.get(dimNum));
		DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache(entity,qf.toArray());
		return dyna;
		
	}

	private void changeBp(Map<String, String> map) {
		// Null-safe: only the exact process value "CS" is replaced, and the change is visible to
		// every holder of the same map.
		String s = map.get(DimTypesEnum.PROCESS.getNumber());
		if (s != null && s.equals("CS")) {
			map.put(DimTypesEnum.PROCESS.getNumber(), "Rpt");
		}
	}

	/**
	 * 已上报或已编制完成的报表不可删除附件
	 * 
	 * @param evt
	 */
	public void remove(UploadEvent evt) {

		// Both status checks cancel the removal before the panel deletes anything and show a tip
		// naming the status.
		if (ReportStatusEnum.COMMIT.status().equals(this.getCurrentReportStatus())) {
			evt.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("报表已上报，不可修改数据。",
					"CHKMultiTabReportProcessPlugin_011", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		if (ReportStatusEnum.COMPLETE.status().equals(this.getCurrentReportStatus())) {
			evt.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("报表已编制完成。数据不可修改。",
					"CHKMultiTabReportProcessPlugin_013", "fi-bcm-formplugin", new Object[0]));
			return;
		}

	}

	/**
	 * 设置校验报告的监听事件
	 */
	private void setCheckReportListen() {
	}

	private void setAnnotationListen() {
	}
	

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		// bcm_chknoteedit only refreshes the check report. For btn_batchnote, a null return value
		// (closed without confirming) does nothing. Otherwise the returned note and the cached
		// record ids are deserialized, applied to those records for the current model and scheme,
		// and the list is refreshed.
		String actionId = evt.getActionId();
		switch (actionId) {
		case "bcm_chknoteedit":
			this.checkReportTab();
			break;
		case "btn_batchnote":
			if (evt.getReturnData() != null) {
				String note = (String) deSerializedBytes(evt.getReturnData().toString());
				Object[] ids = (Object[]) deSerializedBytes(this.getPageCache().get("batchNoteIds"));
				ChkCheckReportListHelper.batchNoteReports(this.getView(), ids, note, this.getModelId(), this.getCslschemeId());
				this.checkReportTab();
			}
			break;
		case "chkTask": {
			// 重新选中当前注释页签
			this.selectCurAnnotateTabAgain();
			break;
		}

		}
	}

	/**
	 * 点选tab
	 * 
	 * @param e
	 */
	private void annotateTabSelected(TabSelectEvent e) {

		// With no entity selected, the event is ignored and the tab key is not cached.
		if (this.noEntity()) {
			return;
		}
		String tabKey = e.getTabKey();
		// The key is cached before dispatch, including unknown keys, so reselection after
		// switching report tabs restores it.
		this.getPageCache().put(TABSELECT, tabKey);
		switch (tabKey) {

		case DESCRIPTION:
			editDescriptionAction();
			break;
		case CHECK_REPORT:
			checkReportTab();
			break;
		case ANNOTATION:
			this.setAnnotationListen();
			this.showNotePanel();
			break;
		case "attachment":
			showAttachmentPanel();
			break;
		default:
			break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Scene, year and period changes re-activate and reselect the current side tab. Process,
		// audit trial and currency changes rebuild the check report list directly. An attachment
		// type change is cached for afterLoadReport and rebinds the attachment panel.
		String propname = e.getProperty().getName();
		if ("bcm_scenemembertree".equals(propname) || "bcm_fymembertree".equals(propname) || "bcm_periodmembertree".equals(propname)) {
			String tabKey = ((Tab) this.getControl(ANNOTATE_TAB)).getCurrentTab();
			Tab t = (Tab) this.getControl(ANNOTATE_TAB);
			if (t != null) {
				t.activeTab(tabKey);
				t.selectTab(tabKey);
			}
		}
		//工序、审计调整、币种发生变化，校验报告tab页面也需重新加载
		if ("bcm_processmembertree".equals(propname) || "bcm_audittrialmembertree".equals(propname) || "bcm_currencymembertree".equals(propname)) {
		  this.checkReportTab();
		}
		if ("attachmenttype".equals(propname)) {
			String type = (String) this.getModel().getValue("attachmenttype");
			this.getPageCache().put("attachmenttype", type);
			// 重新显示附件列表
			this.showAttachmentPanel();

		}

	}

	/**
	 * 校验报告tab页面
	 */
	private void checkReportTab() {
		FormShowParameter para = new FormShowParameter();
		long cslschemeId = getCslschemeId();
		IFormView view = getView();
		String pageId = buildChkreportListPageId();
		// The first call opens bcm_checkreport inside the check report container. It passes the
		// common filter, template number, model, period and year ids and numbers, entity number,
		// scheme and current report tab key, and fixes the page id so later calls can find the
		// view again.
		if (view.getView(pageId) == null) {
			para.setFormId("bcm_checkreport");
			para.getOpenStyle().setTargetKey(CHECK_REPORT);
			para.getOpenStyle().setShowType(ShowType.InContainer);
			para.setCustomParam("commonFilter", this.getCommonFilter().recombine());
			para.setCustomParam("tempNumber", this.getTemplateModel().getNumber());
			para.setCustomParam("modelid", this.getModelId());
			para.setCustomParam(IS_SELECT_ENTITY_TAB, this.getView().getFormShowParameter().getCustomParam(IS_SELECT_ENTITY_TAB));
			// 增加表单参数
			Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
			Map<DimTypesEnum, Object> numberMap = getCurrentReportCommonParam("number");
			para.setCustomParam("report_period_id", idMap.get(DimTypesEnum.PERIOD));
			para.setCustomParam("report_period_number", numberMap.get(DimTypesEnum.PERIOD));
			para.setCustomParam("report_year_id", idMap.get(DimTypesEnum.YEAR));
			para.setCustomParam("report_year_number", numberMap.get(DimTypesEnum.YEAR));
			para.setCustomParam("report_entity", numberMap.get(DimTypesEnum.ENTITY));
			para.setCustomParam("cslscheme", cslschemeId);
			para.setCustomParam("currrentreport", ((Tab) this.getControl("reporttab")).getCurrentTab());
			para.setParentPageId(view.getPageId());
			para.setPageId(this.buildChkreportListPageId());
			getView().showForm(para);
		} else {
			// Later calls reuse the embedded view and reset its list filter to the common and
			// formula filters. Records with scheme id 0 are included beside the current scheme.
			// Since the page id embeds entity, year, period and template, changing one of those
			// opens a new view instead.
			IFormView chkReportView = view.getView(pageId);
			// 更新自定义参数
			chkReportView.getFormShowParameter().setCustomParam("commonFilter", this.getCommonFilter().recombine());
			BillList billlistap = (BillList) chkReportView.getControl("billlistap");
			// 按当前过滤条件刷新列表
			billlistap.getFilterParameter()
					.setFilter(getFilter().and(new QFilter("cslscheme", "in", Arrays.asList(cslschemeId, 0L))));
			billlistap.refresh();
			chkReportView.activate();
			view.sendFormAction(chkReportView);
		}
	}

	protected long getCslschemeId() {
		// Report applications use the model's default scheme; other applications read the
		// cslscheme custom parameter.
		if (getApplicationType() == ApplicationTypeEnum.RPT) {
			return CslSchemeServiceHelper.getRptDefaultSchemeId(this.getModelId());
		}
		return LongUtil.toLong(this.getFormCustomParam("cslscheme"));
	}

	/**
	 * 获取校验报告列表的页面id
	 */
	protected String buildChkreportListPageId() {
		// Concatenates form id, entity, year and period numbers, template id and this view's page
		// id. Example: entity A, year Y1, period P1, template 100 and page id abc give
		// bcm_checkreportAY1P1100abc. A missing value is appended as "null".
		Map<DimTypesEnum, Object> currentReportCommonParam = this.getCurrentReportCommonParam("number");
		return (String) ("bcm_checkreport" + currentReportCommonParam.get(DimTypesEnum.ENTITY) + currentReportCommonParam.get(DimTypesEnum.YEAR)
				+ currentReportCommonParam.get(DimTypesEnum.PERIOD) + this.getTemplateId() + this.getView().getPageId());
	}

	/**
	 * 切换报表页签后，重新选中注释页签并恢复单元格选中
	 *
	 * @param evt
	 */
	@Override
	protected void reportTabSelected(TabSelectEvent evt) {
		// After the parent switches report tabs, the spread model is cached, and the side tab last
		// chosen (or description) is selected, activated and clicked to refresh its panel. A
		// selectCell callback is then invoked.
		super.reportTabSelected(evt);
		cacheSpreadModel();
		String tabselect = DESCRIPTION;
		Tab reporttab = this.getControl(ANNOTATE_TAB);
		if (StringUtils.isNotEmpty(getPageCache().get(TABSELECT))) {
			tabselect = getPageCache().get(TABSELECT);
		}
		reporttab.selectTab(tabselect);
		reporttab.activeTab(tabselect);
		reporttab.click();
		// 回调恢复单元格选中
		invokeCallBack("selectCell");
	}

	private QFilter getFilter() {
		// Combines the report's dimension filter with the filter on formulas that reference this
		// template.
		return this.getCommonFilter().and(this.getIdsFilter());
	}

	private QFilter getCommonFilter() {
		// Whether the user needs the management status check is cached per user and model for the
		// thread. When the check is needed and the org flow is neither archived nor committed, the
		// method returns the condition 1 = 0, so the check report list shows no rows.
		long currUserId = Long.parseLong(RequestContext.get().getUserId());
		boolean checkMGStatus = (Boolean) ThreadCache.get("checkMGStatus_" + currUserId + this.getModelId(),
				() -> BcmFunPermissionHelper.needCheckMGStatus(currUserId, this.getModelId()));
		if (checkMGStatus) {
			boolean auditPermValid = (Boolean) ThreadCache.get("checkMGStatus_noperm_" + currUserId + this.getModelId(), () -> {
				OrgFlowArchiveStatus orgCommit2Archive = checkECSubmitStatus();
				return (!orgCommit2Archive.isFlowArchive) && (!orgCommit2Archive.isFlowCommit);
			});

			if (auditPermValid)
				return new QFilter("1", "=", 0);
		}

		Map<DimTypesEnum, Object> commonParams = getCurrentReportCommonParam("id");
		Object scenarioid = commonParams.get(DimTypesEnum.SCENARIO);
		Object yearid = commonParams.get(DimTypesEnum.YEAR);
		Object periodid = commonParams.get(DimTypesEnum.PERIOD);
		Object currencyid = commonParams.get(DimTypesEnum.CURRENCY);
		Map<DimTypesEnum, Object> commonNumber = getCurrentReportCommonParam("number");
		String cyNum = commonNumber.get(DimTypesEnum.CURRENCY).toString();
		String process = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
		List<Long> processIds = getProcessIds(process);
		Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
		Object orgId = ids.get(DimTypesEnum.ENTITY);

		// For EC or DC currency, EC is forced unless the template saves by dimension. The org and
		// currency are then translated for the current process, and the id of the resulting
		// currency number (pair p2) is used instead of the page currency id.
		if (CurrencyEnum.EC.getNumber().equals(cyNum) || CurrencyEnum.DC.getNumber().equals(cyNum)) {
			if (!getTemplateModel().isSaveByDim()) {
				cyNum = CurrencyEnum.EC.getNumber();
			}
			Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), (Long) orgId, process,
					cyNum, 0L, 0L);
			QFilter numberFilter = new QFilter(NUMBER, "=", pair.p2);
			QFilter modelFilter = new QFilter("model.id", "=", getModelId());
			DynamicObject currencyDynaObj = QueryServiceHelper.queryOne("bcm_currencymembertree",
					"id, name, number", new QFilter[] { numberFilter, modelFilter });

			currencyid = currencyDynaObj.getLong("id");
		}

		QFilter modelqf = new QFilter(MODEL, "=", this.getModelId());
		// Collects every entity member with the current entity number in the model, keyed by id.
		// Records must be for one of those ids, with an org parent equal to the current org's
		// parent or 0.
		DynamicObjectCollection orgDoc = QueryServiceHelper.query("bcm_entitymembertree", "id,parent.id",
				new QFilter[] { new QFilter("number", "=", commonNumber.get(DimTypesEnum.ENTITY)), modelqf });
		final Map<Object, DynamicObject> orgs = (Map) orgDoc.stream().collect(
				Collectors.toMap(k -> Long.valueOf(k.getLong("id")), v -> v));

		QFilter qFilter = new QFilter("org", "in", orgs.keySet().toArray());
		qFilter.and("orgparent", "in", Arrays.asList(orgs.get(orgId).getLong("parent.id"), Long.valueOf(0L)));

		qFilter.and("scenario", "=", scenarioid);
		qFilter.and("year", "=", yearid);
		qFilter.and("period", "=", periodid);
		qFilter.and("currency", "=", currencyid);

		// An empty process id list adds no process condition, so records of every process match.
		if (CollectionUtils.isNotEmpty(processIds)) {
			qFilter.and("process", "in", processIds);
		}
		return qFilter;
	}

	private QFilter getIdsFilter() {

		// 筛选出引用当前模板的公式设置id
		QFilter qFilter = new QFilter("chkformula", "!=", 0);
		// Limits the list to records with a nonzero check formula that belongs to the formula
		// settings referencing this template's number.
		List<Long> settingIds = ChkCheckServiceHelper.getFormulaSettingIdsByNum(Lists.newArrayList(getTemplateModel().getNumber()), getModelId());
		qFilter.and("chkformula", "in", settingIds);
		return qFilter;
	}

	private List<Long> getProcessIds(String process) {
		List<Long> list = new ArrayList<>();
		// A process in the ERptProcess group expands to every member of that group, and one in
		// RptProcess to that group; the ERptProcess test runs first. Any other process maps to its
		// own id.
		if (ParamConstant.ERptProcess.contains(process)) {
			ParamConstant.ERptProcess
					.forEach(p -> list.add(MemberReader.findProcessMemberByNum(this.getModelNumber(), p).getId()));
		} else if (ParamConstant.RptProcess.contains(process)) {
			ParamConstant.RptProcess
					.forEach(p -> list.add(MemberReader.findProcessMemberByNum(this.getModelNumber(), p).getId()));
		} else {
			list.add(MemberReader.findProcessMemberByNum(this.getModelNumber(), process).getId());
		}

		// 过滤掉没有的工序
		list.removeIf(id -> id < 0L);
		return list;
	}

	/**
	 * 编辑说明
	 */
	private void editDescriptionAction() {

		// Loads only the description field of the current template and shows it in the rich text
		// editor.
		long tempId = this.getTemplateId();

		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("id", "=", tempId);
		DynamicObject temp = QueryServiceHelper.queryOne("bcm_templateentity", DESCRIPTION, qfBuilder.toArray());
		RichTextEditor rap = this.getControl("editdescription");
		rap.setText(temp.getString(DESCRIPTION));

	}

	/**
	 * 重写监听事件，若当前选中批注或附件页签，则刷新该页签
	 */
	@Override
	protected void chkNote(NotifyEvent e) {
		// After the parent handles the note event, the annotation or attachment panel is refreshed
		// only when that tab is the current one.
		super.chkNote(e);
		Tab reporttab = (Tab) this.getControl(ANNOTATE_TAB);
		if (ANNOTATION.equals(reporttab.getCurrentTab())) {
			this.showNotePanel();
		}
		if ("attachment".equals(reporttab.getCurrentTab())) {
			this.showAttachmentPanel();
		}

	}

	/**
	 * 刷新当前单元格批注
	 */
	private void showNotePanel() {
		// Reopens bcm_notelist in the annotation container on each call, passing the serialized
		// note filter as a custom parameter.
		FormShowParameter para = new FormShowParameter();
		para.setFormId("bcm_notelist");
		para.getOpenStyle().setTargetKey(ANNOTATION);
		para.getOpenStyle().setShowType(ShowType.InContainer);
		para.setCustomParam("qfilter", getNoteFilter().recombine());
		getView().showForm(para);
	}

	private QFilter getNoteFilter() {
		// 获取选择单元格的维度组合
		DimensionCombination dc = pakageDimensionCombination();
		// With no multi-dimensional cell selected, the filter matches field "1" against "-1";
		// otherwise notes are matched by model and by the cell's dimension combination string.
		if (dc == null) {
			return new QFilter("1", "like", "-1");
		}
		QFilter filter = new QFilter(MODEL, "like", this.getModelId());
		QFilter dimStrFilter = new QFilter(DIMENSION_STR, "like", dc.getDimensionCombineStr());
		QFilter qFilter = filter.and(dimStrFilter);
		return qFilter;
	}

	/**
	 * 
	 * 重写父类附件插件的监听事件 已提交和已编制完成的报表不可上传附件
	 */
	@Override
	public void upload(UploadEvent evt) {
		// The checks run in order: committed, completed, then read-only or query templates outside
		// EPM. Each cancels the upload, shows its tip and returns.
		if (ReportStatusEnum.COMMIT.status().equals(this.getCurrentReportStatus())) {
			evt.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("报表已上报，不可修改数据。",
					"CHKMultiTabReportProcessPlugin_011", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		if (ReportStatusEnum.COMPLETE.status().equals(this.getCurrentReportStatus())) {
			evt.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("报表已编制完成。数据不可修改。",
					"CHKMultiTabReportProcessPlugin_013", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		// 只读或查询用途的模板不能设置附件
		if ((this.isOnlyReadTemplate() || this.isUsageQueryTemplate()) && !isEPM()) {
			evt.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("当前报表为只读或查询用途的报表，不可修改当前报表任何单元格的内容。",
					"AbstractMultiReportPlugin_47", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// 只有选中cell后，才能增加附件
		String type = (String) this.getModel().getValue("attachmenttype");
		DimensionCombination dimCombination = pakageDimensionCombination();
		// Cell type without a multi-dimensional cell cancels the upload but does not return, so
		// the duplicate-name check below still runs and may add a second tip.
		if (dimCombination == null && "1".equals(type)) {
			this.getView().showTipNotification(ResManager.loadKDString("仅支持多维单元格关联附件。", "CHKMultiTabReportProcessPlugin_0",
					"fi-bcm-formplugin", new Object[0]));
			evt.setCancel(true);
		}

		// Names are checked across note infos of this model whose dimension string is any
		// multi-dimensional cell of the current sheet, or the report-level note info for this
		// record filter and template. Example: "a.xlsx" attached to one cell blocks uploading
		// "a.xlsx" to another cell.
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add(MODEL, "=", getModelId());
		QFilter type1Filter = new QFilter(DIMENSION_STR, "in", getReportCellsCombineStr());
		QFilter type2Filter = AttachmentUtil.getAttachmentReportFilter(getRecordFilter(), getTemplateId(), false);
		type1Filter.or(type2Filter);
		qfBuilder.add(type1Filter);
		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_chknoteinfo", "id", qfBuilder.toArray());
		Set<Long> ids = (Set<Long>) doc.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
		DynamicObjectCollection attachments = QueryServiceHelper.query("bcm_chkattachment", "name",
				new QFilter[] { new QFilter("noteinfo", "in", ids) });
		Set<String> names = (Set<String>) attachments.stream().map(a -> a.getString("name")).collect(Collectors.toSet());

		// Each duplicate file shows a tip; one duplicate is enough to cancel the whole upload.
		for (Object url : evt.getUrls()) {
			LinkedHashMap<String, Object> urlMap = (LinkedHashMap) url;
			String tempName = urlMap.get("name").toString();
			if (names.contains(tempName)) {
				this.getView().showTipNotification(ResManager.loadKDString("文件名称重复。", "CHKMultiTabReportProcessPlugin_012", "fi-bcm-formplugin", new Object[0]));
				evt.setCancel(true);
			}
		}
	}

	/**
	 * 重写监听事件
	 */
	public void afterUpload(UploadEvent evt) {
		// The descriptors are serialized into the page cache because saveAttachment reads them
		// from there, not from the field; a serialization error is rethrown as a system error.
		this.urls = new ArrayList<>(10);
		for (Object o : evt.getUrls()) {
			this.urls.add((Map<String, Object>) o);
		}
		try {
			this.getPageCache().put("urls", JSONUtils.toString(urls));
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.systemError, new Object[0]);
		}
		boolean isSuecess = this.saveAttachment();

		if (isSuecess) {
			String type = (String) this.getModel().getValue("attachmenttype");
			// For type "1", the selected cell gets a corner-mark user object, and the spread model
			// is cached so the mark survives. The client then draws mark "A" on that single cell.
			if ("1".equals(type)) {
				List<Map<String, Object>> rangedetails = new ArrayList<>(16);
				Map<String, Object> rangedetail = new HashMap<>(16);
				rangedetail.put("r", this.getSpreadSelector().getStartRow());
				rangedetail.put("c", this.getSpreadSelector().getStartCol());
				rangedetail.put("rc", 1);
				rangedetail.put("cc", 1);
				rangedetails.add(rangedetail);
				this.getEffectiveSheet()
						.getCell(this.getSpreadSelector().getStartRow(), this.getSpreadSelector().getStartCol())
						.setUserObject("setCornerMark", true);
				cacheSpreadModel();
				CellControlerByAttachment.setAttachmentMark(this.getClientViewProxy(), rangedetails, "A", true);
			}
		} else {
			evt.setCancel(true);
		}

	}

	/**
	 * 重写父类删除附件事件
	 */
	public void afterRemove(UploadEvent evt) {
		// The attachment rows are deleted by uid first, before the type check below.
		Set<String> uids = new HashSet<>(16);
		for (Object o : evt.getUrls()) {
			uids.add((String) ((Map) o).get("uid"));
		}
		QFilter filter = new QFilter("uid", "in", uids);
		DeleteServiceHelper.delete("bcm_chkattachment", new QFilter[] { filter });

		String type = (String) this.getModel().getValue("attachmenttype");
		DimensionCombination dimCombination = pakageDimensionCombination();

		boolean isReport = AttachmentTypeEnum.REPORT.getNumber().equals(type);

		// Cell type without a multi-dimensional cell shows a tip and stops before the platform
		// attachments are touched.
		if (!isReport && dimCombination == null) {
			this.getView().showTipNotification(ResManager.loadKDString("仅支持多维单元格关联附件。", "CHKMultiTabReportProcessPlugin_0",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}

		// The note info is resolved for the record filter, template and either the cell or report
		// level, and each removed uid is detached from it.
		DynamicObject noteInfo = AttachmentUtil.getCHKNoteInfo(this.getModelId(), this.getTemplateId(),
				this.getRecordFilter(), dimCombination, isReport);

		for (String uid : uids) {
			AttachmentServiceHelper.remove("bcm_chknoteinfo", noteInfo.getLong("id"), uid);
		}

		DynamicObject[] dys = this.getAttachmentDys();
		// When no attachment remains for the selected cell under type "1", the client mark and the
		// cell's corner-mark user object are removed and the spread model is cached again.
		if ((dys == null || dys.length == 0) && "1".equals(type)) {
			List<Map<String, Object>> rangedetails = new ArrayList<>(16);
			Map<String, Object> rangedetail = new HashMap<>(16);
			rangedetail.put("r", this.getSpreadSelector().getStartRow());
			rangedetail.put("c", this.getSpreadSelector().getStartCol());
			rangedetail.put("rc", 1);
			rangedetail.put("cc", 1);
			rangedetails.add(rangedetail);
			CellControlerByAttachment.setAttachmentMark(this.getClientViewProxy(), rangedetails, "", false);
			this.getEffectiveSheet()
					.getCell(this.getSpreadSelector().getStartRow(), this.getSpreadSelector().getStartCol())
					.removeUserObject("setCornerMark");
			cacheSpreadModel();
		}
	}

	protected void showAttachmentPanel() {
		// For type "1", the panel is emptied first, so a selection without a multi-dimensional
		// cell, which returns null below, leaves an empty list.
		AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
		// 对于多维单元格，刷新面板，将当前单元格的附件列表删除
		String type = (String) this.getModel().getValue("attachmenttype");
		if ("1".equals(type)) {
			attachmentPanel.bindData(new ArrayList<>(16));
		}

		DynamicObject[] dys = this.getAttachmentDys();
		if (dys == null) {
			return;
		}
		// Several attachment rows can share one note info; the set gives one platform lookup per
		// note info, and all results are merged into one list.
		Set<Long> notefoIds = new HashSet<>(16);
		for (DynamicObject dy : dys) {
			notefoIds.add(dy.getLong("noteinfo.id"));
		}

		List<Map<String, Object>> attachs = new ArrayList<>(16);
		for (Long notefoId : notefoIds) {
			attachs.addAll(AttachmentServiceHelper.getAttachments("bcm_chknoteinfo", notefoId,
					ATTACHMENT_PANELAP));
		}
		attachmentPanel.bindData(attachs);
	}

	/**
	 * 获取当前维度跟时间视图成员下的附件
	 */
	private DynamicObject[] getAttachmentDys() {

		// Returns null only for cell type with no multi-dimensional cell selected. Cell type
		// filters by the note info dimension string; every other type uses the report-level filter
		// for the record filter and template.
		String type = (String) this.getModel().getValue("attachmenttype");
		DimensionCombination dc = pakageDimensionCombination();
		boolean isCellAtt = AttachmentTypeEnum.CELL.getNumber().equals(type);
		if (isCellAtt && dc == null) {
			return null;
		}
		QFilter filter = new QFilter("noteinfo.model", "=", this.getModelId());
		QFilter dimStrFilter = new QFilter("noteinfo.dimensionstr", "=", dc != null ? dc.getDimensionCombineStr() : "");
		QFilter reportFilter = AttachmentUtil.getAttachmentReportFilter(this.getRecordFilter(), getTemplateId(), true);
		QFilter[] filters = new QFilter[] { filter, isCellAtt ? dimStrFilter : reportFilter };
		DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_chkattachment",
				getSelectedProperties(), filters);

		return dys;
	}

	/**
	 * 重写监听事件
	 */
	public void mark(AttachmentMarkEvent evt) {
		// Looks up the platform attachment whose number equals the event uid and saves the event's
		// description on it; if no row is found, the cell-only tip is shown and nothing is saved.
		QFilter filter = new QFilter("FNUMBER", "=", evt.getUid());
		DynamicObject dy = BusinessDataServiceHelper.loadSingle("bos_attachment", "FATTACHMENTDES,fdescription",
				new QFilter[] { filter });
		if (dy == null) {
			this.getView().showTipNotification(ResManager.loadKDString("仅支持多维单元格关联附件。", "CHKMultiTabReportProcessPlugin_0",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}
		dy.set("fdescription", evt.getDescription());
		SaveServiceHelper.save(new DynamicObject[] { dy });
	}

	/**
	 * Returns false without saving when a non-report type has no multi-dimensional cell, or when
	 * no descriptors are cached. A JSON parse failure is only logged, and the field then keeps the
	 * descriptors set by afterUpload.
	 */
	private boolean saveAttachment() {
		// 判断type，type为“多维单元格则必须选择多维单元格
		String type = (String) this.getModel().getValue("attachmenttype");
		DimensionCombination dimCombination = pakageDimensionCombination();

		boolean isReport = AttachmentTypeEnum.REPORT.getNumber().equals(type);
		if (dimCombination == null && !isReport) {
			this.getView().showTipNotification(ResManager.loadKDString("仅支持多维单元格关联附件。", "CHKMultiTabReportProcessPlugin_0",
					"fi-bcm-formplugin", new Object[0]));
			return false;
		}

		if (this.getPageCache().get("urls") == null) {
			return false;
		}

		try {
			this.urls = (List) JSONUtils.cast(this.getPageCache().get("urls"), List.class);
		} catch (IOException e) {
			log.error("io error", e);
		}

		AttachmentUtil.saveAttachmentDataForReport(this.urls,
				AttachmentUtil.getCHKNoteInfo(this.getModelId(), this.getTemplateId(), this.getRecordFilter(), dimCombination, isReport));

		return true;
	}

	private String getSelectedProperties() {
		// Fields loaded for attachment rows; showAttachmentPanel reads noteinfo.id, so noteinfo
		// must stay in this list.
		return "url,name,size,uid,type,description,modifier,modifydate,noteinfo";
	}

	/**
	 * 获取维度筛选条件
	 */
	protected Map<String, Long> getRecordFilter() {
		// Values are replaced in place while iterating, which changes no keys: the entity entry
		// becomes its base member id, and every other entry becomes the Long returned by
		// getFilterVal.
		Map<String, Long> filterMap = this.commonFilterMap();
		filterMap.entrySet().forEach(e -> {
			if ("bcm_entitymembertree".equals(e.getKey())) {
				filterMap.put(e.getKey(),
						this.getEntityBaseMemberId(this.getFilterVal(e.getKey(), filterMap)));
			} else {
				filterMap.put(e.getKey(), (Long) this.getFilterVal(e.getKey(), filterMap));
			}
		});
		return filterMap;
	}

	@Override
	protected void beforeDelReport(DynamicObject report) {
		// Before the report is deleted, the check status is reset for the real org number mapped
		// to this template alone, under the model, year, period and scenario ids, and the
		// currency, year and period numbers.
		super.beforeDelReport(report);
		// 删除报表前重置勾稽校验状态
		Map<DimTypesEnum, Object> nummap = this.getCurrentReportCommonParam("number");
		Map<DimTypesEnum, Object> idmap = this.getCurrentReportCommonParam("id");
		ICalContext ctx = new CalContext(this.getModelNumber(), this.getModelId(), (Long) idmap.get(DimTypesEnum.YEAR),
				(Long) idmap.get(DimTypesEnum.PERIOD), (Long) idmap.get(DimTypesEnum.SCENARIO));
		Map<String, List<String>> org2TempNums = new HashMap<>();
		org2TempNums.put(getRealOrgInfo().p2, Collections.singletonList(getTemplateModel().getNumber()));
		ctx.setProperty("org2TempNums", org2TempNums);
		ctx.setProperty("currency", nummap.get(DimTypesEnum.CURRENCY));
		ctx.setProperty("year", nummap.get(DimTypesEnum.YEAR));
		ctx.setProperty("period", nummap.get(DimTypesEnum.PERIOD));
		ChkCheckStatusHelper.resetCheckStatus(ctx);
	}

	public DimensionCombination pakageDimensionCombination() {
		// A KDBizException from the selector lookup means no usable selection, and null is
		// returned; a cell outside the multi-dimensional data area also returns null.
		try {
			getSpreadSelector();
		}
		catch (KDBizException e) {
			return null;
		}
		Cell cell = this.getEffectiveSheet().getCell(this.getSpreadSelector().getStartRow(),
				this.getSpreadSelector().getStartCol());
		if (!cell.isMdDataDomain()) {
			return null;
		}
		DimensionCombination dimCombination = new DimensionCombination(this.getModelId());
		// Member numbers are taken from the cell together with the page members and the common
		// parameters, then the org entry is normalized before being copied into the combination.
		Map<String, String> dimMemberMap = SpreadMemberUtil.getCellDimMemberMap(this.getSpreadModel(), this.getCurrentReportCommonParam("number", true), cell, getModelId(), false);
		SpreadMemberUtil.dealCellOrgDimMemMap(dimMemberMap);
		dimCombination.putAll(dimMemberMap);
		return dimCombination;
	}

	public List<String> getReportCellsCombineStr() {
		List<String> dimsStr = new ArrayList<>(16);
		SpreadManager sm = getSpreadModel();
		Map<DimTypesEnum, Object> commonParam = getCurrentReportCommonParam("number", true);
		long modelId = this.getModelId();

		Map<String, String> pageMemberMap = new HashMap<>(16);
		// Page members and the org number are filled once and reused for every cell. Only
		// multi-dimensional data cells add a combination string, so the list is empty when the
		// sheet has none.
		String orgNum = SpreadMemberUtil.fillPageDimMembers(modelId, sm, pageMemberMap);
		this.getEffectiveSheet().iteratorCells(cell -> {
			if (cell.isMdDataDomain()) {
				DimensionCombination dimCombination = new DimensionCombination(modelId);
				Map<String, String> dimMemberMap = SpreadMemberUtil.getCellDimMemberMap(pageMemberMap, orgNum, commonParam, cell, modelId, false);
				SpreadMemberUtil.dealCellOrgDimMemMap(dimMemberMap);
				dimCombination.putAll(dimMemberMap);
				dimsStr.add(dimCombination.getDimensionCombineStr());
			}
		});
		return dimsStr;
	}

}
