/*
 * Builds an unsaved quick-analysis solution from the selected cells in a fixed order: create and
 * name the solution, let the subclass place its row and column dimensions, place every remaining
 * selected dimension on rows or columns, then hand the rest to the page step. Each placement goes
 * through addAxisDim, which writes a row or column entry and records the dimension number and
 * member setting in the shared SolutionParams. Because addAxisDim ignores a dimension that is
 * already placed, the first step to claim a dimension keeps it. The type field is instance state
 * written by buildSolutionName during buildSolution.
 */
package kd.fi.bcm.formplugin.analytics.service;

import java.util.Collection;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.UserUtils;
import kd.fi.bcm.formplugin.analytics.AnalyticsSolutionHelper;
import kd.fi.bcm.formplugin.analytics.vo.SolutionParams;
import kd.fi.bcm.formplugin.analytics.vo.SolutionRowColOrder;

/**
 * 快速查询（即席分析）方案构建的公共步骤：
 * 方案名称 -> 按类型放行维度 -> 按类型放列维度 -> 其余选中维度按原表行/列摆放 -> 其余维度放页面
 */
public abstract class BaseQuickAnalyticsService implements IQuickAnalyticsService {

    /**
     * Dimension numbers used as keys into allDimMap, selectDimMemberInfoMap and commonMemberMap.
     */
    protected static final String ENTITY = "Entity";
    protected static final String YEAR = "Year";
    protected static final String PERIOD = "Period";

    /** 快速查询类型，由 buildSolutionName 设置 */
    protected String type;

    @Override
    public DynamicObject buildSolution(long modelId, Map<String, List<String>> selectDimMemberInfoMap,
                                       Map<String, String> commonMemberMap, Collection<String> rowDims) {
        DynamicObject solutionDy = AnalyticsSolutionHelper.genNewSolutin(modelId, UserUtils.getUserId());
        buildSolutionName(solutionDy);
        // allDimMap is keyed by dimension number, so every later step can look up a dimension by
        // its number and skip numbers the model lacks.
        DynamicObjectCollection allDimList = AnalyticsSolutionHelper.getAllDimdyByModelid(modelId);
        Map<String, DynamicObject> allDimMap = AnalyticsSolutionHelper.getDimNum2Dimdy(allDimList);
        // Both collections start empty; addAxisDim fills them as dimensions are placed, and later
        // steps read them to avoid placing a dimension twice.
        SolutionParams solutionParams = new SolutionParams(modelId, solutionDy, allDimMap, commonMemberMap,
                selectDimMemberInfoMap, new ArrayList<>(10), new HashMap<>(16));
        // Rows go before columns, so when both steps try to place the same dimension, the row step
        // keeps it.
        buildRowDimForSolution(solutionParams);
        buildColDimForSolution(solutionParams);
        // Runs after the type-specific steps, so it only adds selected dimensions those steps left
        // unplaced.
        solutionParams.setSolutionRowColOrder(buildRolColForSolution(solutionParams, rowDims, type));
        // The page step is handed the list of dimension numbers already placed on rows or columns.
        AnalyticsSolutionHelper.buildPageDimForSolution(modelId, commonMemberMap, solutionDy, allDimList, allDimMap,
                solutionParams.getRowColDimNumberList());
        return solutionDy;
    }

    /**
     * 选中单元格上还没放到行列的维度：原表在行上的放行，其余放列（成员为选中成员本身）。
     * 返回方案最终的行、列维度顺序。
     */
    protected SolutionRowColOrder buildRolColForSolution(SolutionParams solutionParams, Collection<String> rowDims, String type) {
        Map<String, List<String>> selectMap = solutionParams.getSelectDimMemberInfoMap();
        if (selectMap != null) {
            for (Map.Entry<String, List<String>> entry : selectMap.entrySet()) {
                String dimNumber = entry.getKey();
                // Skips dimensions already placed by the type steps, as well as numbers the model
                // does not have.
                if (solutionParams.getRowColDimNumberList().contains(dimNumber)
                        || !solutionParams.getAllDimMap().containsKey(dimNumber)) {
                    continue;
                }
                // If none of the selected numbers resolve, the setting is an empty string, which
                // by the addAxisDim format means all members.
                String setting = toMemberSetting(solutionParams.getModelId(), dimNumber, entry.getValue(),
                        RangeEnum.VALUE_10.getValue());
                // rowDims picks the axis: with rowDims = ["Account"], a selected Account goes to
                // rows and a selected Currency goes to columns.
                addAxisDim(solutionParams, rowDims.contains(dimNumber), dimNumber, setting);
            }
        }
        SolutionRowColOrder order = new SolutionRowColOrder();
        DynamicObject solutionDy = solutionParams.getSolutionDy();
        // Reads the order back from the solution entries rather than from rowColDimNumberList, so
        // rows and columns come out separately, each in insertion order.
        for (DynamicObject row : solutionDy.getDynamicObjectCollection("rowdim")) {
            order.getRowDimNumbers().add(row.getDynamicObject("rowdimid").getString("number"));
        }
        for (DynamicObject col : solutionDy.getDynamicObjectCollection("coldim")) {
            order.getColDimNumbers().add(col.getDynamicObject("columndimid").getString("number"));
        }
        return order;
    }

    /**
     * 把维度放到行或列上，成员设置串格式：成员ID;范围,成员ID;范围（空串为全部成员）
     */
    protected void addAxisDim(SolutionParams solutionParams, boolean isRow, String dimNumber, String memberSetting) {
        DynamicObject dim = solutionParams.getAllDimMap().get(dimNumber);
        // Unknown or already-placed dimensions are dropped silently, which keeps each dimension on
        // at most one axis.
        if (dim == null || solutionParams.getRowColDimNumberList().contains(dimNumber)) {
            return;
        }
        DynamicObjectCollection entries = solutionParams.getSolutionDy().getDynamicObjectCollection(isRow ? "rowdim" : "coldim");
        DynamicObject entry = entries.addNew();
        entry.set(isRow ? "rowdimid" : "columndimid", dim);
        entry.set(isRow ? "rowmenberid" : "columnmenberid", memberSetting);
        // Read after addNew, so the index is 1-based: the first row entry gets 1 and the second
        // gets 2.
        entry.set(isRow ? "roworderindex" : "colorderindex", entries.size());
        // Both records must be kept in step with the entry, because later placement steps and the
        // page step rely on this list.
        solutionParams.getRowColDimNumberList().add(dimNumber);
        solutionParams.getDimNum2MemberSetting().put(dimNumber, memberSetting);
    }

    /**
     * 组织放行：选中单元格的组织（没有则取页面组织），multiOrg 时带出直接下级
     */
    protected void buildEntityRow(SolutionParams solutionParams, boolean multiOrg) {
        int range = multiOrg ? RangeEnum.VALUE_30.getValue() : RangeEnum.VALUE_10.getValue();
        // A null selection map is handled the same way as a selection with no organisation.
        List<String> orgs = solutionParams.getSelectDimMemberInfoMap() == null ? null
                : solutionParams.getSelectDimMemberInfoMap().get(ENTITY);
        String setting;
        if (orgs != null && !orgs.isEmpty()) {
            // 选中单元格上的组织传的是成员ID
            StringJoiner sj = new StringJoiner(",");
            // Selected ids are joined directly without lookup: ids "101" and "102" with range r
            // give "101;r,102;r".
            orgs.forEach(id -> sj.add(id + ";" + range));
            setting = sj.toString();
        } else {
            String orgNumber = solutionParams.getCommonMemberMap().get(ENTITY);
            // With no selected and no page organisation, Entity is left off the rows;
            // buildRolColForSolution or the page step may still place it.
            if (orgNumber == null) {
                return;
            }
            List<String> numbers = new ArrayList<>(1);
            numbers.add(orgNumber);
            setting = toMemberSetting(solutionParams.getModelId(), ENTITY, numbers, range);
        }
        addAxisDim(solutionParams, true, ENTITY, setting);
    }

    /**
     * 维度全部成员放列（多年度、多期间）
     */
    protected void buildAllMemberCol(SolutionParams solutionParams, String... dimNumbers) {
        for (String dimNumber : dimNumbers) {
            // The empty setting means all members; a dimension already placed, or missing from the
            // model, is skipped by addAxisDim.
            addAxisDim(solutionParams, false, dimNumber, "");
        }
    }

    /**
     * 成员编码转成员设置串，找不到的成员跳过
     */
    protected static String toMemberSetting(long modelId, String dimNumber, List<String> memberNumbers, int range) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        StringJoiner sj = new StringJoiner(",");
        for (String number : memberNumbers) {
            // Resolves each number against the model's member cache: numbers "A" and "B" where
            // only A resolves, to id 7, give "7;range", and an empty list gives "".
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dimNumber, number);
            // Unresolved members and non-positive ids are skipped rather than written.
            if (node != null && node.getId() != null && node.getId() > 0) {
                sj.add(node.getId() + ";" + range);
            }
        }
        return sj.toString();
    }
}
