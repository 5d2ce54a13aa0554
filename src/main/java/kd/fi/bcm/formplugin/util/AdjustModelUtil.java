/*
 * Helpers for the adjustment-entry form that move data between the entry model, the database and
 * the spreadsheet view. fillBack2AdjustModel rebuilds the model's common and per-row dimension
 * lists from the model's dimensions. createOrGetIndexMap reads the column signs from the header
 * row, and transSheetToEntry uses that map to read each data row into a map keyed by row number.
 * The other methods build the JSON and parameter maps sent to the client spreadsheet and set money
 * values.
 */
package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 调整抵销分录模型的工具
 */
public class AdjustModelUtil {

    /** 整张分录共用一个成员的维度；其余维度按行填写 */
    private static final List<String> COMMON_DIMS = Arrays.asList("Scenario", "Year", "Period", "Currency", "Process", "AuditTrail");

    private AdjustModelUtil() {
    }

    /**
     * 空表格的 json：一个 sheet1，行数 rowCount、列数 colCount
     */
    public static String getEmptyJson(int rowCount, int colCount) {
        // Example: getEmptyJson(5, 8) yields one-sheet workbook JSON with rowCount 5 and
        // columnCount 8 and no cell data.
        return "{\"version\":\"10.0.1\",\"sheets\":{\"sheet1\":{\"name\":\"sheet1\",\"rowCount\":" + rowCount
                + ",\"columnCount\":" + colCount + "}}}";
    }

    /**
     * 分录已用到的最大分组号；没有分录数据时为 0
     */
    public static int getMaxGroupIndex(long adjustId) {
        int max = 0;
        for (DynamicObject row : QueryServiceHelper.query("bcm_rptadjustdata", "groupnum",
                new QFilter[]{new QFilter("adjust", "=", adjustId)})) {
            // Keeps the largest groupnum over all rows of this adjustment. With no rows the loop
            // never runs and 0 is returned.
            max = Math.max(max, row.getInt("groupnum"));
        }
        return max;
    }

    /**
     * 按体系维度补齐分录模型的公共维度与表格维度；公共维度中情景、财年、期间取分录头的成员
     */
    public static void fillBack2AdjustModel(AbstractFormPlugin plugin, AdjustModel am) {
        // Both lists are cleared first, so calling this again on the same model replaces the
        // entries instead of appending duplicates.
        am.getCommDimensionEntries().clear();
        am.getSpreadDimensionEntries().clear();
        String modelNumber = MemberReader.findModelNumberById(am.getModelId());
        // Dimensions are read in dseq order, so the common and spread lists keep the model's
        // dimension order.
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "id,number,name,membermodel",
                new QFilter[]{new QFilter("model", "=", am.getModelId())}, "dseq")) {
            Dimension dimension = new Dimension(dim.getLong("id"), dim.getString("number"), dim.getString("name"));
            dimension.setMemberEntityNumber(dim.getString("membermodel"));
            // Any dimension outside COMMON_DIMS becomes a spread (per-row) entry with no member.
            if (!COMMON_DIMS.contains(dimension.getNumber())) {
                am.getSpreadDimensionEntries().add(new kd.fi.bcm.business.adjust.model.SpreadDimensionEntry(dimension, null));
                continue;
            }
            // Only Scenario, Year and Period take a member from the header. Currency, Process and
            // AuditTrail get 0 here and end up as common entries with a null member.
            long memberId = "Scenario".equals(dimension.getNumber()) ? am.getScenarioId()
                    : "Year".equals(dimension.getNumber()) ? am.getYearId()
                    : "Period".equals(dimension.getNumber()) ? am.getPeriodId() : 0L;
            Member member = null;
            // An id of 0 means the header has no member for this dimension, so the lookup is
            // skipped and the entry keeps a null member.
            if (memberId != 0L) {
                IDNumberTreeNode node = MemberReader.findMemberById(modelNumber, dimension.getMemberEntityNumber(), memberId);
                member = new Member(node.getId(), node.getNumber(), node.getName());
            }
            am.getCommDimensionEntries().add(new CommDimensionEntry(dimension, member));
        }
    }

    /**
     * 组织可用的业务类型(名称, 编码)：明细组织只有调整类(ADJUST*)，合并节点全部(抵销类要在合并节点上做)
     */
    public static List<Pair<LocaleString, String>> getBussinessType(long modelId, boolean isLeaf) {
        List<Pair<LocaleString, String>> types = new ArrayList<>(8);
        AdjustBusinessTypeUtil.getBizType(modelId).forEach((number, name) -> {
            // For a leaf organization only numbers starting with "ADJUST" pass, so "ADJUST01" is
            // kept and any other prefix is dropped. For a non-leaf every type passes. The list
            // follows the iteration order of the map from getBizType.
            if (!isLeaf || number.startsWith("ADJUST")) {
                types.add(Pair.onePair(new LocaleString(name), number));
            }
        });
        return types;
    }

    /** 金额列（列标识或以“标识_”开头的列） */
    public static final List<String> moneyCols = Arrays.asList("debit", "credit", "summoney", "cvtbeforedebit",
            "cvtbeforecredit", "cvtbeforesummoney");

    /** 不是维度的列标识 */
    public static final java.util.Set<String> NOT_DIMENSION = new java.util.HashSet<>(Arrays.asList("dseq", "groupnum",
            "description", "entryrowtype", "entrysource", "linksource", "ischanged", "calculatecontent", "summoney",
            "cvtbeforesummoney", "cvtbeforedebit", "cvtbeforecredit"));

    /** 表头（第 0 行）的单元格；表格还没有行时为空列表 */
    public static List<kd.fi.bcm.spread.domain.Cell> getHeaderCells(kd.fi.bcm.spread.domain.view.Sheet sheet) {
        // An empty sheet has no row 0, so an empty list is returned instead of calling getRow(0).
        return sheet.getMaxRowCount() == 0 ? new ArrayList<>(0) : sheet.getRow(0);
    }

    /**
     * 表格的列：表头（第 0 行）单元格的列标识（userObject "sign"）到列号
     */
    public static java.util.Map<String, Integer> createOrGetIndexMap(kd.fi.bcm.spread.domain.view.Sheet sheet) {
        java.util.Map<String, Integer> indexMap = new java.util.LinkedHashMap<>(32);
        for (kd.fi.bcm.spread.domain.Cell header : getHeaderCells(sheet)) {
            if (header != null && header.getUserObject("sign") != null) {
                // Header cells without a "sign" are not data columns and are skipped. If two
                // headers carry the same sign, the later column wins. The LinkedHashMap keeps
                // header order, so transSheetToEntry fills each entry in column order.
                indexMap.put((String) header.getUserObject("sign"), header.getCol());
            }
        }
        return indexMap;
    }

    /**
     * 表格上的分录：行号到（列标识, 值），维度列取成员 id；includeEmpty 为 false 时跳过没有数据的行
     */
    public static java.util.LinkedHashMap<String, java.util.Map<String, Object>> transSheetToEntry(
            kd.fi.bcm.spread.domain.view.Sheet sheet, boolean includeEmpty) {
        java.util.Map<String, Integer> indexMap = createOrGetIndexMap(sheet);
        java.util.LinkedHashMap<String, java.util.Map<String, Object>> entries = new java.util.LinkedHashMap<>();
        // Row 0 is the header, so data rows start at 1. The result's keys are the row numbers as
        // strings, such as "1" and "2".
        for (int row = 1; row < sheet.getMaxRowCount(); row++) {
            java.util.Map<String, Object> entry = new java.util.LinkedHashMap<>();
            boolean hasData = false;
            for (java.util.Map.Entry<String, Integer> col : indexMap.entrySet()) {
                kd.fi.bcm.spread.domain.Cell cell = sheet.getCell(row, col.getValue());
                if (cell == null) {
                    continue;
                }
                // Whether a column is a dimension column is decided from its header cell. When
                // that header carries dimensions, the row cell's "membid" user object is read
                // instead of its displayed value.
                boolean isDim = !sheet.getCell(0, col.getValue()).getDimensions().isEmpty();
                Object value = isDim ? cell.getUserObject("membid") : cell.getValue();
                // Null and empty-string values are left out of the entry, so a column missing from
                // the map means the cell was blank.
                if (value != null && !value.toString().isEmpty()) {
                    entry.put(col.getKey(), value);
                    // A row counts as having data only when some column other than dseq or
                    // groupnum has a value. For example, a row holding only {dseq=3, groupnum=1}
                    // leaves hasData false.
                    hasData = hasData || !"dseq".equals(col.getKey()) && !"groupnum".equals(col.getKey());
                }
            }
            // With includeEmpty true, rows without data are kept with whatever dseq and groupnum
            // values they had, so every data row number appears in the result.
            if (hasData || includeEmpty) {
                entries.put(String.valueOf(row), entry);
            }
        }
        return entries;
    }

    /** 分组号单元格上记的分录数据（userObject "adjustDataInfo"），没有时为 null */
    @SuppressWarnings("unchecked")
    public static java.util.Map<String, Object> getAdjustDataFromGroupNumCell(kd.fi.bcm.spread.domain.Cell cell) {
        return cell == null ? null : (java.util.Map<String, Object>) cell.getUserObject("adjustDataInfo");
    }

    /** 客户端更新一个单元格值的参数（r, c, v） */
    public static java.util.Map<String, Object> packedUpdateCellMap(Integer row, Integer col, Object value) {
        java.util.Map<String, Object> map = new java.util.HashMap<>(4);
        map.put("r", row);
        map.put("c", col);
        map.put("v", value);
        return map;
    }

    /** 客户端设置从 (row, col) 起 rowCount 行 colCount 列背景色的参数 */
    public static java.util.Map<String, Object> packedUpdateCellBackColorMap(int row, int col, int rowCount, int colCount, String color) {
        java.util.Map<String, Object> map = new java.util.HashMap<>(8);
        map.put("r", row);
        map.put("c", col);
        map.put("rc", rowCount);
        map.put("cc", colCount);
        map.put("bc", color);
        return map;
    }

    /** 金额单元格按两位小数保存，值为 null 时清空 */
    public static void setBigDecimalValue(kd.fi.bcm.spread.domain.Cell cell, java.math.BigDecimal value) {
        // The scale is raised to at least 2 but never lowered. So 1.5 becomes 1.50, while 1.234
        // keeps scale 3 and is not rounded. Because widening loses no digits, HALF_UP never
        // changes a value here.
        cell.setValue(value == null ? null : value.setScale(Math.max(value.scale(), 2), java.math.BigDecimal.ROUND_HALF_UP));
    }
}
