/*
 * Wraps calls on a client-side spreadsheet control in static helpers, so callers never assemble
 * the method name and argument array themselves. Every public helper ends in invokeMethod. It
 * forwards three things to IClientViewProxy.invokeControlMethod: a control key, a method name
 * taken from a SpreadProperties constant or a string literal, and a single parameter object. Most
 * helpers pass the caller's parameters through unchanged. The others first build map or list
 * payloads, such as row ranges, toolbar and context-menu lock lists, status-bar areas and shortcut
 * key codes. The class holds no state, and no public helper returns a value, so nothing produced
 * on the client comes back through these methods.
 */
package kd.fi.bcm.formplugin.spread;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.*;
import kd.fi.bcm.spread.model.StatusBarModel;

import org.apache.commons.lang3.StringUtils;

import static kd.fi.bcm.common.util.MapInitHelper.ofMap;

/**
 * 点点报表客户端能力封装
 */
public class SpreadClientInvoker {
	
    
    /**
     * 从单元格插入行；几个特殊的引用
     */
    public static void invokeFieldInsertRow(IClientViewProxy view, String spreadKey, Object parameters) {
    	invokeMethod(view, FieldInsertMethod.FIELDINSERTROW.k(), spreadKey, parameters);
	}
    
    /**
     * 从单元格上方/下方插入行,区域格式：{
		"status": true,
		"data": [{
			"index": 1,
			"count": 4
		}],
		"dir":"bottom" // bottom|top
	}
     */
    public static void invokeInsertRow(IClientViewProxy view, String spreadKey, Object parameters) {
    	// Parameters go through untouched, so the caller must already supply the status/data/dir
    	// shape shown above; invokeBatchInsertRow builds exactly that shape for one range.
    	invokeMethod(view, InsertMethod.INSERTROW.k(), spreadKey, parameters);
	}

	/**
	 * @param startrow   静默添加从指定行开始
	 * @param count      添加行数
	 * @param isBottomInsert bottom|top
	 */
	public static void invokeBatchInsertRow(IClientViewProxy view, String spreadKey, int startrow, int count, boolean isBottomInsert) {
		// Builds a single-range payload: startrow 5, count 3 and isBottomInsert true give
		// {status:true, data:[{index:5,count:3}], dir:"bottom"}. With false, the dir key is left
		// out rather than set to "top".
		invokeInsertRow(view, spreadKey, getInvokerBatchRowParam(startrow,count,isBottomInsert));
	}
    
    public static void invokeAppendRows(IClientViewProxy view, String spreadKey, Object parameters) {
    	invokeMethod(view, AppendMethod.APPENDROW.k(), spreadKey, parameters);
	}
	
	/**
	 * 列后添加列
	 * @param parameters {si:number,count:number}
	 */
    public static void invokeAppendCols(IClientViewProxy view, String spreadKey, Object parameters) {
    	invokeMethod(view, AppendMethod.APPRNDCOL.k(), spreadKey, parameters);
    }

    /**
     * 从单元格列前添加列；几个特殊的引用
     */
    public static void invokeFieldInsertCol(IClientViewProxy view, String  spreadKey, Object parameters) {
    	invokeMethod(view, FieldInsertMethod.FIELDINSERTCOL.k(), spreadKey, parameters);
    }

    /**
     * 从单元格上方/下方插入列,参数
     */
    public static void invokeInsertCol(IClientViewProxy view,String spreadKey,  Object parameters) {
    	invokeMethod(view, InsertMethod.INSERTCOL.k(), spreadKey, parameters);
    }
    
    /**
     * 清除单元格格式
	 * @param params {si:number,range:{row??,col??}}idx可为数组
     */
    public static void clearCellsStyle(IClientViewProxy view,String spreadKey,  Object params) {
    	invokeMethod(view, ClearCellsStyleMethod.CLEARCELLSSTYLE.k(), spreadKey, params);
    }
    
    /**
     * 引用删除行
     */
    public static void invokeFieldDelRow(IClientViewProxy view, String spreadKey, Object parameters) {
    	invokeMethod(view, FieldDelMethod.FIELDDELROW.k(), spreadKey, parameters);
    }

    /**
     * 删除行
     */
    public static void invokeDelRow(IClientViewProxy view,String  spreadKey, Object parameters) {
    	invokeMethod(view, DelMethod.DELROW.k(), spreadKey, parameters);
    }

	/**
	 * @param startrow 静默删除从开始行
	 * @param count 删除行数
	 */
	public static void invokeBatchDelRow(IClientViewProxy view,String spreadKey,int startrow,int count) {
		// Reuses the insert payload builder with isBottomInsert false, so the delete payload has
		// only status and one data range: startrow 2 and count 4 give {status:true,
		// data:[{index:2,count:4}]} with no dir key.
		invokeDelRow(view, spreadKey,getInvokerBatchRowParam(startrow,count,false));
	}

	/**
	 * LinkedHashMap keeps the keys in insertion order: status, data, then dir. The data list
	 * always holds exactly one range map, and index and count are stored without any range check.
	 */
	private static LinkedHashMap<String, Object> getInvokerBatchRowParam(int indexRow, int count,boolean isBottomInsert) {
		LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
		map.put("status",true);
		List<Map<String, Object>> rangeList = new ArrayList<>();
		Map<String,Object>  data = new HashMap<>();
		data.put("index",indexRow);
		data.put("count",count);
		rangeList.add(data);
		map.put("data",rangeList);
		// Only the bottom case writes dir, so a false flag produces no dir entry at all rather
		// than an explicit "top".
		if(isBottomInsert) {
			map.put("dir","bottom"); // bottom|top
		}
		return map;
	}


	/**
     * 引用删除列
     */
    public static void invokeFieldDelCol(IClientViewProxy view, String spreadKey, Object parameters){
    	invokeMethod(view, FieldDelMethod.FIELDDELCOL.k(), spreadKey, parameters);
    }

    /**
     * 删除列
     */
    public static void invokeDelCol(IClientViewProxy view,String spreadKey,  Object parameters) {
    	invokeMethod(view, DelMethod.DELCOL.k(), spreadKey, parameters);
    }

    /**
     * 批量更新单元格
     */
    public static void invokeUpdataValueMethod(IClientViewProxy view,String spreadKey, Object parameters) {
    	invokeMethod(view, UpdataValueMethod.UPDATAVALUE.k(), spreadKey, parameters);
    }

    /**
     * 隐藏零值
     */
    public static void invokeHideZeroMethod(IClientViewProxy view,String spreadKey, boolean ishide) {
    	// si is fixed at 0 here, so this helper can only target that si; other values need a
    	// direct invokeMethod call with HideZeroMethod.HIDEZERO.k().
    	Map<String, Object> params = new HashMap<>(4);
    	params.put("ishide", ishide);
    	params.put("si", 0);
    	invokeMethod(view, HideZeroMethod.HIDEZERO.k(), spreadKey, params);
    }
    
    /**
     * 设置单元格外观
     */
    public static void invokeSetCellStyleMethod(IClientViewProxy view,String spreadKey, Object parameters) {
    	invokeMethod(view, SetCellStyleMethod.SETCELLSTYLE.k(), spreadKey, parameters);
    }
    
    /**
     * 设置单元格筛选
     */
    public static void invokeSetRowFilterMethod(IClientViewProxy view,String spreadKey, Object parameters) {
    	// The row-filter method name is taken from SetCellStyleMethod, the same constant group
    	// that invokeSetCellStyleMethod uses.
    	invokeMethod(view, SetCellStyleMethod.SETROWFILTER.k(), spreadKey, parameters);
    }
   
    /**
     * 重置指定范围的单元格
     */
    public static void invokeResetCellMethod(IClientViewProxy view,String spreadKey, Object parameters) {
    	invokeMethod(view, ResetCellMethod.RESETCELL.k(), spreadKey, parameters);
    }

    /**
     * 设置指定单元格为F7
     */
    public static void invokeSetF7TypeCellMethod(IClientViewProxy view,String spreadKey, Object parameters) {
    	invokeMethod(view, SetF7TypeCellMethod.SETF7TYPECELL.k(), spreadKey, parameters);
    }
    
    /**
     * 设置shreadJson网格属性
     */
    public static void invokeSetSpreadJsonMethod(IClientViewProxy view,String spreadKey, Object parameters) {
    	invokeMethod(view, SetSpreadJsonMethod.SETSPREADJSON.k(), spreadKey, parameters);
    }
	
	/**
	 * 设置sheet页名称
	 */
	public static void invokeSetSheetNameMethod(IClientViewProxy view,String spreadKey, String name) {
		// This overload wraps the name in a list holding one map {si:0, newName:name}. The Object
		// overload below passes its argument straight through, so its callers must build that same
		// list shape themselves.
		List<Map<String, Object>> parameters = new ArrayList<>(16);
		Map<String, Object> param = new HashMap<>(16);
		param.put("si", 0);
		param.put("newName", name);
		parameters.add(param);
		invokeMethod(view, SetSheetNameMethod.SETSHEETNAMEMETHOD.k(), spreadKey, parameters);
	}
	
	/**
	 * 设置sheet页名称
	 */
	public static void invokeSetSheetNameMethod(IClientViewProxy view,String spreadKey, Object parameters) {
		// Java picks the String overload whenever the argument's static type is String, so this
		// one is reached only with another static type, such as a prebuilt list.
		invokeMethod(view, SetSheetNameMethod.SETSHEETNAMEMETHOD.k(), spreadKey, parameters);
	}
	
	/**
	 * 设置是否开启分页
	 */
	public static void invokeSetsetVirtualMode(IClientViewProxy view,String spreadKey) {
		// No flag is taken, so every call opens virtual mode with isOpen true. The payload names
		// "invokeAction" as the callback and "nextPage" as the invoke method, and adds
		// unRepeatRequest true. The control method name is the literal "setVirtualMode" rather
		// than a SpreadProperties constant.
		Map<String, Object> parameters = new HashMap<>(16);
		parameters.put(CallBackActionMethod.CALLBACK.k(), "invokeAction");
		parameters.put(CallBackActionMethod.INVOKEMETHOD.k(), "nextPage");
		parameters.put("isOpen", true);
		parameters.put("unRepeatRequest", true);
		invokeMethod(view, "setVirtualMode", spreadKey, parameters);
	}

	/**
	 * 注册自定义公式
	 */
	public static void invokeRegisterCustomFormulaMethod(IClientViewProxy view,String spreadKey, Object parameters) {
		invokeMethod(view, RegisterCustomFormulaMethod.REGISTERCUSTOMFORMULA.k(), spreadKey, parameters);
	}

	/**
	 * 获取公式
	 */
	public static void invokeGetFormulaMethod(IClientViewProxy view,String spreadKey, Object parameters) {
		// Uses the GETFORMULA constant from SetUpdateFrontFormula; because the helper is void, any
		// formula the client produces is not returned to this caller.
		invokeMethod(view, SetUpdateFrontFormula.GETFORMULA.k(), spreadKey, parameters);
	}
	/**
	 * 设置自定义公式单元格
	 */
	public static void invokeSetCustomFormulaCellMethod(IClientViewProxy view,String spreadKey, Object parameters) {
		invokeMethod(view, SetCustomFormulaCellMethod.SETCUSTOMFORMULACELL.k(), spreadKey, parameters);
	}
	
	/**
	 * 
	 * api:setFormula
	 * @param parameters:{si:0,setting:[{address:'R4',formula:'of(=B4)'}]}自定义公式
	 */
	public static void invokeSetFormulaMethod(IClientViewProxy view, String spreadKey, Object parameters) {
		invokeMethod(view, SetFormulaMethod.SETFORMULA.k(), spreadKey, parameters);
	}
	
	/**
	 * 导出网格json
	 */
	public static void invokeGetSpreadJsonMethod(IClientViewProxy view,String spreadKey, Object parameters){
		invokeMethod(view, GetSpreadJsonMethod.GETSPREADMETHOD.k(), spreadKey, parameters);
	}
	
	/**
	 * 获取范围样式
	 */
	public static void invokeGetRangeStylesMethod(IClientViewProxy view,String spreadKey, Object parameters){
		// Uses the literal method name "getRangeStyles"; as with the other getters, the helper is
		// void and yields nothing to its caller.
		invokeMethod(view, "getRangeStyles", spreadKey, parameters);
	}
	
	
	public static void invokeMethod(IClientViewProxy view,String methodName,String SpreadKey,Object parameters){
    	// Single funnel for all helpers. This method takes the method name before the control key,
    	// but invokeControlMethod takes the control key first; keep that swap in mind when
    	// editing. The parameters object becomes the only element of a new Object[], so a list or
    	// map is sent as one argument, and a null parameter becomes a one-element array holding
    	// null.
    	view.invokeControlMethod(SpreadKey, methodName,new Object[] {parameters});
    }
	
	 
	 /**
		 * 设置选择行号列号
		 */
		public static void invokeSetSelectionsMethod(IClientViewProxy view,String spreadKey,Object parameters){
			invokeMethod(view, SetSelectionsMethod.SETSELECTIONS.k(), spreadKey, parameters);
		}
	 
		
	 /**
	   * 设置列宽
	   */
	public static void invokeSetColumsWidthMethod(IClientViewProxy view,String spreadKey,Object parameters){
		invokeMethod(view, SetColumnsWidthMethod.SETCOLUMNSWIDTH.k(), spreadKey, parameters);
	}

	/**
	 * 设置行高
	 */
	public static void invokeSetRowsHeightMethod(IClientViewProxy view,String spreadKey,Object parameters){
		invokeMethod(view, SetRowsHeightMethod.SETROWSHEIGHT.k(), spreadKey, parameters);
	}
	
	/**
	 * 锁定当前活动sheet
	 */
	public static void invokeLockSheetMethod(IClientViewProxy view,String spreadKey,Object parameters){
		invokeMethod(view, LockSheetMethod.LOACKSHEET.k(), spreadKey, parameters);
	}
	
	/**
	 * 解锁当前活动sheet
	 */
	public static void invokeUnLockSheetMethod(IClientViewProxy view,String spreadKey,Object parameters){
		invokeMethod(view, UnLockSheetMethod.UNLOACKSHEET.k(), spreadKey, parameters);
	}
	
	/**
	 * 锁定当前活动sheet的指定的单元格区域
	 */
	public static void invokeLockCellMethod(IClientViewProxy view,String spreadKey,Object parameters){
		invokeMethod(view, LockCellMethod.LOACKCELL.k(), spreadKey, parameters);
	}
	
	/**
	 * 解锁当前活动sheet的指定的单元格区域
	 */
	public static void invokeUnLockCellMethod(IClientViewProxy view,String spreadKey,Object parameters){
		invokeMethod(view, UnlockCellMethod.UNLOACKCELL.k(), spreadKey, parameters);
	}

	/**
	 * 查询被锁定的单元格信息
	 */
	public static void invokeGetLockedCellsMethod(IClientViewProxy view, String spreadKey,String invokeMethod, boolean isCompression){
		// Wraps one map in a list. The callback is fixed to "invokeAction", INVOKEMETHOD carries
		// the caller's invokeMethod name, SI is fixed at 0 and COMPRESSION carries isCompression.
		// The helper itself returns nothing, so the locked-cell data is not returned through this
		// call.
		invokeMethod(view, GetLockedCells.GETLOCKEDCELLS.k(), spreadKey,
				Lists.newArrayList(ofMap(GetLockedCells.CALLBACK.k(),"invokeAction",GetLockedCells.INVOKEMETHOD.k(),invokeMethod,GetLockedCells.SI.k(),0,GetLockedCells.COMPRESSION.k(),isCompression)));
	}
	
	/**
	 * 冻结sheet
	 */
	public static void invokeSetFrozenSheetMethod(IClientViewProxy view,String spreadKey,Object parameters){
		invokeMethod(view, SetFrozenSheetMethod.FROZENSHEET.k(), spreadKey, parameters);
	}
	
	/**
	 * 导出excel文件
	 */
	public static void invokeExportExcelFileMethod(IClientViewProxy view,String spreadKey,Object parameters){
		invokeMethod(view, ExportExcelFileMethod.EXPORTEXCELFILE.k(), spreadKey, parameters);
	}
	
	/**
	 * 批量导出excel文件
	 */
	public static void invokeBathExportExcelFilesMethod(IClientViewProxy view,String spreadKey,Object parameters){
		invokeMethod(view, BatchExportExcelFiles.BATCHEXPORTEXCELFILES.k(), spreadKey, parameters);
	}
	
	/**
	 * 锁定工具条或者工具条item
	 */
	public static void invokeLockToolbarItems(IClientViewProxy view,String spreadKey,Object parameters){
		invokeMethod(view, LockToolbarItemsMethod.LOCKTOOLBARITEMS.k(), spreadKey, parameters);
	}
	
	/**
	 * 锁定或者解锁所有Spread工具条
	 */
	public static void invokeLockAllToolbarItems(IClientViewProxy view, String spreadKey, boolean isLock){
		// Sends ISLOCK with the caller's flag and ALLOWSINGLEUNLOCK always true.
		// invokeLockOrUnlockWholeToolbar, by contrast, sends ISLOCK alone to the same
		// LOCKTOOLBARITEMS method.
		invokeLockToolbarItems(view, spreadKey, ofMap(LockToolbarItemsMethod.ISLOCK.k(), isLock,LockToolbarItemsMethod.ALLOWSINGLEUNLOCK.k(),true));
	}


	/**
	 * 隐藏右键的Item
	 */
	public static void invokeHideContextMenuItems(IClientViewProxy view,String spreadKey,Object parameters){
		invokeMethod(view, HideContextMenuItemsMethod.HIDECONTEXTMENUITEMS.k(), spreadKey, parameters);
	}

	/**
	 * 管理缩放相关能力
	 */
	public static void invokeZoomChangeLicense(IClientViewProxy view,String spreadKey,Object parameters){
		invokeMethod(view, SetZoomChangeOptions.SetZoomChangeLicenseOptions.k(), spreadKey, parameters);
	}

	/**
	 * 配置缩放设置
	 */
	public static void invokeZoomSetChange(IClientViewProxy view,String spreadKey,Object parameters){
		invokeMethod(view, SetZoomChangeOptions.SetZoomChangeSetOptions.k(), spreadKey, parameters);
	}

	/**
	 * 锁定或隐藏Spread菜单
	 */
	public static void invokeLockOrHideSpreadMenuItems(IClientViewProxy view,String spreadKey){
		invokeSpreadMenuItems(view,spreadKey,true);
	}

	/**
	 * 解锁或显示Spread菜单
	 */
	public static void invokeUnLockOrShowSpreadMenuItems(IClientViewProxy view,String spreadKey){
		invokeSpreadMenuItems(view,spreadKey,false);
	}

	private static void invokeSpreadMenuItems(IClientViewProxy view,String spreadKey,boolean lock){
		// lock is encoded as the integer 1 or 0 rather than a boolean. The same value serves as
		// ISLOCK for toolbar items and as ISHIDE for context-menu items, so locking also hides the
		// menu entries and unlocking also shows them.
		int lockinfo=lock?1 : 0;
		List<Map<String,Object>> toolbarItems =new ArrayList<>();
		toolbarItems.add(ofMap(LockToolbarItemsMethod.NAME.k(), ToolbarItemNamesEnum.DeleteRowAndCol, LockToolbarItemsMethod.ISLOCK.k(), lockinfo));
		toolbarItems.add(ofMap(LockToolbarItemsMethod.NAME.k(), ToolbarItemNamesEnum.InsertRowAndCol, LockToolbarItemsMethod.ISLOCK.k(), lockinfo));
		// The toolbar lock is its own client call, made before the context-menu call below; if
		// this first call throws, the menu call is never made.
		invokeLockToolbarItems(view,spreadKey,toolbarItems);
		//隐藏右键
		List<Map<String,Object>> MenuItems =new ArrayList<>();
		// Six context-menu entries share one lockinfo value, and the list order here is the order
		// in which they appear in the payload.
		MenuItems.add(ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.deleteColumns, HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
		MenuItems.add(ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.deleteRows, HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
		MenuItems.add(ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.insertColumns, HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
		MenuItems.add(ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.insertRows, HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
		MenuItems.add(ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.insertColMany, HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
		MenuItems.add(ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.insertRowMany, HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
		invokeHideContextMenuItems(view, spreadKey, MenuItems);
	}


	/**
	 * 锁定或解锁插入删除工具条
	 */
	public static void invokeSpreadToolBarItems(IClientViewProxy view,String spreadKey,boolean lock){
		// Same toolbar payload as the first half of invokeSpreadMenuItems, again with 1 or 0 as
		// the lock flag, but the context menu is left alone.
		int lockinfo=lock?1 : 0;
		List<Map<String,Object>> toolbarItems =new ArrayList<>();
		toolbarItems.add(ofMap(LockToolbarItemsMethod.NAME.k(), ToolbarItemNamesEnum.DeleteRowAndCol, LockToolbarItemsMethod.ISLOCK.k(), lockinfo));
		toolbarItems.add(ofMap(LockToolbarItemsMethod.NAME.k(), ToolbarItemNamesEnum.InsertRowAndCol, LockToolbarItemsMethod.ISLOCK.k(), lockinfo));
		invokeLockToolbarItems(view,spreadKey,toolbarItems);
	}

	/**
	 * 锁定工具条锁单元格、文件上传按钮
	 */
	public static void invokeLockLockCells(IClientViewProxy view,String spreadKey){
		List<Map<String,Object>> toolbarItems =new ArrayList<>();
		toolbarItems.add(ofMap(LockToolbarItemsMethod.NAME.k(), ToolbarItemNamesEnum.LockCells, LockToolbarItemsMethod.ISLOCK.k(), true));
		toolbarItems.add(ofMap(LockToolbarItemsMethod.NAME.k(), ToolbarItemNamesEnum.UploadFile, LockToolbarItemsMethod.ISLOCK.k(), true));
		// Unlike the two entries above, this item is named by the string literal
		// "FrozenUploadFile" instead of a ToolbarItemNamesEnum member. All three entries are
		// locked with boolean true.
		toolbarItems.add(ofMap(LockToolbarItemsMethod.NAME.k(), "FrozenUploadFile", LockToolbarItemsMethod.ISLOCK.k(), true));
		invokeLockToolbarItems(view,spreadKey,toolbarItems);
	}

	/**
	 * 锁定工具条合并单元格
	 */
	public static void invokeLockMergeCells(IClientViewProxy view,String spreadKey){
		List<Map<String,Object>> toolbarItems =new ArrayList<>();
		// Always locks with true; a one-entry list is still sent, matching the list form that the
		// other toolbar helpers pass to invokeLockToolbarItems.
		toolbarItems.add(ofMap(LockToolbarItemsMethod.NAME.k(), ToolbarItemNamesEnum.MergeCells, LockToolbarItemsMethod.ISLOCK.k(), true));
		invokeLockToolbarItems(view,spreadKey,toolbarItems);
	}

	/**
	 * 锁定视图切换、文件上传
	 */
	public static void invokeLockSwitchViewAndUploadFile(IClientViewProxy view,String spreadKey){
		List<Map<String,Object>> toolbarItems =new ArrayList<>();
		toolbarItems.add(ofMap(LockToolbarItemsMethod.NAME.k(), ToolbarItemNamesEnum.SwitchView, LockToolbarItemsMethod.ISLOCK.k(), true));
		toolbarItems.add(ofMap(LockToolbarItemsMethod.NAME.k(), ToolbarItemNamesEnum.UploadFile, LockToolbarItemsMethod.ISLOCK.k(), true));
		invokeLockToolbarItems(view,spreadKey,toolbarItems);
	}
	
	
	/**
	 * 异步回调
	 */
	public static void invokeCallBack(IClientViewProxy view,String spreadKey,Object parameters){
		invokeMethod(view, CallBackActionMethod.CALLBACKACTION.k(), spreadKey, parameters);
	}
	
	/**
	 * 设置Spread文本展示区
	 */
	@Deprecated
	public static void invokeSetDisplayCenterText(IClientViewProxy view,String spreadKey,Object text){
		// The text object is sent as the whole parameter; invokeSetDisplayContent below sends a
		// structured list of areas instead.
		invokeMethod(view, SetDisplayCenterTextMethod.SETDISPALYCENTERTEXT.k(), spreadKey, text);
	}

	/**
	 * 设置Spread文本展示区
	 */
	public static void invokeSetDisplayContent(IClientViewProxy view,String spreadKey,StatusBarModel content){
		// Defaults to the non-workbench layout.
		invokeSetDisplayContent(view, spreadKey,content,false);
	}

	public static void invokeSetDisplayContent(IClientViewProxy view,String spreadKey,StatusBarModel content,boolean isWorkBench){

		// The cell-message area is built once and used by both layouts: always 60% wide, black
		// text (#000000) and "flex-grow" as the gr value. content must be non-null, or this first
		// getter call throws NullPointerException.
		Map<String, Object> cellMsgArea = getStatusBarArea("cellMsg",content.getCellNameStr(),"60%","#000000","flex-grow");

		List<Map<String, Object>> areaList = new ArrayList<>(16);

		// Workbench layout sends four areas in the order chkStatus, dataCollectStatus,
		// convertStatus, cellMsg, with widths 8%, 8%, 8% and 60%. Only chkStatus takes its colour
		// from the model. The areas are built in a different order from the one they are added in,
		// and only the add order reaches the payload.
		if (isWorkBench){
			Map<String, Object> dcStatusArea = getStatusBarArea("dataCollectStatus",content.getDataCollectStatus(),"8%","#000000","flex-grow");
			Map<String, Object> chkStatusArea = getStatusBarArea("chkStatus",content.getChkStatus(),"8%",content.getChkStatusColor(),"flex-grow");
			Map<String, Object> convertStatusArea = getStatusBarArea("convertStatus", content.getConvertStatus(), "8%", "#000000", "flex-grow");
			areaList.add(chkStatusArea);
			areaList.add(dcStatusArea);
			areaList.add(convertStatusArea);
			areaList.add(cellMsgArea);
		}else{
			Map<String, Object> statusArea = getStatusBarArea("status", content.getStatus(), "12%", "#000000", "flex-grow");
			Map<String, Object> convertStatusArea = getStatusBarArea("convertStatus", content.getConvertStatus(), "15%", "#000000", "flex-grow");
			boolean cellFormulaLock = content.isCellFormulaLock();
			// Formula-status text is red (#ff0000) when isCellFormulaLock is true and blue
			// (#0000ff) otherwise.
			Map<String, Object> cellFormulaStatusArea = getStatusBarArea("cellFormulaStatus", content.getCellFormulaStatus(), "12%", cellFormulaLock?"#ff0000":"#0000ff", "flex-grow");
			Map<String, Object> sourceStatusArea = getStatusBarArea("sourceStatus", content.getSource(), "12%", "#000000", "flex-grow");

			areaList.add(statusArea);
			// The stage area goes right after status only when getStage() is neither null nor
			// empty, so the list holds five areas without a stage and six with one. For example,
			// stage "" gives status, convertStatus, cellFormulaStatus, cellMsg, sourceStatus.
			if (StringUtils.isNotEmpty(content.getStage())){
				Map<String, Object> stage = getStatusBarArea("stage", content.getStage(), "12%", "#000000", "flex-grow");
				areaList.add(stage);
			}
			areaList.add(convertStatusArea);
			areaList.add(cellFormulaStatusArea);
			areaList.add(cellMsgArea);
			areaList.add(sourceStatusArea);
		}
		// The whole ordered list is sent as one argument, so list order is the order of areas in
		// the payload.
		invokeMethod(view, SetDisplayContentMethod.SETDISPALYCONTENT.k(), spreadKey, areaList);
	}

	/**
	 * 设置一个状态栏区域
	 */
	private static Map<String, Object> getStatusBarArea(String key,String text,String w,String fc,String gr){
		// LinkedHashMap keeps key, text and then the style map in insertion order, and the style
		// map holds w, fc and gr in that order. text is stored as given, with no null check.
		Map<String, Object> area = new LinkedHashMap<>();
		area.put(SetDisplayContentMethod.key.k(), key);
		area.put(SetDisplayContentMethod.TEXT.k(), text);

		Map<String, Object> areastyle = new LinkedHashMap<>();
		areastyle.put(SetDisplayContentMethod.w.k(), w);
		areastyle.put(SetDisplayContentMethod.fc.k(), fc);
		// 按区域大小分配空间
		areastyle.put(SetDisplayContentMethod.gr.k(), gr);

		area.put(SetDisplayContentMethod.s.k(), areastyle);
		return area;
	}
	
	/**
	 * 管理控制工具条
	 */
	public static void invokeControlToolbarItems(IClientViewProxy view,String spreadKey, boolean ctrl){
		// Only the Print toolbar item is handled here; ctrl is sent as ISCTL under the
		// ControlToolbarItems method name.
		Map<String, Object> toolbarItems =ofMap(ControlToolbarItems.NAME.k(), ToolbarItemNamesEnum.Print, ControlToolbarItems.ISCTL.k(), ctrl);
		invokeMethod(view, ControlToolbarItems.ControlToolbarItems.k(), spreadKey, toolbarItems);
	}
	
	/**
	 * 锁定或解锁整个工具条
	 */
	public static void invokeLockOrUnlockWholeToolbar(IClientViewProxy view,String key, boolean isLock){
		// Sends ISLOCK alone, with no item NAME, to the same method that invokeLockToolbarItems
		// uses.
		Map<String, Object> toolbarItems =ofMap(LockToolbarItemsMethod.ISLOCK.k(), isLock);
		invokeMethod(view, LockToolbarItemsMethod.LOCKTOOLBARITEMS.k(), key, toolbarItems);
	}
	
	/**
	 * 关闭工具条
	 */
	public static void invokeCloseToolBar(IClientViewProxy view,String key){
		// An empty HashMap is sent rather than null, so the argument array always holds a map.
		invokeMethod(view, CloseToolBar.CLOSETOOLBAR.k(), key, new HashMap<>());
	}
	
	/**
	 * 自适应列宽
	 */
	public static void invokeAutoFitColumns(IClientViewProxy view,String key,Object parameters){
		invokeMethod(view, AutoFitColumns.AUTOFITCOLUMNS.k(), key, parameters);
	}
	
	/**
	 * 自适应行高
	 */
	public static void invokeAutoFitRows(IClientViewProxy view,String key,Object parameters){
		invokeMethod(view, AutoFitRows.AUTOFITROWS.k(), key, parameters);
	}


	/**
	 * 设置Workbook属性
	 */
	public static void invokeSetWorkbookOptions(IClientViewProxy view,String key,Object parameters){
		invokeMethod(view, SetWorkbookOptions.SetWorkbookOptions.k(), key, parameters);
	}

	/**
	 * 设置worksheet属性
	 */
	public static void invokeSetWorksheetOptions(IClientViewProxy view,String key,Object parameters){
		invokeMethod(view, SetWorkSheetOptions.SETWORKSHEETOPTIONS.k(), key, parameters);
	}

	/**
	 * 分组行列可展开、收缩
	 */
	public static void invokesetGroupColNode(IClientViewProxy view,String key,Object parameters){
		invokeMethod(view, SetGroupColNode.SETGROUPCOLNODE.k(), key, parameters);
	}


	/**
	 * 设置行布局
	 */
	public static void invokeSetRowOutlines(IClientViewProxy view,String key,Object parameters){
		invokeMethod(view, SetOutlines.SETROWOUTLINES.k(), key, parameters);
	}

	/**
	 * 设置列布局
	 */
	public static void invokeSetColOutlines(IClientViewProxy view,String key,Object parameters){
		invokeMethod(view, SetOutlines.SETCOLUMNOUTLINES.k(), key, parameters);
	}

	/**
	 * 设置单元格合并
	 */
	public static void invokeSetSpanMethod(IClientViewProxy view,String key,Object parameters){
		invokeMethod(view, SetSpanMethod.SETSPAN.k(), key, parameters);
	}
	/**
	 * 设置列的显隐
	 */
	public static void invokeSetColumnsVisibleMethod(IClientViewProxy view,String key,Object parameters){
		invokeMethod(view, SetColumnsVisible.SETCOLUMNSVISIBLE.k(), key, parameters);
	}
	
	/**
	 * 设置行的显隐
	 */
	public static void invokeSetRowsVisibleMethod(IClientViewProxy view,String key,Object parameters){
		invokeMethod(view, SetRowsVisible.SETROWSVISIBLE.k(), key, parameters);
	}

	/**
	 * 添加右键菜单点击事件
	 */
	public static void addContextMenuItemsMethod(IClientViewProxy view,String key,Object parameters){
		invokeMethod(view, AddContextMenuItemsMethod.ADDCONTENTMENUITEMS.k(), key, parameters);
	}

	/**
	 *设置单元格超链接
	 */
	public static void setHyperLinkCellMethod(IClientViewProxy view,String key,Object parameters){
		invokeMethod(view, setHyperLinkCellMethod.SETHYPERLINKCELL.k(), key, parameters);
	}

	/**
	 *注册快捷键
	 */
	public static void invokeRegistShortcutKey(IClientViewProxy view, String spreadKey, String commandName, String pressKey, boolean isPressedCtrl, boolean isPressedShift, boolean isPressedAlt){
		// trans2Ascii runs while the map is being built, so an unsupported key throws
		// KDBizException before any client call is made. The three modifier flags are sent as
		// given.
		Map<String, Object> parameters = ofMap(SetShortcutKey.COMMANDNAME.k(), commandName, SetShortcutKey.KEY.k(), trans2Ascii(pressKey), SetShortcutKey.CTRL.k(), isPressedCtrl, SetShortcutKey.SHIFT.k(), isPressedShift, SetShortcutKey.ALT.k(), isPressedAlt);
		invokeMethod(view, SetShortcutKey.SETSHORTCUTKEY.k(), spreadKey, parameters);
	}

	private static int trans2Ascii(String key){
		int ascii=-1;
		// A one-character key maps to its char code with no case change: "a" gives 97 and "A"
		// gives 65. A null key throws NullPointerException here. An empty string has length 0,
		// falls into the switch, and is rejected by default.
		if (key.toCharArray().length==1) {
			ascii = (int)key.charAt(0);
		} else {
			// Function keys F1 to F12 map to 112 to 123, rising by one per key; for example, "F5"
			// gives 116.
			switch (key) {
				case "F1":
					ascii = 112;break;
				case "F2":
					ascii = 113;break;
				case "F3":
					ascii = 114;break;
				case "F4":
					ascii = 115;break;
				case "F5":
					ascii = 116;break;
				case "F6":
					ascii = 117;break;
				case "F7":
					ascii = 118;break;
				case "F8":
					ascii = 119;break;
				case "F9":
					ascii = 120;break;
				case "F10":
					ascii = 121;break;
				case "F11":
					ascii = 122;break;
				case "F12":
					ascii = 123;break;
				default:
					// Any other multi-character name, such as "Esc" or a lower-case "f1", is
					// rejected, so the initial -1 is never returned.
					throw new KDBizException("not support regist key:" + key);
			}
		}
		return ascii;
	}

	/**
	 * 添加sheet表
	 */
	public static void invokeAddSheets(IClientViewProxy view,String key,Object parameters){
		// The caller's parameters are nested under "sheets" instead of being sent directly.
		Map<String,Object> map = new HashMap<>(2);
		map.put("sheets",parameters);
		invokeMethod(view, "addSheets", key, map);
	}

	public static void invokeDeleteSheets(IClientViewProxy view,String key,Object parameters){
		Map<String,Object> map = new HashMap<>(2);
		// Nests the caller's parameters under "index" with no check on their type or contents.
		map.put("index",parameters);
		invokeMethod(view, "deleteSheets", key, map);
	}

	/**
	 * 更新sheet表值
	 */
	public static void updateSheetValue(IClientViewProxy view, String spreadKey, int si, Object parameters){
		// Uses the same client method as invokeUpdataValueMethod, but builds the {si, cells} map
		// itself from si and the caller's cell data.
		Map<String,Object> map = new HashMap<>(2);
		map.put("si",si);
		map.put("cells",parameters);
		invokeMethod(view, UpdataValueMethod.UPDATAVALUE.k(), spreadKey, map);
	}

	/**
	 * 从当前有效数据的最后一行向下追加空行
	 */
	public static void appendRows(IClientViewProxy view, String spreadKey,int si, int count){
		// Uses the literal method name "appendRows" with a {si, count} map, whereas
		// invokeAppendRows sends caller-built parameters under AppendMethod.APPENDROW.k(). count
		// is not checked, so zero or negative values go through as given.
		Map<String,Integer> params = new HashMap<>(2);
		params.put("si",si);
		params.put("count",count);
		invokeMethod(view,"appendRows", spreadKey, params);
	}
	/**
	 * 复制单元格
	 */
	public static void invokecopyCellsToMethod(IClientViewProxy view,String spreadKey,Object parameters){
		invokeMethod(view, CopyCellsToMethod.COPYCELLSTO.k(), spreadKey, parameters);
	}

	/**
	 * 设置默认的sheet表的表样式
	 */
	public static void invokeSetSheetDefaultsMethod(IClientViewProxy view,String spreadKey,Object parameters){
		invokeMethod(view, SetSheetDefaultsMethod.SETSHEETDEFAULTS.k(), spreadKey, parameters);
	}

	/**
	 * 是否显示锁标识
	 * @param view 页面科
	 * @param spreadKey 控件标识
	 * @param isShowLock 是否显示锁
	 */
	public static void invokeShowLockCell(IClientViewProxy view,String spreadKey,boolean isShowLock){
		// si is fixed at 0 alongside the SHOWLOCK flag, so this helper affects only that si.
		Map<String,Object> params = new HashMap<>(16);
		params.put(ShowLockCell.SHOWLOCK.k(),isShowLock);
		params.put(ShowLockCell.SI.k(),0);
		invokeMethod(view, ShowLockCell.SHOWLOCKCELL.k(), spreadKey, params);
	}

	/**
	 * 隐藏或取消隐藏网格行
	 */
	public static void invokeHideRow(IClientViewProxy view,String spreadKey,Object parameters,boolean isHide){
		// One flag picks between two method names, HideRow.HIDEROW and UnHideRow.UNHIDEROW. The
		// same parameters are sent either way, so their shape must suit both.
		invokeMethod(view, isHide ? HideRow.HIDEROW.k() : UnHideRow.UNHIDEROW.k(), spreadKey, parameters);
	}

	/**
	 * 隐藏或取消隐藏网格列
	 */
	public static void invokeHideCol(IClientViewProxy view,String spreadKey,Object parameters,boolean isHide){
		// Column counterpart of invokeHideRow: the flag chooses HideCol.HIDECOL or
		// UnHideCol.UNHIDECOL, and the parameters are identical in both cases.
		invokeMethod(view, isHide ? HideCol.HIDECOL.k() : UnHideCol.UNHIDECOL.k(), spreadKey, parameters);
	}
}
