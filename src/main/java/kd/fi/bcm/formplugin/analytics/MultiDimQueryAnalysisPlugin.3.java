package kd.fi.bcm.formplugin.analytics;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;
import kd.fi.bcm.formplugin.analytics.service.MultiDimQAStyleService;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.common.util.exception.MDQueryException;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.model.HeadObject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class MultiDimQueryAnalysisPlugin extends AbstractTemplateBasePlugin implements DynamicPage, MainPage {
    /**
     * 双击事件标识符
     */
    protected boolean isDoubleClick;

    private void loadSpreadData(Sheet sheet, boolean isControlLocked) {
        int rowDimSize = sheet.getRowHeader().getDimNums().size();
        int colDimSize = sheet.getColHeader().getDimNums().size();
        // rc and cc are the data-area sizes, which are the header sizes minus the header
        // dimensions that lie across them.
        int rc = sheet.getMaxRowHeaderSize() - colDimSize;
        int cc = sheet.getMaxColHeaderSize() - rowDimSize;
        if (checkPageDimAllSelect(true)) {
            MultiDimQAStyleService.setDataCellLockStatus(new SpreadEasyInvoker(getClientViewProxy(), "report"), sheet, getModelId());
            try {
                // This thread-cache flag is set before the data is built so the build sees it; it
                // is not cleared here.
                ThreadCache.put("null_value_notupdate", true);
                RangeWindow curLastWindow = getRangeWindow();
                buildSpreadData(curLastWindow, sheet, isControlLocked);
            } catch (MDQueryException exception) {
                String msg = ThrowableHelper.generateFirstThreadCauseMessageInfo(exception, 10);
                int strStartIndex = msg.indexOf(ResManager.loadKDString("在", "MultiDimQueryAnalysisPlugin_33", "fi-bcm-formplugin", new Object[0]));
                int strEndIndex = msg.indexOf(ResManager.loadKDString("元素", "MultiDimQueryAnalysisPlugin_34", "fi-bcm-formplugin", new Object[0]));
                String result = exception.getMessage();
                // Only the text from the "在" marker through two characters past the "元素" marker is
                // shown, and only when both are found in that order; otherwise the exception
                // message is used.
                if (strStartIndex != -1 && strEndIndex != -1 && strEndIndex + 2 >= strStartIndex) {
                    result = msg.substring(strStartIndex, strEndIndex + 2);
                }
                getView().showTipNotification(result);
            }
        } else {
            // When page dimensions are not all chosen, the data area is locked instead of loaded
            // and the sheet model is still cached.
            new SpreadEasyInvoker(getClientViewProxy(), "report").lockCell(colDimSize, rowDimSize, rc, cc);
            cacheSpreadModel();
        }
    }

    /**
     * 根据成员获取其下级成员
     *
     * @param r
     * @param c
     * @param memberMap
     * @param isShowRow
     */
    private List<IDNumberTreeNode> getShowChilds(int r, int c, Map<String, Object> memberMap, boolean isShowRow, String dimNum, Sheet sheet) {
        long memberId = MDQADataQueryHelper.getValue(memberMap, "id", 0L);
        long modelId = getModelId();
        IDNumberTreeNode node = MemberReader.findMemberById(modelId, DimEntityNumEnum.getEntieyNumByNumber(dimNum), memberId);
        // If the node found by id has no children, it is looked up again by model and member
        // number, because an empty child list under the id lookup is not taken as final.
        if (node.getChildren().isEmpty()) {
            String modelNum = MemberReader.findModelNumberById(modelId);
            String dimMenNum = MDQADataQueryHelper.getValue(memberMap, "number", "");
            node = MemberReader.findMemberByNumber(modelNum, dimNum, dimMenNum);
        }
        List<IDNumberTreeNode> childs = node.getChildren();
        // The intercompany filters below run one after another and each removes more members;
        // "filteric" means year and period sit in the row or column headers, "yearAndPeriod" means
        // both are on the page, and "periodOrYear" means one is on the page.
        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNum) && getPageCache().get("filteric") != null) {
            String order = getPageCache().get("dinNumOrder");
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(order)) {
                Set<Long> invalidICs = getInvalidIC4AllInRowCol(r, c, sheet, memberId, modelId, order);
                if (CollectionUtils.isNotEmpty(invalidICs)) {
                    childs = childs.stream().filter(e -> !invalidICs.contains(e.getId())).collect(Collectors.toList());
                }
            }
        }
        Object yearAndPeriodCache = SearchHelper.getObjectCache(getView(), "yearAndPeriod");
        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNum) && yearAndPeriodCache instanceof Map) {
            Set<Long> invalidIC = new HashSet<>(16);
            try {
                Map<String, Long> dimNums2MemId = (Map<String, Long>) yearAndPeriodCache;
                // Unboxing fails with an exception if either "Year" or "Period" is missing from
                // the cached map; the catch below logs it and leaves the children unfiltered.
                VersionParam versionParam = new VersionParam(modelId, 0L, dimNums2MemId.get("Year").longValue(), dimNums2MemId.get("Period").longValue());
                MembRangeItem item = new MembRangeItem(DimEntityNumEnum.INTERCOMPANY.getEntityNum(), memberId, null, RangeEnum.VALUE_30, false, modelId);
                Set<Long> invalidICs = item.getInvalidIC(versionParam);
                if (invalidICs != null) {
                    invalidIC.addAll(invalidICs);
                }
            } catch (Exception e) {
                log.error(e);
            }
            if (!invalidIC.isEmpty()) {
                childs = childs.stream().filter(e -> !invalidIC.contains(e.getId())).collect(Collectors.toList());
            }
        }
        Object periodOrYearInPage = SearchHelper.getObjectCache(getView(), "periodOrYear");
        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNum) && periodOrYearInPage instanceof Map) {
            Set<Long> invalidIC4periodOrYearInPage = getInvalidIC4periodOrYearInPage(r, c, sheet, memberId, modelId);
            if (CollectionUtils.isNotEmpty(invalidIC4periodOrYearInPage)) {
                childs = childs.stream().filter(e -> !invalidIC4periodOrYearInPage.contains(e.getId())).collect(Collectors.toList());
            }
        }
        Object filteragg = getView().getModel().getValue("filteragg");
        boolean filterAgg = filteragg != null ? Boolean.parseBoolean(filteragg.toString()) : false;
        if (DimTypesEnum.YEAR.getNumber().equals(dimNum)) {
            childs = childs.stream().filter(child -> !StringUtil.equals(child.getNumber(), "LastYear") && !StringUtil.equals(child.getNumber(), "CurrentYear")).collect(Collectors.toList());
        } else if (DimTypesEnum.PERIOD.getNumber().equals(dimNum)) {
            childs = childs.stream().filter(child -> !StringUtil.equals(child.getNumber(), "LastPeriod") && !StringUtil.equals(child.getNumber(), "CurrentPeriod")).collect(Collectors.toList());
        } else if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
            AnalyticsDimMemService.removeOrgCache(getPageCache(), childs);
            // 获取需要排除的组织
            List<Long> idList = AnalyticsDimMemService.getAnalyticsDimMemService().getDisableOrg(getView(), getPageCache(), modelId, null);
            // 过滤RateEntity及需要排除的组织
            childs = childs.stream().filter(n -> !StringUtil.equals(n.getNumber(), "RateEntity") && (!idList.contains(n.getId()))).collect(Collectors.toList());
        }
        if (filterAgg) {
            childs = childs.stream().filter(n -> !AggOprtEnum.SKIP.name.equals(n.getAggOprt())).collect(Collectors.toList());
        }
        // Children are sorted by dSeq before any batch is cut, so repeated expansions take
        // consecutive slices of the same order.
        childs.sort(Comparator.comparingInt(IDNumberTreeNode::getdSeq));
        if (isDoubleClick) {
            childs = filterThresholdChilds(r, c, memberMap, isShowRow, childs);
        } else {
            // Outside a double-click every child is shown at once, so openCount is the full size;
            // on a double-click the threshold filter sets it instead.
            memberMap.put("openCount", childs.size());
        }
        // The permission filter runs after the batch cut, so a batch can end up holding fewer
        // children than its size.
        boolean admin = PermissionServiceImpl.getInstance(modelId).isAdmin();
        if (!admin && isFilterPerm() && CollectionUtils.isNotEmpty(childs)) {
            Map<String, IDNumberTreeNode> num2node = new LinkedHashMap<>(16);
            for (IDNumberTreeNode child : childs) {
                num2node.put(child.getNumber(), child);
            }
            // filterPermMems works on the map in place; keying by number with a LinkedHashMap
            // keeps the dSeq order, but later children with the same number replace earlier ones.
            AnalyticsDimMemService.filterPermMems(modelId, dimNum, num2node);
            if (MapUtils.isEmpty(num2node)) {
                childs = new ArrayList<>();
            } else {
                childs = new ArrayList<>(num2node.values());
            }
        }
        if (CollectionUtils.isEmpty(childs)) {
            getView().showTipNotification(ResManager.loadKDString("直接下级聚合算法是忽略，请切换维度成员后重试。", "MultiDimQueryAnalysisPlugin_53", "fi-bcm-formplugin", new Object[0]));
        }
        return childs;
    }

    /**
     * Year and period are taken from the same header line as the intercompany member, moved by the
     * gap between their positions in the saved dimension order.
     */
    private Set<Long> getInvalidIC4AllInRowCol(int r, int c, Sheet sheet, long memberId, long modelId, String order) {
        try {
            List<String> dimNums = (List<String>) ObjectSerialUtil.deSerializedBytes(order);
            int icIndex = dimNums.indexOf("InternalCompany");
            int yearIndex = dimNums.indexOf("Year");
            int periodIndex = dimNums.indexOf("Period");
            String rowColFlag = getPageCache().get("filteric");
            // With no row or column flag there is nothing to read year and period from, so no
            // intercompany member is excluded.
            if (org.apache.commons.lang3.StringUtils.isEmpty(rowColFlag)) {
                return new HashSet<>();
            }
            Tuple<HeadObject, String, Boolean> yearTuple;
            Tuple<HeadObject, String, Boolean> periodTuple;
            if ("row".equals(rowColFlag)) {
                // 筛选所有列
                int periodC = c - icIndex + periodIndex;
                int yearC = c - icIndex + yearIndex;
                yearTuple = MDQADataQueryHelper.getHeadObjectTuple(r, yearC, sheet);
                periodTuple = MDQADataQueryHelper.getHeadObjectTuple(r, periodC, sheet);
            } else {
                // 筛选所有行
                int periodR = r - icIndex + periodIndex;
                int yearR = r - icIndex + yearIndex;
                yearTuple = MDQADataQueryHelper.getHeadObjectTuple(yearR, c, sheet);
                periodTuple = MDQADataQueryHelper.getHeadObjectTuple(periodR, c, sheet);
            }
            // 获取年度和期间所选成员的id
            long yearId = MDQADataQueryHelper.getValue(((HeadObject) yearTuple.p1).getSingleDimMember(yearTuple.p2), "id", 0L);
            long periodId = MDQADataQueryHelper.getValue(((HeadObject) periodTuple.p1).getSingleDimMember(periodTuple.p2), "id", 0L);
            VersionParam versionParam = new VersionParam(modelId, 0L, yearId, periodId);
            MembRangeItem item = new MembRangeItem(DimEntityNumEnum.INTERCOMPANY.getEntityNum(), memberId, null, RangeEnum.VALUE_30, false, modelId);
            Set<Long> invalidIC = item.getInvalidIC(versionParam);
            return invalidIC;
        } catch (Exception e) {
            log.error(e);
        }
        return new HashSet<>();
    }

    private Set<Long> getInvalidIC4periodOrYearInPage(int r, int c, Sheet sheet, long memberId, long modelId) {
        Set<Long> result = new HashSet<>(16);
        try {
            Object periodOrYearInPage = SearchHelper.getObjectCache(getView(), "periodOrYear");
            String rowColFlag = getPageCache().get("filtericWithPageDim");
            String order = getPageCache().get("dinNumOrder");
            if (org.apache.commons.lang3.StringUtils.isEmpty(rowColFlag) || !(periodOrYearInPage instanceof Map) || org.apache.commons.lang3.StringUtils.isEmpty(order)) {
                return result;
            }
            if (periodOrYearInPage instanceof Map) {
                List<String> dimNums = (List<String>) ObjectSerialUtil.deSerializedBytes(order);
                int icIndex = dimNums.indexOf("InternalCompany");
                Map<String, Long> dimNums2MemId = (Map<String, Long>) periodOrYearInPage;
                boolean yearInPage = dimNums2MemId.containsKey("Year");
                // Only the dimension that is not on the page is read from the headers; the other
                // comes from the page cache.
                String dimNumInRowCol = yearInPage ? "Period" : "Year";
                int periodOryearIndex = dimNums.indexOf(dimNumInRowCol);
                Tuple<HeadObject, String, Boolean> periodOrYearTuple;
                if ("row".equals(rowColFlag)) {
                    // 筛选所有列
                    int periodOrYearC = c - icIndex + periodOryearIndex;
                    periodOrYearTuple = MDQADataQueryHelper.getHeadObjectTuple(r, periodOrYearC, sheet);
                } else {
                    // 筛选所有行
                    int periodOrYearR = r - icIndex + periodOryearIndex;
                    periodOrYearTuple = MDQADataQueryHelper.getHeadObjectTuple(periodOrYearR, c, sheet);
                }
                long periodOrYearId = MDQADataQueryHelper.getValue(((HeadObject) periodOrYearTuple.p1).getSingleDimMember(periodOrYearTuple.p2), "id", 0L);
                VersionParam versionParam = yearInPage ? new VersionParam(modelId, 0L, dimNums2MemId.get("Year").longValue(), periodOrYearId) : new VersionParam(modelId, 0L, periodOrYearId, dimNums2MemId.get("Period").longValue());
                MembRangeItem item = new MembRangeItem(DimEntityNumEnum.INTERCOMPANY.getEntityNum(), memberId, null, RangeEnum.VALUE_30, false, modelId);
                Set<Long> invalidIC = item.getInvalidIC(versionParam);
                if (CollectionUtils.isNotEmpty(invalidIC)) {
                    result.addAll(invalidIC);
                }
            }
            return result;
        } catch (Exception e) {
            log.error(e);
        }
        return result;
    }

    /**
     * 根据行列获取维度成员
     */
    public List<IDNumberTreeNode>[] getRowColIDNumberTreeNodes(Sheet sheet, int r, int c) {
        Tuple<HeadObject, String, Boolean> tuple = MDQADataQueryHelper.getHeadObjectTuple(r, c, sheet);
        if (tuple == null) {
            // Null means the clicked cell is not in a header; null is also returned when no child
            // is left after filtering.
            return null;
        }
        HeadObject headObject = tuple.p1;
        List<IDNumberTreeNode>[] result = null;
        if (headObject != null) {
            boolean isRow = tuple.p3;
            Header header = isRow ? sheet.getRowHeader() : sheet.getColHeader();
            List<String> dimNums = header.getDimNums();
            Map<String, Object> memberMap = headObject.getSingleDimMember(tuple.p2);
            List<IDNumberTreeNode> idNumberTreeNodes = getShowChilds(r, c, memberMap, isRow, tuple.p2, sheet);
            // Despite its name, isleaf is true when more than one child was returned.
            boolean isleaf = idNumberTreeNodes.size() > 1;
            if (!idNumberTreeNodes.isEmpty()) {
                // The result holds one entry per header dimension: the expanded children at the
                // clicked position and a single member for every other dimension.
                result = new List[dimNums.size()];
                int index = isRow ? c : r;
                for (int i = 0; i < result.length; i++) {
                    if (i == index) {
                        result[i] = idNumberTreeNodes;
                    } else {
                        String dimNum = dimNums.get(i);
                        // With "openFirstOrg" set, the process dimension is fixed to "Rpt" only
                        // when one child is returned; the audit-trial dimension is always fixed to
                        // "ATTotal".
                        if (getFormCustomParam("openFirstOrg") != null && PresetConstant.PROCESS_DIM.equalsIgnoreCase(dimNum) && !isleaf) {
                            IDNumberTreeNode node = MemberReader.findProcessMemberByNum(getModelNumber(), "Rpt");
                            if (node != null) {
                                result[i] = Collections.singletonList(node);
                            }
                        } else if (getFormCustomParam("openFirstOrg") != null && PresetConstant.AUDITTRIAL_DIM.equalsIgnoreCase(dimNum)) {
                            IDNumberTreeNode node = MemberReader.findMemberByNumber(getModelNumber(), DimTypesEnum.AUDITTRIAL.getNumber(), "ATTotal");
                            if (node != null) {
                                result[i] = Collections.singletonList(node);
                            }
                        } else {
                            Map<String, Object> otherDimMap = headObject.getSingleDimMember(dimNum);
                            IDNumberTreeNode node = MemberReader.findMemberById(getModelId(), DimEntityNumEnum.getEntieyNumByNumber(dimNum), MDQADataQueryHelper.getValue(otherDimMap, "id", 0L));
                            if (node != null) {
                                result[i] = Collections.singletonList(node);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * 双击查看下级时，过滤显示显示下级个数
     *
     * @param r         行索引
     * @param c         列索引
     * @param memberMap 维度成员属性map
     * @param isShowRow 是否是行
     * @param childs    维度子成员
     */
    private List<IDNumberTreeNode> filterThresholdChilds(int r, int c, Map<String, Object> memberMap, boolean isShowRow, List<IDNumberTreeNode> childs) {
        Sheet sheet = getEffectiveSheet();
        // 和选择维度个数相反，比如选中行维度，需要获取另一个列的长度。
        int exitRowOrColSize = isShowRow ? sheet.getMaxColHeaderSize() : sheet.getMaxRowHeaderSize();
        int row = MDQADataQueryHelper.getValue(memberMap, "solution_currentcell", 0);
        // 根据行列数分配下级个数
        int size = (int) Math.floor(1000000 / exitRowOrColSize);
        //当被选维度过多时，size可能等于0，需最小有一个下级
        if (size == 0) {
            size = 1;
        }
        // 是否开始，点击查看下级
        boolean isFirst = row == 0;
        int count = row;
        List<IDNumberTreeNode> nodeList = new ArrayList<>(16);
        int start = row;
        if (row != 0) {
            start = row - 1;
        }
        // 如果超过size长度，则取size长度对应成员。
        if (childs.size() > start + size) {
            for (int i = start; i < start + size; i++) {
                nodeList.add(childs.get(i));
            }
            childs = nodeList;
            // On the first batch count becomes size + 1, a 1-based position one past the last
            // shown child, so the next start of row - 1 lands on the first unshown child. Example:
            // size 4000 gives 4001, and the next batch starts at index 4000.
            count = isFirst ? (childs.size() + 1) : (count + childs.size());
            memberMap.put("solution_currentcell", count);
        } else {
            memberMap.remove("solution_currentcell");
            count = childs.size();
            // 非首次展开时，从起始位置取剩余成员
            if (!isFirst) {
                for (int i = start; i < count; i++) {
                    nodeList.add(childs.get(i));
                }
                childs = nodeList;
            }
        }
        if (isFirst) {
            // 首次展开，更新成员openCount
            memberMap.put("openCount", count);
        } else {
            // A continued expansion adds its rows to the parent's openCount instead of replacing
            // it, so the parent still knows how many rows it has opened in total.
            fillMoreCellOpenCount(sheet, MDQADataQueryHelper.getValue(memberMap, "openParent", ""), isShowRow, r, c, childs.size());
        }
        return childs;
    }

    /**
     * 向上找到对应 查看下级，填充openCount
     *
     * @param sheet   电子表格
     * @param isRow   是否是行
     * @param r       行索引
     * @param c       列索引
     * @param count   open下级个数
     * @param openParent 父成员标识
     */
    private void fillMoreCellOpenCount(Sheet sheet, String openParent, boolean isRow, int r, int c, int count) {
        Header header = sheet.getHeader(isRow);
        String dimNum = header.getDimNums().get(isRow ? c : r);
        int end = isRow ? r : c;
        // Only headers before the clicked position are searched, because the parent that opened
        // the rows always lies above or to the left of its children.
        for (int i = 0; i < end; i++) {
            HeadObject headObject = header.get(i, false);
            if (headObject != null) {
                Map<String, Object> sMap = headObject.getSingleDimMember(dimNum);
                // 判断是否是对应的父成员
                if (((String) MDQADataQueryHelper.getValue(sMap, "cellFlag", "")).equals(openParent)) {
                    sMap.put("openCount", count + MDQADataQueryHelper.getValue(sMap, "openCount", 0));
                    // 父成员的位置
                    ThreadCache.put("trueparentshowmoreindex", i);
                    return;
                }
            }
        }
    }

    /**
     * 展开行维度成员到具体层次
     *
     * @param sheet 表对象
     * @param map 维度成员属性map
     * @param r 选中的行的索引位置
     * @param c 选中的列的索引位置
     * @param isRow 要展开的维度是否是行维度
     * @param x 要展开的层次
     */
    public void expandRowOrColDimMemsToXLevel(Sheet sheet, Map<String, Object> map, int r, int c, boolean isRow, int x) {
        int curLevel = MDQADataQueryHelper.getValue(map, "level", 0);
        int insertCount = expandRowOrColDimMems(sheet, r, c, false, true, x, map, isRow);
        // 已展开到目标层次，不需要继续扩展了
        if (curLevel == x - 1) {
            return;
        }
        // 统计当前展开的所有层级
        int insertCountSum = insertCount;
        //向下遍历，继续打开 expandRowOrColDimMems
        Header header = sheet.getHeader(isRow);
        List<String> dimNums = header.getDimNums();
        if (insertCount > 0) {
            // The rows or columns just inserted run from one past the clicked index up to index
            // plus insertCount, inclusive.
            int start = (isRow ? r : c) + 1;
            int end = isRow ? r + insertCount : c + insertCount;
            String dimNum = dimNums.get(isRow ? c : r);
            for (int i = start; i < end + 1; i++) {
                HeadObject headObject = header.get(i, false);
                if (headObject == null) {
                    continue;
                }
                Map<String, Object> sMap = headObject.getSingleDimMember(dimNum);
                String value = MDQADataQueryHelper.getValue(sMap, "msv", "");
                // 去掉开头的全角和半角空格
                value = value.replaceAll("^[　 ]+", "");
                int level = MDQADataQueryHelper.getValue(sMap, "level", 0);
                // -9999 expands every level, and any other x expands only members whose level is
                // below x.
                if (value.startsWith("+  ") && (x == -9999 || level < x)) {
                    // 得到当前维度成员在对应列
                    int rIndex = isRow ? i : r;
                    int cIndex = isRow ? c : i;
                    int addSzie = expandRowOrColDimMems(sheet, rIndex, cIndex, false, false, x, sMap, isRow);
                    if (addSzie > 0) {
                        // 新增行后变更展开的数量
                        end += addSzie;
                        // 统计本次层级展开所有作用范围
                        insertCountSum += addSzie;
                        // 更新展开父的展开行数
                        MDQADataQueryHelper.updateParenOpenRowCount(header, sMap, addSzie, true, start - 1, i);
                    }
                }
            }
        }
        // For -9999 and -8888 the clicked member's count is not raised to the total of all
        // expanded levels.
        if (x == -9999 || x == -8888) {
            //不是选择到x层次展开的，不需要往上更新count
            return;
        }
        // 更新父的展开行数 end表示行/列更新的起始对应位置
        int end = isRow ? r : c;
        MDQADataQueryHelper.updateParenOpenRowCount(header, map, insertCountSum, true, end);
        // 更新的openCount也应该是新增的数量
        map.put("openCount", insertCountSum);
    }
}
