/*
 * Exports check records of one model as a streaming Excel workbook. initService must run first: it
 * fills the header list and loads the requested records into a map keyed by id. exportDetail then
 * writes a bold header row, then for each record one row per entry and a bold subtotal row, in the
 * order of the ids list. headValues builds every row in the header's column order, and cells 4 to
 * 7 (account, my amount, opposite amount, difference) are overwritten per row. The entry number
 * column appears only when the create type is not CHECK_CREATE.
 */
package kd.fi.bcm.formplugin.check;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.enums.CheckStatusEnum;
import kd.fi.bcm.common.enums.DiffMethodEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;

/**
 * 明细对账报告的导出：每条对账记录的分录一行(本方、对方金额)，其后一行小计(合计与差异)
 */
public class CheckDetailExport {

    /**
     * Number of rows the streaming workbook keeps in memory before older rows are flushed to disk.
     */
    private static final int ROW_WINDOW = 1000;

    private final Long modelId;
    private final List<Long> ids;
    private final String createType;
    private final String showStyle;
    private final int scale;
    /**
     * Receives a percentage from 0 to 100 after each exported record; may be null.
     */
    private final Consumer<Integer> progress;
    private final List<String> heads = new ArrayList<>(16);
    /**
     * Only ids the query returns for this model are present; exportDetail skips the others.
     */
    private final Map<Long, DynamicObject> records = new HashMap<>(16);

    public CheckDetailExport(Long modelId, List<Long> ids, String createType, String showStyle, Integer userScale,
            Consumer<Integer> progress) {
        this.modelId = modelId;
        this.ids = ids;
        this.createType = createType;
        this.showStyle = showStyle;
        // Amounts are rounded to 2 decimal places when the user gives no scale.
        this.scale = userScale == null ? 2 : userScale;
        this.progress = progress;
    }

    /**
     * 确定表头并读取对账记录(已删除的记录不导出)
     */
    public void initService() {
        heads.add(ResManager.loadKDString("对账模板", "CheckDetailExport_0", "fi-bcm-formplugin"));
        heads.add(ResManager.loadKDString("组织", "CheckDetailExport_1", "fi-bcm-formplugin"));
        heads.add(ResManager.loadKDString("本方组织", "CheckDetailExport_2", "fi-bcm-formplugin"));
        heads.add(ResManager.loadKDString("对方组织", "CheckDetailExport_3", "fi-bcm-formplugin"));
        heads.add(ResManager.loadKDString("科目", "CheckDetailExport_4", "fi-bcm-formplugin"));
        heads.add(ResManager.loadKDString("本方金额", "CheckDetailExport_5", "fi-bcm-formplugin"));
        heads.add(ResManager.loadKDString("对方金额", "CheckDetailExport_6", "fi-bcm-formplugin"));
        heads.add(ResManager.loadKDString("差异金额", "CheckDetailExport_7", "fi-bcm-formplugin"));
        heads.add(ResManager.loadKDString("差异处理方式", "CheckDetailExport_8", "fi-bcm-formplugin"));
        heads.add(ResManager.loadKDString("差异处理办法", "CheckDetailExport_9", "fi-bcm-formplugin"));
        heads.add(ResManager.loadKDString("状态", "CheckDetailExport_10", "fi-bcm-formplugin"));
        // headValues applies the same test, so data rows always have as many cells as the header.
        if (!CheckCreateTypeEnum.CHECK_CREATE.value.equals(createType)) {
            heads.add(ResManager.loadKDString("分录编号", "CheckDetailExport_11", "fi-bcm-formplugin"));
        }
        heads.add(ResManager.loadKDString("备注", "CheckDetailExport_12", "fi-bcm-formplugin"));
        // Loads only records of this model whose id is in ids, with the entry fields needed for
        // the rows.
        for (DynamicObject record : BusinessDataServiceHelper.load("bcm_checkrecord",
                "id,checktmpl,entity,myentity,oppositeentity,diffmode,diffmethod,status,adjustnumber,mark,cvtdifmoney,"
                        + "entryentity.entrymyecmoney,entryentity.entryopecmoney,entryentity.entrymyaccount",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("id", "in", ids)})) {
            records.put(record.getLong("id"), record);
        }
    }

    public SXSSFWorkbook exportDetail() {
        SXSSFWorkbook wb = new SXSSFWorkbook(ROW_WINDOW);
        SXSSFSheet sheet = wb.createSheet(ResManager.loadKDString("明细对账报告", "CheckDetailExport_13", "fi-bcm-formplugin"));
        XSSFCellStyle boldStyle = (XSSFCellStyle) wb.createCellStyle();
        Font bold = wb.createFont();
        bold.setBold(true);
        boldStyle.setFont(bold);
        SXSSFRow head = sheet.createRow(0);
        for (int c = 0; c < heads.size(); c++) {
            Cell cell = head.createCell(c);
            cell.setCellValue(heads.get(c));
            cell.setCellStyle(boldStyle);
        }
        int rowIndex = 1;
        int done = 0;
        // Walks the caller's id order rather than the map, so rows follow the selection order.
        for (Object idObj : ids) {
            DynamicObject record = records.get(Long.valueOf(idObj.toString()));
            // Counted before the missing-record skip, so skipped ids still advance the progress.
            done++;
            if (record == null) {
                continue;
            }
            // Sums use the unrounded amounts and rounding happens only at output; with scale 2,
            // entries of 1.005 and 1.005 each show 1.01 but the subtotal shows 2.01.
            BigDecimal mySum = BigDecimal.ZERO;
            BigDecimal opSum = BigDecimal.ZERO;
            for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
                BigDecimal my = nvl(entry.getBigDecimal("entrymyecmoney"));
                BigDecimal op = nvl(entry.getBigDecimal("entryopecmoney"));
                mySum = mySum.add(my);
                opSum = opSum.add(op);
                // A fresh list per entry is needed because the cells 4 to 6 are overwritten for
                // each row.
                List<Object> values = headValues(record);
                values.set(4, member(entry.getDynamicObject("entrymyaccount")));
                values.set(5, money(my));
                values.set(6, money(op));
                writeRow(sheet.createRow(rowIndex++), values, null);
            }
            // The difference cell stays blank on entry rows and is filled only on the subtotal
            // row.
            List<Object> total = headValues(record);
            total.set(4, ResManager.loadKDString("小计", "CheckDetailExport_14", "fi-bcm-formplugin"));
            total.set(5, money(mySum));
            total.set(6, money(opSum));
            // The difference comes from the record's stored cvtdifmoney, not from mySum minus
            // opSum.
            total.set(7, money(nvl(record.getBigDecimal("cvtdifmoney"))));
            writeRow(sheet.createRow(rowIndex++), total, boldStyle);
            if (progress != null) {
                // Example: with 3 ids, after the second one the value is 2 * 100 / 3 = 66.
                progress.accept(done * 100 / Math.max(ids.size(), 1));
            }
        }
        return wb;
    }

    private List<Object> headValues(DynamicObject record) {
        List<Object> values = new ArrayList<>(heads.size());
        values.add(member(record.getDynamicObject("checktmpl")));
        values.add(member(record.getDynamicObject("entity")));
        values.add(member(record.getDynamicObject("myentity")));
        values.add(member(record.getDynamicObject("oppositeentity")));
        values.add("");
        values.add("");
        values.add("");
        values.add("");
        values.add(DiffModeEnum.getEnumName(toInt(record.getString("diffmode"))));
        values.add(DiffMethodEnum.getEnumName(toInt(record.getString("diffmethod"))));
        // Status 2 shows as confirmed; any other value shows as unconfirmed.
        values.add(record.getInt("status") == 2 ? CheckStatusEnum.CONFIRMED.getName() : CheckStatusEnum.UNCONFIRM.getName());
        if (!CheckCreateTypeEnum.CHECK_CREATE.value.equals(createType)) {
            values.add(record.getString("adjustnumber"));
        }
        values.add(record.getString("mark"));
        return values;
    }

    private static void writeRow(SXSSFRow row, List<Object> values, XSSFCellStyle style) {
        for (int c = 0; c < values.size(); c++) {
            Cell cell = row.createCell(c);
            Object value = values.get(c);
            if (value instanceof BigDecimal) {
                // Amounts become numeric cells via double, so spreadsheet formulas can use them.
                cell.setCellValue(((BigDecimal) value).doubleValue());
            } else {
                // Nulls become empty text, other values their string form.
                cell.setCellValue(value == null ? "" : value.toString());
            }
            if (style != null) {
                cell.setCellStyle(style);
            }
        }
    }

    /**
     * 成员按显示样式：编码、名称，或"编码 名称"
     */
    private String member(DynamicObject dy) {
        // A missing member gives an empty cell instead of failing.
        if (dy == null) {
            return "";
        }
        if ("number".equals(showStyle)) {
            return dy.getString("number");
        }
        if ("name".equals(showStyle)) {
            return dy.getString("name");
        }
        // Any other style, including null, gives "number name".
        return dy.getString("number") + " " + dy.getString("name");
    }

    private BigDecimal money(BigDecimal value) {
        // Callers pass values through nvl first, since a null value cannot be rescaled.
        return value.setScale(scale, RoundingMode.HALF_UP);
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    private static int toInt(String value) {
        try {
            // Blank or non-numeric codes become 0 before being mapped to an enum name.
            return value == null || value.trim().isEmpty() ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
