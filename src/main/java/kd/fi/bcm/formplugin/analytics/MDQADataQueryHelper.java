/*
 * Provides the static helpers behind a multi-dimensional query sheet: it builds row and column
 * headers as Cartesian products of dimension members, writes queried values into cells, collects
 * edited cells for saving, and manages the "more" rows that expand part of a header. Querying runs
 * through queryData: page members become fixed filters, addRCFilterFromHeader adds the header
 * members, and each column-member group is queried in turn. updateCellValues then matches result
 * keys, built from member numbers joined by "|", back to cells. Saving runs from saveDataForMDQAD
 * through getCellSet, drops cells whose business status comes back from the status query, and
 * sends the rest to OlapServiceHelper. Header objects are used only when isNotCompleteDimMem finds
 * them complete, and the ThreadCache flag "null_value_notupdate" changes which empty values reach
 * the client.
 */
package kd.fi.bcm.formplugin.analytics;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.olap.verify.VerifyResult;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.dc.DCQueryHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.AnalyticsSolutionDataConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.PositionTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.analytics.vo.MultQueryRowColMem;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.HeadObject;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;
import kd.fi.bcm.spread.util.ReportSourceUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 多级报表助手
 */
public class MDQADataQueryHelper {

    /**
     * The two marker texts for a "more" entry, the "+" and "-" forms of the same message;
     * isMoreCells compares a member's "msv" entry against both, while fillMoreCell writes only the
     * "+" form.
     */
    private static final List<String> msvs =
            Lists.newArrayList("+  " + AnalyticsSolutionDataConstant.getMoreMessage(), "-  " + AnalyticsSolutionDataConstant.getMoreMessage());

    /**
     * 单元格内容保存
     * @param sheet
     * @param modelId
     * @param pageDims
     * @return
     */
    public static VerifyResult saveDataForMDQAD(Sheet sheet, long modelId, Map<String, Pair<Long, String>> pageDims) {
        // The model number is resolved once and reused for the status query, the source measure
        // and the save call.
        String modelNum = MemberReader.findModelNumberById(modelId);
        SaveCommandInfo info = new SaveCommandInfo();
        // Only the money measure is saved, and getCellSet builds its CellSet with this same single
        // measure, so values and measures line up.
        info.setMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });

        // 行列维成员
        List<String> rcDims = new ArrayList<>(sheet.getRowHeader().getDimNums());
        rcDims.addAll(sheet.getColHeader().getDimNums());
        // 页面维同时包含组织、过程、币种时，币种DC、EC转换为实际币种；否则把相关维补到行列维中逐个单元格转换
        String currency = null;
        Pair<Long, String> orgPair = pageDims.get(PresetConstant.ENTITY_DIM);
        Pair<Long, String> processPair = pageDims.get(PresetConstant.PROCESS_DIM);
        Pair<Long, String>  curPair = pageDims.get(PresetConstant.CURRENCY_DIM);
        QueryStatusCommandInfo qscinfo = new QueryStatusCommandInfo(modelNum);
        String proNum=null;
        boolean isNeedChange = false;

        // With entity, process and currency all on the page, a "DC" or "EC" currency is resolved
        // once for the whole save and the process number is kept for entity handling. Otherwise
        // the dcdims are appended to the cross dimensions, so that conversion happens cell by cell
        // in getCellSet.
        if (orgPair != null && processPair != null && curPair != null) {
             currency = curPair.p2;
             currency = replaceCurrency(currency,orgPair.p2,processPair.p2,modelId);
             isNeedChange = false;
             proNum=processPair.p2;
        } else {
            // A dimension is appended only if rcDims lacks it, so no dimension appears twice in
            // the cell keys.
            DCQueryHelper.dcdims.forEach(k -> {
                if (!rcDims.contains(k)) {
                    rcDims.add(k);
                }
            });
            isNeedChange = true;
        }
        // pageMap keeps the raw page numbers of every page dimension, including ones that are also
        // cross dimensions; getCellSet merges it into each cell's members when per-cell conversion
        // is on.
        Map<String, String> pageMap = new HashMap<>(16);
        for (Map.Entry<String, Pair<Long, String>> entry : pageDims.entrySet()) {
            String number = entry.getValue().p2;
            String k = entry.getKey();
            pageMap.put(k, number);
            // A page dimension that is also a cross dimension is not fixed here, because its
            // member travels in each cell key instead.
            if(rcDims.contains(k)) {
                continue;
            }
            // The status query gets the page member unchanged, except for currency, where it gets
            // the converted currency; process and entity keep their raw numbers such as "ERpt" or
            // a "Parent_Child" pair.
            String lockNumber = number;
            boolean isChangeCur = PresetConstant.CURRENCY_DIM.equals(k)&&StringUtils.isNotEmpty(currency);
            if(isChangeCur) {
                number=currency;
                lockNumber=currency;
            }else if(PresetConstant.PROCESS_DIM.equals(k)){
                // For example, a page process of "ERpt" is saved under "Rpt", while the status
                // query still receives "ERpt".
                number=replaceProcess(number);
            } else if (PresetConstant.ENTITY_DIM.equals(k)) {
                // proNum is set only when all three of entity, process and currency are on the
                // page; in every other case null is passed.
                number = getRealOrgNum(number, proNum);
            }
            info.addfixedDimension(new String[] { k, number });
            qscinfo.addFixDimension(k, lockNumber);
        }
        info.setDimensions(rcDims);
        qscinfo.setCrossDimensions(rcDims);
        // Besides the values, getCellSet adds one list of lock members per collected cell to
        // qscinfo, which feeds the status query below.
        CellSet cellSet = getCellSet(sheet, modelId, isNeedChange, pageMap, rcDims, qscinfo);
        if(cellSet.getCount() > 0) {
            MDQueryAnalysisStyleHandle styleHandle=new MDQueryAnalysisStyleHandle();
            styleHandle.setKeyPacker(qscinfo, rcDims);
            styleHandle.setBizStatusQueryTypes(qscinfo,true);
            // Each key of the returned map is read below as ";"-separated "dim,member" pairs, and
            // every cell it names is taken out of the save.
            Map<String, StatusResult> resultMap=styleHandle.queryStatus(qscinfo);
            if(!resultMap.isEmpty()) {
            	// These positions in rcDims are applied to the members parsed from each status
            	// key, so the pair order of a key has to match rcDims.
            	int processIndex = rcDims.indexOf(DimTypesEnum.PROCESS.getNumber());
            	int orgIndex = rcDims.indexOf(DimTypesEnum.ENTITY.getNumber());
            	resultMap.forEach((k,v)->{
                    List<String> mems=new ArrayList<>(16);
            		// Pieces that do not split into exactly two fields are skipped. For example,
            		// "Entity,A_B;Process,ERpt" gives the members [A_B, ERpt].
            		String[] dims=k.split(";");
            		for(String dim:dims) {
            			String[]split=dim.split(",");
            			if(split.length == 2)
            				mems.add(split[1]);
            		}
            		// The process is mapped the same way getCellSet mapped it before storing the
            		// cell, so "ERpt" becomes "Rpt" and the removal key matches the stored key.
            		if(processIndex != -1) {
            			String processNum=mems.get(processIndex);
            			mems.set(processIndex, replaceProcess(processNum));
            		}
            		// Removing the cell keeps a value whose status was returned from being saved.
            		cellSet.remove(mems.toArray(new String[0]));
                    // A second removal uses the entity reduced to its part after "_" (for example
                    // "A_B" becomes "B"), which is the form getRealOrgNum stores for processes
                    // that are not relation processes.
                    if(orgIndex != -1) {
                        String orgNum = mems.get(orgIndex);
                        if(orgNum.split("_").length == 2) {
                            mems.set(orgIndex, orgNum.split("_")[1]);
                            cellSet.remove(mems.toArray(new String[0]));
                        }
                    }
            	});
            }
        }
        // The M1 source measure is attached to the command before the save.
        OlapCommandUtil.addSourceMeasure(modelNum, info, OlapSourceEnum.M1);
        return OlapServiceHelper.saveData(info, cellSet, modelNum);
    }

	/**
	 * Keeps a "Parent_Child" entity number as it is for a relation process; otherwise it returns
	 * the part after the underscore. For example, "P01_C01" becomes "C01", while "A_B_C" and
	 * numbers without an underscore are returned unchanged.
	 */
	private static String getRealOrgNum(String orgNum, String proNum) {
		if (OrgRelaProcessMembPool.isRelaProcess(proNum)) {
			return orgNum;
		}
		if (StringUtils.isNotEmpty(orgNum) && orgNum.split("_").length == 2) {
			orgNum = orgNum.split("_")[1];
		}
		return orgNum;
	}

    /**
     * Builds the CellSet of user-edited data cells, keyed in rcDims order, and records each cell's
     * lock members in qscinfo. The range passed to the sheet iterator is bounded by the header
     * dimension counts and the header object counts.
     */
    private static CellSet getCellSet(Sheet sheet, long modelId, boolean isNeedChange, Map<String, String> pageMap, List<String> rcDims, QueryStatusCommandInfo qscinfo) {
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        List<String> rowDims = rowHeader.getDimNums();
        List<String> colDims = colHeader.getDimNums();
        final int rDimSzie = rowDims.size();
        final int cDimSzie = colDims.size();
        CellSet cellSet = new CellSet(rcDims.toArray(new String[0]), new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
        cellSet.setFromQuery(false);
        sheet.iteratorRangeCells(cDimSzie, rowHeader.getObjects().size(), rDimSzie, colHeader.getObjects().size(), cell -> {
            // Only cells flagged as changed are collected; values that updateCellValues loaded
            // have this flag cleared outside worksheet mode.
            if (cell.isChangeVal()) {
                HeadObject rHeadObject = rowHeader.get(cell.getRow(), false);
                // A row or column is skipped if its header lacks a member for any dimension or is
                // a "more" entry.
                if (isNotCompleteDimMem(rHeadObject, rowDims)) {
                    return;
                }
                HeadObject cHeadObject = colHeader.get(cell.getCol(), false);
                if (isNotCompleteDimMem(cHeadObject, colDims)) {
                    return;
                }
                // Column members are added after row members, so a dimension present in both takes
                // the column's member.
                Map<String, String> map = rHeadObject.getCombineMap(rowDims);
                map.putAll(cHeadObject.getCombineMap(colDims));
                List<String> combineList = new ArrayList<>(rcDims.size());
                List<String> lockMemList = new ArrayList<>(rcDims.size());
                if (isNeedChange) {
                    // Page members are merged last, so a page member overrides a header member of
                    // the same dimension.
                    map.putAll(pageMap);
                    rcDims.forEach(k -> {
                        String memNum = map.get(k);
                        String lockNum = memNum;
                        boolean isCurc = PresetConstant.CURRENCY_DIM.equals(k);
                        if (isCurc) {
                            // The currency is converted with this cell's own entity and process,
                            // read from the unconverted map, so the "ERpt" form is what the
                            // conversion receives.
                            memNum = replaceCurrency(memNum,map.get(PresetConstant.ENTITY_DIM),map.get(PresetConstant.PROCESS_DIM),modelId);
                            lockNum = memNum;
                        } else if (PresetConstant.PROCESS_DIM.equals(k)) {
                        	memNum = replaceProcess(memNum);
                        } else if (PresetConstant.ENTITY_DIM.equals(k)) {
                        	memNum = getRealOrgNum(memNum, map.get(PresetConstant.PROCESS_DIM));
                        }
                        // Empty members are left out of the cell key. A cell whose key ends up
                        // shorter than rcDims is skipped below, since it cannot line up.
                        if(StringUtils.isNotEmpty(memNum)) {
                            combineList.add(memNum);
                        }
                        // The lock list always gets one entry per dimension, empty ones included,
                        // so its length always equals rcDims.
                        lockMemList.add(lockNum);
                    });
                    if (combineList.size() != rcDims.size()) {
                        return;
                    }
                } else {
                    // No conversion happens here, since the page level already resolved currency,
                    // and a dimension missing from the map adds a null member.
                    rcDims.forEach(k -> {
                        combineList.add(map.get(k));
                    });
                    rcDims.forEach(k -> {
                        lockMemList.add(map.get(k));
                    });
                }
                // The value is stored under the money measure, and the same cell's lock members
                // are added to the status query.
                cellSet.set(combineList.toArray(new String[0]), FacTabFieldDefEnum.FIELD_MONEY.getField(), cell.getValue());
                qscinfo.addCrossMembers(lockMemList);
            }
        });
        return cellSet;
    }

	/**
	 * Only "DC" and "EC" are converted. The result is cached in the thread cache under a key such
	 * as "changeCurrency,DC,C01,Rpt,123", so cells sharing entity, process and model resolve once
	 * per thread. If the lookup yields an empty currency, the original "DC" or "EC" is returned.
	 */
	private static String replaceCurrency(String currency, String orgNum,String process,long modelId) {
		if (Arrays.asList("DC", "EC").contains(currency)) {
			// The currency is copied into a separate local so the cache loader lambda can capture
			// it.
			String result = currency;
			return (String) ThreadCache.get(String.join(",", "changeCurrency", currency, orgNum, process, modelId + ""),
					() -> {
						String modelNum = MemberReader.findModelNumberById(modelId);
						Pair<String, String> pair = TransMemberUtil.getTransOrgAndCurbyOrgId(
								BcmThreadCache.findMemberByNum(modelNum, PresetConstant.ENTITY_DIM, orgNum), modelId,
								process, result);
						if (StringUtils.isNotEmpty(pair.p2)) {
							return pair.p2;
						}
						return result;
					});

		}
		return currency;
	}

	/**
	 * Maps three process numbers: "ERpt" to "Rpt", "EIRpt" to "IRpt" and "ERAdj" to "RAdj". Any
	 * other number, including null, is returned as it came.
	 */
	private static String replaceProcess(String number) {
		if ("ERpt".equals(number)) {
			number = "Rpt";
		} else if ("EIRpt".equals(number)) {
			number = "IRpt";
		} else if("ERAdj".equals(number)) {
            number = "RAdj";
        }
		return number;
	}

    /**
     * 构建行/列头
     * @param sheet
     * @param dimAndMember
     * @param isRow
     * @param orgNameByFYAndPeriod
     * @param index 表头起始序号
     * @return 加载行列笛卡尔的数值
     */
    public static int buildRowColHeader(Sheet sheet, List<IDNumberTreeNode>[] dimAndMember, boolean isRow, Map<String, String> orgNameByFYAndPeriod, int index, boolean isLoadAll,
            String openParent) {
        // The number of header objects is the product of the member counts of the non-empty
        // dimension lists. For example, 2 entities and 3 accounts give 6 header objects.
        int totalSize = 1;
        List<String> dimNums = new ArrayList<>(16);
        for (int i = 0; i < dimAndMember.length; i++) {
            List<IDNumberTreeNode> nodeList = dimAndMember[i];
            if (!nodeList.isEmpty()) {
                totalSize *= nodeList.size();
                dimNums.add(nodeList.get(0).getDimNumber());
            }
        }
        Header header = isRow ? sheet.getRowHeader() : sheet.getColHeader();
        // A full load clears the header first; otherwise the new objects are written starting at
        // position index, as used when loading more members.
        if (isLoadAll) {
            header.clear();
        }
        header.setDimNums(dimNums);
        HeadObject headObject;
        for (int idx = 0; idx < totalSize; idx++) {
            headObject = header.get(idx + index, true);
            for (int i = 0; i < dimAndMember.length; i++) {
                IDNumberTreeNode treeNode = dimAndMember[i].get(0);
                String dimNum = treeNode.getDimNumber();
                // getCurIndex chooses which member of dimension i belongs to combination idx, with
                // the last dimension varying fastest.
                IDNumberTreeNode node = dimAndMember[i].get(getCurIndex(idx, totalSize, i, dimAndMember));
                headObject.addMember(dimNum, getHeadMap(node, orgNameByFYAndPeriod));
                // Each member loaded as "more" is tagged with the parent's flag, which
                // updateParenOpenRowCount later uses to find that parent.
                if (!isLoadAll && StringUtils.isNotEmpty(openParent)) { // 加载更多
                    headObject.getSingleDimMember(dimNum).put("openParent", openParent);
                }
            }
        }
        return totalSize;
    }

    /**
     * Treats the row number as a mixed-radix number whose digits are the member positions. For
     * sizes [2,3,4] (24 rows) and row 17: dimension 0 gives 17/12=1, dimension 1 gives (17/4)%3=1,
     * and dimension 2 gives 17%4=1, since 1*12+1*4+1=17. With a single dimension, the first branch
     * applies and returns cuRow modulo its size.
     */
    public static int getCurIndex(int cuRow, int totalSize, int dimIndex, List<IDNumberTreeNode>[] dimAndMember) {
        int index = 0;
        int dimSize = dimAndMember.length;
        List<IDNumberTreeNode> nodeList = dimAndMember[dimIndex];
        int curMemSize = nodeList.size();
        int otherCount = 1;
        if (dimIndex == dimSize - 1) {
            index = cuRow % curMemSize;
        } else if (dimIndex == 0) {
            otherCount = totalSize / curMemSize;
            index = cuRow / otherCount;
        } else {
            for (int i = dimIndex + 1; i < dimSize; i++) {
                otherCount *= dimAndMember[i].size();
            }
            index = (cuRow / otherCount) % curMemSize;
        }
        return index;
    }

    /**
     * For entity members, the name from orgNameByFYAndPeriod replaces the node's own name when one
     * is present. Every call generates a new "cellFlag" id, which "more" entries later refer to
     * through "openParent".
     */
    public static Map<String, Object> getHeadMap(IDNumberTreeNode node, Map<String, String> orgNameByFYAndPeriod) {
        Map<String, Object> map = new HashMap<>(16);
        String name = node.getName();
        if (DimTypesEnum.ENTITY.getNumber().equals(node.getDimNumber())) {
            if (orgNameByFYAndPeriod.get(node.getNumber()) != null) {
                name = orgNameByFYAndPeriod.get(node.getNumber());
            }
        }
        map.put("memName", name);
        map.put("number", node.getNumber());
        if (node.getParent() != null) {
            map.put("parentNum", node.getParent().getNumber());
        }
        map.put("isleaf", node.isLeaf());
        map.put("id", node.getId());
        map.put("level", node.getLevel());
        map.put("cellFlag", GlobalIdUtil.genStringId());
        return map;
    }

    /**
     * 根据查询返回的数据，求解其中出现的各维成员
     * @param map
     * @param rowColDimNums
     * @return
     */
    public static Map<String, List<String>> getExitDataDimMembers(Map<String, Object> map, List<String> rowColDimNums) {
        // Each result key is split on "|", and its first parts are taken in rowColDimNums order;
        // keys with fewer parts than dimensions are ignored. Members are kept distinct, in
        // first-seen order. Whenever the process "IRpt" occurs, "EIRpt" is listed as well. For
        // example, with dims [Year, Process], the key "FY1|IRpt" yields Process members [IRpt,
        // EIRpt].
        Map<String, List<String>> exitDataMap = new HashMap<>(16);
        map.forEach((k, v) -> {
            String[] split = k.split("\\|");
            if (split.length >= rowColDimNums.size()) {
                for (int i = 0; i < rowColDimNums.size(); i++) {
                    String dimNum = rowColDimNums.get(i);
                    List<String> members = exitDataMap.computeIfAbsent(dimNum, e -> new ArrayList<>(16));
                    String memNum = split[i];
                    if (!members.contains(memNum)) {
                        members.add(memNum);
                    }
                    if (DimTypesEnum.PROCESS.getNumber().equals(dimNum) && "IRpt".equals(memNum) && !members.contains("EIRpt")) {
                        members.add("EIRpt");
                    }
                }
            }
        });
        return exitDataMap;
    }

    /**
     * Rows run from beginRow to endRow inclusive and columns from the first data column up to
     * maxColCount, exclusive. The lookup key is the row members followed by the column members,
     * joined with "|", which matches the keys queryData returns. When "null_value_notupdate" is in
     * the thread cache, null values are still set on existing cells but are not sent to the
     * client. Outside worksheet mode, the change flag is cleared so that loaded values do not
     * count as edits.
     */
    public static List<Map<String, Object>> updateCellValues(Map<String, Object> result, Sheet sheet, int beginRow, int endRow, boolean isWp, SpreadManager sm) {
        List<Map<String, Object>> cellValues = new ArrayList<>(16);
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        List<String> rowDimNums = rowHeader.getDimNums();
        int rowDimSize = rowDimNums.size();
        List<String> colDimNums = colHeader.getDimNums();
        int maxColCount = sheet.getMaxColHeaderSize();
        boolean flag = ThreadCache.get("null_value_notupdate") != null;
        for (int j = beginRow; j <= endRow; j++) {
            HeadObject rowHeadObj = rowHeader.get(j, false);
            if (isNotCompleteDimMem(rowHeadObj, rowDimNums, isWp)) {
                continue;
            }
            for (int i = rowDimSize; i < maxColCount; i++) {
                HeadObject colHeadObj = colHeader.get(i, false);
                if (isNotCompleteDimMem(colHeadObj, colDimNums, isWp)) {
                    continue;
                }
                Object value = null;
                if (rowHeadObj != null && colHeadObj != null) {
                    List<String> combineList = rowHeadObj.getCombineList(rowDimNums);
                    // In worksheet mode, the "CurrentYear" and "LastYear" placeholders are swapped
                    // for the manager's actual years before the key is built, matching the real
                    // year numbers that addRCFilterFromHeader puts into the query filter.
                    getCurrentYearAndLastYear(isWp, sm, rowDimNums, combineList);
                    combineList.addAll(colHeadObj.getCombineList(colDimNums));
                    String key = String.join("|", combineList);
                    value = result.get(key);
                }
                Cell cell = sheet.getCell(j, i, value != null);
                if (!flag || value != null) {
                    cellValues.add(SpreadEasyInvoker.packedUpdateCellMap(j, i, value));
                }
                if (cell != null) {
                    cell.setValue(value);
                    if (!isWp) {
                        cell.setChangeVal(false);
                    }
                }
            }
        }
        return cellValues;
    }
    
    /**
     * Works the same way as the row-range variant, except that rows run from the window's top row
     * to its bottom row and columns from the first data column to the window's right column, both
     * inclusive.
     */
    public static List<Map<String, Object>> updateCellValues(Map<String, Object> result, Sheet sheet, MultiDimQueryAnalysisPlugin.RangeWindow rangeWindow, boolean isWp, SpreadManager sm) {
        List<Map<String, Object>> cellValues = new ArrayList<>(16);
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        List<String> rowDimNums = rowHeader.getDimNums();
        int rowDimSize = rowDimNums.size();
        List<String> colDimNums = colHeader.getDimNums();
        sheet.getMaxColHeaderSize();
        boolean flag = ThreadCache.get("null_value_notupdate") != null;
        for (int j = rangeWindow.getTopRow(); j <= rangeWindow.getBottomRow(); j++) {
            HeadObject rowHeadObj = rowHeader.get(j, false);
            if (isNotCompleteDimMem(rowHeadObj, rowDimNums, isWp)) {
                continue;
            }
            for (int i = rowDimSize; i <= rangeWindow.getRightCol(); i++) {
                HeadObject colHeadObj = colHeader.get(i, false);
                if (isNotCompleteDimMem(colHeadObj, colDimNums, isWp)) {
                    continue;
                }
                Object value = null;
                if (rowHeadObj != null && colHeadObj != null) {
                    List<String> combineList = rowHeadObj.getCombineList(rowDimNums);
                    getCurrentYearAndLastYear(isWp, sm, rowDimNums, combineList);
                    combineList.addAll(colHeadObj.getCombineList(colDimNums));
                    String key = String.join("|", combineList);
                    value = result.get(key);
                }
                Cell cell = sheet.getCell(j, i, value != null);
                if (!flag || value != null) {
                    cellValues.add(SpreadEasyInvoker.packedUpdateCellMap(j, i, value));
                }
                if (cell != null) {
                    cell.setValue(value);
                    if (!isWp) {
                        cell.setChangeVal(false);
                    }
                }
            }
        }
        return cellValues;
    }

    /**
     * Builds each key by concatenating, with no separator, the MultQueryRowColMem values of the
     * row dims, then those of the column dims, then the "fmoney" number from the row header if the
     * row carries it, else from the column. For example, row values "A" and "B", column value "C"
     * and fmoney "M" give "ABCM". Only non-null values are sent to the client, and every visited
     * cell has its change flag cleared.
     */
    public static List<Map<String, Object>> updateCellValues4ext(Map<String, Object> datas, Sheet sheet) {
        List<Map<String, Object>> cellValues = new ArrayList<>(16);
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        List<String> rowDimNums = rowHeader.getDimNums();
        int rowDimSize = rowHeader.getDimNumsSize();
        int colDimSize = colHeader.getDimNumsSize();
        List<String> colDimNums = colHeader.getDimNums();
        int maxColCount = sheet.getMaxColHeaderSize();
        int maxRowCount = sheet.getMaxRowHeaderSize();
        boolean inRow = rowHeader.isWithFmoney();
        boolean inCol = colHeader.isWithFmoney();
        // Data rows start below the column-header rows (colDimSize) and data columns start after
        // the row-header columns (rowDimSize).
        for (int j = colDimSize; j < maxRowCount; j++) {
            HeadObject rowHeadObj = rowHeader.get(j, false);
            if (rowHeadObj == null) {
                continue;
            }
            String rowFmoneyNum = (String)rowHeadObj.get("fmoney");
            StringBuilder sb = new StringBuilder();
            Map<String, Map<String, Object>> rowAllMemberMap = rowHeadObj.getAllMemberMap();
            for (String rowDimNum : rowDimNums) {
                // Member maps on these headers are cast to MultQueryRowColMem, so an entry of
                // another type fails with a ClassCastException.
                MultQueryRowColMem mem = (MultQueryRowColMem)rowAllMemberMap.get(rowDimNum);
                if (mem != null) {
                    sb.append(mem.getValue());
                }
            }
            for (int i = rowDimSize; i < maxColCount; i++) {
                StringBuilder key = new StringBuilder(sb);
                HeadObject colHeadObj = colHeader.get(i, false);
                Map<String, Map<String, Object>> colAllMemberMap = colHeadObj == null ? null : colHeadObj.getAllMemberMap();
                Object value = null;
                if (colHeadObj != null) {
                    for (String colDimNum : colDimNums) {
                        MultQueryRowColMem mem = (MultQueryRowColMem)colAllMemberMap.get(colDimNum);
                        if (mem != null) {
                            key.append(mem.getValue());
                        }
                    }
                    if (inRow) {
                        key.append(rowFmoneyNum);
                    } else if (inCol) {
                        key.append((Object) colHeadObj.get("fmoney"));
                    }
                    value = datas.get(key.toString());
                }
                Cell cell = sheet.getCell(j, i, value != null);
                if (value != null) {
                    cellValues.add(SpreadEasyInvoker.packedUpdateCellMap(j, i, value));
                }
                if (cell != null) {
                    cell.setValue(value);
                    cell.setChangeVal(false);
                }
            }
        }
        return cellValues;
    }

    /**
     * Acts only in worksheet mode, with a manager, and when the row dims contain "Year" (matched
     * case-sensitively here). It replaces the placeholder in the list in place, matching the
     * placeholder case-insensitively, and leaves it unchanged when the manager's year is empty.
     * The index check skips lists too short to hold a year.
     */
    private static void getCurrentYearAndLastYear(boolean isWp, SpreadManager sm, List<String> rowDimNums, List<String> combineList) {
        if (isWp && sm != null && rowDimNums.contains("Year")) {
            int yearIndex = rowDimNums.indexOf("Year");
            if (yearIndex >= combineList.size()) {
                return;
            }
            if ("CurrentYear".equalsIgnoreCase(combineList.get(yearIndex))) {
                String currentYear = sm.getCurrentYear();
                if (StringUtils.isNotEmpty(currentYear)) {
                    combineList.set(yearIndex, currentYear);
                }
            } else if ("LastYear".equalsIgnoreCase(combineList.get(yearIndex))) {
                String lastYear = sm.getLastYear();
                if (StringUtils.isNotEmpty(lastYear)) {
                    combineList.set(yearIndex, lastYear);
                }
            }
        }

    }

    /**
     * 根据表头的行列成员构造过滤条件
     * @param queryInfo 查询信息
     * @param header 表头信息
     * @return 是否添加了过滤条件
     */
    public static boolean addRCFilterFromHeader(SelectCommandInfo queryInfo, Header header, boolean isWp, SpreadManager sm) {
        // Gathers, for each header dimension, the distinct members of all complete header objects,
        // with year placeholders resolved, and adds one filter per dimension. It returns false
        // when the header is null or no object is complete, and queryData then skips querying.
        Map<String, Set<String>> memberMap = new HashMap<>(16);
        if (header != null) {
            List<String> dims = header.getDimNums();
            header.iteratorObjects(h -> {
                if (isNotCompleteDimMem(h, dims, isWp)) {
                    return;
                }
                dims.forEach(s -> {
                    Set<String> mems = memberMap.computeIfAbsent(s, k -> new HashSet<>(16));
                    String memNum = h.getMemberNum(s);
                    memNum = getCurrentYearAndLastYear(sm, s, memNum, isWp);
                    mems.add(memNum);
                });
            });
        }
        if (!memberMap.isEmpty()) {
            memberMap.forEach((k, v) -> {
                queryInfo.addFilter(k, v.toArray(new String[0]));
            });
            return true;
        }
        return false;
    }

    /**
     * Single-member form of the year replacement; unlike the list form, it matches the dimension
     * name "Year" case-insensitively.
     */
    private static String getCurrentYearAndLastYear(SpreadManager sm, String s, String memNum, boolean isWp) {
        if (isWp && sm != null && "Year".equalsIgnoreCase(s)) {
            if ("CurrentYear".equalsIgnoreCase(memNum)) {
                String currentYear = sm.getCurrentYear();
                if (StringUtils.isNotEmpty(currentYear)) {
                    memNum = currentYear;
                }
            } else if ("LastYear".equalsIgnoreCase(memNum)) {
                String lastYear = sm.getLastYear();
                if (StringUtils.isNotEmpty(lastYear)) {
                    memNum = lastYear;
                }
            }
        }
        return memNum;
    }

    /**
     * 根据选中的成员构造过滤条件
     */
    public static void addRCFilterFromMember(SelectCommandInfo queryInfo, List<IDNumberTreeNode>[] rowDimMember) {
        // Adds one filter per dimension list, read from the first node, so every list must be
        // non-empty. An entity node with a Parent_SonNumber contributes that composite number
        // before its own number.
        for (List<IDNumberTreeNode> nodeList : rowDimMember) {
            List<String> mems = new ArrayList<>(nodeList.size());
            nodeList.forEach(e -> {
                String dimNum = e.getDimNumber();
                if (DimTypesEnum.ENTITY.getNumber().equals(dimNum) && e.getParent_SonNumber() != null) {
                    mems.add(e.getParent_SonNumber());
                }
                mems.add(e.getNumber());
            });
            queryInfo.addFilter(nodeList.get(0).getDimNumber(), mems.toArray(new String[0]));
        }
    }

    /**
     * Returns the member map of the header cell at (r, c) and whether it is in the row header;
     * outside the header areas it returns an empty map and false.
     */
    public static Pair<Map<String, Object>, Boolean> getSingleDimMemPair(int r, int c, Sheet sheet) {
        Map<String, Object> rMemMap = new HashMap<>(16);
        Tuple<HeadObject, String, Boolean> tuple = getHeadObjectTuple(r, c, sheet);
        boolean isRow = false;
        if (tuple != null && tuple.p1 != null) {
            rMemMap = tuple.p1.getSingleDimMember(tuple.p2);
            isRow = tuple.p3;
        }
        return Pair.onePair(rMemMap, isRow);
    }

    /**
     * The row header covers columns below rowDimSize and rows from colDimSize up to, but not
     * including, the row header size; the column header is the mirror image. In the tuple, rcIndex
     * selects the dimension and memIndex the header object. For example, with 2 row dims and 1
     * column dim, (r=5, c=1) gives the row dimension at index 1 and the header object at 5. The
     * corner and the data area give null.
     */
    public static Tuple<HeadObject, String, Boolean> getHeadObjectTuple(int r, int c, Sheet sheet) {
        int rowDimSize = sheet.getRowHeader().getDimNums().size(), colDimSize = sheet.getColHeader().getDimNums().size();
        Header header = null;
        boolean isRow = true;
        int rcIndex, memIndex;
        if (c < rowDimSize && r >= colDimSize && r < sheet.getMaxRowHeaderSize()) {
            header = sheet.getRowHeader();
            rcIndex = c;
            memIndex = r;
        } else if (r < colDimSize && c >= rowDimSize && c < sheet.getMaxColHeaderSize()) {
            header = sheet.getColHeader();
            rcIndex = r;
            memIndex = c;
            isRow = false;
        } else {
            return null;
        }

        HeadObject headObject = null;
        String dimNum = null;
        if (header != null) {
            dimNum = header.getDimNums().get(rcIndex);
            headObject = header.get(memIndex, false);
        }

        return Tuple.create(headObject, dimNum, isRow);
    }

    /**
     * Returns the default for a null or empty map, a missing key or a null value. The cast is
     * unchecked, so a value of another type fails with a ClassCastException at the caller's
     * assignment.
     */
    public static <T> T getValue(Map<String, Object> memberMap, String key, T defaultValue) {
        if (memberMap == null || memberMap.isEmpty()) {
            return defaultValue;
        } else {
            Object v = memberMap.get(key);
            return v == null ? defaultValue : (T)v;
        }
    }

    /**
     * Writes a "more" entry at position idx+insertCount. For each header dimension, it copies
     * number, id, level and "ti" from the start entry, gives the copy a new cellFlag, and links it
     * to a parent through "openParent". Only the cell of the selected dimension shows the "+" text
     * and carries the "msv" marker, "isleaf", "openCount" and "solution_currentcell"; the other
     * dimensions' cells are cleared. Both the sheet model and the client are updated.
     */
    public static void fillMoreCell(Sheet sheet, boolean isRow, int insertCount, int r, int c, SpreadEasyInvoker invoker) {
        Header header = sheet.getHeader(isRow);
        int idx = isRow ? r : c;
        HeadObject startHeadObj = header.get(idx, true);
        int dimIndex = isRow ? c : r;// 行呈现 | 列呈现
        List<String> dimNums = header.getDimNums();
        HeadObject endHeadObj = header.get(idx + insertCount, true);
        String value = "+  " + AnalyticsSolutionDataConstant.getMoreMessage();
        // If the start entry is itself a "more" entry, the new one inherits its parent; otherwise
        // the start entry's own cellFlag becomes the parent, which is how expansions chain.
        Map<String, Object> map = startHeadObj.getSingleDimMember(dimNums.get(isRow ? c : r));
        String openParent;
        if (isMoreCells(startHeadObj)) {
            openParent = MDQADataQueryHelper.getValue(map, "openParent", "");
        } else {
            openParent = MDQADataQueryHelper.getValue(map, "cellFlag", "");
        }
        for (int i = 0; i < dimNums.size(); i++) {
            String dimNum = dimNums.get(i);
            map = startHeadObj.getSingleDimMember(dimNum);
            Map<String, Object> moreMap = new HashMap<>(16);
            moreMap.put("number", map.get("number"));
            moreMap.put("id", map.get("id"));
            moreMap.put("level", map.get("level"));
            moreMap.put("ti", map.get("ti"));
            moreMap.put("cellFlag", GlobalIdUtil.genStringId());
            // In row mode, the target is row r+insertCount in the header column of dimension i; in
            // column mode, it is header row i in column c+insertCount.
            int curr = isRow ? r + insertCount : i, cucc = isRow ? i : c + insertCount;
            Object v = value;
            if(i == dimIndex) {
            	moreMap.put("msv", value);
            	Integer curCol = MDQADataQueryHelper.getValue(map, "solution_currentcell", 0);
            	// "solution_currentcell" is moved, not copied: it is removed from the start entry,
            	// and the new entry holds it (defaulting to 0).
            	map.remove("solution_currentcell");
            	moreMap.put("solution_currentcell", curCol);
            	moreMap.put("isleaf", map.get("isleaf"));
            	moreMap.put("openCount", map.get("openCount"));
            } else {
            	v = null;
            }
            // The cell's change flag is cleared, so this header text never counts as an edit.
            Cell cell = sheet.getCell(curr, cucc);
            cell.setValue(v);
            cell.setChangeVal(false);
            invoker.updataValue(curr, cucc, v);
            // 更多单元格记录父元素标识
            moreMap.put("openParent", openParent);
            endHeadObj.addMember(dimNum, moreMap);
        }
    }

    /**
     * 递归更新各级父元素的打开子节点数
     * @param header
     * @param map 需要调整打开子节点数目的成员字典
     * @param newOpenCount 新增打开子节点数
     * @param isAdd 方式：true：增加；false：减少
     * @param statrt 遍历的起始位置
     * @param end 遍历的结束位置
     */
    public static void updateParenOpenRowCount(Header header, Map<String, Object> map, int newOpenCount, boolean isAdd,
            int statrt, int end) {
        // Looks through header objects from statrt to end for the member whose cellFlag equals the
        // given map's openParent, and adjusts that member's openCount. If the member has a parent
        // of its own, the search repeats from 0 up to the member's index. So expanding 3 rows
        // under a grandchild adds 3 to both its parent and its grandparent. A count below 1 or an
        // end of 0 does nothing.
        if (newOpenCount < 1 || end == 0) {
            return;
        }
        String openParent = MDQADataQueryHelper.getValue(map, "openParent", "");
        if (StringUtils.isNotEmpty(openParent)) {
            List<String> dimNums = header.getDimNums();
            header.iteratorObjects(statrt, end, e -> {
                Map<String, Map<String, Object>> allMemberMap = e.getAllMemberMap();
                if (!allMemberMap.isEmpty()) {
                    dimNums.forEach(s -> {
                        Map<String, Object> singleMap = allMemberMap.get(s);
                        if (openParent.equals(singleMap.get("cellFlag"))) {
                            updateSingleParentOpenRowCount(newOpenCount, singleMap, isAdd);
                            if ((singleMap.get("openParent")) != null) {// 父元素仍有上级时递归更新
                                updateParenOpenRowCount(header, singleMap, newOpenCount, isAdd, e.getIndex());
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Scans from position 0 up to end; used for each step up the parent chain.
     */
    public static void updateParenOpenRowCount(Header header, Map<String, Object> map, int newOpenCount, boolean isAdd,
            int end) {
        if (newOpenCount < 1 || end == 0) {
            return;
        }
        updateParenOpenRowCount(header, map, newOpenCount, isAdd, 0, end);
    }

    /**
     * A missing openCount counts as 0. For example, an openCount of 2 becomes 5 after adding 3,
     * and 2 after then subtracting 3.
     */
    private static void updateSingleParentOpenRowCount(int newOpenCount, Map<String, Object> map, boolean isAdd) {
        int oldOpenRowCount = 0;
        if (map.get("openCount") != null) {
            oldOpenRowCount = MDQADataQueryHelper.getValue(map, "openCount", 0);
        }
        if(isAdd) {
            map.put("openCount", oldOpenRowCount + newOpenCount);
        } else {
            map.put("openCount", oldOpenRowCount - newOpenCount);
        }
    }

    /**
     * 判读headObject对应的cell中的属性值是否为+、-
     */
    public static boolean isMoreCells(HeadObject headObject) {
        // Tests whether any member map of the object holds one of the two marker texts under
        // "msv".
        Predicate<Map.Entry<String, Map<String, Object>>> predicate = new Predicate<Map.Entry<String, Map<String, Object>>>() {
            @Override
            public boolean test(Map.Entry<String, Map<String, Object>> e) {
                return msvs.contains(MDQADataQueryHelper.getValue(e.getValue(), "msv", ""));
            }
        };
        // A null header object is treated as a "more" entry, so callers that check for "more"
        // entries also skip missing objects.
        return headObject == null || headObject.getAllMemberMap().entrySet().stream().anyMatch(predicate);
    }

    /**
     * 返回单元格对应的各个页面维、行列维的成员
     * 
     * @param modelId
     * @param rHeader
     * @param cHeader
     * @param r
     * @param c
     * @param pageDimMemMap
     * @return
     */
    public static Map<String, String> getCellDimMemberMap(long modelId, Header rHeader, Header cHeader, int r, int c,
                                                          Map<String, String> pageDimMemMap, RangeModel rangeModel, Map<String, Pair<String, String>> specialYear) {
        // Asks for the members only, with no info text. If the cell lies outside the range,
        // getCellInfo returns null and getValue supplies the empty map.
        Map<String, Object> cellInfo = getCellInfo(modelId, rHeader, cHeader, r, c, pageDimMemMap, false, null,
            null, false, false, rangeModel, specialYear);
        return getValue(cellInfo, "dimNumber2MembNumber", new HashMap<>(16));
    }

    /**
     * Returns null when the cell lies outside the range. It returns an empty map, without
     * "dimNumber2MembNumber", when either header object is incomplete. Otherwise it returns the
     * cell's members, and the "infoText" entry too when isNeedInfo is set.
     */
    public static Map<String, Object> getCellInfo(long modelId, Header rHeader, Header cHeader, int r, int c,
                                                  Map<String, String> pageDimMemMap, boolean isNeedInfo, String separate1, String separate2, boolean isParSon,
                                                  boolean isOnlyRC, RangeModel rangeModel, Map<String, Pair<String, String>> specialYear) {
        List<String> rDimNums = rHeader.getDimNums(), cDimNums = cHeader.getDimNums();
        int rowDimSize = rDimNums.size(), colDimSize = cDimNums.size();
        // Set only when no range model is passed in; it enables the parent-organisation line of
        // the info text.
        AtomicBoolean isMDQA = new AtomicBoolean(false);// 是否是多级报表接口调
        if (rangeModel == null) {
            // The default range is built from the header dimension counts and the last object
            // positions of both headers.
            rangeModel = new RangeModel(rowDimSize, cHeader.getObjects().size() - 1, colDimSize, rHeader.getObjects().size() - 1);
            isMDQA.set(true);
        }
        if (!rangeModel.isColInArea(c) || !rangeModel.isRowInArea(r)) {
        	return null;
        }
        Map<String, Object> cellInfo = new HashMap<>(16);
        // The order is page members first, then row members, then column members, each overwriting
        // earlier entries for the same dimension.
        Map<String, String> memMap = new LinkedHashMap<>(16);
        HeadObject rHeadObj = rHeader.get(r, false);
        HeadObject cHeadObj = cHeader.get(c, false);
        if (isNotCompleteDimMem(rHeadObj, rDimNums) || isNotCompleteDimMem(cHeadObj, cDimNums)) {
        	return cellInfo;
        }
        memMap.putAll(pageDimMemMap);
        Map<String, Pair<String, String>> map = new LinkedHashMap<>(16);
        map.putAll(rHeadObj.getNumberNameMap(rDimNums));// 将行的所有维，都放进去
        map.putAll(cHeadObj.getNumberNameMap(cDimNums));// 将列的所有维，都放进去
        map.forEach((k, p) -> {
            memMap.put(k, p.p1);
            // specialYear maps a year member to a replacement (number, name) pair. Both the member
            // map and the name map are updated, so the info text shows the replacement name.
            if ("Year".equalsIgnoreCase(k) && MapUtils.isNotEmpty(specialYear)) {
                if (specialYear.containsKey(p.p1)) {
                    memMap.put(k, specialYear.get(p.p1).p1);
                    map.put(k, specialYear.get(p.p1));
                }
            }
        });
        String currencyNum =  memMap.get(PresetConstant.CURRENCY_DIM);
        String modelNumber = MemberReader.findModelNumberById(modelId);
        String orgNum = memMap.get(PresetConstant.ENTITY_DIM);
        String processNum = memMap.get(PresetConstant.PROCESS_DIM);
        // A "DC" or "EC" currency is resolved here without the thread cache, and only when both
        // entity and process are non-empty. An empty result keeps the original currency.
        if (Lists.newArrayList("DC", "EC").contains(currencyNum) && StringUtils.isNotEmpty(orgNum)
            && StringUtils.isNotEmpty(processNum)) {
            Pair<String, String> pair = TransMemberUtil.getTransOrgAndCurbyOrgId(
                BcmThreadCache.findMemberByNum(modelNumber, PresetConstant.ENTITY_DIM, orgNum), modelId, processNum,
                currencyNum);
            if (StringUtils.isNotEmpty(pair.p2)) {
                memMap.put(PresetConstant.CURRENCY_DIM,pair.p2);
            }
        }
        // The "Parent_Child" entity is reduced to the child unless isParSon is set or the process
        // is a relation process; the reduced number is used in the info text and written to the
        // member map at the end.
        if(!isParSon && !OrgRelaProcessMembPool.isRelaProcess(processNum) && StringUtils.isNotEmpty(orgNum) && orgNum.split("_").length == 2) {
            orgNum = orgNum.split("_")[1];
        }
        if (isNeedInfo) {
            StringBuilder info = new StringBuilder();
            Map<String, String> tempMap = MemberReader.getDimNumberMapNameById(modelId);
            String finalOrgNum = orgNum;
            // Each dimension that has a name in the model adds "dimName, separate1, number, two
            // spaces, name, separate2". The name comes from the header pair when there is one,
            // otherwise from a member lookup.
            memMap.forEach((k, v) -> {
                if (isOnlyRC && !rDimNums.contains(k) && !cDimNums.contains(k))
                    return;
                String dimName = tempMap.get(k);
                if (StringUtils.isNotEmpty((dimName))) {
                    Pair<String, String> pair = map.get(k);
                    String name = "";
                    IDNumberTreeNode node = null;
                    if (pair != null) {
                        name = pair.p2;
                    } else {
                        node = BcmThreadCache.findMemberByNum(modelNumber, k, v);
                        if (node != IDNumberTreeNode.NotFoundTreeNode) {
                            name = node.getName();
                        }
                    }
                    boolean isEntity = PresetConstant.ENTITY_DIM.equals(k);
                    info.append(dimName).append(separate1).append(isEntity ? finalOrgNum : v).append("  ").append(name)
                            .append(separate2);
                    // The parent-organisation line is added only with the ";\n" separator and when
                    // the call supplied no range model.
                    if (isEntity && ";\n".equals(separate2) && isMDQA.get()) {
                        if (node == null) {
                            node = BcmThreadCache.findMemberByNum(modelNumber, k, v);
                        }
                        IDNumberTreeNode parent = node.getParent();
                        if (parent != null) {
                            info.append(
                                ResManager.loadKDString("上级组织|", "MultiDimQueryAnalysisPlugin_26", "fi-bcm-formplugin"))
                                .append(parent.getNumber()).append("  ").append(parent.getName()).append(separate2);
                        }
                    }
                }
            });
            // In row/column-only mode, a separator character is removed from the end of the text.
            if(isOnlyRC && StringUtils.isNotEmpty(separate2) && info.length() != 0) {
                info.deleteCharAt(info.lastIndexOf(separate2));
            }
            if(!isOnlyRC) {
                // The data-source line is added only when the source computed from the member map
                // is non-zero.
                long fsource = ReportSourceUtil.getSource(MemberReader.findModelNumberById(modelId),memMap);
                if (fsource != 0) {
                    info.append("\n").append(String.format(ResManager.loadKDString("数据来源：%s", "SpreadMemberUtil_1", "fi-bcm-business"), OlapSourceEnum.getName(fsource))).append(";\n");
                }
            }

            cellInfo.put("infoText", info);
        }
        memMap.put(DimTypesEnum.ENTITY.getNumber(), orgNum);
        cellInfo.put("dimNumber2MembNumber", memMap);
        return cellInfo;
    }


    /**
     * Passes no range model and no special years, so the default range is built and the
     * parent-organisation line is enabled.
     */
    public static Map<String, Object> getCellInfo(long modelId, Header rHeader, Header cHeader, int r, int c,
            Map<String, String> pageDimMemMap, boolean isNeedInfo, String separate1, String separate2, boolean isParSon,
            boolean isOnlyRC) {
            return getCellInfo(modelId, rHeader, cHeader, r, c, pageDimMemMap, isNeedInfo, separate1, separate2, isParSon, isOnlyRC, null, null);
    }

    /**
     * 返回单元格对应各个页面维、行列维的成员
     * 
     * @param modelId
     * @param sheet 自定义报表
     * @param r
     * @param c
     * @param pageDimMemMap
     * @return
     */
    public static Map<String, Object> getCellInfo(long modelId, Sheet sheet, int r, int c,
        Map<String, String> pageDimMemMap, RangeModel RangeModel) {
        // Builds the full info text with "|" between dimension name and member and ";\n" between
        // dimensions.
        return getCellInfo(modelId, sheet.getRowHeader(), sheet.getColHeader(), r, c, pageDimMemMap, true, "|", ";\n",
                false, false, RangeModel, null);
    }

    public static Map<String, Object> getCellInfo4wp(long modelId, Sheet sheet, int r, int c,
                                                  Map<String, String> pageDimMemMap, RangeModel RangeModel, Map<String, Pair<String, String>> specialYear) {
        // Works the same as the sheet variant, but also applies special-year replacements.
        return getCellInfo(modelId, sheet.getRowHeader(), sheet.getColHeader(), r, c, pageDimMemMap, true, "|", ";\n",
            false, false, RangeModel, specialYear);
    }

    /**
     * 根据r、c获取对应的单元格对应的行列类型
     * @param r
     * @param c
     * @param sheet
     * @return
     */
    public static PositionTypeEnum getPositionTypeEnum(int r, int c, Sheet sheet) {
        // The row and column header areas are checked without upper bounds, while the data cross
        // area needs r and c below the header sizes. For example, with 2 row dims and 1 column
        // dim, (0,0) lies in the corner and returns null.
        int colDimSize = sheet.getColHeader().getDimNums().size(), rowDimSize = sheet.getRowHeader().getDimNums().size();
        int maxRowSize = sheet.getMaxRowHeaderSize(), maxColSize = sheet.getMaxColHeaderSize();
        PositionTypeEnum positionTypeEnum = null;
        if (c < rowDimSize && r >= colDimSize) { // 确定是行维
            positionTypeEnum = PositionTypeEnum.ONROW;
        } else if (r < colDimSize && c >= rowDimSize) { // 确定是列维
            positionTypeEnum = PositionTypeEnum.ONCOL;
        } else if (colDimSize <= r && r < maxRowSize && rowDimSize <= c && c < maxColSize) {
            positionTypeEnum = PositionTypeEnum.ONCROSS;
        }
        return positionTypeEnum;
    }

    /**
     * 获取r、c对应的单元格对应的行/列维的维度编码
     * @param sheet
     * @param r
     * @param c
     * @return
     */
    public static String getDimNum(Sheet sheet, int r, int c) {
        // Uses the same area bounds as getHeadObjectTuple and returns the dimension number of the
        // header row or column, or null.
        List<String> rDimNums = sheet.getRowHeader().getDimNums();
        int rowDimSize = rDimNums.size();
        List<String> cDimNums = sheet.getColHeader().getDimNums();
        int colDimSize = cDimNums.size();
        String dimNum = null;
        if (c < rowDimSize && r >= colDimSize && r < sheet.getMaxRowHeaderSize()) {
            dimNum = rDimNums.get(c);
        } else if (r < colDimSize && c >= rowDimSize && c < sheet.getMaxColHeaderSize()) {
            dimNum = cDimNums.get(r);
        } else {
        	return null;
        }
        return dimNum;
    }

    /**
     * 判断headObject的成员字典的key与dimNums维度编码是否匹配
     * @param headObject
     * @param dimNums
     * @return
     */
    public static boolean isNotCompleteDimMem(HeadObject headObject, List<String> dimNums) {
        // Without worksheet mode, "more" entries also count as incomplete.
        return isNotCompleteDimMem(headObject, dimNums, false);
    }

    /**
     * An object is complete when its member count equals the dimension count and every dimension
     * has a member. In worksheet mode, "more" entries are not checked.
     */
    public static boolean isNotCompleteDimMem(HeadObject headObject, List<String> dimNums, boolean isWp) {
        if (headObject == null) {
            return true;
        }
        if (isWp) {
            return headObject.size() != dimNums.size()
                    || dimNums.stream().anyMatch(s -> !headObject.getAllMemberMap().containsKey(s));
        }
        return isMoreCells(headObject) || headObject.size() != dimNums.size()
            || dimNums.stream().anyMatch(s -> !headObject.getAllMemberMap().containsKey(s));
    }

    /**
     * The iteration stops at the first changed cell, because the predicate returns true.
     */
    public static boolean hasChange(Sheet sheet) {
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        List<String> rowDims = rowHeader.getDimNums();
        List<String> colDims = colHeader.getDimNums();
        final int rDimSzie = rowDims.size();
        final int cDimSzie = colDims.size();
        AtomicBoolean isChange = new AtomicBoolean(false);
        sheet.iteratorRangeByPredicateBreak(cDimSzie, rowHeader.getObjects().size(), rDimSzie, colHeader.getObjects().size(), cell -> {
            if (cell.isChangeVal()) {
                isChange.set(true);
                return true;
            }
            return false;
        });
        return isChange.get();
    }

    /**
     * Only cells that hold a value are cleared. The client updates are batched, and they are sent
     * by startToInvoke once the iteration is done.
     */
    public static void cleanValueForDataRange(IClientViewProxy view, String spreadKey, Sheet sheet) {
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(view, spreadKey);
        invoker.setBatch(true);
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        sheet.iteratorRangeCells(colHeader.getDimNums().size(), rowHeader.getObjects().size() - 1, rowHeader.getDimNums().size(), colHeader.getObjects().size() - 1,
                cell -> {
                    if (cell.getValue() != null) {
                        invoker.updataValue(cell.getRow(), cell.getCol(), null);
                        cell.setValue(null);
                    }
                });
        invoker.startToInvoke();
    }
    
    /**
     * 重新查询数据并更新数据区域
     */
    public static void refreshData(SpreadManager sm, String modelNum, IRelaMembSupplier<String, String> orgSupplier) {
        // The data is written over the data range's rows in worksheet mode, so the cells' change
        // flags are left as they are.
        Map<String, Object> data = queryData(sm, modelNum, orgSupplier);
        RangeModel rangeModel = AnalyticsSolutionHelper.getDataRangeModel(sm);
        updateCellValues(data, sm.getBook().getSheet(0), rangeModel.getY_start(), rangeModel.getY_end(), true, sm);
    }


    /**
     * 按列维成员分组查询数据
     * @param sm
     * @param modelNum
     * @param orgSupplier
     * @return
     */
    public static Map<String, Object> queryData(SpreadManager sm, String modelNum, IRelaMembSupplier<String, String> orgSupplier) {
        // Issues one query per column-member group and merges the results. A later group
        // overwrites keys that an earlier group already returned. No groups, or no complete row
        // header, gives an empty map.
        List<Map<String, Set<String>>> colDimMemList = MDDataHandleService.getColDimMemList(sm);
        Map<String, Object> allSets = new HashMap<>(16);
        if (CollectionUtils.isEmpty(colDimMemList)) {
            return allSets;
        }
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        queryInfo.addMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
        // 1、页面维成员作为过滤条件
        sm.getFilter().getPageDomain().getAllMembers()
                .forEach(p -> queryInfo.addFilter(p.getDimension().getNumber(), new String[] { p.getNumber() }));

        // 2、获取行、列成员组合成过滤条件
        Sheet sheet = sm.getBook().getSheet(0);
        Header rowHeader = sheet.getRowHeader();
        List<String> rowDims = rowHeader.getDimNums();
        List<String> colDims = sheet.getColHeader().getDimNums();
        queryInfo.addDims(rowDims.toArray(new String[0]));
        queryInfo.addDims(colDims.toArray(new String[0]));
        // Returns before any query when the row header has no complete object.
        if (!addRCFilterFromHeader(queryInfo, rowHeader, true, sm)) {
            return allSets;
        }
        for (Map<String, Set<String>> map : colDimMemList) {
            // 3、用当前这组列维成员替换查询的过滤条件
            MDDataHandleService.replaceColDimMem(map, queryInfo);
            // The supplier is cast to OrgRelaMembSupplier to read its main organisation id, so any
            // other supplier type fails with a ClassCastException.
            Map<String, Object> data = DCQueryHelper.queryData(queryInfo, modelNum,
                    ((OrgRelaMembSupplier) (Object) orgSupplier).get_mainOrgId(), null, true);
            // The first result map is taken over as the accumulator, and later results are added
            // into it.
            if (MapUtils.isEmpty(allSets)) {
                allSets = data;
            } else {
                allSets.putAll(data);
            }
        }
        return allSets;
    }
}
