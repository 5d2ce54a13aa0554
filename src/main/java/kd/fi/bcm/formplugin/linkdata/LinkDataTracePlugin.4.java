package kd.fi.bcm.formplugin.linkdata;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.linkdatatrace.DataTraceNode;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.ISqlLazyFilter;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.analytics.MDQADataQueryHelper;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.analytics.service.MultiDimQAStyleService;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.model.HeadObject;

/**
 * 底稿式追溯-以表格式进行展示
 */
public class LinkDataTracePlugin extends AbstractTemplateBasePlugin implements DynamicPage, TreeNodeClickListener {

	/**
	 * Entity, process and currency never get a "+" marker from getShowValue; process and currency
	 * always get four spaces there, and the entity marker is set in setRowOrColHeaderValue.
	 */
	private static final Set<String> SPECIAL_DIM = new HashSet<>(
			Arrays.asList(DimEntityNumEnum.ENTITY.getNumber(), DimEntityNumEnum.PROCESS.getNumber(),
					DimEntityNumEnum.CURRENCY.getNumber()));

	/**
	 * Builds the OLAP query for the trace sheet: page filters, row and column filters, then the
	 * members of every trace row, merged per dimension.
	 */
	private SQLBuilder getAllSelectCommandInfo(Tuple<HeadObject, String, Boolean> tuple, Sheet sheet,
											   List<String> rowDims, List<String> colDims, List<List<DataTraceNode>> all) {
		List<String> rowColDimNumberList = new ArrayList<>(rowDims);
		rowColDimNumberList.addAll(colDims);
		SQLBuilder queryInfo =new SQLBuilder(this.getModelNumber());
		// 将动态成员过滤为空也生成过滤条件
		queryInfo.setIncludeDynamicMemberWhenNullFilter(true);
		queryInfo.addSelectField(rowColDimNumberList.toArray(new String[0]));
		queryInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
		this.addPageFilter(queryInfo);

		// 非对口维度过滤
		Map<String, Set<String>> listMap = new HashMap<>(16);
		// Row and column filters go in first; trace members are then merged into the same sets
		// through putIfAbsent, so neither replaces the other.
		this.addRowAndColFilter(sheet, listMap);
		for (List<DataTraceNode> nodes : all) {
			for (DataTraceNode node : nodes) {
				listMap.putIfAbsent(node.getDimNumber(), new HashSet<>(16));
				String number=node.getNumber();
				// Process members are filtered by their switchProcess form, not by the node's own
				// number.
				if(node.getDimNumber().equals(SysDimensionEnum.Process.getNumber())){
					number=switchProcess(number);
					listMap.get(node.getDimNumber()).add(number);
				}
				listMap.get(node.getDimNumber()).add(number);
				// For entity nodes the parent-son number is allowed too, so data stored under
				// either form is selected.
				if (node.getDimNumber().equals(DimEntityNumEnum.ENTITY.getNumber())) {
					listMap.get(node.getDimNumber()).add(node.getParentSonNum());
				}
			}
		}
		// 内部往来维度在行列上时不过滤
		if (rowColDimNumberList.contains(SysDimensionEnum.InternalCompany.getNumber())) {
			listMap.remove(SysDimensionEnum.InternalCompany.getNumber());
		}
		// Intercompany members pass only if they are details under the intercompany member of the
		// clicked head object. Scenario, year and period are read from the page on each call, and
		// any error logs and rejects the member.
		queryInfo.addLazyFilter(DimTypesEnum.INTERCOMPANY.getNumber(), (ISqlLazyFilter & Serializable) member ->
		{
			try {
				// 获取版本
				long scenario = getPageDimId(SysDimensionEnum.Scenario.getNumber());
				long year = getPageDimId(SysDimensionEnum.Year.getNumber());
				long period = getPageDimId(SysDimensionEnum.Period.getNumber());

				// 获取父节点成员
				IDNumberTreeNode icNode = MemberReader.findMemberById(getModelId(), "bcm_icmembertree",
						tuple.p1.getMemberId(DimTypesEnum.INTERCOMPANY.getNumber()));
				VersionParam verParam = new VersionParam(getModelId(), scenario, year, period);
				MembRangeItem item = new MembRangeItem("bcm_icmembertree", icNode.getId(), icNode.getLongNumber(),
						icNode.getNumber(), RangeEnum.VALUE_50, false, getModelId());
				Set<String> icNums = new HashSet<>(16);
				// 获取下层明细
				item.matchItem4Ic(verParam, c -> {
					icNums.add(c.getNumber());
				});
				return icNums.contains(member);
			} catch (Exception e) {
				log.error(e);
			}
			return false;
		});
		// Filters are added last, after the intercompany entry may have been removed above.
		listMap.forEach((key, val) -> {
			queryInfo.addFilter(key, val.toArray(new String[0]));
		});
		return queryInfo;
	}

	/**
	 * Expands dim by x levels below each row in cur and appends every new level to res. For
	 * example, x = 2 adds the children rows and then the grandchildren rows. Empty cur or x = 0
	 * adds nothing.
	 */
	private void addXDims(List<List<DataTraceNode>> res, int x, String dim, List<List<DataTraceNode>> cur) {
		if (cur.isEmpty()) {
			return;
		}
		if (x == 0) {
			return;
		}
		--x;

		List<List<DataTraceNode>> next = new ArrayList<>(10);
		// The position of dim is taken from the first row, so all rows in cur must share the same
		// dimension order.
		if (!DimEntityNumEnum.ENTITY.getNumber().equals(dim)) {
			int index = 0;
			for (DataTraceNode node : cur.get(0)) {
				if (node.getDimNumber().equals(dim)) {
					break;
				}
				index++;
			}
			// Intercompany rows are never expanded here; next stays empty and the recursion stops.
			if (!dim.equals(DimEntityNumEnum.INTERCOMPANY.getNumber())) {
				for (List<DataTraceNode> re : cur) {
					DataTraceNode node = re.get(index);
					// Leaves have no children; members marked SKIP are left out.
					if (node.isLeaf()) {
						continue;
					}
					List<IDNumberTreeNode> list = getIDNumberTreeNode(node).getChildren().stream()
							.filter(child -> !AggOprtEnum.SKIP.name.equals(child.getAggOprt())).collect(Collectors.toList());
					for (IDNumberTreeNode treeNode : list) {
						List<DataTraceNode> row = new ArrayList<>(10);
						// Each child row is a copy of the parent row with only the dim position
						// replaced.
						for (int i = 0; i < re.size(); i++) {
							if (i == index) {
								row.add(getDataTraceNode(treeNode));
							} else {
								row.add(re.get(i));
							}
						}
						next.add(row);
					}
				}
			}
		} else {
			// Entity rows are expanded through the scheme and must hold entity, then two more
			// nodes whose numbers are passed on, at positions 0 to 2.
			for (List<DataTraceNode> re : cur) {
				List<List<DataTraceNode>> nextLevel = getNextLevelByScheme(re.get(0), re.get(1).getNumber(),
						re.get(2).getNumber());
				next.addAll(nextLevel);
			}
		}
		res.addAll(next);
		if (x > 0) {
			addXDims(res, x, dim, next);
		}
	}

	/**
	 * Cartesian product of the per-dimension lists; empty lists are skipped. For example,
	 * [[a,b],[],[c]] gives [a,c] and [b,c]. If allNodes is empty nothing is added.
	 */
	public void descartes(List<List<DataTraceNode>> allNodes, List<List<DataTraceNode>> result, int layer,
						  List<DataTraceNode> currentList) {
		if (layer < allNodes.size() - 1) {
			if (allNodes.get(layer).isEmpty()) {
				descartes(allNodes, result, layer + 1, currentList);
			} else {
				for (int i = 0; i < allNodes.get(layer).size(); i++) {
					List<DataTraceNode> list = new ArrayList<>(currentList);
					list.add(allNodes.get(layer).get(i));
					descartes(allNodes, result, layer + 1, list);
				}
			}
		} else if (layer == allNodes.size() - 1) {
			// An empty last layer adds currentList itself, not a copy.
			if (allNodes.get(layer).isEmpty()) {
				result.add(currentList);
			} else {
				for (int i = 0; i < allNodes.get(layer).size(); i++) {
					List<DataTraceNode> list = new ArrayList<>(currentList);
					list.add(allNodes.get(layer).get(i));
					result.add(list);
				}
			}
		}
	}

	/**
	 * Returns 0 when the page has no field for this dimension or it is not set.
	 */
	private long getPageDimId(String dimNum) {
		String modelNum = MemberReader.findModelNumberById(getModelId());
		String f7Key = sugarF7Key(MemberReader.getEntityNumberByDim(modelNum, dimNum), dimNum);
		long id = 0L;
		if (getModel().getDataEntityType().getProperties().containsKey(f7Key)) {
			Object value = getModel().getValue(f7Key);
			if (value instanceof DynamicObject)
				id = ((DynamicObject) value).getLong("id");
		}
		return id;
	}

	/**
	 * Returns "" when the page has no field for this dimension or it is not set.
	 */
	private String getPageDimNum(String dimNum) {
		String modelNum = MemberReader.findModelNumberById(getModelId());
		String f7Key = sugarF7Key(MemberReader.getEntityNumberByDim(modelNum, dimNum), dimNum);
		String num = "";
		if (getModel().getDataEntityType().getProperties().containsKey(f7Key)) {
			Object value = getModel().getValue(f7Key);
			if (value instanceof DynamicObject)
				num = ((DynamicObject) value).getString("number");
		}
		return num;
	}


	/**
	 * Returns null when the clicked member has no shown children. Otherwise one list per
	 * dimension: the children at the expanded position, the head object's single member elsewhere.
	 * A member that cannot be found leaves its dimension out, which shifts later positions.
	 */
	private List<List<DataTraceNode>> addCommonNodes(int r, int c, Tuple<HeadObject, String, Boolean> tuple,
													 HeadObject headObject, boolean isRow, List<String> dimNums, Map<String, Object> memberMap) {
		List<List<DataTraceNode>> result = null;
		// The expanded dimension sits at the clicked column for row headers and at the clicked row
		// for column headers.
		int index = isRow ? c : r;
		List<DataTraceNode> idNumberTreeNodes = getShowChildren(r, c, memberMap, isRow, tuple.p2);
		if (!idNumberTreeNodes.isEmpty()) {
			result = new ArrayList<>(dimNums.size());
			for (int i = 0; i < dimNums.size(); i++) {
				if (i == index) {
					result.add(idNumberTreeNodes);
				} else {
					String dimNum = dimNums.get(i);
					Map<String, Object> otherDimMap = headObject.getSingleDimMember(dimNum);
					IDNumberTreeNode node = MemberReader.findMemberById(getModelId(),
							DimEntityNumEnum.getEntieyNumByNumber(dimNum),
							MDQADataQueryHelper.getValue(otherDimMap, "id", 0L));
					if (node != null) {
						result.add(Collections.singletonList(getDataTraceNode(node)));
					}
				}
			}
		}

		return result;
	}

	private List<DataTraceNode> getShowChildren(int r, int c, Map<String, Object> memberMap, boolean isShowRow,
												String dimNum) {
		long memberId = MDQADataQueryHelper.getValue(memberMap, "id", 0L);
		IDNumberTreeNode node = MemberReader.findMemberById(getModelId(),
				DimEntityNumEnum.getEntieyNumByNumber(dimNum), memberId);
		// A node found by id with no children, including a lookup with the default id 0, is looked
		// up again by number.
		if (node.getChildren().isEmpty()) {
			String modelNum = MemberReader.findModelNumberById(getModelId());
			String dimMenNum = MDQADataQueryHelper.getValue(memberMap, "number", "");
			node = MemberReader.findMemberByNumber(modelNum, dimNum, dimMenNum);
		}

		List<IDNumberTreeNode> childs = node.getChildren();
		childs = childs.stream().filter(n -> !AggOprtEnum.SKIP.name.equals(n.getAggOprt())).collect(Collectors.toList());
		// Children are shown in dSeq order.
		childs.sort(Comparator.comparingInt(IDNumberTreeNode::getdSeq));
		return childs.stream().map(this::getDataTraceNode).collect(Collectors.toList());
	}

	private void addNewRowOrColHeaderObj(int r, int c, Sheet sheet, List<List<DataTraceNode>> dimAndMember,
										 SpreadEasyInvoker invoker, boolean isRow) {
		int start, dimIdx;
		if (isRow) {
			start = r;
			dimIdx = c;
		} else {
			start = c;
			dimIdx = r;
		}
		Header header = sheet.getHeader(isRow);
		List<String> dimNums = header.getDimNums();
		String dimNum = dimNums.get(dimIdx);
		HeadObject headObject = header.get(start, true);
		Map<String, Object> memMap = headObject.getSingleDimMember(dimNum);
		// cellFlag of the expanded member is copied onto every new member as openParent.
		String openParent = MDQADataQueryHelper.getValue(memMap, "cellFlag", null);

		// New header objects start right after the expanded one, and only objects start+1 to
		// start+i are written.
		int i = buildRowColHeader(sheet, dimAndMember, isRow, start + 1, false, openParent);
		setRowOrColHeaderValue(invoker, sheet, start, start + i, getShowType(), isRow);
		if (isRow) {
			MultiDimQAStyleService.setIndentForExpandRowOrCol(invoker, sheet, r, c, i);
		}
	}

	/**
	 * Writes one header object per member list from start onward and returns the count. openParent
	 * is set only when not loading everything.
	 */
	private int buildRowColHeader(Sheet sheet, List<List<DataTraceNode>> dimAndMember, boolean isRow, int start,
								  boolean isLoadAll, String openParent) {
		Header header = isRow ? sheet.getRowHeader() : sheet.getColHeader();
		if (isLoadAll)
			header.clear();
		int idx = 0;
		for (List<DataTraceNode> numberTreeNodes : dimAndMember) {
			HeadObject headObject = header.get(idx + start, true);
			for (DataTraceNode node : numberTreeNodes) {
				String dimNum = node.getDimNumber();
				headObject.addMember(dimNum, MDQADataQueryHelper.getHeadMap(getIDNumberTreeNode(node), Collections.emptyMap()));
				if (!isLoadAll) {
					if (org.apache.commons.lang3.StringUtils.isNotEmpty(openParent)) {
						headObject.getSingleDimMember(dimNum).put("openParent", openParent);
					}
				}
			}
			idx++;
		}

		return dimAndMember.size();
	}


	private void setRowOrColHeaderValue(SpreadEasyInvoker invoker, Sheet sheet, int start, int end, String showType,
										boolean isRow) {
		Header header = sheet.getHeader(isRow);
		List<String> dimNums = header.getDimNums();
		if (dimNums.contains(SysDimensionEnum.Entity.getNumber())) {
			List<HeadObject> headObjects = header.getObjects();
			// end is inclusive. When refreshing, the header object must also hold process and
			// currency maps.
			for (int i = start + 1; i <= end; i++) {
				HeadObject headObject = headObjects.get(i);
				headObject.setIndex(i);
				setCellValue(invoker, sheet, showType, isRow, dimNums, headObject);
				Map<String, Object> entityMap = (Map<String, Object>) headObject.getAllMemberMap().get(SysDimensionEnum.Entity.getNumber());
				Map<String, Object> processMap = (Map<String, Object>) headObject.getAllMemberMap().get(SysDimensionEnum.Process.getNumber());
				Map<String, Object> currencyMap = (Map<String, Object>) headObject.getAllMemberMap().get(SysDimensionEnum.Currency.getNumber());
				if(isRefreshHead()){
					boolean canUnfold = isUnfold((String) entityMap.get("number"), (String) processMap.get("number"), (String) currencyMap.get("number"));
					dimNums.indexOf(SysDimensionEnum.Entity.getNumber());
					int row = isRow ? headObject.getIndex() : 0;
					int col = isRow ? 0 : headObject.getIndex();
					// The marker is written to position 0 of the header object, so entity is taken
					// to be the first header dimension.
					Cell cell = sheet.getCell(row, col);
					//是否包含下级，
					boolean  shouldFilter =(Boolean) getModel().getValue("iscontainson");
					boolean existData = true;
					// The data check runs only when sub-levels are not included and an OLAP result
					// is cached; otherwise data is taken to exist.
					if(!shouldFilter&&ThreadCache.get("olapDataCache")!=null){
						Map<String, Object> result=(Map<String, Object>)ThreadCache.get("olapDataCache");
						existData = checkExistEntityData(result,
								MemberReader.findEntityMemberById(getModelId(),Long.parseLong(entityMap.get("id").toString())),
								(String) processMap.get("number"), (String) currencyMap.get("number"), isRow);
					}
					// A member gets "+" only if it may be unfolded and has data; otherwise four
					// spaces keep the text aligned.
					boolean add = existData && canUnfold;
					String newValue = add ? "+  " + cell.getValue() : "    " + cell.getValue();
					((Map<String, Object>) headObject.getAllMemberMap().get(SysDimensionEnum.Entity.getNumber())).put("msv", newValue);
					((Map<String, Object>) headObject.getAllMemberMap().get(SysDimensionEnum.Entity.getNumber())).put("isleaf", !add);
					cell.setValue(newValue);
					invoker.updataValue(row, col, newValue);
				}

			}
		} else {
			header.iteratorObjects(start + 1, end, e -> setCellValue(invoker, sheet, showType, isRow, dimNums, e));
		}
	}

	private void setCellValue(SpreadEasyInvoker invoker, Sheet sheet, String showType, boolean isRow,
							  List<String> dimNums, HeadObject e) {
		for (int i = 0; i < dimNums.size(); i++) {
			String showValue = getShowValue(e, showType, dimNums.get(i));
			invoker.updataValue(isRow ? e.getIndex() : i, isRow ? i : e.getIndex(), showValue);
			Cell cell = sheet.getCell(isRow ? e.getIndex() : i, isRow ? i : e.getIndex());
			cell.setValue(showValue);
			cell.setChangeVal(false);
		}
	}


	public String getShowValue(HeadObject headObject, String showType,String dimNum) {
		Map<String, Object> map = (Map<String, Object>) headObject.getAllMemberMap().get(dimNum);
		if (map.isEmpty()) {
			return "";
		}
		// Keeps the text up to and including the last space as the prefix. For example, "    1001"
		// gives "    ". No space, or a space only at position 0, gives no prefix.
		String displayContent = map.getOrDefault("msv", "").toString();
		int lasted=displayContent.lastIndexOf(" ");
		if(lasted>0){
			displayContent=displayContent.substring(0,lasted+1);
		}else{
			displayContent="";
		}
		if (!SPECIAL_DIM.contains(dimNum)&& isRefreshHead()) {

			if(!(Boolean)map.getOrDefault("isleaf",true)){
				displayContent="+  "+displayContent;
			}else{
				// 四个空格
				displayContent="    "+displayContent;
			}

		}else if (dimNum.equals(DimEntityNumEnum.PROCESS.getNumber()) || dimNum.equals(DimEntityNumEnum.CURRENCY.getNumber())) {
			displayContent="    "+displayContent;
		}
		// A cached msv is reused while the display type is unchanged.
		if (map.get("msv") != null&&showType.equals(map.get("showType"))) {
			return (String) map.get("msv");
		}

		map.put("showType", showType);
		if ("btn_number".equalsIgnoreCase(showType)) {
			displayContent += map.getOrDefault("number", "");
		} else if ("btn_name".equalsIgnoreCase(showType)) {
			displayContent += map.getOrDefault("memName", "");
		} else {
			// Any other type shows "number|name".
			displayContent += map.getOrDefault("number", "") + "|" + map.getOrDefault("memName", "");
		}
		map.put("msv", displayContent);
		return displayContent;
	}


	private void setModelAndCsl() {

		// The model parameter must be present, since a null cannot be unboxed to long.
		long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");

		if (this.getView().getFormShowParameter().getCustomParam("schemeId") instanceof Long) {
			getModel().setValue("cslscheme", this.getView().getFormShowParameter().getCustomParam("schemeId"));
		} else {

			// Without a scheme id, the scheme is found through the org's cslscheme number within
			// the model. If none matches, cslscheme is left unchanged.
			Long orgId = (Long) this.getView().getFormShowParameter().getCustomParam("orgId");
			IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(modelId, orgId);
			String schemeNum = (String) entityNode.getProperty("cslscheme");
			QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
			qfBuilder.add("number", "=", schemeNum);
			DynamicObject scheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id", qfBuilder.toArray());
			if (scheme != null) {
				getModel().setValue("cslscheme", scheme.getLong("id"));
			}
		}
		getModel().setValue("model", modelId);
	}

	private void buildSpreadHead() {
		Sheet sheet = this.getEffectiveSheet();
		String modelNum = MemberReader.findModelNumberById(getModelId());
		List<String> rowDims = this.getRowAdnColDims(true);
		List<List<String>> rows = this.getRowsAndCols(true);
		List<String> colDims = this.getRowAdnColDims(false);
		List<List<String>> cols = this.getRowsAndCols(false);
		List<Map<String, Object>> rowColValues = new ArrayList<>(10);
		this.buildRowAndColHeader(rowDims, colDims, rows, cols, rowColValues);
		SpreadClientInvoker.invokeCloseToolBar(this.getClientViewProxy(), this.getSpreadKey());
		SpreadClientInvoker.invokeLockOrHideSpreadMenuItems(this.getClientViewProxy(), this.getSpreadKey());
		SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), this.getSpreadKey(),
				Lists.newArrayList(rowColValues));
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), this.getSpreadKey());
		// Column-header rows are 34 high and data rows 25. For example, 2 column dims and 5 rows
		// give header rows 0 to 1 and data rows 2 to 6.
		MultiDimQAStyleService.setRowsHeight(invoker, 0, colDims.size(), 34);
		MultiDimQAStyleService.setRowsHeight(invoker, colDims.size(), colDims.size() + rows.size(), 25);
		invoker.setSpan(0, 0, colDims.size(), rowDims.size());
		MultiDimQAStyleService.setColumnWidth(invoker, sheet, rowDims.size());
		MultiDimQAStyleService.setFrozen(invoker, sheet);
		MultiDimQAStyleService.setTableHeadStyle(invoker, sheet, true);

		// No trace rows are passed here, so only page and header filters apply.
		SelectCommandInfo queryInfo = getAllSelectCommandInfo(sheet,
				getRowAdnColDims(true), getRowAdnColDims(false), new ArrayList<>(2));
		Map<String, Object> result = OlapServiceHelper.queryData(queryInfo, modelNum);
		// The last data row is inclusive, hence the minus one.
		List<Map<String, Object>> cellVals = updateCellValues(result, sheet, colDims.size(),
				colDims.size() + rows.size() - 1, true);
		MultiDimQAStyleService.setSpreadStyleForCellValue(this.getClientViewProxy(), this.getSpreadKey(), sheet, cellVals);

		// 设置单元格无权限
		dealNoPermData();

		if (isShowDataSourceTag()) {
			setCornerMark();
		}
		// The whole sheet is locked only after no-permission cells and corner marks are set.
		SearchHelper.lockOrUnlockCell(getClientViewProxy(), getSpreadKey(), true, 0, 0, sheet.getMaxRowCount(),
				sheet.getMaxColumnCount());
		SpreadClientInvoker.invokeSetSheetNameMethod(getClientViewProxy(), getSpreadKey(),
				ResManager.loadKDString("底稿式追溯", "LinkDataTracePlugin_5", "fi-bcm-formplugin", new Object[0]));

		// Cached last so the stored model holds every value set above.
		this.cacheSpreadModel();
	}

}
