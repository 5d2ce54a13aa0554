package kd.fi.bcm.formplugin.linkdata;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.business.bizstatus.BizStatusServer;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.business.linkdatatrace.DataTraceNode;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.formplugin.analytics.MDQADataQueryHelper;
import kd.fi.bcm.formplugin.analytics.service.MultiDimQAStyleService;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.HeadObject;
import org.apache.commons.lang.StringUtils;

public class LinkDataTracePlugin extends AbstractTemplateBasePlugin implements DynamicPage, TreeNodeClickListener {

    private void refreshSpreadData(int beginRow, int maxRowCount) {
        Sheet sheet = getEffectiveSheet();
        Map<String, Object> result;
        // The trace tree lookup stores its cross query result under "olapDataCache" in the thread
        // cache, so a refresh in the same thread reuses that map and only queries OLAP itself when
        // nothing was cached.
        if (ThreadCache.get("olapDataCache") == null) {
            SelectCommandInfo queryInfo = this.getAllSelectCommandInfo(sheet, this.getRowAdnColDims(true),
                    this.getRowAdnColDims(false), Collections.emptyList());
            result = OlapServiceHelper.queryData(queryInfo, MemberReader.findModelNumberById(this.getModelId()));
        } else {
            result = (Map) ThreadCache.get("olapDataCache");
        }
        // The end row passed on is inclusive, so maxRowCount - 1 is the last row written.
        List<Map<String, Object>> cellValues = this.updateCellValues(result, sheet, beginRow, maxRowCount - 1, true);
        MultiDimQAStyleService.setSpreadStyleForCellValue(this.getClientViewProxy(), this.getSpreadKey(), sheet,
                cellValues);

        // This must run after the cell values are written, because it overwrites no-permission
        // cells with "******"; if it ran first, updateCellValues would put the real numbers back.
        dealNoPermData();

        // Source corner marks are drawn only when the model has the source measure and the
        // "isdatasourcetag" option is on.
        if (this.isShowDataSourceTag()) {
            this.setCornerMark();
        }

        this.cacheSpreadModel();
    }

    private void dealNoPermData() {
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), this.getSpreadKey());
        Sheet sheet = this.getEffectiveSheet();
        invoker.setBatch(true);
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        QueryStatusCommandInfo comm = new QueryStatusCommandInfo(modelNum);
        List<Integer> typeNoPerm = new ArrayList<>(16);

        // Only the NoPermControl status is requested, so every entry in the result is checked
        // against that one code.
        typeNoPerm.add(BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode());
        comm.setBizStatusQueryTypes(typeNoPerm);

        for (Map.Entry<String, Pair<Long, String>> entry : getPageAndHideDimMapNow().entrySet()) {
            String k = entry.getKey();
            Pair<Long, String> v = entry.getValue();
            String memNum = v.p2;
            comm.addFixDimension(k, memNum);
        }
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();

        List<String> rowDims = rowHeader.getDimNums();
        List<String> colDims = colHeader.getDimNums();
        List<String> rowColDims = new ArrayList<>(rowDims);
        rowColDims.addAll(colDims);
        comm.setCrossDimensions(rowColDims);

        rowHeader.iteratorObjects((r) -> {
            if (MDQADataQueryHelper.isNotCompleteDimMem(r, rowDims)) {
                return;
            }
            List<String> list1 = r.getCombineList(rowDims);
            colHeader.iteratorObjects((c) -> {
                if (MDQADataQueryHelper.isNotCompleteDimMem(c, colDims)) {
                    return;
                }

                List<String> mems1 = new ArrayList<>(16);
                mems1.addAll(list1);
                mems1.addAll(c.getCombineList(colDims));
                comm.addCrossMembers(mems1);
            });
        });
        // The packer orders members by rowColDims and builds the same key as the cell loop below,
        // so each status can be found again by key. Changing the order on either side would mean
        // no cell is ever masked.
        comm.setKeyPacker((membs) -> {
            List<String> members = new ArrayList<>(16);
            rowColDims.forEach((dim) -> {
                members.add(membs.get(dim));
            });
            return this.getCombineKey(rowColDims, members);
        });
        int rowDimSize = rowDims.size();
        int colDimSize = colDims.size();
        int rc = rowHeader.getObjects().size();
        int cc = colHeader.getObjects().size();
        BizStatusContext ct = new BizStatusContext(comm);

        Map<String, StatusResult> re = BizStatusServer.queryStatus(ct);

        // Rows start at the number of column dimensions and columns at the number of row
        // dimensions. This skips the header area and matches the bounds setCornerMark uses.
        for (int i = colDimSize; i < rc; i++) {
            HeadObject rObj = rowHeader.get(i, false);
            List<String> list = rObj.getCombineList(rowDims);
            for (int j = rowDimSize; j < cc; j++) {
                HeadObject cObj = colHeader.get(j, false);
                List<String> mems = new ArrayList<>(16);
                mems.addAll(list);
                mems.addAll(cObj.getCombineList(colDims));
                String colDimMem = this.getCombineKey(rowColDims, mems);
                // A cell with no status entry keeps its value.
                if (re.containsKey(colDimMem) && BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode() == re
                        .get(colDimMem).getStatusCode()) {
                    invoker.updataValue(i, j, "******");
                    Map<String, Object> styleMap = new HashMap<>(16);
                    styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 2);
                    invoker.setStyle(i, j, i, j, styleMap);
                }
            }

        }
        // All masks and styles are batched and sent to the client in one call.
        invoker.startToInvoke();

    }

    private MDResultSet queryOlap(String modelNum, Set<String> allDims, Map<String, Set<String>> filter) {
        SQLBuilder sql = new SQLBuilder(modelNum);
        sql.addMeasures(new String[] { FacTabFieldDefEnum.FIELD_SOURCE.getField() });
        sql.addSelectField(allDims.toArray(new String[] {}));

        // Each set is copied, and an empty set adds no filter, so that dimension is left
        // unrestricted.
        filter.forEach((k, v) -> {
            Set<String> set = new HashSet<>(v);
            if (set.size() > 0) {
                sql.addFilter(k, set.toArray(new String[] {}));
            }
        });
        // This must come after the filters are added, because it rewrites the Process filter
        // members that were just set.
        changeSQLBuilder(sql);

        return OlapServiceHelper.queryData(sql);
    }

    /**
     * Builds a filter from the page values and every header member, reads the source measure for
     * the visible cells, then redraws the corner marks.
     */
    private void setCornerMark() {
        // 当前界面模型已有的维度和成员
        Set<String> allDims = new LinkedHashSet<String>(16);
        Map<String, Set<String>> filter = new HashMap<String, Set<String>>(16);
        allDims.addAll(this.getRowAdnColDims(true));
        allDims.addAll(this.getRowAdnColDims(false));
        // 获取页签
        Map<String, JSONObject> pageMemberMap = this.getPageAndHideDimMap();
        for (Map.Entry<String, JSONObject> entry : pageMemberMap.entrySet()) {
        	String entityNumber = MemberReader.getEntityNumberByDim(MemberReader.findModelNumberById(this.getModelId()), entry.getKey());
			String f7Key = sugarF7Key(
					entityNumber ,
					entry.getKey());
			// A page dimension is filtered only when the form has its F7 field and that field
			// holds a loaded object; otherwise the dimension is not restricted.
			if (this.getModel().getDataEntityType().getProperties().containsKey(f7Key)) {
				Object value = this.getModel().getValue(f7Key);
				if (value instanceof DynamicObject) { // 已Loaded的动态对象
					String memNum = ((DynamicObject) value).getString("number");
					if (entry.getKey().equals(SysDimensionEnum.Process.getNumber())) {
						memNum = switchProcess(memNum);
					}
					filter.put(entry.getKey(), Collections.singleton(memNum));
				}
			}
		}
        
        Sheet sheet = this.getEffectiveSheet();
        List<HeadObject> headObjects = new ArrayList<>(sheet.getColHeader().getObjects());
        headObjects.addAll(sheet.getRowHeader().getObjects());
        headObjects.forEach(headObject -> {
        	if (headObject != null) {
				headObject.getAllMemberMap().forEach((key, val) -> {
                    filter.putIfAbsent(key, new HashSet<>(16));
                    filter.get(key).add(val.get("number").toString());
                    if (key.equals(DimEntityNumEnum.ENTITY.getNumber())) {
                        //单位维度特殊处理：补上parentnum_self
                        if (!Objects.isNull(val.get("parentNum")) && StringUtils.isNotEmpty(val.get("parentNum").toString())) {
                            // Entities also match the combined "parent_child" form. For example,
                            // parent "A" and member "B" add "A_B" next to "B".
                            filter.get(key).add(val.get("parentNum").toString() + "_" + val.get("number").toString());
                        }
                    } else if (key.equals(DimEntityNumEnum.PROCESS.getNumber())) {
                    	//拼旧流程
                    	filter.get(key).add(switchProcess(val.get("number").toString()));
                    }
                });
 			}
        });

        // 存放拼角地址和拼角值
        List<Map<String, Object>> allCells = new ArrayList<>();
        MDResultSet resultSet = queryOlap(this.getModelNumber(), allDims, filter);
        Map<String, Object> resulSetMap = resultSet.asMap();

        // Data rows begin below the rows taken by the column dimensions, and the end row is
        // inclusive.
        int beginRow = sheet.getColHeader().getDimNums().size();
        int endRow = sheet.getMaxRowHeaderSize() - 1;
        // 带出数据源标签
        List<Map<String, Object>> sourceValues = updateCellValues(resulSetMap, sheet, beginRow, endRow, false);
        // Every data cell gets an empty entry so the delete pass below clears marks left from
        // earlier views.
        for (int j = beginRow; j <= endRow; j++) {
            for (int i = sheet.getRowHeader().getDimNums().size(); i < sheet.getMaxColHeaderSize(); i++) {
                allCells.add(SpreadEasyInvoker.packedUpdateCellMap(j, i, ""));
            }
        }
        // 先删除拼角
        addOrDelCorner(allCells, false);
        if (sourceValues.size() > 0) {
            addOrDelCorner(sourceValues, true);
        }
    }

    /**
     * Sends one parameter per cell, each covering a single 1x1 range. When isAdd is true, the mark
     * is visible and its text is taken from OlapSourceEnum; when false, it is hidden with empty
     * text. A missing row or column key falls back to 0.
     */
    private void addOrDelCorner(List<Map<String, Object>> sourceValues, boolean isAdd) {
        List<Map<String, Object>> parameters = new ArrayList<>(1);
        for (Map<String, Object> cellValue : sourceValues) {
            Map<String, Integer> range = new HashMap<>(4);
            int row = Integer
                    .parseInt(cellValue.getOrDefault(SpreadProperties.UpdataValueMethod.R.k(), "0").toString());
            int col = Integer
                    .parseInt(cellValue.getOrDefault(SpreadProperties.UpdataValueMethod.C.k(), "0").toString());
            List<Map<String, Integer>> ranges = new ArrayList<>(sourceValues.size());
            range.put("r", row);
            range.put("c", col);
            range.put("rc", 1);
            range.put("cc", 1);
            ranges.add(range);
            Map<String, Object> parameter = new HashMap<>(6);
            parameter.put("range", ranges.toArray());
            parameter.put("vi", isAdd);
            parameter.put("text",
                    isAdd ? OlapSourceEnum.getNumber(cellValue.get(SpreadProperties.UpdataValueMethod.V.k())) : "");
            parameter.put("bc", "#5582f3");
            parameter.put("fc", "white");
            parameter.put("pos", new int[] { 3 });
            parameters.add(parameter);
        }
        SpreadClientInvoker.invokeMethod(this.getClientViewProxy(), "setCornerMark", this.getSpreadKey(),
                parameters.toArray());
    }

    private void changeSQLBuilder(SQLBuilder sql) {
        List<Pair<String, String[]>> filters = sql.getFilters();
        for (Pair<String, String[]> filter : filters) {
            // Only a filter with the key "Process" is touched. EIRpt becomes IRpt and ERAdj
            // becomes RAdj, changed in place in the filter's own array, and all other members are
            // left as they are.
            if ("Process".equals(filter.p1)) {
                String[] member = filter.p2;
                for (int i = 0; i <member.length;i++) {
                    //改为旧流程查询
                    if ("EIRpt".equals(member[i])) {
                        member[i] = "IRpt";
                    }
                    else if ("ERAdj".equals(member[i])) {
                        member[i] = "RAdj";
                    }
                }
                sql.replaceOrAddFilter("Process", member);
            }
        }
    }

    private boolean isShowDataSourceTag() {
        // This is false whenever the model lacks the source measure, whatever the form option
        // says.
        boolean flag = Boolean.FALSE;
        if (OlapCommandUtil.checkMeasure(MemberReader.findModelNumberById(this.getModelId()),
                FacTabFieldDefEnum.FIELD_SOURCE.getField())) {
            flag = (Boolean) this.getModel().getValue("isdatasourcetag");
        }
        return flag;
    }

    /**
     * Inserts dimAndMember.size() rows (isH) or columns at r or c, both in the sheet model and on
     * the client, and returns that count. The client is told to insert at index + 1. For example,
     * index 5 with 3 nodes sends index 6 and count 3.
     */
    private int insertSpaceRowOrCol(IClientViewProxy view, String spreadKey, List<List<DataTraceNode>> dimAndMember,
            int r, int c, Sheet sheet, boolean isH) {
        int totalSize = dimAndMember.size();
        Header header = sheet.getHeader(isH);
        LinkedHashMap<String, Object> map = new LinkedHashMap(16);
        List<Map<String, Object>> rangeList = new ArrayList<>(16);
        Map<String, Object> data = new HashMap(16);
        int index = isH ? r : c;
        data.put("index", index + 1);
        data.put("count", totalSize);
        rangeList.add(data);
        map.put("status", true);
        HeadObject headObject = header.get(index, false);
        for (int j = 0; j < totalSize; ++j) {
            if (isH) {
                sheet.insertRow(r);
            } else {
                sheet.insertColumn(c);
            }
        }
        // After the inserts, the header object read before them is put back at index, and the slot
        // totalSize further down gets a new empty HeadObject.
        header.getObjects().set(index, headObject);
        header.getObjects().set(index + totalSize, new HeadObject());
        map.put("data", rangeList);
        header.getDimNums().size();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(view, spreadKey);
        invoker.setBatch(true);
        if (isH) {
            SpreadClientInvoker.invokeInsertRow(view, spreadKey, map);
        } else {
            SpreadClientInvoker.invokeInsertCol(view, spreadKey, map);
        }
        invoker.startToInvoke();
        return totalSize;
    }

    /**
     * 点击row or col时，弹出树形框，向两侧都扩展一级
     * 
     * @param sheet      sheet
     * @param r          行号
     * @param c          列号
     * @param x          扩展层级
     */
    public List<List<DataTraceNode>> getRowColIDNumberTreeNodes(Sheet sheet, int r, int c, int x) {

        // The result is null when the clicked cell has no header member.
        Tuple<HeadObject, String, Boolean> tuple = MDQADataQueryHelper.getHeadObjectTuple(r, c, sheet);
        if (tuple == null) {
            return null;
        }
        HeadObject headObject = tuple.p1;
        boolean isRow;
        Header header;
        List<List<DataTraceNode>> res = new ArrayList<>(10);
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        if (headObject != null) {
            isRow = tuple.p3;
            header = isRow ? sheet.getRowHeader() : sheet.getColHeader();
            List<String> dimNums = header.getDimNums();
            Map<String, Object> memberMap = headObject.getSingleDimMember(tuple.p2);
            // For the entity dimension, the next level comes from the scheme, using the row's
            // process and currency numbers; either one is an empty string when absent.
            if (DimEntityNumEnum.ENTITY.getNumber().equals(tuple.p2)) {
                Map<String, Object> processMap = headObject.getSingleDimMember(DimEntityNumEnum.PROCESS.getNumber());
                Map<String, Object> currencyMap = headObject.getSingleDimMember(DimEntityNumEnum.CURRENCY.getNumber());
                Map<String, Object> entityMap = headObject.getSingleDimMember(DimEntityNumEnum.ENTITY.getNumber());
                IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(modelNum,
                        Long.parseLong(entityMap.get("id").toString()));
                res = this.getNextLevelByScheme(getDataTraceNode(entityNode),
                        processMap.getOrDefault("number", StringUtils.EMPTY).toString(),
                        currencyMap.getOrDefault("number", StringUtils.EMPTY).toString());
            } else if (!DimEntityNumEnum.INTERCOMPANY.getNumber().equals(tuple.p2)) {
                List<List<DataTraceNode>> result = this.addCommonNodes(r, c, tuple, headObject, isRow, dimNums,
                        memberMap);
                if (result != null) {
                    // The per-dimension node lists are expanded into their Cartesian product.
                    this.descartes(result, res, 0, new ArrayList<>());
                }
            }

            // 取出叉积查询数据至缓存
            if (ThreadCache.get("olapDataCache") == null) {
                List<List<DataTraceNode>> all = new ArrayList<>(res);
                // The depth passed on is 1 for -8888, 999 for -9999, and x + 1 otherwise, so x = 2
                // gives 3.
                if (x == -8888) {
                    this.addXDims(all, 1, tuple.p2, res);
                } else if (x == -9999) {
                    this.addXDims(all, 999, tuple.p2, res);
                } else {
                    this.addXDims(all, x + 1, tuple.p2, res);
                }
                Map<String, Object> result;
                // For internal company, the SQL path is used and the result is keyed by the select
                // fields joined with "|". A null result is cached as an empty map, so the refresh
                // does not query again.
                if (DimEntityNumEnum.INTERCOMPANY.getNumber().equals(tuple.p2)) {
                    SQLBuilder queryInfo = this.getAllSelectCommandInfo(tuple, sheet, this.getRowAdnColDims(true),
                            this.getRowAdnColDims(false), all);
                    MDResultSet mdResult = OlapServiceHelper.queryData(queryInfo, false);
                    result = mdResult == null ? new HashMap<>(16)
                            : mdResult.asMap("|", Lists.newArrayList(queryInfo.getSelectField()));
                } else {
                    SelectCommandInfo queryInfo = this.getAllSelectCommandInfo(sheet, this.getRowAdnColDims(true),
                            this.getRowAdnColDims(false), all);
                    result = OlapServiceHelper.queryData(queryInfo,
                            MemberReader.findModelNumberById(this.getModelId()));
                }
                ThreadCache.put("olapDataCache", result);
            }

        }
        return res;
    }

    private SelectCommandInfo getAllSelectCommandInfo(Sheet sheet, List<String> rowDims, List<String> colDims,
            List<List<DataTraceNode>> all) {
        List<String> rowColDimNumberList = new ArrayList<>(rowDims);
        rowColDimNumberList.addAll(colDims);
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        // Dynamic members are included when a dimension has no filter.
        queryInfo.setIncludeDynamicMemberWhenNullFilter(true);
        queryInfo.addDims(rowColDimNumberList.toArray(new String[] {}));
        queryInfo.addMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });

        this.addPageFilter(queryInfo);
        Map<String, Set<String>> listMap = new HashMap<>(16);
        this.addRowAndColFilter(sheet, listMap);
        for (List<DataTraceNode> nodes : all) {
            for (DataTraceNode node : nodes) {
                listMap.putIfAbsent(node.getDimNumber(), new HashSet<>(16));
                String number = node.getNumber();
                // For Process, only the switchProcess form of the number is added; adding the same
                // value twice is absorbed by the set.
                if (node.getDimNumber().equals(SysDimensionEnum.Process.getNumber())) {
                    number = switchProcess(number);
                    listMap.get(node.getDimNumber()).add(number);
                }
                listMap.get(node.getDimNumber()).add(number);
                if (node.getDimNumber().equals(DimEntityNumEnum.ENTITY.getNumber())) {
                    // Entities also match their parent-son number.
                    listMap.get(node.getDimNumber()).add(node.getParentSonNum());
                }
            }
        }
        // 行列含内部公司维度时，不按内部公司过滤
        if (rowColDimNumberList.contains(SysDimensionEnum.InternalCompany.getNumber())) {
            listMap.remove(SysDimensionEnum.InternalCompany.getNumber());
        }
        listMap.forEach(
                (key, val) -> {
                    queryInfo.addFilter(key, val.toArray(new String[] {}));
                }
        );

        return queryInfo;
    }
}
