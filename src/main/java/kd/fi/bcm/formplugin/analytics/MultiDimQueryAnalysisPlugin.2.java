package kd.fi.bcm.formplugin.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsCheckService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSolutionService;
import kd.fi.bcm.formplugin.analytics.service.MultiDimQAStyleService;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public class MultiDimQueryAnalysisPlugin extends AbstractTemplateBasePlugin implements DynamicPage, MainPage {

	protected boolean isModified;

	protected boolean isDoubleClick;

	private void addContextMenuItem(){
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), "report");
		invoker.setBatch(true);
		if(ConfigServiceHelper.isHwApp()){
			// The calculate and smart-merge items are offered only in this app mode and only to
			// users who hold the matching permission on the merge control.
			if(checkOperationPermission("bcm_mergecontrol","4730fc9f000025ae")) {
				invoker.addContextMenuItem("execcalculate", ResManager.loadKDString("报表计算", "MultiDimQueryAnalysisPlugin_27", "fi-bcm-formplugin"), new String[]{"viewport"});
			}
			if(checkOperationPermission("bcm_mergecontrol","13X5UC=DY6XF")) {
				invoker.addContextMenuItem("onekeymerge", ResManager.loadKDString("智能合并", "MultiDimQueryAnalysisPlugin_28", "fi-bcm-formplugin"), new String[]{"viewport"});
			}
		}
		List<Map<String, Object>> lindAndFromMenuItems = new ArrayList<>(16);
		SpreadEasyInvoker.addContextSubMenuItem("openDataTrace",
				ResManager.loadKDString("联查", "MultiDimQueryAnalysisPlugin_29", "fi-bcm-formplugin"), new String[]{"viewport"}, lindAndFromMenuItems);
		if(ConfigServiceHelper.getBoolParam(getModelId(),ConfigEnum.CM054.getNumber())) {
			SpreadEasyInvoker.addContextSubMenuItem("newLinkData",
					ResManager.loadKDString("底稿式追溯", "AbstractMultiReportPlugin_229", "fi-bcm-formplugin"), new String[]{"viewport"}, lindAndFromMenuItems);
		}
		SpreadEasyInvoker.addContextSubMenuItem("linkDataSource",
				ResManager.loadKDString("联查明细来源", "AbstractMultiReportPlugin_227", "fi-bcm-formplugin"), new String[]{"viewport"}, lindAndFromMenuItems);
		// The trace parent menu is added only when it has at least one sub-item.
		if (lindAndFromMenuItems.size() > 0) {
			invoker.addContextMenuItemAndSubMenu("linkAndForm", ResManager.loadKDString("联查追溯", "AbstractMultiReportPlugin_228", "fi-bcm-formplugin"), new String[]{"viewport"}, lindAndFromMenuItems);
		}
		invoker.addContextMenuItem("unfoldAllDescendants", ResManager.loadKDString("展开所有下级", "MultiDimQueryAnalysisPlugin_31", "fi-bcm-formplugin"), new String[]{"viewport"});
		invoker.addContextMenuItem("fetchCellInfo", ResManager.loadKDString("维度及字段信息", "MultiDimQueryAnalysisPlugin_32", "fi-bcm-formplugin"), new String[]{"viewport"});
		invoker.startToInvoke();
	}
	/**
	 * 处理来自其他页面的消息
	 **/
	@Override
	public void dealMsg(CommandParam com) {
		if("queryData".equals(com.getOperation())) {
			// The "queryData" cache entry marks a query in progress while page dimension values
			// are being set, and is removed before the data is loaded.
			getPageCache().put("queryData","queryData");
			List<Object> param = com.getParam();
			if (param != null && !param.isEmpty()){
				// The first parameter is expected to map a dimension id to a member value; page
				// dimensions that have no entry in the map keep their current member.
				Map<Long, Object> pageDimValueMap = (Map<Long, Object>) param.get(0);
				List<Element> pageDimElementList = getPage(getView()).findAreaBySign("pagedimpanel").getElementListList();
				for (Element e : pageDimElementList) {
					Long dimId = (Long) e.getUserObject("id");
					Object memberValue = pageDimValueMap.get(dimId);
					if(memberValue!=null){
						setValue(e.getSign(), memberValue);
					}
				}
			}
			getPageCache().remove("queryData");
			// When members without data are filtered, the spread model is cleared and everything
			// is rebuilt; otherwise only the data is refreshed.
			if(isOpenFliterNoDataMmeber()){
				clearSpreadModel();
				buildAllData();
			}else{
				refreshData(false,true);
			}
		}else if("dimdesigner".equals(com.getOperation())){// 维度设计器
			String solutionSerial = (String) com.getParam().get(0);
			if (StringUtils.isNotEmpty(solutionSerial)) {
				getPageCache().put("queryData","queryData");
				// 旧方案
				DynamicObject oldSolution = AnalyticsSolutionService.getAnalyticsSolutionService()
						.getAnalyticsSolutionDynamicObject(getView(), getPageCache());
				// 检查是否改变了维度
				boolean isChange = AnalyticsCheckService.getCheckService().checkSolutionIsChange(solutionSerial,
						oldSolution);
				// The string "true" means the row and column members went over the maximum total,
				// which forces a full rebuild even if the dimensions did not change.
				String checkTableCount = getPageCache().get("checkTableHeadCount"); //行列成员超总数据最大限制标志
				AnalyticsDimMemService.clearRowColMemberThreadCache();//清除成员列表缓存
				// A light refresh is used only when the dimensions are unchanged, the member limit
				// was not hit and members without data are not filtered; any one of these forces
				// the model to be rebuilt.
				if (!isChange&&!"true".equals(checkTableCount)&&!isOpenFliterNoDataMmeber()) {// 没有改变维度,无需重新加载模型
					// 根据序列化数据重新创建新方案
					DynamicObject newSolution = (DynamicObject) deSerializedBytes(solutionSerial);
					DynamicObjectCollection pageDimList = newSolution.getDynamicObjectCollection("pagedim");
					Map<Long, Long> pageDimMember = new HashMap<>(16);// 记录页面维度上的成员dim = member
					for (DynamicObject dy : pageDimList) {
						pageDimMember.put(dy.getLong("dimid.id"), dy.getLong("menberid"));
					}
					List<Element> pageDimElementList = getPage(getView()).findAreaBySign("pagedimpanel").getElementListList();
					for (Element e : pageDimElementList) {
						Long dimId = (Long) e.getUserObject("id");
						Object memberValue = pageDimMember.get(dimId);
						if(memberValue!=null){
							// Values are set with the extra false argument, so each page dimension
							// change does not set off its own refresh before the single refresh at
							// the end.
							setValue(e.getSign(), memberValue, false);
						}
					}
					setPage(getView(), getPage(getView()));
					// 默认隐藏
					invokeHideRC(true, true);
					AnalyticsSolutionService.getAnalyticsSolutionService()
							.cacheAnalyticsSolutionSerial(getPageCache(), solutionSerial);
					refreshData(true,true);
				} else {// 发生改变维度,需重新加载模型
					invokeHideRC(true, true);
					AnalyticsSolutionService.getAnalyticsSolutionService()
							.cacheAnalyticsSolutionSerial(getPageCache(), solutionSerial);
					clearSpreadModel();
					buildAllData();
				}
				cacheSpreadModel();
				getPageCache().remove("queryData");
			}

		}else if("setModified".equals(com.getOperation())) {
			List<Object> param = com.getParam();
			cacheTrueOrFalseFlag("is_modify",(Boolean) param.get(0));
		} else if ("savedataAndRefresh".equals(com.getOperation())) {
			saveDataEvent();
			AnalyticsDimMemService.clearRowColMemberThreadCache();//清除成员列表缓存
			CommandParam commandParam = new CommandParam("bcm_analyticssolutiondata", "bcm_analyticsdimdesign", "refresh");
			sendMsg(getView(), commandParam);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		final String callBackId = messageBoxClosedEvent.getCallBackId();
		switch (callBackId) {
			case "confirm_save":
				if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			        boolean canSaveData = ConfigServiceHelper.getBoolParam(getModelId(), "CM008");  // 是否允许保存数据
			        if (!canSaveData) {
			        	getView().showTipNotification(ResManager.loadKDString("当前用户没有权限，无法修改数据","MultiDimQueryAnalysisPlugin_17", "fi-bcm-formplugin"));
				        return;
			        }
					saveDataEvent();
				}

				break;
			case "refresh_cf":
				if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
					// The save permission is checked before saving when the user answers yes to
					// the refresh prompt.
					checkPerm("btn_savedata");
					saveDataEvent();
				} else {
					refreshData(true, true);
				}
				// The modified flag is cleared whichever way the user answers, and other pages are
				// told about it through setModified.
				setModified(false);
				break;
			case "btn_close_cf":
				// The flag is cleared before saving or closing so the close itself does not ask
				// about unsaved changes again.
				setModified(false);
				if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
					checkPerm("btn_savedata");
					saveDataEvent();
				} else {
					getView().close();
				}
				break;
			default:
				break;
		}
	}
	private void saveDataEvent() {
		for (Element e : getPage(getView()).findAreaBySign("pagedimpanel").getElementListList()) {
			if (PresetConstant.ENTITY_DIM.equalsIgnoreCase(e.getSign())) {
				DynamicObject col = (DynamicObject) getValue(e.getSign());
				// Data cannot be saved while the entity page dimension is on its root member, the
				// one whose number equals the dimension sign.
				if (PresetConstant.ENTITY_DIM.equalsIgnoreCase(col.getString("number"))) {
					getView().showTipNotification(ResManager.loadKDString("组织根节点不能修改数据。","MultiDimQueryAnalysisPlugin_18", "fi-bcm-formplugin"));
					return;
				}
			}
		}
		boolean isRefresh = saveData();
		// Whether to reload depends on the result returned by saveData.
		refreshData(false, isRefresh);
		cacheSpreadModel();
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();

		// Closing never goes through the model check; for every other button a failed model check
		// ends handling here.
		if ("btn_close".equals(key)||checkModel(false)){
			return;
		}

		// The analysis helper goes through the parent handler; all other buttons must pass the
		// item permission check for this model and application first.
		if ("btn_analysishelper".equals(key)) {
			super.itemClick(evt);
		}else{
			QueryAnalysisPermHelper.checkItemPerm(getModelId(), key,getBizAppId());
		}

		if(beforeCheckEmptySheet(key)){
			return;
		}

		switch (key) {
		case "btn_save":{
			// While the row and column members exceed the maximum total, the solution is not
			// saved.
			if("true".equals(getPageCache().get("checkTableHeadCount"))){
				getView().showTipNotification(ResManager.loadKDString("请减少成员，再保存方案。","MultiDimQueryAnalysisPlugin_1", "fi-bcm-formplugin"));
			}else{
				saveSolution();
				cacheSpreadModel();
			}
			break;
		}
		case "btn_dimcfg": // 维度设置
			showDimDesigner();
			hidePageDim();
			break;
		case "btn_list": // 方案列表
			openSolutionList();
			break;
		case "btn_export": {
			// 导出
			if (ConfigServiceHelper.getBoolParam(getModelId(),"CM065")) {
				// With CM065 on, the full header block, from row 0 to the last row header and
				// column 0 to the last column header, is filled before export so the exported file
				// carries header text.
				RangeWindow rangeWindow = new RangeWindow(0, getEffectiveSheet().getMaxRowHeaderSize() - 1, 0, getEffectiveSheet().getMaxColHeaderSize() - 1);
				MultiDimQAStyleService.setRowColHeaderValue(getEffectiveSheet(), rangeWindow, getModel().getValue("showtype").toString(), getClientViewProxy(), "report");
				buildSpreadData(rangeWindow, getEffectiveSheet(), true);
			}
			Map<String, Object> map2 = new HashMap<>(16);
			map2.put(SpreadProperties.ExportExcelFileMethod.FILENAME.k(), ResManager.loadKDString("即席分析", "MultiDimQueryAnalysisPlugin_2", "fi-bcm-formplugin"));
			SpreadClientInvoker.invokeExportExcelFileMethod(getClientViewProxy(), "report", map2);
			this.writeMultiLangLog(new OpNameMultiLangEnumBridge("导出", "MultiDimQueryAnalysisPlugin_3", "fi-bcm-formplugin", "export" ),
					new OPDescMultiLangEnumBridge("导出成功", "MultiDimQueryAnalysisPlugin_4", "fi-bcm-formplugin", null));
			break;
		}
		case "btn_packup":{ // 折叠

			// Collapsing first checks the sheet with the key used by expand-to-x levels, so an
			// empty sheet stops here and returns before any rebuild.
			if(beforeCheckEmptySheet("btn_unfoldtox")){
				return;
			}
			// 是否存在隐藏状态
			boolean isExitHide = getPageCache().get("ishide") != null;
			refreshAndRebuildData();
			//保留上次隐藏的成员和行列
			if (isExitHide) {
				getPageCache().put("ishide", "true");
				invokeHideRC(true, false);
			}
			break;
		}
		case "btn_unfolddescendant":// 展开所有子级
			unfoldAllDescendants();
			invokeHideRC(false, false);
			break;
		case "btn_unfoldto1":// 展开至下1级
			unfoldDescendants(1);
			break;
		case "btn_unfoldto2":// 展开至下2级
			unfoldDescendants(2);
			break;
		case "btn_unfoldto3":// 展开至下3级
			unfoldDescendants(3);
			break;
		case "btn_unfoldtox":// 展开至下x级
			unfoldToX();
			break;
		case "btn_linkdata": // 联查数据
			openDataTrace();
			break;
		case "btn_name": // 名称
		case "btn_number": // 编码
		case "btn_numname": { // 编码名称
			Sheet sheet = getEffectiveSheet();
			RangeWindow rangeWindow = getRangeWindow();
			MultiDimQAStyleService.setRowColHeaderValue(sheet, rangeWindow, key, getClientViewProxy(), "report");
			getModel().setValue("showtype", key);
			// Once a data unit other than the default is active, switching between name, number
			// and number-plus-name rewrites the header text, so the stored unit is applied again;
			// with no stored unit this falls back to "btn_unit0".
			if (((Integer) sheet.getUserObject("dataunit")) != 0) {//已切换数据单位时，切换显示方式后重新应用数据单位
				String dataUnit = getPageCache().get("dataunit") == null ? "btn_unit0" : getPageCache().get("dataunit");
				MultiDimQAStyleService.changeDataUnit(getView(), dataUnit, getEffectiveSheet(), false, new SpreadEasyInvoker(getClientViewProxy(), "report"));
			} else {
				getMDQueryAnalysisStyleHandle().statusControl();
			}
			cacheSpreadModel();
			break;
		}
		case "btn_hidenodata":// 隐藏无数据成员
			invokeHideRC(false, true);
			break;
		case "btn_restore": // 重置
			invokeHideRC(true, true);
			break;
		case "bar_info":
		case "btn_saveother":
		case "btn_add":
			openAddOrSaveOtherPage(key);
			cacheSpreadModel();
			break;
		case "btn_savedata":
			if(!checkPageDimAllSelect(true)){
				break;
			}
			if(!isModified()) {
				getView().showTipNotification(ResManager.loadKDString("没有改变任何值，不需要保存。", "MultiDimQueryAnalysisPlugin_5", "fi-bcm-formplugin"));
				break;
			}
			getView().showConfirm(ResManager.loadKDString("是否保存已修改的数据？", "MultiDimQueryAnalysisPlugin_6", "fi-bcm-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirm_save", this));
			break;
		case "btn_query": {
			showPageDim(true);
			break;
		}
		case "btn_refresh":
			showToolBtn(getModelId());
			if (isModified()) {
				getView().showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "MultiDimQueryAnalysisPlugin_7", "fi-bcm-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("refresh_cf", this));
			} else {
				refreshData(true, true);
			}
			break;
		case "btn_analysishelper": {
			openAnalysisHelperView(false);
			break;
		}
		case "btn_unit0": {
			MultiDimQAStyleService.changeDataUnit(getView(), key, getEffectiveSheet(), true, new SpreadEasyInvoker(getClientViewProxy(), "report"));
			cacheSpreadModel();
			getMDQueryAnalysisStyleHandle().statusControl();
			getPageCache().put("dataunit", key);
			this.writeMultiLangLog(new OpNameMultiLangEnumBridge("元表", "MultiDimQueryAnalysisPlugin_9", "fi-bcm-formplugin", "Amount in One" ),
					new OPDescMultiLangEnumBridge("切换元表成功", "MultiDimQueryAnalysisPlugin_10", "fi-bcm-formplugin", null));
			//右侧刷新
			openAnalysisHelperView(true);
			break;
		}
		case "btn_unit3":
		case "btn_unit4":
		case "btn_unit6":
		case "btn_unit8": {
			MultiDimQAStyleService.changeDataUnit(getView(), key, getEffectiveSheet(), true, new SpreadEasyInvoker(getClientViewProxy(), "report"));
			getMDQueryAnalysisStyleHandle().unitDataControl();
			cacheSpreadModel();
			getPageCache().put("dataunit", key);
			// The unit digit follows the eight-character prefix "btn_unit", so "btn_unit4" gives
			// 4, which selects both the log name and the unit text.
			OpNameMultiLangEnumBridge multiLangUnitName = MultiDimQAStyleService.getMultiLangUnitName(Integer.parseInt(key.substring(8)));
			if(null!=multiLangUnitName){
				this.writeMultiLangLog(multiLangUnitName,
						new OPDescMultiLangEnumBridge("切换%s元表成功", "MultiDimQueryAnalysisPlugin_12", "fi-bcm-formplugin",
								MultiDimQAStyleService.getUnitName(Integer.parseInt(key.substring(8)))));
			}
			//右侧刷新
			openAnalysisHelperView(true);
			break;
		}
		default:
			break;
		}
	}

	private boolean isModified() {
		boolean canSaveData = ConfigServiceHelper.getBoolParam(getModelId(), "CM008"); // 是否允许保存数据
		// Changes count as modified only when saving data is allowed by CM008, the cached flag is
		// set and the sheet actually holds changed cells.
		return canSaveData && isTrueFlagInCache("is_modify")
				&& MDQADataQueryHelper.hasChange(getEffectiveSheet());
	}

	private void setModified(boolean isModified) {
		cacheTrueOrFalseFlag("is_modify",isModified);
		// The new state is also sent to the dimension designer page so both pages agree on whether
		// there are unsaved changes.
		CommandParam commandParam = new CommandParam("bcm_analyticssolutiondata", "bcm_analyticsdimdesign", "setModified",isModified);
		sendMsg(getView(), commandParam);
	}


	/**
	 * 双击行列表头单元格时展开或折叠成员
	 *
	 * @param r 行号
	 * @param c 列号
	 */
	private void doubleClickRowColHeaderCell(int r, int c) {
		Sheet sheet = getEffectiveSheet();
		Pair<Map<String, Object>, Boolean> pair = MDQADataQueryHelper.getSingleDimMemPair(r, c, sheet);
		Map<String, Object> memberMap = pair.p1;
		Object showValue = memberMap.get("msv");
		// An empty member map or a null shown value means the clicked cell is not a dimension
		// member, so nothing is expanded.
		if (memberMap.isEmpty()||showValue == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。", "MultiDimQueryAnalysisPlugin_38", "fi-bcm-formplugin"));
			return;
		}
		if (MDQADataQueryHelper.getValue(memberMap, "isleaf", true)) {
			return;// 叶子节点不管
		}
        showLoading();
		try {
            // Hidden rows and columns are restored before the expand or pack-up so header
            // positions line up with the sheet model; they are hidden again once the data is
            // reloaded.
            invokeHideRC(true, false);
            Integer isMerge = MDQADataQueryHelper.getValue(memberMap, "isMerge", 0);
            Integer mergeCount = MDQADataQueryHelper.getValue(memberMap, "mergeCount", 0);
            // The flag is set for the whole expand or pack-up and reset in the finally block, so
            // it is cleared even when the work throws; the loading mask is removed on the same
            // path.
            isDoubleClick = true;
            if (pair.p2) {// 表头行
                // A header cell whose shown value starts with "+  " is collapsed, so the
                // double-click expands it; any other non-leaf value is treated as expanded and
                // gets packed up.
                if (showValue.toString().startsWith("+  ")) {//+号
                    //-8888 表示不使用局部懒加载，走全量加载
                    expandRowOrColDimMems(sheet, r, c, true, true, -8888, memberMap,true);
                } else {
                    int openCount = MultiDimQAStyleService.packUpRowOrCol(new SpreadEasyInvoker(getClientViewProxy(), "report"), memberMap, r, c, sheet, true);
                    // The count returned by the pack-up is written back to the parent entries of
                    // the row header so their open-row totals stay in step with what the sheet now
                    // shows.
                    MDQADataQueryHelper.updateParenOpenRowCount(sheet.getRowHeader(), memberMap, openCount, false, r);
                }
            } else {// 表头列
                if(isMerge != null && isMerge.equals(1)) {
                    // For a merged column header the column index is moved past the merged span by
                    // mergeCount, so the expand or pack-up acts on the column after the merge
                    // rather than its first cell.
                    c = c + mergeCount;
                }

                if (showValue.toString().startsWith("+  ")) {//+号
                    //-8888 表示不使用局部懒加载，走全量加载
                    expandRowOrColDimMems(sheet, r, c, true, true, -8888, memberMap,false);
                } else {
                    int openCount = MultiDimQAStyleService.packUpRowOrCol(new SpreadEasyInvoker(getClientViewProxy(), "report"), memberMap, r, c, sheet, false);
                    MDQADataQueryHelper.updateParenOpenRowCount(sheet.getColHeader(), memberMap, openCount, false, c);
                }
            }
            SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), "report");
            invoker.setBatch(true);
            MultiDimQAStyleService.setSpreadBorder(invoker, sheet);
            MultiDimQAStyleService.setTableHeadStyle(invoker, sheet, false);
            MultiDimQAStyleService.setDataCellLockStatus(invoker, sheet, getModelId());
            invoker.startToInvoke();
            this.loadSpreadData(sheet, true);
            invokeHideRC(false, false);
        }finally {
            hideLoading();
            isDoubleClick = false;
        }
	}
}
