/*
 * Builds analysis solutions of bcm_analyticssoluentry and sizes the sheets they produce.
 * buildSolution delegates to the quick-analysis builder chosen by type and then stamps the user;
 * genNewSolutin creates an empty record with default values. buildPageDimForSolution puts every
 * model dimension that is not on rows or columns into the page dimensions. It uses the list from
 * getAllDimdyByModelid and the number map from getDimNum2Dimdy. checkSheetSize and
 * getDataRangeModel work on the resulting sheet.
 */
package kd.fi.bcm.formplugin.analytics;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.analytics.service.QuickAnalysticFactory;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * 分析方案（bcm_analyticssoluentry）构建助手
 */
public class AnalyticsSolutionHelper {

    /** 一次查询最多的单元格数 */
    public static final long MAX_CELL_COUNT = 1000000L;

    private AnalyticsSolutionHelper() {
    }

    /**
     * 按快速查询类型由选中单元格构建一个未保存的方案
     */
    public static DynamicObject buildSolution(long modelId, long userId, Map<String, List<String>> selectDimMemberInfoMap,
                                              Map<String, String> commonMemberMap, Collection<String> rowDims, String type) {
        // The type selects the builder. The creator and updater it set are then overwritten with
        // the given user.
        DynamicObject solution = QuickAnalysticFactory.newInstance(type).buildSolution(modelId, selectDimMemberInfoMap,
                commonMemberMap, rowDims);
        solution.set("createuserid", userId);
        solution.set("updateuserid", userId);
        return solution;
    }

    /**
     * 新方案：仅自己可见、未设为默认
     */
    public static DynamicObject genNewSolutin(long modelId, long userId) {
        // A single timestamp feeds both the create time and the update time, so the two match.
        Date now = TimeServiceHelper.now();
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_analyticssoluentry");
        obj.set("createuserid", userId);
        obj.set("createtime", now);
        obj.set("updateuserid", userId);
        obj.set("updatetime", now);
        // The number comes from the code rule for this entity.
        obj.set("solutionnumber", CodeRuleUtil.getCodeRuleNumber("bcm_analyticssoluentry", "createtime"));
        obj.set("model", modelId);
        obj.set("turnstatus", 0);
        obj.set("scope", "1");
        obj.set("solutiontype", "0");
        return obj;
    }

    public static DynamicObjectCollection getAllDimdyByModelid(long modelId) {
        // Lists the model's dimensions ordered by number, with the fields that the page-dimension
        // build reads.
        return QueryServiceHelper.query("bcm_dimension", "id,number,name,shortnumber,issysdimension",
                new QFilter[]{new QFilter("model", "=", modelId)}, "number");
    }

    /**
     * When two entries share a number, the later one overwrites the earlier.
     */
    public static Map<String, DynamicObject> getDimNum2Dimdy(DynamicObjectCollection allDimList) {
        Map<String, DynamicObject> map = new HashMap<>(16);
        for (DynamicObject dim : allDimList) {
            map.put(dim.getString("number"), dim);
        }
        return map;
    }

    /**
     * 没放到行列的维度都放页面：成员取公共成员（编码），没有则取与维度同编码的根成员
     */
    public static void buildPageDimForSolution(long modelId, Map<String, String> commonMemberMap, DynamicObject solutionDy,
                                               DynamicObjectCollection allDimList, Map<String, DynamicObject> allDimMap,
                                               List<String> rowColDimNumberList) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        DynamicObjectCollection pageDim = solutionDy.getDynamicObjectCollection("pagedim");
        // Ordering continues after any existing page entries. For example, with 3 entries already
        // present, the first added dimension gets orderindex 3.
        int order = pageDim.size();
        for (DynamicObject dim : allDimList) {
            String dimNumber = dim.getString("number");
            if (rowColDimNumberList.contains(dimNumber)) {
                continue;
            }
            // commonMemberMap may be null. The dimension number is then used as the member number.
            String memberNumber = commonMemberMap == null ? null : commonMemberMap.get(dimNumber);
            IDNumberTreeNode member = MemberReader.findMemberByNumber(modelNumber, dimNumber,
                    memberNumber == null ? dimNumber : memberNumber);
            DynamicObject entry = pageDim.addNew();
            // dimid receives the dimension object from allDimMap; a number missing from the map
            // leaves it null.
            entry.set("dimid", allDimMap.get(dimNumber));
            entry.set("orderindex", order++);
            // menberid is stored as a string, and stays unset when no member with a positive id is
            // found.
            if (member != null && member.getId() != null && member.getId() > 0) {
                entry.set("menberid", String.valueOf(member.getId()));
            }
        }
    }

    /**
     * 行（列）成员组合数乘以另一方向的单元格数超过上限时返回 true
     */
    public static boolean checkSheetSize(List<IDNumberTreeNode>[] dimAndMember, Sheet sheet, boolean isRow) {
        // count is the product of the member counts per dimension, where a null or empty list
        // counts as 1. Checking after each multiplication returns early once the cap is passed.
        // Example: lists of 200, 0 and 300 members give 60000.
        long count = 1;
        for (List<IDNumberTreeNode> members : dimAndMember) {
            count *= members == null || members.isEmpty() ? 1 : members.size();
            if (count > MAX_CELL_COUNT) {
                return true;
            }
        }
        // For a row-axis check the other factor is the column count, and for a column-axis check
        // it is the row count; a count of 0 is raised to 1. Continuing the example, 60000 × 20
        // columns = 1200000, which is over 1000000, so the result is true.
        long other = isRow ? sheet.getMaxColumnCount() : sheet.getMaxRowCount();
        return count * Math.max(other, 1) > MAX_CELL_COUNT;
    }

    /**
     * 数据区域：行表头右侧、列表头下方的所有单元格
     */
    public static RangeModel getDataRangeModel(SpreadManager sm) {
        // Only the first sheet is used. The first pair runs from rowDimSize to the last column,
        // and the second from colDimSize to the last row. The max keeps each end at or after its
        // start when no data cells exist. For example, 2 row dims and 8 columns give 2..7; 1
        // column dim and 10 rows give 1..9.
        Sheet sheet = sm.getBook().getSheet(0);
        int rowDimSize = sheet.getRowHeader().getDimNums().size();
        int colDimSize = sheet.getColHeader().getDimNums().size();
        return new RangeModel(rowDimSize, Math.max(sheet.getMaxColumnCount() - 1, rowDimSize),
                colDimSize, Math.max(sheet.getMaxRowCount() - 1, colDimSize));
    }
}
