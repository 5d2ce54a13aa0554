package kd.fi.bcm.formplugin.analytics;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.olap.verify.VerifyResult;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsCheckService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSolutionService;
import kd.fi.bcm.formplugin.analytics.service.MultiDimQAStyleService;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.HeadObject;

/**
 * <p>
 * 多维分析插件
 */
public class MultiDimQueryAnalysisPlugin extends AbstractTemplateBasePlugin implements DynamicPage, MainPage {

	private String resolveDimMembers(boolean isOpenAnalysisHelper,
			Map<String, Map<String, String>> selectedCellsInfoMap, int r, int c, Map<String, String> pageDimMap) {
		String errorMsg = "";
		Map<String, Object> cellInfo = getCellInfo(r, c, pageDimMap);
        // A null cell info means the cell is outside the data area; an empty map means the
        // dimension members are incomplete. When the helper popup is open the message is shown and
        // null returned, otherwise the message text itself is returned.
        if (cellInfo == null) {
            if (isOpenAnalysisHelper) {
                getView().showTipNotification(ResManager.loadKDString("请选择数据区域的单元格。", "MultiDimQueryAnalysisPlugin_25", "fi-bcm-formplugin", new Object[0]));
            }
            return isOpenAnalysisHelper ? null : ResManager.loadKDString("请选择数据区域的单元格。", "MultiDimQueryAnalysisPlugin_25", "fi-bcm-formplugin", new Object[0]);
        }

        if(cellInfo.isEmpty()) {
            if (isOpenAnalysisHelper) {
                getView().showTipNotification(ResManager.loadKDString("维度成员组合不全，不能执行操作。", "MultiDimQueryAnalysisPlugin_51", "fi-bcm-formplugin", new Object[0]));
            }
            return isOpenAnalysisHelper ? null : ResManager.loadKDString("维度成员组合不全，不能执行操作。", "MultiDimQueryAnalysisPlugin_51", "fi-bcm-formplugin", new Object[0]);
        }

		// The empty string returned after this line means success, with the cell's dimension to
		// member map stored under its position key.
		selectedCellsInfoMap.put(ExcelUtils.xy2Pos(r, c), (LinkedHashMap<String, String>) cellInfo.get("dimNumber2MembNumber"));
		return errorMsg;
	}

	@Override
	public void spreadF7Click(int row, int col) {
		super.spreadF7Click(row, col);
		String dimNum = MDQADataQueryHelper.getDimNum(this.getEffectiveSheet(), row, col);
		if (StringUtils.isEmpty(dimNum)) {
			return;
		}
		
		long modelId = this.getModelId();
		QFilter filter = new QFilter("model", QCP.equals, modelId);
		filter.and("number", QCP.equals, dimNum);
		// No null check is made, so a dimension number without a row in this model fails when
		// reading the id below.
		DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel",
				new QFilter[] { filter });

		BasedataEditSingleMemberF7 f7 =
			SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(), this.getModel(), this.getModelId(), dimObj.getLong("id"), "cellf7callback", null, true);

		// These flags are passed to the member F7 and also request exchange rate members and
		// currency options.
		Map<String, Object> customParam = new HashMap<>(16);
		customParam.put("queryExchangeRate", "true");
        customParam.put("showCurrencyPC", "true");
		f7.setCustomData(customParam);
		f7.setCallBackClassName(this.getClass().getName());
		f7.setDisplayAllFyOrPeriodMemb(false);
		f7.click();
	}

	@Override
	public void spreadF7LookUpData(LookUpDataArgs args) {
		super.spreadF7LookUpData(args);
		String dimNum = MDQADataQueryHelper.getDimNum(this.getEffectiveSheet(), args.getR(), args.getC());
		if (StringUtils.isEmpty(dimNum)) {
            return;
        }
		QFilter qFilter = new QFilter("model",QCP.equals,this.getModelId());
		String entity = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
		SpreadUtils.spreadF7lookUpData(getClientViewProxy(), "report", entity, args ,qFilter);
	}

	public void setSpreadF7Item(F7ItemFillBackArgs arg) {
		Sheet sheet = this.getEffectiveSheet();
		String dimNum = MDQADataQueryHelper.getDimNum(sheet, arg.getR(), arg.getC());
		if (StringUtils.isEmpty(dimNum)) {
			return;
		}
		final long modelId = this.getModelId();
		int colDimSize = sheet.getColHeader().getDimNums().size();
		// Row indexes up to colDimSize fall in the column header band, so only a row strictly
		// greater than the column dimension count is treated as a row header cell.
		boolean isRow = arg.getR() > colDimSize;
		long memberId = arg.getId();
		showF7CellValue(modelId, arg.getR(), arg.getC(), sheet, colDimSize, memberId, dimNum, isRow);
		AnalyticsCheckService.getCheckService().checkCompleteDimMem(this.getPageCache(), sheet, isRow, arg.getR(), arg.getC());
	}

    private void showF7CellValue(long modelId, int r, int c, Sheet sheet, int colDimSize, Long memberId, String dimNum,
                                 boolean isRow) {
		int max = isRow ? sheet.getMaxRowHeaderSize() : sheet.getMaxColHeaderSize();
		int start = isRow ? r : c;
		Header rHeader = sheet.getRowHeader();
		Header cHeader = sheet.getColHeader();
		int rDimSzie = rHeader.getDimNums().size();
        int cur = isRow ? r : colDimSize;
        int cuc = isRow ? rDimSzie : c;
		IDNumberTreeNode treeNode = MemberReader.findMemberById(modelId, DimEntityNumEnum.getEntieyNumByNumber(dimNum), memberId);
		// A member id not found in the model leaves the cell untouched, so no value, lock or style
		// change is sent.
		if (treeNode != IDNumberTreeNode.NotFoundTreeNode) {
			Header header = isRow ?  rHeader : cHeader;
			// The second argument tells the header whether the position lies past the current
			// maximum header size.
			HeadObject headObject = header.get(start, start > max);
			Map<String, String> orgNameMap = new HashMap<>(16);
			if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
				List<IDNumberTreeNode>[] dimAndMember = new List[1];
				dimAndMember[0] = Collections.singletonList(treeNode);
				orgNameMap = getOrgNameMap(dimAndMember);
			}
			headObject.addMember(dimNum, MDQADataQueryHelper.getHeadMap(treeNode, orgNameMap));
            SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), "report");
			String showValue = headObject.getShowValue(this.getModel().getValue("showtype").toString(), dimNum);
            invoker.updataValue(r, c, showValue);
            sheet.getCell(r, c).setValue(showValue);
			boolean notCompleteDimMem = MDQADataQueryHelper.isNotCompleteDimMem(headObject, header.getDimNums());
			if (notCompleteDimMem) {
				//不完整行是一行一列，完整行是不完整行的行/列 - d(同一行/同一列)
                invoker.lockCell(cur, cuc, isRow ? 1 : rHeader.getObjects().size() - colDimSize,
						isRow ? cHeader.getObjects().size() - rDimSzie : 1);
			} else {
                invoker.unlockCell(cur, cuc, isRow ? 1 : rHeader.getObjects().size() - colDimSize,
						isRow ? cHeader.getObjects().size() - rDimSzie : 1);
			}
			MultiDimQAStyleService.lockTableHead(invoker, r, c, 1, 1);
			// Redrawing data is only worth doing once the header is complete and every page
			// dimension is chosen; otherwise only borders, header style and default colours are
			// reapplied to the edited strip, batched into one client call.
			if (notCompleteDimMem || !checkPageDimAllSelect(true)) {
				invoker.setBatch(true);
				MultiDimQAStyleService.setSpreadBorder(invoker, sheet);
				MultiDimQAStyleService.setTableHeadStyle(invoker, sheet, false);
				Map<String, Object> style = new HashMap<>(16);
				style.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), MultiDimQAStyleService.DEFAULT_BACKCOLOR);
				style.put(SpreadProperties.SetCellStyleMethod.FORECOLOR.k(), MultiDimQAStyleService.DEFAULT_FORECOLOR);
        		invoker.setStyle(isRow ? r : 0, isRow ? 0 : c, isRow ? 1 : sheet.getMaxRowHeaderSize(), isRow ? sheet.getMaxColHeaderSize() : 1, style);
				invoker.startToInvoke();
			} else {
				RangeWindow curLastWindow = this.getRangeWindow();
				buildSpreadData(curLastWindow, sheet, true);
			}
        }
	}

	private boolean saveData() {
		checkPerm("btn_savedata");
		// Besides the button permission, the model's CM008 parameter must be true or no data may
		// be changed.
		if (!ConfigServiceHelper.getBoolParam(this.getModelId(), "CM008")) {
			getView().showTipNotification(
					ResManager.loadKDString("当前用户没有权限，无法修改数据", "MultiDimQueryAnalysisPlugin_17", 
							"fi-bcm-formplugin", new Object[0]));
			return false;
		}
        if (!checkPageDimAllSelect(true)) {
            return false;
        }
        if (!AnalyticsCheckService.getCheckService().checkDimCompleteBeforeSaveData(getView(), getPageCache())) {
            return false;
        }
        // Save errors roll back the transaction: a business exception is shown to the user and
        // reported as a failed save, any other exception is rethrown after rollback.
        try (TXHandle tx = TX.required()) {
			try {
				VerifyResult verifyResult = MDQADataQueryHelper.saveDataForMDQAD(this.getEffectiveSheet(), this.getModelId(), this.getPageDimParam());
				if (verifyResult != null && !verifyResult.isEmpty()) {
					this.getView().showTipNotification(verifyResult.toString());
				}
			}catch (KDBizException e) {
				tx.markRollback();
				this.getView().showTipNotification(e.getMessage());
				return false;
			} catch (Exception e) {
				tx.markRollback();
				throw e;
			}
        }
		//更新缓存的数据
		cacheSpreadModel();
		this.getView().showSuccessNotification(
				ResManager.loadKDString("保存成功。", "MultiDimQueryAnalysisPlugin_19", "fi-bcm-formplugin", new Object[0]));
		writeMultiLangLog(
				new OpNameMultiLangEnumBridge("保存数据", "MultiDimQueryAnalysisPlugin_20", "fi-bcm-formplugin",
						"Save Data"),
				new OPDescMultiLangEnumBridge("保存数据成功", "MultiDimQueryAnalysisPlugin_21", "fi-bcm-formplugin", null));
		return true;
	}
	
	/**
	 * 作用：刷新数据
	 */
	private void refreshData(boolean isShowMsg, boolean isRefresh) {
		// 显示加载
		this.showLoading();
		// 加载数据
		try {
			// An empty sheet or permission filtering forces a full rebuild instead of reloading
			// values into the existing layout.
			if (isEmptySheet(false) || isFilterPerm()) { //空表或过滤权限时重建全部数据
				buildAllData();
			} else {
				// 检查是否选择了完整维度成员
				AnalyticsCheckService analyticsCheckService = AnalyticsCheckService.getCheckService();
				if (checkPageDimAllSelect(isShowMsg) && analyticsCheckService.checkRowColDimHasMember(this.getView(), getPageCache(), getModelId())) { // 检查页面维度选择是否完整
					Sheet sheet = this.getEffectiveSheet();
					MDQADataQueryHelper.cleanValueForDataRange(getClientViewProxy(), "report", sheet);
					loadSpreadData(sheet, !isRefresh);
                    if (isRefresh) {
						// 多维查询刷新数据，添加样式
						SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), "report");
						// A missing dataunit entry means the default unit btn_unit0, which takes
						// the status control path instead of the unit data path.
						this.getPageCache().remove("saveDataFlag");
						String key = this.getPageCache().get("dataunit") == null ? "btn_unit0"
								: this.getPageCache().get("dataunit");
                        MultiDimQAStyleService.changeDataUnit(this.getView(), key, sheet, false, invoker);
						if ("btn_unit0".equals(key)) {
							getMDQueryAnalysisStyleHandle().statusControl();
						} else {
							getMDQueryAnalysisStyleHandle().unitDataControl();
						}
					}
					//更新缓存数据
					cacheSpreadModel();
				}
			}
		} catch (Exception e) {
			log.error(e);
			this.getView().showErrorNotification(e.getMessage());
		} finally {
			// 隐藏加载
			this.hideLoading();
		}
	}
	
	private MDQueryAnalysisStyleHandle getMDQueryAnalysisStyleHandle() {
		return new MDQueryAnalysisStyleHandle(this.getView(), this.getSpreadKey(), this.getModelId(), this.getEffectiveSheet(), this.getPageDimParam());
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		//维度F7弹窗
		if ("cellf7callback".equals(actionId)) {
			int row = getF7SelectRow();
			int col = getF7SelectCol();
			removeF7SelectCache();
			Sheet sheet = getEffectiveSheet();
			int colDimSize = sheet.getColHeader().getDimNums().size();
			// The popup returns no data when closed without a choice, and then nothing changes.
			if (closedCallBackEvent.getReturnData() != null) {
				DynamicObject coll = (DynamicObject) closedCallBackEvent.getReturnData();
				if (coll == null) {
					return;
				} else {
					Tuple<HeadObject, String, Boolean> tuple = MDQADataQueryHelper.getHeadObjectTuple(row, col, sheet);
					// The tuple holds the header object, the dimension number and whether the cell
					// belongs to the row header; a position outside the headers gives no header
					// object and is skipped.
					if (tuple != null && tuple.p1 != null) {
						showF7CellValue(this.getModelId(), row, col, sheet, colDimSize, coll.getLong("id"), tuple.p2,
								tuple.p3);
						this.cacheSpreadModel();
						AnalyticsCheckService.getCheckService().checkCompleteDimMem(this.getPageCache(), sheet, tuple.p3, row, col);
					}
				}
			}
		} else if ("selectNewSolutionCallback".equals(actionId) || "save_other".equals(actionId)) {
			if (closedCallBackEvent.getReturnData() != null) {
				long newModelId = 0;
				// The page may have been reopened for another model; the toolbar and model cache
				// keys are switched only when a valid, different model id was passed.
				if(LongUtil.isvalidLong(this.getView().getFormShowParameter().getCustomParam("model"))) {
					newModelId = (long)this.getView().getFormShowParameter().getCustomParam("model");
				}
				long modelid = Long.parseLong(this.getPageCache().get("KEY_MODEL_ID"));
				if(newModelId!=0 && newModelId!=modelid) {
					this.getModel().setValue("model",newModelId);
					String newModelNumber = (String) this.getView().getFormShowParameter().getCustomParam("modelNumber");
					this.getPageCache().put("KEY_MODEL_ID", String.valueOf(newModelId));
					this.getPageCache().put("KEY_MODEL_NUMBER", newModelNumber);
					this.showToolBtn(newModelId);
				}
				Long solutionId = (Long) closedCallBackEvent.getReturnData();
				// The solution id and action are kept in the page cache because the switch
				// finishes in selectNewSolution, which the client calls back with the current
				// spread JSON.
				getPageCache().put("selectNewSolutionCallback", String.valueOf(solutionId));
				getPageCache().put("selectNewSolutionCallbackActionId", actionId);
				invokeselectNewSolutionEvent();
			}
		} else if ("save_other_info".equals(actionId)) {
			Long solutionId = (Long) closedCallBackEvent.getReturnData();
			changeAnalytisSolutionScheme(solutionId);
		}else if ("openPageDim".equals(actionId)) {
			getPageCache().remove("POV");//清理POV缓存
			showPageDim(false);
		}else if ("unfoldtox".equals(actionId)) {//逐级下钻
			if (closedCallBackEvent.getReturnData() != null) {
				int x = (int) closedCallBackEvent.getReturnData();
				getPageCache().put("unfoldtox", String.valueOf(x));
				invokeSaveEvent();
			}
		}
	}
	
	/**
	 * Asks the client for its spread JSON and has it call selectNewSolution, so the old sheet can
	 * be restored if the switch fails.
	 */
	private void invokeselectNewSolutionEvent() {
		Map<String, String> params = new HashMap<>(16);
		params.put("callback", "invokeAction");
		params.put("invokemethod", "selectNewSolution");
		SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
	}
	
	/**
	 * Same round trip as above, but the client calls back unfoldtox with the level stored in the
	 * page cache.
	 */
	private void invokeSaveEvent() {
		Map<String, String> params = new HashMap<>(16);
		params.put("callback", "invokeAction");
		params.put("invokemethod", "unfoldtox");
		SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
	}
	
	public void selectNewSolution(String json) {
		try {
			Long solutionId = LongUtil.toLong(getPageCache().get("selectNewSolutionCallback"));
			String actionId = this.getPageCache().get("selectNewSolutionCallbackActionId");
			// 切换到新的分析方案，清理缓存
			clearPageCache();
			getPageCache().remove("solution_serial");
			getPageCache().put("queryData", "queryData");
			SearchHelper.setObjectCache(this.getView(), "solutionId", solutionId);
			DynamicObject solution = BusinessDataServiceHelper.loadSingle(solutionId, "bcm_analyticssoluentry");
			// 更新分析方案信息
			AnalyticsSolutionService.getAnalyticsSolutionService().cacheAnalyticsSolutionSerial(getPageCache(), solution);
			// 查询切换后分析方案数据
			buildAllData();
			getPageCache().remove("designer");
			showDimDesigner();
			// The queryData flag marks the window in which the solution's data is built and the
			// designer is shown; it is removed once both are done.
			getPageCache().remove("queryData");
			cacheSpreadModel();
			if ("save_other".equals(actionId)) {
				this.getView().showSuccessNotification(
						ResManager.loadKDString("保存成功。", "MultiDimQueryAnalysisPlugin_19", "fi-bcm-formplugin", new Object[0]));
			}
		} catch (KDBizException e) {
			this.getView().showErrorNotification(e.getMessage());
			// On a business error the client sheet is reset to the JSON it sent, undoing any
			// partial redraw.
			SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report", json);
		}
	}

	public void unfoldtox(String json) {
		try {
			int x = Integer.parseInt(getPageCache().get("unfoldtox"));
			unfoldDescendants(x);
			invokeHideRC(false, false);
		}catch (KDBizException e) {
			// Restores the spread JSON from before the drill-down when it fails with a business
			// exception.
			this.getView().showErrorNotification(e.getMessage());
			SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report", json);
		}
	}
	
	private void changeAnalytisSolutionScheme(Long solutionId) {
		if (solutionId != null) {
			getPageCache().put("queryData", "queryData");
			SearchHelper.setObjectCache(this.getView(), "solutionId", solutionId);
			DynamicObject solution = BusinessDataServiceHelper.loadSingle(solutionId, "bcm_analyticssoluentry");
			// 更新分析方案信息
			AnalyticsSolutionService.getAnalyticsSolutionService().cacheAnalyticsSolutionSerial(getPageCache(), solution);
			try {
			// 查询切换后分析方案数据
			buildAllData();
			} catch (KDBizException e) {
				this.getView().showErrorNotification(e.getMessage());
			}
			getPageCache().remove("designer");
			showDimDesigner();
			getPageCache().remove("queryData");
		}
	}
	
	/**
	 * Memoizes per thread under "asdgv" + sign, so repeated reads of the same sign in one request
	 * call super.getValue only once; setValue evicts the entry so a later read in the same thread
	 * sees the new value.
	 */
	@Override
	public Object getValue(String sign) {
		return ThreadCache.get("asdgv" + sign, () -> {

			Object value = super.getValue(sign);
			if (value != null) {
				DynamicObject object = (DynamicObject) value;
				// For entity member tree objects the number is cut to the part after the first
				// underscore, e.g. "A_B" becomes "B" and "A_B_C" also becomes "B"; a number with
				// no underscore stays as is. The cached object itself is modified, so every later
				// reader in the thread sees the shortened number.
				if ("bcm_entitymembertree".equalsIgnoreCase(object.getDynamicObjectType().getName())) {
					String number = object.getString("number");
					String[] codes = number.split("_");
					if (codes.length > 1) {
						number = codes[1];
					}
					object.set("number", number);
				}
				return object;
			}

			return null;
		});
	}

	@Override
	public void setValue(String sign, Object value, boolean cachePage) {
		super.setValue(sign, value, cachePage);
		// Must run after super.setValue; evicting first would let a read in between cache the old
		// value again.
		ThreadCache.remove("asdgv" + sign);
	}
}
