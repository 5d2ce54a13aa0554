package kd.fi.bcm.formplugin.linkdata;

import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.fi.bcm.business.linkdatatrace.DataTraceNode;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.PositionTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.formplugin.analytics.MDQADataQueryHelper;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.analytics.service.MultiDimQAStyleService;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.model.HeadObject;

import org.apache.commons.collections.CollectionUtils;

/**
 * 联查明细数据来源插件
 */
public class LinkDataTracePlugin extends AbstractTemplateBasePlugin implements DynamicPage, TreeNodeClickListener {


    @Override
    public void doubleClickLockedCell(int ri, int ci) {
        Sheet s = getEffectiveSheet();
        // 双击十字区任务栏 不响应
        if (PositionTypeEnum.ONCROSS != MDQADataQueryHelper.getPositionTypeEnum(ri, ci, s)) {
            this.getView().showLoading(ResManager.getLocaleString("加载中，请稍候...", "AdjustTemplateBottomPlugin_4", "fi-bcm-formplugin"));
            // Any failure while expanding or collapsing is shown as a notification, and the
            // loading mask is always hidden in the finally block.
            try {
                // 展开合并节点
                doubleClickRowColHeaderCell(ri, ci);
                // 刷新下数据
                cacheSpreadModel();
            } catch (Exception e) {
                this.getView().showErrorNotification(e.getMessage());
            } finally {
                this.getView().hideLoading();
            }
        }
    }

    public void linkDetail() {
        SpreadSelector spreadSelector = this.getSpreadSelector();
        Sheet sheet = this.getEffectiveSheet();
        int startRow = spreadSelector.getStartRow();
        int startCol = spreadSelector.getStartCol();
        int rowOffset = spreadSelector.getEndRow() - startRow;
        int colOffset = spreadSelector.getEndCol() - startCol;
        // A range of more than one cell is rejected. Both offsets must be zero, meaning start and
        // end are the same cell.
        if (rowOffset != 0 || colOffset != 0) {
            this.getView().showTipNotification(ResManager.loadKDString("联查明细数据来源仅支持单一单元格。", "LinkDataTracePlugin_2",
                    "fi-bcm-formplugin", new Object[0]));
        } else {
            Cell cell = sheet.getCell(startRow, startCol);
            Map<String, Pair<Long, String>> pageDimMap = getPageAndHideDimMapNow();
            // Returns an empty map when the cell has no row or column header object, and showTips
            // reports that as an invalid cell.
            Map<String, Pair<Long, String>> cellInfo = getCelInfo(sheet, pageDimMap, startRow, startCol);
            if (showTips(cellInfo)) {
                 return;
            }

            Map<String, Object> params = new HashMap<>(16);
            params.put("model", getModelId());
            // The raw value of the selected cell is passed on as "redata". The dimension entries
            // follow under their dimension numbers.
            params.put("redata", cell.getValue());
            params.putAll(cellInfo);
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bcm_sourcedetail");
            parameter.setCustomParams(params);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
        }
    }

    private Map<String, Pair<Long, String>> getCelInfo(Sheet sheet, Map<String, Pair<Long, String>> pageDimMap, int startRow, int startCol) {
        // Insertion order is row members, then column members, then page and hidden members. A
        // later put for the same dimension key replaces the earlier one, so page values win.
        Map<String, Pair<Long, String>> cellInfo = new LinkedHashMap<>();
        HeadObject rowHead = sheet.getRowHeader().get(startRow, false);
        HeadObject colHead = sheet.getColHeader().get(startCol, false);
        if (rowHead != null && colHead != null) {
            for (Map.Entry<String, Map<String, Object>> entry : rowHead.getAllMemberMap().entrySet()) {
                cellInfo.put(entry.getKey(), Pair.onePair((Long) entry.getValue().get("id"), (String) entry.getValue().get("number")));
            }
            for (Map.Entry<String, Map<String, Object>> entry : colHead.getAllMemberMap().entrySet()) {
                cellInfo.put(entry.getKey(), Pair.onePair((Long) entry.getValue().get("id"), (String) entry.getValue().get("number")));
            }
            cellInfo.putAll(pageDimMap);
        }
        return cellInfo;
    }

    private boolean showTips(Map<String, Pair<Long, String>> cellInfo) {
        String modelNum = MemberReader.findModelNumberById(getModelId());
        if (cellInfo.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择有效的多维数据单元格后再试。", "LinkDataTracePlugin_1",
                    "fi-bcm-formplugin", new Object[0]));
            return true;
        }

        boolean isDynamic = false;
        for (Map.Entry<String, Pair<Long, String>> entry : cellInfo.entrySet()) {
            // The entity dimension never counts toward the dynamic check. At least one other
            // member must have dynamic storage.
            if (DimEntityNumEnum.ENTITY.getNumber().equals(entry.getKey())) {
                continue;
            }
            IDNumberTreeNode node = MemberReader.findMemberById(getModelId(),
                    (MemberReader.getEntityNumberByDim(modelNum, entry.getKey())), entry.getValue().p1);
            if (node.getStorageType() == StorageTypeEnum.DYNAMIC) {
                isDynamic = true;
                break;
            }
        }
        if (!isDynamic) {
            this.getView().showTipNotification(ResManager.loadKDString("联查明细数据来源仅支持动态计算的维度组合。", "LinkDataTracePlugin_3",
                    "fi-bcm-formplugin", new Object[0]));
            return true;
        }
        return false;
    }



    private Map<String, Pair<Long, String>> getPageAndHideDimMapNow() {
        Map<String, Pair<Long, String>> pageDimMap = new LinkedHashMap<>();
        Map<String, JSONObject> pageMemberMap = getPageAndHideDimMap();
        String modelNum = MemberReader.findModelNumberById(getModelId());
        for (Map.Entry<String, JSONObject> entry : pageMemberMap.entrySet()) {
            String entityNumber = MemberReader.getEntityNumberByDim(modelNum,entry.getKey());
            String f7Key = sugarF7Key(entityNumber, entry.getKey());
            // Page or hidden dimensions with no matching F7 property on the form are skipped, not
            // treated as errors.
            if (!this.getModel().getDataEntityType().getProperties().containsKey(f7Key)) {
                continue;
            }
            Object value = this.getModel().getValue(f7Key);
            // Only a selected DynamicObject is taken. Null or other values leave the dimension out
            // of the map.
            if (value instanceof DynamicObject) {
                pageDimMap.put(entry.getKey(), Pair.onePair(((DynamicObject) value).getLong("id"),
                        ((DynamicObject) value).getString("number")));
            }
        }
        return pageDimMap;
    }

    /**
     * 双击行或列表头单元格，展开合并节点
     *
     * @param ri
     * @param ci
     */
    @SuppressWarnings("unchecked")
    private void doubleClickRowColHeaderCell(int ri, int ci) {
        Sheet s = getEffectiveSheet();
        Pair<Map<String, Object>, Boolean> pair = MDQADataQueryHelper.getSingleDimMemPair(ri, ci, s);
        Map<String, Object> memberMap = pair.p1;
        boolean isLeft = pair.p2;
        Object showValue = memberMap.get("msv");
        if (memberMap.isEmpty() || showValue == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。",
                    "MultiDimQueryAnalysisPlugin_38", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // A member without an "isleaf" entry counts as a leaf.
        String isLeaf = memberMap.getOrDefault("isleaf", "true").toString();
        // Nothing happens unless the display value carries a "+  " or "-  " marker or the member
        // is not a leaf.
        boolean before = showValue.toString().contains("+  ") || showValue.toString().contains("-  ") ||
                !isLeaf.equals(String.valueOf(true));
        if (!before) {
            return;
        }
        // 行维度区
        if (isLeft) {
            // A leading "+  " means collapsed, so expand. Any other value is packed up.
            // expandRowOrColDimMems flips the marker to "-  ", which keeps the next double-click
            // toggling.
            if (showValue.toString().startsWith("+  ")) {
                // 当前节点展开
                expandRowOrColDimMems(s, ri, ci, true, -8888, memberMap, true);
            } else {
                // 合并
                int openCount = MultiDimQAStyleService.packUpRowOrCol(new SpreadEasyInvoker(this.getClientViewProxy(), getSpreadKey()),
                        memberMap, ri, ci, s, true);
                // 更新合并个数，对父节点展开个数产生影响
                MDQADataQueryHelper.updateParenOpenRowCount(s.getRowHeader(), memberMap, openCount, false, ri);
            }
        } else {
            if (showValue.toString().startsWith("+  ")) {
                // 当前节点展开
                expandRowOrColDimMems(s, ri, ci, true, -8888, memberMap, false);
            } else {
                // 合并
                int openCount = MultiDimQAStyleService.packUpRowOrCol(new SpreadEasyInvoker(this.getClientViewProxy(), getSpreadKey()),
                        memberMap, ri, ci, s, false);
                // 更新合并个数，对父节点展开个数产生影响
                MDQADataQueryHelper.updateParenOpenRowCount(s.getColHeader(), memberMap, openCount, false, ci);

            }
        }

        // 1、设置表头表尾设置 2、行列维度区左部数据区 设置字体加粗并锁定
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), getSpreadKey());
        invoker.setBatch(true);
        MultiDimQAStyleService.setSpreadBorder(invoker, s);
        MultiDimQAStyleService.setTableHeadStyle(invoker, s, false);
        // The whole used range is locked before setDataCellLockStatus sets the data cells' lock
        // state in the batch.
        SearchHelper.lockOrUnlockCell(this.getClientViewProxy(), getSpreadKey(), true, 0, 0, s.getMaxRowCount(), s.getMaxColumnCount());
        MultiDimQAStyleService.setDataCellLockStatus(invoker, s ,getModelId());
        invoker.startToInvoke();
        refreshSpreadData(s.getColHeader().getDimNums().size(), s.getMaxRowCount());
    }


    private int expandRowOrColDimMems(Sheet s, int ri, int ci, boolean updateParent, int x, Map<String, Object> memberMap, boolean isRow) {
        Header header = s.getHeader(isRow);
        int dimSize = header.getDimNums().size();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), getSpreadKey());
        String value = MDQADataQueryHelper.getValue(memberMap, "msv", "");

        // 行或列的树状维度
        String dim = Objects.requireNonNull(MDQADataQueryHelper.getHeadObjectTuple(ri, ci, s)).p2;
        List<List<DataTraceNode>> dimAndMember = getRowColIDNumberTreeNodes(s, ri, ci, x);
        // Intercompany may pass with no child groups, because doFilter then builds the children
        // from the cached data keys.
        if (dimAndMember.isEmpty() && !DimEntityNumEnum.INTERCOMPANY.getNumber().equals(dim)) {
            memberMap.put("openCount", 0);
            // Only the -8888 call, the one made from a double-click, shows the tip. Other values
            // of x return silently.
            if (x == -8888) {
                this.getView().showTipNotification(ResManager.loadKDString("下级无数据无法继续展开。", "LinkDataTracePlugin_6",
                        "fi-bcm-formplugin", new Object[0]));
            }
            // Every return without expansion sets this flag in the thread cache.
            ThreadCache.put("existNoDataMergeNode", true);
            return 0;
        }
        dimAndMember = filterNoDataDimMember(dimAndMember, memberMap, isRow, ri, ci);
        // A null from the filter, such as a missing olap cache or no existing data, counts as zero
        // children.
        int current = dimAndMember != null && !dimAndMember.isEmpty() ? dimAndMember.size() : 0;
        if (current == 0) {
            if (x == -8888) {
                this.getView().showTipNotification(ResManager.loadKDString("下级无数据无法继续展开。", "LinkDataTracePlugin_6",
                        "fi-bcm-formplugin", new Object[0]));
            }
            ThreadCache.put("existNoDataMergeNode", true);
            return 0;
        }

        int insertCount = insertSpaceRowOrCol(this.getClientViewProxy(), getSpreadKey(), dimAndMember, ri, ci, s, isRow);
        // Flips the expand marker so the next double-click on this cell collapses it.
        String newCellValue = value.replace("+  ", "-  ");

        // 将展开后的显示值和展开个数写回memberMap
        memberMap.put("msv", newCellValue);
        memberMap.put("openCount", insertCount);

        // The new value is written to the server-side sheet and the client cell, so both stay in
        // sync.
        s.getCell(ri, ci).setValue(newCellValue);

        // 更新双击的单元格值
        invoker.updataValue(ri, ci, newCellValue);

        // 将新的插入的隐含节点内容作为点击单元格的子树
        invoker.setBatch(true);
        addNewRowOrColHeaderObj(ri, ci, s, dimAndMember, invoker, isRow);
        // 需要依次更新父节点的可展开数
        if (updateParent) {
            int ctIndex = isRow ? ri : ci;
            // Parent open counts are only updated for x of -9999 or -8888. They use the
            // "openCount" just written for this node.
            if (x == -9999 || x == -8888) {
                int count = MDQADataQueryHelper.getValue(memberMap, "openCount", 0);
                MDQADataQueryHelper.updateParenOpenRowCount(header, memberMap, count, true, ctIndex);
            }
        }
        if (isRow) {
            // 刷新单元格颜色
            MultiDimQAStyleService.setCellBackColor(invoker, ri + 1, 0, insertCount, dimSize, "#D9D9D9", false);
            // 清除新插入的行所在数据区的单元格样式
            invoker.clearCellsStyle(ri + 1, dimSize, insertCount, s.getMaxColHeaderSize() - dimSize);
        } else {
            List<Integer> colIndexs = new ArrayList<>(16);
            // New columns sit right after ci. For example, ci 4 and insertCount 3 give columns 5,
            // 6 and 7, each set to width 150.
            for (int i = 0; i < insertCount; i++) {
                colIndexs.add(i + ci + 1);
            }
            invoker.setColumnsWidth(colIndexs, 150);
            MultiDimQAStyleService.setCellBackColor(invoker, 0, ci + 1, dimSize, insertCount, "#D9D9D9", false);
            // 清除新插入的列所在数据区的单元格样式
            invoker.clearCellsStyle(dimSize, ci + 1, s.getMaxRowHeaderSize() - dimSize, insertCount);
        }
        invoker.startToInvoke();
        return insertCount;
    }

    /**
     * 隐藏节点中过滤掉无数据的组合维度MEM
     *
     * @param dimAndMember
     * @param ri
     * @param ci
     * @return
     */
    private List<List<DataTraceNode>> filterNoDataDimMember(List<List<DataTraceNode>> dimAndMember,
                                                            Map<String, Object> memberMap, boolean isRow, int ri, int ci) {
        // Without the "olapDataCache" entry in the thread cache, nothing can be checked and null
        // is returned.
        Map<String, Object> result = (Map<String, Object>) ThreadCache.get("olapDataCache");
        if (result == null) {
            return null;
        } else {
            return doFilter(dimAndMember, memberMap, isRow, ri, ci, result);
        }
    }

    private List<List<DataTraceNode>> doFilter(List<List<DataTraceNode>> dimAndMember, Map<String, Object> memberMap, boolean isRow, int ri, int ci, Map<String, Object> result) {
        // A non-empty dimAndMember is filtered. An empty or null one goes on to the intercompany
        // branch below.
        if (CollectionUtils.isNotEmpty(dimAndMember)) {
            Sheet sheet = getEffectiveSheet();
            Object value = getModel().getValue("iscontainson");
            // Stored as a string, so a null form value is cached as "null".
            getPageCache().put("iscontainson", String.valueOf(value));
            // Filtering applies only when "iscontainson" is exactly Boolean false. Any other value
            // returns the groups unchanged.
            if (value instanceof Boolean && !(Boolean) value) {
                // Each object of the opposite header supplies the second half of a cache key.
                List<HeadObject> headObjects = isRow ? sheet.getColHeader().getObjects() : sheet.getRowHeader().getObjects();
                List<List<String>> pairs = new ArrayList<>(10);
                headObjects.forEach(headObject -> {
                    if (headObject != null) {
                        List<IDNumberTreeNode> dimNodes = new ArrayList<>(10);
                        for (String dimNum : sheet.getHeader(!isRow).getDimNums()) {
                            Long id = (Long) headObject.getAllMemberMap().get(dimNum).get("id");
                            dimNodes.add(MemberReader.findMemberById(getModelId(),
                                    MemberReader.getEntityNumberByDim(getModelNumber(), dimNum), id));
                        }
                        Header otherHeader = sheet.getHeader(!isRow);
                        List<String> dimNum = otherHeader.getDimNums();
                        List<String> list = new ArrayList<>(10);
                        if (dimNum.contains(DimEntityNumEnum.ENTITY.getNumber())) {
                            // When the entity dimension is present, the first three dimension
                            // members are read as position 0, position 1 (checked as a rela
                            // process and passed through switchProcess) and position 2. A rela
                            // process switches position 0 to its parent-son number.
                            if (OrgRelaProcessMembPool.isRelaProcess(dimNodes.get(1).getNumber())) {
                                list.add(dimNodes.get(0).getParent_SonNumber());
                            } else {
                                list.add(dimNodes.get(0).getNumber());
                            }
                            list.add(switchProcess(dimNodes.get(1).getNumber()));
                            list.add(dimNodes.get(2).getNumber());
                        } else {
                            for (IDNumberTreeNode memberNode : dimNodes) {
                                list.add(memberNode.getNumber());
                            }
                        }
                        pairs.add(list);
                    }
                });

                // An empty existence map returns null, which the caller treats as no children.
                Map<String,Set<String>> existDataMap = getExistDataMap(getRowAdnColDims(true), getRowAdnColDims(false), result);
                if (existDataMap.isEmpty()){
                    return null;
                }

                List<List<DataTraceNode>> afterFilter = new ArrayList<>(10);
                label:
                for (List<DataTraceNode> idNumberTreeNodes : dimAndMember) {
                    boolean bothIn = true;
                    for (DataTraceNode idNumberTreeNode : idNumberTreeNodes) {
                        // A group survives this step only if every member's number appears in the
                        // existence set for its dimension.
                        if (bothIn && !existDataMap.get(idNumberTreeNode.getDimNumber()).contains(idNumberTreeNode.getNumber())) {
                            bothIn = false;
                        }
                    }
                    // 从逻辑存在数据的集合缓存和olap存在的交易缓存里验证下数据是否存在
                    if (bothIn) {
                        if (isRow) {
                            StringJoiner start = new StringJoiner("|");
                            // 展开行下的会计主体特殊处理
                            if (sheet.getRowHeader().getDimNums().contains(DimEntityNumEnum.ENTITY.getNumber())) {
                                DataTraceNode processNode = idNumberTreeNodes.get(1);
                                if (OrgRelaProcessMembPool.isRelaProcess(processNode.getNumber())) {
                                    start.add(idNumberTreeNodes.get(0).getParentSonNum());
                                } else {
                                    start.add(idNumberTreeNodes.get(0).getNumber());
                                }
                                start.add(switchProcess(processNode.getNumber()));
                                start.add(idNumberTreeNodes.get(2).getNumber());
                            } else {
                                for (DataTraceNode idNumberTreeNode : idNumberTreeNodes) {
                                    start.add(idNumberTreeNode.getNumber());
                                }
                            }
                            for (List<String> pair : pairs) {
                                StringJoiner end = new StringJoiner("|");
                                for (String num : pair) {
                                    end.add(num);
                                }
                                // Keys always put row dimensions first. For row expansion, the new
                                // row members are followed by each column object's members, as in
                                // "A|P|X" plus "C1" giving "A|P|X|C1". For column expansion, the
                                // row members come first.
                                String key = start.toString();
                                if (end.length() > 0) {
                                    key += "|" + end;
                                }
                                if (result.containsKey(key)) {
                                    afterFilter.add(idNumberTreeNodes);
                                    // The first matching key keeps the group and moves to the next
                                    // one, so a group is added at most once.
                                    continue label;
                                }
                            }
                        } else {
                            for (List<String> pair : pairs) {
                                StringJoiner start = new StringJoiner("|");
                                for (String num : pair) {
                                    start.add(num);
                                }
                                StringJoiner end = new StringJoiner("|");

                                // 展开列下的会计主体特殊处理
                                if (sheet.getColHeader().getDimNums().contains(DimEntityNumEnum.ENTITY.getNumber())) {
                                    DataTraceNode processNode = idNumberTreeNodes.get(1);
                                    if (OrgRelaProcessMembPool.isRelaProcess(processNode.getNumber())) {
                                        end.add(idNumberTreeNodes.get(0).getParentSonNum());
                                    } else {
                                        end.add(idNumberTreeNodes.get(0).getNumber());
                                    }
                                    end.add(switchProcess(processNode.getNumber()));
                                    end.add(idNumberTreeNodes.get(2).getNumber());
                                } else {
                                    for (DataTraceNode idNumberTreeNode : idNumberTreeNodes) {
                                        end.add(idNumberTreeNode.getNumber());
                                    }
                                }

                                String key = start.toString();
                                if (end.length() > 0) {
                                    key += "|" + end;
                                }
                                if (result.containsKey(key)) {
                                    afterFilter.add(idNumberTreeNodes);
                                    continue label;
                                }
                            }
                        }

                    }
                }
                return afterFilter;
            } else {
                return dimAndMember;
            }
        }

        // Reached only with no child groups, which the caller allows just for intercompany. The
        // clicked member's number is then looked up as the intercompany parent.
        String num = memberMap.get("number").toString();
        IDNumberTreeNode parentNode = MemberReader.findMemberByNumber(this.getModelNumber(), SysDimensionEnum.InternalCompany.getNumber(), num);
        Header header = getEffectiveSheet().getHeader(isRow);
        Map<String, Map<String, Object>> allMemberMap = header.getObjects().get(isRow ? ri : ci).getAllMemberMap();
        List<List<DataTraceNode>> res = new ArrayList<>(10);
        // A cache key holds row-dimension members first. Column parsing starts after the row
        // header's dimension count, and row parsing runs over the header's dimensions from 0.
        int start = isRow ? 0 : getEffectiveSheet().getRowHeader().getDimNums().size();
        Set<String> keys = new HashSet<>(16);
        label:
        for (Map.Entry<String, Object> entry : result.entrySet()) {
            String[] splits = entry.getKey().split("\\|");
            List<DataTraceNode> nodes = new ArrayList<>(10);
            StringJoiner key = new StringJoiner("|");
            if (isRow) {
                for (int i = start; i < header.getDimNums().size(); i++) {
                    String mem = splits[i];
                    String dim = header.getDimNums().get(i);
                    IDNumberTreeNode node = MemberReader.findMemberByNumber(this.getModelNumber(), dim, mem);

                    // An intercompany member is kept when its parent is the clicked member or it
                    // has share nodes. Any other dimension must equal this row's own member, or
                    // the whole key is skipped.
                    if (SysDimensionEnum.InternalCompany.getNumber().equals(dim) ?
                            (node.getParent() == null || (!node.getParent().getId().equals(parentNode.getId()) &&
                            node.getShareNodes().isEmpty())) :
                            !allMemberMap.get(dim).get("number").equals(mem)) {
                        continue label;
                    }
                    nodes.add(getDataTraceNode(node));
                }
            } else {
                for (int i = start; i < splits.length; i++) {
                    String mem = splits[i];
                    String dim = header.getDimNums().get(i - start);
                    IDNumberTreeNode node = MemberReader.findMemberByNumber(this.getModelNumber(), dim, mem);

                    // In the column case only the intercompany dimension is checked. Other members
                    // are taken from the key as they are.
                    if (SysDimensionEnum.InternalCompany.getNumber().equals(dim) && (node.getParent() == null ||
                            (!node.getParent().getId().equals(parentNode.getId()) &&
                                    node.getShareNodes().isEmpty()))) {
                        continue label;
                    }
                    nodes.add(getDataTraceNode(node));
                }
            }
            nodes.forEach(node -> key.add(node.getNumber()));
            // Keys that reduce to the same member numbers produce only one group.
            if (keys.add(key.toString())) {
                res.add(nodes);
            }
        }
        return res;
    }
}
