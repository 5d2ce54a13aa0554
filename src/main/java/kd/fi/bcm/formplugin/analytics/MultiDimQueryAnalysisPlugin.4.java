package kd.fi.bcm.formplugin.analytics;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.dc.DCQueryHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.PositionTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;
import kd.fi.bcm.formplugin.analytics.service.MultiDimQAStyleService;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.model.HeadObject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;

@SuppressWarnings({"rawtypes"})
public class MultiDimQueryAnalysisPlugin extends AbstractTemplateBasePlugin implements DynamicPage,MainPage {
	
	// Removes row r or column c from both the server-side sheet and the client spread so the two
	// stay aligned.
	private void deleteMoreCell(boolean isRow, int r, int c,Sheet sheet){
		SpreadEasyInvoker easyInvoker = new SpreadEasyInvoker(getClientViewProxy(), "report");
		if (isRow) {
			sheet.delRow(r);
			easyInvoker.batchDelRow(r, 1);
		} else {
			sheet.delColumn(c);
			easyInvoker.batchDelCol(c, 1);
		}
	}
	
	/**
	 * 双击行列头首项，展开指定维度并填值
	 * 
	 * @param sheet
	 * @param r
	 * @param c
	 * @param isNeedLoadDta  是否在展开后填充数据
	 * @param updateParent  是否维护父节点的展开子数
	 * @param x 	-9999 或 -8888 时按更多单元格或当前成员维护父节点展开子数；与当前成员层级相差一层时也维护父节点
	 * @param memberMap 展开到的成员
	 * @param isRow
	 * @return 插入的行或列数
	 */
	private int expandRowOrColDimMems(Sheet sheet,int r,int c ,boolean isNeedLoadDta,boolean updateParent,int x,Map<String,Object> memberMap,boolean isRow){
		
		Header header = sheet.getHeader(isRow);
		int index;
		if (isRow) {
			index = r;
		} else {
			index = c;
		}
		
		int dimSize = header.getDimNums().size();
		HeadObject headObject = header.get(index, false);
		// Every header dimension needs a member in this row or column; otherwise nothing is
		// inserted and 0 is returned.
		if (headObject == null ||  dimSize != headObject.size()) {
			getView().showTipNotification(ResManager.loadKDString("\u672c\u884c\u6216\u672c\u5217\u6709\u90e8\u5206\u7ef4\u5ea6\u6ca1\u6709\u8bbe\u7f6e\u6210\u5458\uff0c\u8bf7\u5148\u7ed9\u6240\u6709\u7ef4\u5ea6\u8bbe\u7f6e\u6210\u5458\u3002", 
					"MultiDimQueryAnalysisPlugin_40", "fi-bcm-formplugin", new Object[] {}));
			return 0;
		}else {
			//判断是否是更多单元格触发的展开，是则只处理单元格自身，删除单元格
			boolean isMoreCell = MDQADataQueryHelper.getValue(memberMap, "solution_currentcell", 0)!=0;
			SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), "report");
			String value =  MDQADataQueryHelper.getValue(memberMap, "msv", "");
			//1.1根据主键获取行列标识
			List<IDNumberTreeNode>[] dimAndMember = getRowColIDNumberTreeNodes(sheet, r, c);
			if (dimAndMember == null) {
				memberMap.put("openCount", 0);
				return 0;
			}
			
			// flag is the inverse of isMoreCell: true for a normal header cell, false when the
			// expansion comes from a "more" cell, which then gets refilled and later deleted.
			boolean flag = MDQADataQueryHelper.getValue(memberMap, "solution_currentcell", 0)== 0;
			//1.2行列头之后需插入一行来填补子维度占用的空行,靠左一列来挂压缩标识
			int insertCount = MultiDimQAStyleService.insertSpaceRowOrCol(getClientViewProxy(),"report",dimAndMember,r,c,sheet,isRow,flag);
			//1.3 加减号
			String newCellValue = value.replace("+  ", "-  ");
			memberMap.put("msv", newCellValue);

			//1.4
			sheet.getCell(r,c).setValue(newCellValue);
			invoker.updataValue(r,c,newCellValue);
			
			//1.5构建行列头对象
			invoker.setBatch(true);
			//补充行列头对象
			addNewRowOrColHeaderObj(r,c,sheet,dimAndMember,invoker,isRow);

			if (!flag){//填补更多单元格
				MDQADataQueryHelper.fillMoreCell(sheet, isRow, insertCount, r, c, invoker);
			}
			if (updateParent) {
				//1.6处理父节点展开子集数
				int ctIndex = isRow ? r : c;
				// Throws if memberMap has no "level" entry; callers passing updateParent must
				// supply it.
				int x_cell = Integer.parseInt(memberMap.get("level").toString()); //当前成员所在层级
				
				if (x == -9999 || x ==-8888) { 
					//是否是更多单元格触发,ctIndex为更多单元格的位置
					Map<String, Object> moreMap = new HashMap<>(16);
					int count;
					if (isMoreCell) {
						//按钮情况，则获取其父列索引,同时记录父列对象，之后可除去更多单元格
						ctIndex = (Integer) ThreadCache.get("trueparentshowmoreindex");
						// For a "more" cell the parent index is read from the thread cache, so the
						// parent member map comes from that row or column, not from the clicked
						// cell.
						moreMap = (Map) MDQADataQueryHelper.getSingleDimMemPair(isRow ? ctIndex : r, isRow ? c : ctIndex, sheet).p1;
						// One of the inserted lines stands in for the "more" cell itself, which is
						// deleted at the end, so it is not counted as an opened child.
						count = insertCount - 1;
					}else {
						// 获取正常父列索引
						moreMap = memberMap;
						count = MDQADataQueryHelper.getValue(moreMap, "openCount", 0);
					}
					MDQADataQueryHelper.updateParenOpenRowCount(header,moreMap, count, true,ctIndex );
				}
				// Only an expansion exactly one level below x updates the parent again, adding
				// every inserted line to its open-child count.
				if (x_cell == x - 1) {
					MDQADataQueryHelper.updateParenOpenRowCount(header, memberMap, insertCount, true, ctIndex);
				}
			}

			// The offset comes from the "cellSelectRow" view cache, which doubleClickLockedCell
			// sets to 1, so new rows start just below the expanded row.
			int jumpCount=(int) SearchHelper.getObjectCache(getView(),
                    "cellSelectRow");
			//1.7锁定新增单元
			if (isRow) {
				invoker.lockCell(r+jumpCount, 0, insertCount, dimSize);
				MultiDimQAStyleService.setCellBackColor(invoker,r+1,0,insertCount,dimSize,"#D9D9D9", false);
				//2.0清除新增区域样式
				invoker.clearCellsStyle(r+jumpCount,dimSize,insertCount,sheet.getMaxColHeaderSize()-dimSize);
			}else {
				//1.7.1调整列宽
				List<Integer> colIndexs = new ArrayList<>(16);
				for (int i = 0; i < insertCount; i++) {
					colIndexs.add(i + c + 1);
				}
				invoker.setColumnsWidth(colIndexs, 150);

				invoker.lockCell(0, c+1, dimSize, insertCount);
				MultiDimQAStyleService.setCellBackColor(invoker,0,c+1,dimSize,insertCount,"#D9D9D9", false);
				//2.0
				invoker.clearCellsStyle(dimSize,c+1,sheet.getMaxRowHeaderSize()-dimSize,insertCount);
			}
			//1.8填充数据
			if(isNeedLoadDta&&checkPageDimAllSelect(false)){
				RangeWindow curLastWindow = getRangeWindow();
				buildSpreadData(curLastWindow, sheet,true);
				if (!flag) {
					setStyleForlockMoreCell(memberMap,r,c,  insertCount,  sheet,isRow,  invoker);
				}
			}
			// Calls queued while batching is on are sent to the client here, before the "more"
			// cell is removed, so the row or column indexes used above still match the sheet.
			invoker.startToInvoke();
			
			// Deleting shifts every later row or column by one, so it must come after all
			// index-based client calls.
			if(isMoreCell) {
				deleteMoreCell(isRow, r, c, sheet);
			}
			return insertCount;
		}
		
	}
	/**
	 *设置样式给锁定的更多单元格。
	 *
	 * @param insertCount
	 * @param sheet
	 * @param isRow
	 * @param invoker
	 */

	private void setStyleForlockMoreCell(Map<String, Object> memberMap,int r,int c, int insertCount, Sheet sheet, boolean isRow, SpreadEasyInvoker invoker) {
		// The target is the line right after the inserted block, e.g. r=5 and insertCount=3 gives
		// row 8, spanning the whole column-header width.
		int sr = isRow?(r + insertCount):0;
		int sc = isRow?0:(c + insertCount) ;
		int rc = isRow?1:sheet.getMaxRowHeaderSize();
		int cc = isRow?sheet.getMaxColHeaderSize():1;
		if (isRow) {
			// Indents two steps deeper than the member's "ti" value so the cell sits under its
			// children.
			MultiDimQAStyleService.setIndent(invoker,sr,c,1,1,MDQADataQueryHelper.getValue(memberMap, "ti", 0)+2);
		}
		MultiDimQAStyleService.setCellBackColor(invoker, sr, sc, rc, cc, "#8594f0", false);
	}

	private void addNewRowOrColHeaderObj(int r, int c, Sheet sheet, List<IDNumberTreeNode>[] dimAndMember, SpreadEasyInvoker invoker, boolean isRow) {
		int start;
		int dimIdx;
		if (isRow) {
			start = r;
			dimIdx = c;
		}else {
			start = c;
			dimIdx = r;
		}
		Header header = sheet.getHeader(isRow);
		List<String> dimNums = header.getDimNums();
		String dimNum = dimNums.get(dimIdx);
		HeadObject headObject = header.get(start, true);
		Map<String, Object> memMap = headObject.getSingleDimMember(dimNum);
		String openParent;
		// A "more" cell keeps its parent under "openParent"; an ordinary header cell uses
		// "cellFlag" for the same role.
		if (MDQADataQueryHelper.isMoreCells(headObject)) {
			openParent = MDQADataQueryHelper.getValue(memMap, "openParent", null);
		}else {
			openParent = MDQADataQueryHelper.getValue(memMap, "cellFlag", null);
		}

		Map<String, String> orgNameMap = new HashMap<>(16);
		if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
			orgNameMap = getOrgNameMap(dimAndMember);
		}
		// The size limit is checked only during a double click; when exceeded, no headers are
		// built.
		if (ThreadCache.get("isDoubleClick")!=null&&AnalyticsSolutionHelper.checkSheetSize(dimAndMember, getEffectiveSheet(),isRow)) {
			showMoreThanTips();
			return;
		}
		// Children are written from start+1, directly after the expanded header line; i is how
		// many were built.
		int i = MDQADataQueryHelper.buildRowColHeader(sheet, dimAndMember, isRow, orgNameMap, start+1,false, openParent);
		MultiDimQAStyleService.setRowOrColHeaderValue(invoker, sheet, start, start+i, getModel().getValue("showtype").toString(), isRow);//添加行列头
		if (isRow) {
			MultiDimQAStyleService.setIndentForExpandRowOrCol(invoker, sheet, r, c, i);
		}

	}

	@Override
	public void doubleClickLockedCell(int r, int c) {
		
		//特定方案类型下双击行列无效
		if(ObjectUtils.equals("1", getView().getPageCache().get("solutiontype"))) {
			return;
		}
		
		if (checkModel(true)) {
			return;
		}
		
		// Marks this thread as a double click so addNewRowOrColHeaderObj applies the sheet-size
		// check.
		ThreadCache.put("isDoubleClick", true);
		SearchHelper.setObjectCache(getView(), "cellSelectRow", 1);
		// Header expansion runs only when the cell is outside the data area and the sheet check
		// passes.
		if (!this.doubleClickDataAreaCell(r, c) && !this.beforeCheckEmptySheet("doubleclicklockcell")) {
			this.doubleClickRowColHeaderCell(r, c);
		}
	}

	/**
	 * 双击数据区单元格时提示锁定信息
	 * 
	 * @param r
	 * @param c
	 * @return 是否为数据区单元格
	 */
	private boolean doubleClickDataAreaCell(int r, int c) {
		Sheet sheet = this.getEffectiveSheet();
		if (PositionTypeEnum.ONCROSS == MDQADataQueryHelper.getPositionTypeEnum(r,c,sheet)) {
			String msg = null;
			// A non-zero "dataunit" on the sheet means data is shown in a converted unit, so entry
			// is refused with a switch-unit message rather than the lock reason.
			if ((int)sheet.getUserObject("dataunit") != 0){
				msg = ResManager.loadKDString("\u8bf7\u5207\u6362\u5143\u8868\u518d\u5f55\u5165\u6570\u636e\u3002", "MultiDimQueryAnalysisPlugin_37", "fi-bcm-formplugin", new Object[] {});
			}
			if (org.apache.commons.lang3.StringUtils.isEmpty(msg)) {
				msg = this.getMDQueryAnalysisStyleHandle().getLockMsg(r, c);
			}
			this.getView().showTipNotification(msg);
			return true;
		}
		return false;
	}
	
	
	/**
	 * 构建行列数据
	 * 
	 * @param dimList
	 */
	private int buildTable(DynamicObjectCollection dimList, boolean isRow, final long modelId, int otherDimSize) {

		// 按照顺序填充表头
		List<IDNumberTreeNode>[] dimAndMember = AnalyticsDimMemService.getAnalyticsDimMemService().getAllDimMemberInfo(dimList,isRow,modelId ,getPageCache(), getView());
		
		if (checkRowColNotExitMember(dimList, dimAndMember, true,isRow)) {
			return 0;
		}
		
		if (AnalyticsSolutionHelper.checkSheetSize(dimAndMember, this.getEffectiveSheet(),isRow)) {
			showMoreThanTips();
			return 0;
		}
		try {
			return MDQADataQueryHelper.buildRowColHeader(this.getEffectiveSheet(), dimAndMember,isRow, getOrgNameMap(dimAndMember), otherDimSize, true,null);
		} catch (Exception e) {
			this.getView().showTipNotification(ResManager.loadKDString("\u672c\u6b21\u67e5\u8be2\u8d85\u8fc7\u4e86100W\u5355\u5143\u683c\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u884c\u5217\u7ef4\u6210\u5458\u3002", "MultiDimQueryAnalysisPlugin_36", "fi-bcm-formplugin", new Object[]{}));
			return 0;
		}
	}
	
	private Map<String, String> getOrgNameMap(List<IDNumberTreeNode>[] dimAndMember) {
		Set<String> orgNums = new HashSet<>(16);
		for (List<IDNumberTreeNode> nodeList : dimAndMember) {
			
			// Entity nodes come first in each list; scanning stops at the first non-entity node.
			for (IDNumberTreeNode node : nodeList) {
				if(!DimTypesEnum.ENTITY.getNumber().equals(node.getDimNumber())){
					break;
				}else{
					orgNums.add(node.getNumber());
				}
			}
		}
		Map<String, Object> yearPeriodMap =  AnalyticsDimMemService.getAnalyticsDimMemService().getYearPeriodMap(this.getView(), this.getPageCache(),this.getModelId(),null);
		// Versioned organisation names are used only when year and period are page dimensions;
		// otherwise an empty map makes the default names apply.
		if (!orgNums.isEmpty()&&(Boolean)yearPeriodMap.get("isInPageDim")) {
			return EntityVersioningUtil.getOrgNameByFYAndPeriod(MemberReader.findModelNumberById(this.getModelId()),
	                orgNums.stream().collect(Collectors.toList()), yearPeriodMap.get("year").toString(), yearPeriodMap.get("periodNum").toString(),
	                LongUtil.toLong(yearPeriodMap.get("sceneId")));
		}else {
			return new HashMap<String,String>(16);
		}
	}

	private void buildSpreadData(int beginRow,int maxRowCount,Sheet sheet,boolean isControlLocked) {
	}

	/**
	 * @param rangeWindow
	 * @param sheet
	 * @param isControlLocked
	 */
	private void buildSpreadData(RangeWindow rangeWindow,Sheet sheet,boolean isControlLocked) {
		// With parameter CM065 on, data is filled at most once per thread; later calls in the same
		// thread return at once.
		if(ConfigServiceHelper.getBoolParam(Long.valueOf(this.getModelId()), "CM065")){
			if(ThreadCache.exists("isExcute")){
				return;
			}
			ThreadCache.put("isExcute", "1");
		}
		List<Map<String, Object>> cellValues = MDQADataQueryHelper.updateCellValues(queryData(null, null, true), sheet, rangeWindow, false,
				null);
		MultiDimQAStyleService.setSpreadStyleForCellValue(getClientViewProxy(),"report",sheet, cellValues);
		if (isControlLocked) {
			this.getMDQueryAnalysisStyleHandle().statusControl(new RangeModel(rangeWindow.leftCol,rangeWindow.rightCol,rangeWindow.topRow,rangeWindow.bottomRow));
			Object object = this.getPageCache().get("dataunit");
			String key = object == null ? "btn_unit0" : (String) object;
			// "btn_unit0" is the default display unit and needs no conversion.
			if (!"btn_unit0".equals(key)) {
				// 根据元表取数据按钮改变显示方式
				MultiDimQAStyleService.changeDataUnit(this.getView(), key,this.getEffectiveSheet(),false,new SpreadEasyInvoker(
						this.getClientViewProxy(), "report"));
			}
		}
		// The spread model is cached after every fill so later requests see the new values.
		cacheSpreadModel();
	}
	
	/**
	 * 功能：
	 * 校验行列维成员
	 * 1.不能为空
	 * 2.维度数据，都必须有值
	 * @param rcDimAndMember
	 * @return 是否缺失成员
	 */
	private boolean checkRowColNotExitMember(DynamicObjectCollection rcDimList ,List<IDNumberTreeNode>[] rcDimAndMember,boolean isNeedTips,boolean isRow){
		if (CollectionUtils.isEmpty(rcDimList)) {
			String s=isRow?ResManager.loadKDString("\u884c", "MultiDimQueryAnalysisPlugin_52",
					"fi-bcm-formplugin", new Object[] {}):ResManager.loadKDString("\u5217", "MultiDimQueryAnalysisPlugin_57",
							"fi-bcm-formplugin", new Object[] {});
			this.getView().showTipNotification(String.format(ResManager.loadKDString("\u7f3a\u5931%1$s\u7ef4\uff0c\u8bf7\u91cd\u65b0\u8bbe\u7f6e%2$s\u7ef4\u6210\u5458\u3002", 
					"MultiDimQueryAnalysisPlugin_58", "fi-bcm-formplugin", new Object[] {}),s,s));
			return true;
		}
		String memIdName = isRow?"rowdimid":"columndimid";
		// rcDimAndMember is indexed in step with rcDimList, which names the dimension in the
		// message.
		for (int i = 0; i < rcDimAndMember.length; i++) {
			if (rcDimAndMember[i] == null) {
				if (isNeedTips) {
					
					this.getView().showTipNotification(ResManager.loadKDString("\u672c\u6b21\u67e5\u8be2\u65e0\u591a\u7ef4\u6570\u636e\uff0c\u8bf7\u5207\u6362\u65b9\u6848\u6216\u4fee\u6539\u7ef4\u5ea6\u6210\u5458\u540e\u91cd\u8bd5\u3002","MultiDimQueryAnalysisPlugin_56", "fi-bcm-formplugin", new Object[] {}));
				}
				return true;
			}
			if (rcDimAndMember[i].isEmpty()) {
				if (isNeedTips) {
					
					this.getView().showTipNotification(String.format(ResManager.loadKDString("\u7ef4\u5ea6\uff1a%s \uff0c\u6ca1\u627e\u5230\u6709\u6548\u6210\u5458\uff0c\u8bf7\u91cd\u65b0\u8bbe\u7f6e\u3002", 
							"MultiDimQueryAnalysisPlugin_35", "fi-bcm-formplugin", new Object[] {}),((DynamicObject)rcDimList.get(i)).getDynamicObject(memIdName).getString("name")));
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * 
	 * <根据行列成员查询数据>
	 * 
	 * @return 查询结果
	 */
	private Map<String, Object> queryData(DynamicObjectCollection rowDimList ,DynamicObjectCollection colDimList,boolean flag) {
		
		// With flag true, row and column filters come from the current sheet headers, so these
		// stay empty.
		List<IDNumberTreeNode>[] rowDimAndMember = new List[0];
	    List<IDNumberTreeNode>[] colDimAndMember = new List[0];
		
		if(!flag){
			// 1.获取行列维度和成员
			rowDimAndMember = AnalyticsDimMemService.getAnalyticsDimMemService().getAllDimMemberInfo(rowDimList,true,getModelId() ,getPageCache(), getView());
		    colDimAndMember = AnalyticsDimMemService.getAnalyticsDimMemService().getAllDimMemberInfo(colDimList,false,getModelId() ,getPageCache(), getView());
		    //数据效验
		    if(checkRowColNotExitMember(rowDimList, rowDimAndMember, false,true)||checkRowColNotExitMember(colDimList, colDimAndMember, false,false)) {
		    	return new HashMap<String, Object>(16);
		    }
		}

	    List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(this.getView(), this.getPageCache());
		// 2 构建查询信息参数
		SelectCommandInfo queryInfo = new SelectCommandInfo();
		queryInfo.addDims(rowColDimNumberList.toArray(new String [0]));
		queryInfo.addMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
		// 3.其余维度按所选成员加入过滤条件，缺少成员时提示并终止查询
		List<String> dimNumberList = getDimNumberList(true);
		// forEach cannot break, so the flag makes later iterations return early.
		AtomicBoolean isBreak = new AtomicBoolean(false);
		AtomicLong mainOrgId = new AtomicLong(0);
		dimNumberList.forEach(e -> {
			if (isBreak.get()) {
				return ;
			}
			DynamicObject dyo = (DynamicObject) this.getValue(e.toLowerCase(Locale.ENGLISH));
			
			if (dyo == null) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("\u7ef4\u5ea6\uff1a%s \uff0c\u6ca1\u627e\u5230\u6709\u6548\u6210\u5458\uff0c\u8bf7\u91cd\u65b0\u8bbe\u7f6e\u3002", 
						"MultiDimQueryAnalysisPlugin_35", "fi-bcm-formplugin", new Object[] {}),MemberReader.getDimNumberMapNameById(this.getModelId()).get(e)));
				isBreak.set(true);
				return ;
			}			
			String number = dyo.getString("number");
			queryInfo.addFilter(e, new String[] { number });
			if (DimTypesEnum.ENTITY.getNumber().equals(e)) {
				mainOrgId.set(dyo.getLong("id"));
				// The root member "Entity" selected as entity stops the query with an empty
				// result.
				if ("Entity".equals(number)) {
					isBreak.set(true);
					return ;
				}
			}
		});
		if (isBreak.get()) {
			return new HashMap<String, Object>(16);
		}
		//行列成员填充filter
		if (flag) {
			MDQADataQueryHelper.addRCFilterFromHeader(queryInfo, this.getEffectiveSheet().getRowHeader(),false,null);
			MDQADataQueryHelper.addRCFilterFromHeader(queryInfo, this.getEffectiveSheet().getColHeader(),false,null);
		}else {
			MDQADataQueryHelper.addRCFilterFromMember(queryInfo, rowDimAndMember);
			MDQADataQueryHelper.addRCFilterFromMember(queryInfo, colDimAndMember); 
		}

		for (DimensionFilterItem filterItem : queryInfo.getFilter()) {
			if(!DimTypesEnum.ENTITY.getNumber().equals(filterItem.getName())){
				continue;
			}
			List<String> values = filterItem.getValues();
			// An entity filter holding only the root "Entity" also yields an empty result; only
			// the first entity filter is checked.
			if (values!=null&&values.size()==1&&values.contains("Entity")) {
				return new HashMap<String, Object>(16);
			}else {
				break;
			}
		}
		
		Map<String, Object> data = DCQueryHelper.queryData(queryInfo, MemberReader.findModelNumberById(getModelId()), mainOrgId.get(), null, true);
		return data;

	}


	/**
	 * 判断是否开启：筛除无数据维成员
	 * 
	 * @return
	 */
	private boolean isOpenFliterNoDataMmeber() {
		Object value = getModel().getValue("filternodatamember");
		// Anything other than Boolean true, including null, counts as off.
		return value instanceof Boolean && (boolean) value;
	}

	private void firstFilterRCMember(DynamicObjectCollection rowDimList ,DynamicObjectCollection colDimList ) {
		
		if (this.isOpenFliterNoDataMmeber()) {
			// Clears the thread-cached row and column members so the query and filter below read
			// fresh member lists.
			AnalyticsDimMemService.clearRowColMemberThreadCache();
			Map<String, Object> data = queryData(rowDimList ,colDimList,false);
			Map<String, List<String>> ExitDataMap = new HashMap<>(16);
			if (data != null && !data.isEmpty()) {
				ExitDataMap = MDQADataQueryHelper.getExitDataDimMembers(data,AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(this.getView(), this.getPageCache()));
			}
			AnalyticsDimMemService service =  AnalyticsDimMemService.getAnalyticsDimMemService();
			List<IDNumberTreeNode>[] rowDimAndMember = service.getAllDimMemberInfo(rowDimList,true,this.getModelId() ,getPageCache(), getView());
			List<IDNumberTreeNode>[] colDimAndMember = service.getAllDimMemberInfo(colDimList,false,this.getModelId(), getPageCache(), getView());
			// Members with no data in the query result are dropped; an empty result map passes the
			// empty ExitDataMap.
			service.filterNoDataRCMember(ExitDataMap, rowDimAndMember, true);//过滤掉不存在的成员
			service.filterNoDataRCMember(ExitDataMap, colDimAndMember, false);
		}
	}
}
