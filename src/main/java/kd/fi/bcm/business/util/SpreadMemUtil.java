/*
 * Builds, for each template data area, a map from dimension number to member numbers, read from
 * the bcm_templatedim rows of type A. It can then narrow those maps to chosen dimensions, falling
 * back to the template viewpoint for a dimension an area lacks. querySpreadManager produces the
 * list that analysisMemberFromSheet consumes. getMemFromFilter separately reads the member
 * selected for one page dimension of a spreadsheet manager.
 */
package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;

/**
 * 模板表样区域的维度成员：每个数据区域记为维度编码 -> 成员编码（bcm_templatedim 中 dimtype 为 A 的行，按 area 分区）
 */
public class SpreadMemUtil {

    private SpreadMemUtil() {
    }

    /** 模板各区域的成员范围（按区域号排序） */
    public static List<Map<String, Set<String>>> querySpreadManager(Long templateId) {
        // A TreeMap keyed by area number makes the returned list ordered by area, e.g. rows in
        // areas 3, 1 and 2 come back as areas 1, 2, 3; the inner LinkedHashMap keeps dimensions in
        // the order their first rows arrive.
        Map<Integer, Map<String, Set<String>>> areas = new TreeMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_templatedim", "area,dimension.number,membnumber",
                new QFilter[]{new QFilter("template", "=", templateId).and("dimtype", "=", "A")})) {
            // Repeated member numbers for one area and dimension collapse into a single set entry.
            areas.computeIfAbsent(row.getInt("area"), k -> new LinkedHashMap<>())
                    .computeIfAbsent(row.getString("dimension.number"), k -> new HashSet<>()).add(row.getString("membnumber"));
        }
        // The caller gets only the per-area maps, in ascending area order; the area numbers
        // themselves are dropped.
        return new ArrayList<>(areas.values());
    }

    /** 各区域中指定维度的成员；区域缺某个维度时，取模板视点上该维度的成员 */
    public static List<Map<String, Set<String>>> analysisMemberFromSheet(List<Map<String, Set<String>>> areas,
            TemplateModel templateModel, String[] dimNumbers) {
        List<Map<String, Set<String>>> result = new ArrayList<>(areas.size());
        List<String> dims = Arrays.asList(dimNumbers);
        for (Map<String, Set<String>> area : areas) {
            Map<String, Set<String>> scope = new LinkedHashMap<>();
            for (String dim : dims) {
                Set<String> members = area.get(dim);
                // The viewpoint is used only when the area has no entry for the dimension; if the
                // viewpoint has none either, the scope gets no key for that dimension at all.
                if (members == null && templateModel != null) {
                    templateModel.getViewPointDimensionEntries().stream()
                            .filter(e -> dim.equals(e.getDimension().getNumber()))
                            .forEach(e -> scope.computeIfAbsent(dim, k -> new HashSet<>()).add(e.getMember().getNumber()));
                } else if (members != null) {
                    // Copying the set means later changes to the result do not reach the input
                    // area maps.
                    scope.put(dim, new HashSet<>(members));
                }
            }
            result.add(scope);
        }
        return result;
    }

    /** 表格页面维度 dimNumber 选中的成员编码；没有该页面维度或未选成员时为 null */
    public static String getMemFromFilter(kd.fi.bcm.spread.domain.view.SpreadManager sm, String dimNumber) {
        for (kd.fi.bcm.spread.model.IDimension dim : sm.getFilter().getPageDomain().getDimensions()) {
            // A page dimension with no members is skipped, and only the first selected member is
            // returned.
            if (dim.getNumber().equals(dimNumber) && !dim.getMembers().isEmpty()) {
                return dim.getMembers().get(0).getNumber();
            }
        }
        return null;
    }
}
