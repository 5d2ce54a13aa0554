/*
 * Supplies layout, export, navigation and validation routines for the check record pages. Column
 * layouts come from bcm_checktmpllayout rows. The current user's row is read first, then the model
 * default stored under user 0, which insertionUsing creates on demand. getColumnConfigBySortedSign
 * turns that layout into an index-to-(sign, title) map, and buildTableHead writes the map into the
 * spread's two header rows. exportBillList writes the selected records into an 18-column .xls
 * sheet with a fixed two-row header and a totals row, then hands the file to the client as a
 * download. checkAssign decides whether a template being saved overlaps another template assigned
 * to the same organizations, by scenario, effective period and entry dimensions; the remaining
 * static methods report task and un-confirm results, open related forms and rebuild the difference
 * button.
 */
package kd.fi.bcm.formplugin.check;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.CheckConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.enums.CheckLayoutEnum;
import kd.fi.bcm.common.enums.CheckStatusEnum;
import kd.fi.bcm.common.enums.DiffMethodEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;
import kd.fi.bcm.common.enums.check.CheckSumStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.DownFileUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;

public class CheckHelper {
    /**
     * Class-wide logger; in this class it records only the IOException raised while writing the
     * exported workbook.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(CheckHelper.class);

    /**
     * Titles of the export's first header row, one for each of columns 0 to 17. The empty strings
     * at 5, 6, 8 and 9 sit under the merged own-amount (4 to 6) and opposite-amount (7 to 9)
     * groups that buildTableHeader creates. The titles are resolved through ResManager when a
     * CheckHelper is constructed.
     */
    private String[] row_first = {
            ResManager.loadKDString("对账模板",
                    "CheckHelper_4", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("合并节点",
                    "CheckHelper_18", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("本方单位",
                    "CheckHelper_2", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("对方单位",
                    "CheckHelper_3", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("本方金额",
                    "CheckHelper_5", "fi-bcm-formplugin", new Object[0]),
            "",
            "",
            ResManager.loadKDString("对方金额",
                    "CheckHelper_6", "fi-bcm-formplugin", new Object[0]),
            "",
            "",
            ResManager.loadKDString("对账差异",
                    "CheckHelper_7", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("调整抵销分录",
                    "CheckHelper_13", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("差额方向",
                    "CheckHelper_37", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("差额方式",
                    "CheckHelper_53", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("状态",
                    "CheckHelper_15", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("是否自动",
                    "CheckHelper_19", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("最后修改人",
                    "CheckHelper_16", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("最后修改时间",
                    "CheckHelper_17", "fi-bcm-formplugin", new Object[0])
    };

    /**
     * Second header row, aligned by index with row_first. It holds subtitles for the two
     * organization columns, the currency sub-columns of both amount groups and the difference
     * column. Every other entry is empty because its first-row cell is merged down over this row.
     */
    private String[] row_second = {
            "",
            "",
            ResManager.loadKDString("(组织/我方组织)",
                    "CheckHelper_8", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("(往来组织)",
                    "CheckHelper_9", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("本位币(EC)",
                    "CheckHelper_10", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("折算路径",
                    "CheckHelper_11", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("对账货币",
                    "CheckHelper_12", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("本位币(EC)",
                    "CheckHelper_10", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("折算路径",
                    "CheckHelper_11", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("对账货币",
                    "CheckHelper_12", "fi-bcm-formplugin", new Object[0]),
            ResManager.loadKDString("对账货币",
                    "CheckHelper_12", "fi-bcm-formplugin", new Object[0]),
            "",
            "",
            "",
            "",
            "",
            "",
            "",
    };

    /**
     * Reads each record by column position, so every record must expose at least 18 fields in
     * header order: BigDecimals at 4, 6, 7, 9 and 10, ints at 12 to 14 and a date at 17. showstyle
     * picks the display of the template and organization columns: "name", "number", or anything
     * else for "number|name". For the CHECK_CREATE create type, columns 11 to 14 are hidden rather
     * than removed, so column positions stay fixed.
     */
    public void exportBillList(IFormView view, DynamicObjectCollection recordList, String showstyle, String createType, Long modelId) {
        String fileName = ResManager.loadKDString("对账数据.xls",
                "CheckHelper_0", "fi-bcm-formplugin", new Object[0]);

        // HSSFWorkbook writes the binary .xls format, matching the extension of the localized file
        // name.
        HSSFWorkbook wb = new HSSFWorkbook();

        Sheet sheet = wb.createSheet("sheet1");
        // The header gets its own style instance because buildTableHeader turns that style's fill
        // grey; data rows then start at the row index it returns, 2.
        int rowNum = buildTableHeader(sheet, getCellStyle(wb));
        // Data cells get a fresh style with no fill. Reusing the header or totals style would
        // paint every data cell grey, since those methods change the fill of the style they are
        // given.
        CellStyle cellCenterStyle = getCellStyle(wb);
        // Running totals of the five amount columns 4, 6, 7, 9 and 10, written by buildBottom
        // below the last record.
        BigDecimal myECMoney = BigDecimal.ZERO;
        BigDecimal myCVTMoney = BigDecimal.ZERO;
        BigDecimal opECMoney = BigDecimal.ZERO;
        BigDecimal opCVTMoney = BigDecimal.ZERO;
        BigDecimal cvtDIFMoney = BigDecimal.ZERO;
        for (DynamicObject rec : recordList) {
            Row tempRow = sheet.createRow(rowNum++);
            // POI row heights are in twentieths of a point, so 300 gives 15-point rows.
            tempRow.setHeight(((short) (300)));
            // Exactly 18 cells per row, matching the header width; the column number doubles as
            // the field index read from the record.
            for (int colNum = 0; colNum < 18; colNum++) {
                Cell tempCell = tempRow.createCell(colNum);
                tempCell.setCellStyle(cellCenterStyle);
                switch (colNum) {
                    case 0:
                        if ("name".equals(showstyle)) {
                            tempCell.setCellValue(rec.getString("checktmpl.name"));
                        } else if ("number".equals(showstyle)) {
                            tempCell.setCellValue(rec.getString("checktmpl.number"));
                        } else {
                            tempCell.setCellValue(rec.getString("checktmpl.number") + "|" + rec.getString("checktmpl.name"));
                        }
                        break;
                    case 1:
                        if ("name".equals(showstyle)) {
                            tempCell.setCellValue(rec.getString("entity.name"));
                        } else if ("number".equals(showstyle)) {
                            tempCell.setCellValue(rec.getString("entity.number"));
                        } else {
                            tempCell.setCellValue(rec.getString("entity.number") + "|" + rec.getString("entity.name"));
                        }
                        break;
                    case 2:
                        if ("name".equals(showstyle)) {
                            tempCell.setCellValue(rec.getString("myentity.name"));
                        } else if ("number".equals(showstyle)) {
                            tempCell.setCellValue(rec.getString("myentity.number"));
                        } else {
                            tempCell.setCellValue(rec.getString("myentity.number") + "|" + rec.getString("myentity.name"));
                        }
                        break;
                    case 3:
                        if ("name".equals(showstyle)) {
                            tempCell.setCellValue(rec.getString("oppositeentity.name"));
                        } else if ("number".equals(showstyle)) {
                            tempCell.setCellValue(rec.getString("oppositeentity.number"));
                        } else {
                            tempCell.setCellValue(rec.getString("oppositeentity.number") + "|" + rec.getString("oppositeentity.name"));
                        }
                        break;
                    case 4:
                        // Each amount is rounded to two places with HALF_UP before it is shown and
                        // added, so the totals row equals the sum of the visible values. For
                        // example, 1.005 and 2.004 display as 1.01 and 2.00 and total 3.01.
                        BigDecimal b3 = rec.getBigDecimal(colNum).setScale(2, RoundingMode.HALF_UP);
                        tempCell.setCellValue(b3.toString());
                        myECMoney = myECMoney.add(b3);
                        break;
                    case 6:
                        BigDecimal b6 = rec.getBigDecimal(colNum).setScale(2, RoundingMode.HALF_UP);
                        tempCell.setCellValue(b6.toString());
                        myCVTMoney = myCVTMoney.add(b6);
                        break;
                    case 7:
                        BigDecimal b7 = rec.getBigDecimal(colNum).setScale(2, RoundingMode.HALF_UP);
                        tempCell.setCellValue(b7.toString());
                        opECMoney = opECMoney.add(b7);
                        break;
                    case 9:
                        BigDecimal b10 = rec.getBigDecimal(colNum).setScale(2, RoundingMode.HALF_UP);
                        tempCell.setCellValue(b10.toString());
                        opCVTMoney = opCVTMoney.add(b10);
                        break;
                    case 10:
                        BigDecimal b11 = rec.getBigDecimal(colNum).setScale(2, RoundingMode.HALF_UP);
                        tempCell.setCellValue(b11.toString());
                        cvtDIFMoney = cvtDIFMoney.add(b11);
                        break;
                    case 12:
                        // Difference direction and method are stored as ints and shown as their
                        // enum display names.
                        tempCell.setCellValue(DiffModeEnum.getEnumName(rec.getInt(colNum)));
                        break;
                    case 13:
                        tempCell.setCellValue(DiffMethodEnum.getEnumName(rec.getInt(colNum)));
                        break;
                    case 14:
                        // Only status 2 is exported as confirmed; any other value is exported as
                        // unconfirmed.
                        if (2 == rec.getInt(colNum)) {
                            tempCell.setCellValue(CheckStatusEnum.CONFIRMED.getName());
                        } else {
                            tempCell.setCellValue(CheckStatusEnum.UNCONFIRM.getName());
                        }
                        break;
                    case 15:
                        // The automatic-flag cell stays blank when its stored value matches no
                        // CheckSumStatusEnum entry.
                        CheckSumStatusEnum aotuStauts = CheckSumStatusEnum.getEnumByValue(rec.getString(colNum));
                        if (aotuStauts != null)
                            tempCell.setCellValue(aotuStauts.getName());
                        break;
                    case 17:
                        // Date formatting is delegated to DateTimeUtils.format.
                        Date date = rec.getDate(colNum);
                        tempCell.setCellValue(DateTimeUtils.format(date));
                        break;
                    default:
                        // The remaining columns 5, 8, 11 and 16 are copied as strings: the two
                        // conversion paths, the adjustment entry and the last modifier, per the
                        // header titles.
                        tempCell.setCellValue(rec.getString(colNum));
                        break;
                }
            }
        }
        // The totals row goes directly after the last data row; with an empty record list it lands
        // on row 2 and shows zeros.
        buildBottom(sheet, getCellStyle(wb), rowNum, myECMoney, myCVTMoney, opECMoney, opCVTMoney, cvtDIFMoney);
        // Hiding instead of skipping columns keeps the header merges and the positional field
        // mapping the same for both create types.
        if (CheckCreateTypeEnum.CHECK_CREATE.value.equals(createType)) {
            sheet.setColumnHidden(11, Boolean.TRUE);
            sheet.setColumnHidden(12, Boolean.TRUE);
            sheet.setColumnHidden(13, Boolean.TRUE);
            sheet.setColumnHidden(14, Boolean.TRUE);
        }
        try {
            // ExportUtil.writeFile returns the URL under which the workbook was stored.
            String url = ExportUtil.writeFile(wb, fileName);
            // Registers the URL as downloadable for this model, app and check main page before the
            // client is told to fetch it.
            DownFileUtil.authorizedDownLoadFileUrl(url, modelId, view.getFormShowParameter().getAppId(), "bcm_checkmainpage", "1G2FW/G3YIL8");
            IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
            // The download action is sent to the client only after the URL has been authorized.
            clientViewProxy.addAction("download", url);
        } catch (IOException e) {
            // A write failure is only logged, so in that case the user receives no download
            // action.
            logger.error(e);
        }
    }

    /**
     * Builds a new centered, thin-bordered, unwrapped style on each call. Callers depend on
     * getting separate instances, because buildTableHeader and buildBottom add a fill to the style
     * they receive.
     */
    private static CellStyle getCellStyle(HSSFWorkbook wb) {
        CellStyle cellCenterStyle = wb.createCellStyle();
        cellCenterStyle.setAlignment(HorizontalAlignment.CENTER);
        cellCenterStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        cellCenterStyle.setLocked(true);
        cellCenterStyle.setWrapText(false);
        cellCenterStyle.setBorderBottom(BorderStyle.THIN);
        cellCenterStyle.setBorderLeft(BorderStyle.THIN);
        cellCenterStyle.setBorderTop(BorderStyle.THIN);
        cellCenterStyle.setBorderRight(BorderStyle.THIN);
        return cellCenterStyle;
    }

    /**
     * Writes the totals row at rowNum: the localized total label in column 0 and the five sums
     * under their amount columns. The other cells are styled but empty. It changes the passed
     * style to a solid 25% grey fill, so it must be given a style not shared with data cells.
     */
    private static void buildBottom(Sheet sheet, CellStyle cellCenterStyle, int rowNum,
                                    BigDecimal myECMoney, BigDecimal myCVTMoney, BigDecimal opECMoney, BigDecimal opCVTMoney,
                                    BigDecimal cvtDIFMoney) {
        cellCenterStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellCenterStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        // rowNum is the first free row after the data, as advanced by exportBillList.
        Row bottomRow = sheet.createRow(rowNum);
        bottomRow.setHeight(((short) (300)));
        for (int colNum = 0; colNum < 18; colNum++) {
            Cell tempCell = bottomRow.createCell(colNum);
            tempCell.setCellStyle(cellCenterStyle);
            switch (colNum) {
                case 0:
                    tempCell.setCellValue(ResManager.loadKDString("合计",
                            "CheckHelper_1", "fi-bcm-formplugin", new Object[0]));
                    break;
                case 4:
                    tempCell.setCellValue(myECMoney.toString());
                    break;
                case 6:
                    tempCell.setCellValue(myCVTMoney.toString());
                    break;
                case 7:
                    tempCell.setCellValue(opECMoney.toString());
                    break;
                case 9:
                    tempCell.setCellValue(opCVTMoney.toString());
                    break;
                case 10:
                    tempCell.setCellValue(cvtDIFMoney.toString());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Writes the two fixed header rows and returns 2, the index of the first data row; the style
     * passed in becomes the shared grey header style.
     */
    private int buildTableHeader(Sheet sheet, CellStyle cellCenterStyle) {
        int rowNum = 0;
        cellCenterStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellCenterStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());

        // Column width is in 1/256 of a character, so 6000 gives each of the 18 columns room for
        // about 23 characters.
        for (int i = 0; i < 18; i++) {
            sheet.setColumnWidth(i, 6000);
        }
        // Row 0 holds the group titles and single titles from row_first.
        Row r1 = sheet.createRow(rowNum++);
        r1.setHeight(((short) (500)));

        for (int i = 0; i < row_first.length; i++) {
            Cell tempCell = r1.createCell(i);
            tempCell.setCellStyle(cellCenterStyle);
            tempCell.setCellValue(row_first[i]);
        }
        // merge the grouped and two-row header cells
        sheet.addMergedRegion(new CellRangeAddress(0, 0, 4, 6));
        sheet.addMergedRegion(new CellRangeAddress(0, 0, 7, 9));
        // Columns 2, 3 and 10 are not merged down because row_second gives them subtitles; columns
        // 4 to 9 are merged across row 0 only.
        sheet.addMergedRegion(new CellRangeAddress(0, 1, 0, 0));
        sheet.addMergedRegion(new CellRangeAddress(0, 1, 1, 1));
        sheet.addMergedRegion(new CellRangeAddress(0, 1, 11, 11));
        sheet.addMergedRegion(new CellRangeAddress(0, 1, 12, 12));
        sheet.addMergedRegion(new CellRangeAddress(0, 1, 13, 13));
        sheet.addMergedRegion(new CellRangeAddress(0, 1, 14, 14));
        sheet.addMergedRegion(new CellRangeAddress(0, 1, 15, 15));
        sheet.addMergedRegion(new CellRangeAddress(0, 1, 16, 16));
        sheet.addMergedRegion(new CellRangeAddress(0, 1, 17, 17));

        // Row 1 holds the subtitles; every column gets a styled cell, including those covered by
        // the vertical merges.
        Row r2 = sheet.createRow(rowNum++);
        r2.setHeight(((short) (400)));
        for (int i = 0; i < row_second.length; i++) {
            Cell tempCell = r2.createCell(i);
            tempCell.setCellStyle(cellCenterStyle);
            tempCell.setCellValue(row_second[i]);
        }
        // Two header rows were created, so the returned value is 2.
        return rowNum;
    }

    /**
     * Opens the adjustment entry linked to the given check record.
     *
     * @param modelId
     * @param checkRecordId
     * @param plugin
     */
    public static void openAdjustPage(Long modelId, Long checkRecordId, AbstractFormPlugin plugin) {
        // The record's entry ids are collected because the link mapping is keyed by entry id, not
        // by record id.
        Set<Long> checkEntryIds = QueryServiceHelper.query("bcm_checkrecord",
                        "id,entryentity.id", new QFilter[]{new QFilter("id", "=", checkRecordId)}).stream()
                .map(e -> e.getLong("entryentity.id")).collect(Collectors.toSet());
        // Finds the link between one of those entries and its elimination adjustment; queryOne
        // yields a single mapping, and its group number selects the entry group shown on the page.
        DynamicObject mapping = QueryServiceHelper.queryOne("bcm_linkadjust_mapping", "id,elim.id,linkid,elimentry.groupnum",
                new QFilter[]{new QFilter("model", "=", modelId),
                        new QFilter("biztype", "=", LinkAdjustMappingEnum.CHECK_RECORD.getBizType()),
                        new QFilter("linkid", "in", checkEntryIds)});
        // No mapping means the generated entry no longer exists, so the user gets a business error
        // instead of an empty page.
        if (mapping == null) {
            throw new KDBizException(ResManager.loadKDString("选中分录已经不存在",
                    "CheckBalanceProcessPlugin_5", "fi-bcm-formplugin", new Object[0]));
        }
        // The adjustment bill is loaded from cache by the mapped id; a missing bill raises the
        // same message as a missing mapping.
        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(mapping.getLong("elim.id"), EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
        if (dy == null) {
            throw new KDBizException(ResManager.loadKDString("选中分录已经不存在",
                    "CheckBalanceProcessPlugin_5", "fi-bcm-formplugin", new Object[0]));
        }
        String sProcess = dy.getString("process");
        // The adjustment's process decides which entry variant the edit page opens in.
        String opentype = getOpenTypeByProcess(sProcess);
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_adjustoffset_entry");
        param.setStatus(OperationStatus.EDIT);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getOpenStyle().setTargetKey("_submaintab_");
        param.setCustomParam("KEY_MODEL_ID", modelId);
        param.setCustomParam("opentype", opentype);
        param.setCustomParam("model", modelId);
        param.setCustomParam("process", sProcess);
        param.setCustomParam("groupnum", mapping.getString("elimentry.groupnum"));
        AdjustModel adjust = null;
        AdjustModel am = new AdjustModel();
        // The bill is converted into an AdjustModel, which is later serialized into the page
        // parameters.
        am.loadDynaObj2Model(dy);
        // Only adjustments created from a check record get their process and currency members
        // filled and are flagged view-only.
        if (am.getCheckrecordId() != 0) {
            setCheckrecordInfo(am, plugin);
        }
        adjust = am;
        // The highest group index already used by this adjustment is computed from its id and
        // passed as maxgroup.
        int maxgroup = AdjustModelUtil.getMaxGroupIndex(adjust.getId());
        param.setCustomParam("maxgroup", maxgroup);
        // The model is passed to the new tab as serialized bytes under adjust_model.
        // setCheckrecordInfo runs before this, so its member and flag changes are part of what the
        // page receives.
        param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(adjust));
        plugin.getView().showForm(param);
    }

    /**
     * Fills the process and currency members of an adjustment created from a check record
     * and marks it as view-only.
     *
     * @param am
     */
    private static void setCheckrecordInfo(AdjustModel am, AbstractFormPlugin plugin) {
        // Dimension entries are filled back through the plugin first when either list is empty,
        // because the loop below only edits common entries that already exist.
        if (am.getSpreadDimensionEntries().size() == 0 || am.getCommDimensionEntries().size() == 0) {
            AdjustModelUtil.fillBack2AdjustModel(plugin, am);
        }
        List<CommDimensionEntry> commDimensionEntries = am.getCommDimensionEntries();
        DynamicObject memberDy;
        Member member;
        for (CommDimensionEntry entry : commDimensionEntries) {
            // The Process entry is always replaced with the member whose number equals the
            // adjustment's process, read from the process member tree.
            if ("Process".equals(entry.getDimension().getNumber())) {
                memberDy = QueryDimensionServiceHelper.getMemberMsgByNumber(am.getModelId(), am.getProcess(), "bcm_processmembertree");
                member = new Member();
                member.setId(memberDy.getLong("id"));
                member.setName(memberDy.getString("name"));
                member.setNumber(memberDy.getString("number"));
                entry.setMember(member);
            } else if ("Currency".equals(entry.getDimension().getNumber()) && entry.getMember() == null) {
                DynamicObject currency = OrgCurrencyServiceHelper.getOrgModelAndCurrency(
                        am.getMergeId(), am.getYearId(), am.getPeriodId());
                DynamicObject currencyDim = QueryServiceHelper.queryOne("bcm_currencymembertree", "id,name,number",
                        new QFilter("number", "=", currency.getString("currency.number")).
                                and("model", "=", am.getModelId()).toArray());
                member = new Member();
                member.setId(currencyDim.getLong("id"));
                member.setName(currencyDim.getString("name"));
                member.setNumber(currencyDim.getString("number"));
                entry.setMember(member);
            }
        }
        // Both flags are stored on the model itself, so they travel with it to the entry page:
        // view-only, and linkage not included.
        am.put("isAdjustOnlyView", "true");
        am.put("isIncludeLinkage", "false");

    }

    /**
     * Maps the adjustment process to the page open type, ignoring case. IRpt, CS, DADJ and DEJE
     * give rpt, ADJ gives adjust, and any other value gives elim. sProcess must not be null, since
     * equalsIgnoreCase is called on it.
     */
    private static String getOpenTypeByProcess(String sProcess) {
        String opentype = "";
        if (sProcess.equalsIgnoreCase("IRpt") || sProcess.equalsIgnoreCase("CS") ||
                sProcess.equalsIgnoreCase("DADJ") || sProcess.equalsIgnoreCase("DEJE")) {
            opentype = "rpt";
        } else if (sProcess.equalsIgnoreCase("ADJ")) {
            opentype = "adjust";
        } else {
            opentype = "elim";
        }
        return opentype;
    }

    /**
     * Column configuration of the check list, from the user's layout or the model default.
     *
     * @param modelId
     * @param createType
     * @return
     */
    public static Map<Integer, Pair<String, String>> getColumnConfig(Long modelId, String createType) {
        // The layout is looked up for the current user first, then the model default stored under
        // user 0.
        DynamicObject dimensionDyn = queryCheckLayout(modelId, LongUtil.toLong(RequestContext.get().getUserId()));
        if (dimensionDyn == null) {
            dimensionDyn = queryCheckLayout(modelId, 0L);
        }
        // no layout yet: create the default one
        if (dimensionDyn == null) {
            insertionUsing(modelId);
            dimensionDyn = queryCheckLayout(modelId, 0L);
        }
        // Reached only if the default still cannot be read after insertionUsing; callers then get
        // an empty map.
        if (dimensionDyn == null) {
            return new HashMap<>();
        }
        DynamicObjectCollection entryentity = dimensionDyn.getDynamicObjectCollection("entryentity");

        // Only visible rows are kept, ordered by sortorder and reduced to their column signs. For
        // example, rows (status, 3, shown), (myentity, 1, shown) and (mark, 2, hidden) give
        // [myentity, status].
        List<String> sortedColumnList = entryentity.stream().filter(e -> e.getBoolean("isshow"))
                .sorted(Comparator.comparing(e -> e.getInt("sortorder"))).map(e -> e.getString("columnnumber"))
                .collect(Collectors.toList());

        return getColumnConfigBySortedSign(sortedColumnList, modelId, createType, dimensionDyn.getString("iscompany"));
    }

    /**
     * Loads the single layout of the model for the given user; user 0 denotes the model default
     * that insertionUsing creates.
     */
    private static DynamicObject queryCheckLayout(Long modelId, Long userId) {
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and(new QFilter("user", "=", userId));
        return BusinessDataServiceHelper.loadSingle("bcm_checktmpllayout", "iscompany,entryentity,entryentity.columnnumber,entryentity.isshow,entryentity.sortorder",
                qf.toArray());
    }

    /**
     * Layout of the check list: multi-line or single-line.
     *
     * @param modelId
     * @return
     */
    public static CheckLayoutEnum getCheckLayout(Long modelId) {
        // Uses the same user-then-default lookup as getColumnConfig, but never creates a layout.
        DynamicObject layout = queryCheckLayout(modelId, LongUtil.toLong(RequestContext.get().getUserId()));
        if (layout == null) {
            layout = queryCheckLayout(modelId, 0L);
        }
        if (layout != null) {
            // Only a stored iscompany equal to MULTI gives the multi-line layout; a missing layout
            // or any other value gives USING.
            if (CheckLayoutEnum.MULTI.value.equals(layout.getString("iscompany"))) {
                return CheckLayoutEnum.MULTI;
            }
        }
        return CheckLayoutEnum.USING;
    }

    /**
     * Builds the column index to (sign, title) configuration from the sorted column signs.
     *
     * @param sortedColumnList
     * @param modelId
     * @param createType
     * @param multiLine
     * @return
     */
    public static Map<Integer, Pair<String, String>> getColumnConfigBySortedSign(List<String> sortedColumnList, Long modelId, String createType, String multiLine) {

        // Columns dropped for the CHECK_CREATE create type: adjustment number, automatic flag,
        // status and both elimination amounts.
        List<String> createTypeColumn = Arrays.asList("adjustnumber", "isautoelim", "status", "entryelimmoney", "entryelimdcmoney");
        QFilter query = new QFilter("model", "=", modelId);
        QFilter query2 = new QFilter("issysdimension", "=", "0");
        // Non-system dimensions, ordered by fieldmapped, provide the titles of the custom
        // dimension columns.
        DynamicObjectCollection dimensionCollection = QueryServiceHelper.query("bcm_dimension",
                "id,name,number,fieldmapped", new QFilter[]{query, query2}, "fieldmapped");
        // Keys are "entry" plus the mapped field, matching column signs such as entrydim1.
        // Collectors.toMap throws IllegalStateException if two dimensions share a mapped field.
        Map<String, String> dimMap = dimensionCollection.stream().collect(
                Collectors.toMap(e -> "entry" + e.getString("fieldmapped"), e -> e.getString("name")));
        // Insertion order equals index order, and indexes are dense from 0 because every put uses
        // index++.
        LinkedHashMap<Integer, Pair<String, String>> columnConfig = new LinkedHashMap<>();
        int index = 0;
        // Multi-line layout: one column per sign in sorted order, except the two debit/credit
        // signs, which expand into two columns each. For example, outside CHECK_CREATE,
        // [checktmpl, entrycvtmoney, entrydccvtmoney] gives 0 checktmpl, 1 entrycvtmoney, 2
        // entrycredit and 3 entrydebit.
        if (CheckLayoutEnum.MULTI.value.equals(multiLine)) {
            for (String sign : sortedColumnList) {
                if (CheckCreateTypeEnum.CHECK_CREATE.value.equals(createType) && createTypeColumn.contains(sign)) {
                    continue;
                }
                // debit/credit columns are split into two
                if ("entrydccvtmoney".equals(sign)) {
                    columnConfig.put(index++, Pair.onePair("entrycredit", ResManager.loadKDString("借方",
                            "CheckHelper_43", "fi-bcm-formplugin", new Object[0])));
                    columnConfig.put(index++, Pair.onePair("entrydebit", ResManager.loadKDString("贷方",
                            "CheckHelper_44", "fi-bcm-formplugin", new Object[0])));
                } else if ("entryelimdcmoney".equals(sign)) {
                    columnConfig.put(index++, Pair.onePair("entrydebelimval", ResManager.loadKDString("借方",
                            "CheckHelper_43", "fi-bcm-formplugin", new Object[0])));
                    columnConfig.put(index++, Pair.onePair("entrycreelimval", ResManager.loadKDString("贷方",
                            "CheckHelper_44", "fi-bcm-formplugin", new Object[0])));
                } else {
                    columnConfig.put(index++, Pair.onePair(sign, getColumnNameByColumnSign(sign, dimMap)));
                }
            }
        } else {
            // Single-line layout: own and opposite entry values share one row, so each entry
            // column appears twice, with my_ and op_ prefixes.
            List<String> entryColumn;
            // The elimination amount columns count as entry columns only outside CHECK_CREATE.
            // Under CHECK_CREATE they fall through to the createTypeColumn filter and are dropped.
            if (CheckCreateTypeEnum.CHECK_CREATE.value.equals(createType)) {
                entryColumn = Arrays.asList("entryaccount", "entryaudittrail", "entrychangetype",
                        "entrydim1", "entrydim2", "entrydim3", "entrydim4", "entrydim5", "entrydim6",
                        "entryecmoney", "entrycvtpath", "entryocmoney", "entrycvtmoney", "entrydccvtmoney");
            } else {
                entryColumn = Arrays.asList("entryaccount", "entryaudittrail", "entrychangetype",
                        "entrydim1", "entrydim2", "entrydim3", "entrydim4", "entrydim5", "entrydim6",
                        "entryecmoney", "entrycvtpath", "entryocmoney", "entrycvtmoney", "entrydccvtmoney", "entryelimmoney", "entryelimdcmoney");
            }

            // Keeps the entry columns in their sorted order; both prefixed copies use this same
            // order.
            List<String> entryList = sortedColumnList.stream().filter(e -> entryColumn.contains(e)).collect(Collectors.toList());
            List<String> resultList = new ArrayList<>(16);
            // For example, outside CHECK_CREATE, [myentity, entryaccount, entryecmoney,
            // oppositeentity, status] becomes [myentity, my_entryaccount, my_entryecmoney,
            // oppositeentity, op_entryaccount, op_entryecmoney, status]. All entry columns are
            // emitted at the position of entryaccount, so when entryaccount is hidden no entry
            // column appears.
            for (String sign : sortedColumnList) {
                if ("entryaccount".equals(sign)) {
                    // own entry columns, then the opposite entity, then the opposite entry columns
                    resultList.addAll(entryList.stream().map(e -> "my_" + e).collect(Collectors.toList()));
                    // oppositeentity is placed between the two sides only when it was sorted after
                    // entryaccount; otherwise it stays in its earlier position.
                    if (sortedColumnList.indexOf("oppositeentity") > sortedColumnList.indexOf("entryaccount")) {
                        resultList.add("oppositeentity");
                    }
                    resultList.addAll(entryList.stream().map(e -> "op_" + e).collect(Collectors.toList()));
                    continue;
                }
                // Skips entry columns, which were already emitted as prefixed copies, and
                // oppositeentity once it has been placed between them.
                if (entryColumn.contains(sign) || resultList.contains(sign)) {
                    continue;
                }
                if (CheckCreateTypeEnum.CHECK_CREATE.value.equals(createType) && createTypeColumn.contains(sign)) {
                    continue;
                }
                resultList.add(sign);
            }

            // The second pass assigns indexes and titles and splits prefixed debit/credit signs
            // into two columns that keep the my or op prefix.
            for (String sign : resultList) {
                if (!sign.contains("entrydccvtmoney")) {
                    if (sign.contains("entryelimdcmoney")) {
                        // The prefix is the text before the first underscore, my or op, since
                        // every entry column in this branch was prefixed above.
                        String prefix = sign.split("_")[0];
                        columnConfig.put(index++, Pair.onePair(prefix + "_entrydebelimval", ResManager.loadKDString("借方",
                                "CheckHelper_43", "fi-bcm-formplugin", new Object[0])));
                        columnConfig.put(index++, Pair.onePair(prefix + "_entrycreelimval", ResManager.loadKDString("贷方",
                                "CheckHelper_44", "fi-bcm-formplugin", new Object[0])));
                    } else {
                        columnConfig.put(index++, Pair.onePair(sign, getColumnNameByColumnSign(sign, dimMap)));
                    }
                } else {
                    String prefix = sign.split("_")[0];
                    columnConfig.put(index++, Pair.onePair(prefix + "_entrycredit", ResManager.loadKDString("借方",
                            "CheckHelper_43", "fi-bcm-formplugin", new Object[0])));
                    columnConfig.put(index++, Pair.onePair(prefix + "_entrydebit", ResManager.loadKDString("贷方",
                            "CheckHelper_44", "fi-bcm-formplugin", new Object[0])));
                }
            }
        }
        return columnConfig;
    }


    /**
     * Whether the default layout still lacks the original currency column.
     *
     * @param modle
     * @return
     */
    public static boolean isNeedUpdateOCColum(Long modle) {
        // Asks whether the model default layout (user 0) already has an entryocmoney column.
        QFBuilder qfs = new QFBuilder();
        qfs.add(new QFilter("model", "=", modle));
        qfs.add(new QFilter("user", "=", 0L));
        qfs.add(new QFilter("entryentity.columnnumber", "=", "entryocmoney"));
        DynamicObject dimensionDyn = BusinessDataServiceHelper.loadSingle("bcm_checktmpllayout", "entryentity.columnnumber", qfs.toArray());
        // True means original currency is enabled but the default layout has no such column yet.
        if (isOpenOC(modle) && dimensionDyn == null) {
            return true;
        }
        // A default layout that already has the column while original currency is disabled is
        // rejected with an exception.
        if (!isOpenOC(modle) && dimensionDyn != null) {
            throw new KDBizException(ResManager.loadKDString("启用原币后，不允许关闭，请检查配置。",
                    "CheckHelper_OC_10", "fi-bcm-formplugin", new Object[0]));
        }
        return false;
    }

    /**
     * Creates and saves the default check list layout of the model.
     *
     * @param modle
     */
    public static void insertionUsing(Long modle) {
        // Base column groups of the default layout: list1 ends with the entry dimension columns,
        // list2 holds amount and difference columns, and list3 status and audit columns.
        List<String> list1 = Lists.newArrayList("checktmpl", "entity", "myentity", "oppositeentity", "entryaccount");
        List<String> list2 = Lists.newArrayList("entryecmoney", "entrycvtpath", "entrycvtmoney", "entrydccvtmoney",
                "entryelimmoney", "entryelimdcmoney", "cvtdifmoney", "adjustnumber", "diffmode", "diffmethod");
        List<String> list3 = Lists.newArrayList("isautoelim", "status", "modifier", "modifytime", "mark");
        // custom dimension columns are inserted after this column
        String customIndexSign = "entryaccount";
        // Audit trail and change type columns exist only when the model has those dimensions;
        // customIndexSign ends on the last one added, so custom dimensions follow it.
        if (MemberReader.isExistAuditTrailDimension(modle)) {
            list1.add("entryaudittrail");
            customIndexSign = "entryaudittrail";
        }
        if (MemberReader.isExistChangeTypeDimension(modle)) {
            list1.add("entrychangetype");
            customIndexSign = "entrychangetype";
        }
        // With original currency enabled, entryocmoney is appended to list1 after the
        // custom-dimension anchor, and two difference columns are appended to list2.
        if (isOpenOC(modle)) {
            list1.add("entryocmoney");
            list2.add("difftype");
            list2.add("ocdiffmoney");
        }
        List<String> initList = Lists.newArrayList();
        initList.addAll(list1);
        initList.addAll(list2);
        initList.addAll(list3);
        // The dimension numbers used by any check template of the model decide which audit trail
        // and custom dimension columns start visible.
        Set<Integer> checkConfigInfo = getCheckConfigInfo(modle);
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_checktmpllayout");
        dynamicObject.set("model", modle);
        dynamicObject.set("iscompany", CheckLayoutEnum.USING.value);
        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        DynamicObjectType dynamicObjectType = entryentity.getDynamicObjectType();
        // sortorder runs 0, 1, 2 and so on across the base columns and the inserted custom
        // dimension columns, without gaps.
        Integer index = 0;
        DynamicObject dn;
        for (String sign : initList) {
            dn = (DynamicObject) dynamicObjectType.createInstance();
            dn.set("columnnumber", sign);
            dn.set("isshow", isShowBySign(sign, checkConfigInfo));
            dn.set("sortorder", index++);
            entryentity.add(dn);

            // Custom dimension columns are inserted right after the anchor. For example, with an
            // audit trail but no change type, the order is checktmpl, entity, myentity,
            // oppositeentity, entryaccount, entryaudittrail, the entrydim columns, then the rest.
            if (customIndexSign.equals(sign)) {
                index = getCustom(entryentity, index, dynamicObjectType, modle, checkConfigInfo);
            }
        }
        dynamicObject.set("entryentity", entryentity);
        // User 0 marks this layout as the model default that the other lookups fall back to.
        dynamicObject.set("user", 0);
        dynamicObject.set("diffsetting", CheckUtil.DEFEULTDIFFSETTING);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * Whether a column is shown by default in the layout.
     *
     * @param sign
     * @return
     */
    private static boolean isShowBySign(String sign, Set<Integer> checkConfigInfo) {
        // Columns hidden by default are change type, the debit/credit check amount, both
        // elimination amounts and the original currency difference. The audit trail column is
        // shown only if some template uses config 7. entrydimN is shown only if some template uses
        // N; for example, entrydim3 needs 3 in checkConfigInfo. All other signs are shown.
        if ("entrychangetype".equals(sign)) {
            return false;
        }
        if ("entrydccvtmoney".equals(sign)) {
            return false;
        }
        if ("entryelimmoney".equals(sign)) {
            return false;
        }
        if ("entryelimdcmoney".equals(sign)) {
            return false;
        }
        if ("ocdiffmoney".equals(sign)) {
            return false;
        }
        if ("entryaudittrail".equals(sign) && !checkConfigInfo.contains(7)) {
            return false;
        }
        // The text after entrydim is parsed as an int, so a sign containing entrydim must end in
        // digits or parseInt throws NumberFormatException.
        if (sign.contains("entrydim")) {
            int i = Integer.parseInt(sign.replace("entrydim", ""));
            if (!checkConfigInfo.contains(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Appends one layout row per non-system dimension, signed entry plus its mapped field, and
     * returns the next free sortorder for the caller to continue from.
     */
    private static Integer getCustom(List<DynamicObject> recDynaObj, Integer index, DynamicObjectType dynamicObjectType, Long modle, Set<Integer> checkConfigInfo) {
        DynamicObject dy;
        for (DynamicObject e : getSysDimension(modle)) {
            dy = (DynamicObject) dynamicObjectType.createInstance();
            dy.set("columnnumber", "entry" + e.getString("fieldmapped"));
            dy.set("isshow", isShowBySign("entry" + e.getString("fieldmapped"), checkConfigInfo));
            dy.set("sortorder", index++);
            recDynaObj.add(dy);
        }
        return index;
    }

    /**
     * Returns id, name, number and mapped field of the model's dimensions whose issysdimension
     * flag is false.
     */
    public static DynamicObjectCollection getSysDimension(Long modle) {
        String selectFields = "id,name,number,issysdimension,fieldmapped";
        QFilter qf = new QFilter("model", "=", modle);
        qf.and("issysdimension", "=", false);
        QFilter[] qfilter = {qf};
        DynamicObjectCollection dseq = QueryServiceHelper.query("bcm_dimension", selectFields, qfilter);

        return dseq;
    }

    /**
     * Dimension configs used by the model's check templates.
     *
     * @param modelId
     * @return
     */
    private static Set<Integer> getCheckConfigInfo(Long modelId) {
        // Unions the comma-separated checkconfig values of all the model's templates, skipping 0
        // and empty parts. For example, "1,3,0" and "3,7" give {1, 3, 7}. A non-numeric part
        // throws NumberFormatException.
        DynamicObjectCollection checkTmpCollection = QueryServiceHelper.query("bcm_checktmpl",
                "id,name,checkconfig", new QFilter[]{new QFilter("model", "=", modelId)});
        Set<Integer> set = new HashSet<>(10);
        checkTmpCollection.forEach(e -> {
            String o = e.getString("checkconfig");
            String[] split = o.split(",");
            Arrays.stream(split).forEach(p -> {
                if (!"0".equals(p) && !"".equals(p)) {
                    Integer config = Integer.valueOf(p);
                    set.add(config);
                }
            });
        });
        Set<Integer> total = new HashSet<>(16);
        total.addAll(set);
        return total;
    }

    /**
     * Entry dimension signs whose titles get an own or opposite prefix in the single-line layout.
     */
    private static List<String> dimNums = Arrays
            .asList("entryaccount", "entryaudittrail", "entrychangetype", "entrydim1",
                    "entrydim2", "entrydim3", "entrydim4", "entrydim5", "entrydim6");

    /**
     * Column title of a column sign; a "my_" or "op_" prefix marks own or opposite side.
     *
     * @param sign
     * @return
     */
    public static String getColumnNameByColumnSign(String sign, Map<String, String> dimMap) {
        // An underscore splits sign into a prefix and a base sign, keeping only the first two
        // parts. Base signs map to localized titles. entrydim1 to entrydim6 take the dimension
        // name from dimMap, which is null when no dimension is mapped to that field. Unknown or
        // null signs give an empty title.
        String name = "";
        String prefix = "";
        if (sign != null) {
            if (sign.contains("_")) {
                prefix = sign.split("_")[0];
                sign = sign.split("_")[1];
            }
            switch (sign) {
                case "checktmpl":
                    name = ResManager.loadKDString("对账模板",
                            "CheckHelper_22", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "entity":
                    name = ResManager.loadKDString("合并节点",
                            "CheckHelper_23", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "myentity":
                    name = ResManager.loadKDString("本方单位",
                            "CheckHelper_24", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "oppositeentity":
                    name = ResManager.loadKDString("对方单位",
                            "CheckHelper_25", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "entryaccount":
                    name = ResManager.loadKDString("科目",
                            "CheckHelper_26", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "entryaudittrail":
                    name = ResManager.loadKDString("审计线索",
                            "CheckHelper_27", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "entrychangetype":
                    name = ResManager.loadKDString("变动类型",
                            "CheckHelper_28", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "entryecmoney":
                    name = ResManager.loadKDString("本位币",
                            "CheckHelper_29", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "entrycvtpath":
                    name = ResManager.loadKDString("折算路径",
                            "CheckHelper_30", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "entrycvtmoney":
                    name = ResManager.loadKDString("金额式对账金额",
                            "CheckHelper_31", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "entrydccvtmoney":
                    name = ResManager.loadKDString("借贷式对账金额",
                            "CheckHelper_32", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "entryelimmoney":
                    name = ResManager.loadKDString("金额式抵销金额",
                            "CheckHelper_33", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "entryelimdcmoney":
                    name = ResManager.loadKDString("借贷式抵销金额",
                            "CheckHelper_34", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "cvtdifmoney":
                    name = ResManager.loadKDString("对账差异",
                            "CheckHelper_35", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "adjustnumber":
                    name = ResManager.loadKDString("分录编码",
                            "CheckHelper_36", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "diffmode":
                    name = ResManager.loadKDString("差额方向",
                            "CheckHelper_37", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "diffmethod":
                    name = ResManager.loadKDString("差额方式",
                            "CheckHelper_53", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "isautoelim":
                    name = ResManager.loadKDString("是否自动",
                            "CheckHelper_38", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "status":
                    name = ResManager.loadKDString("状态",
                            "CheckHelper_39", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "modifier":
                    name = ResManager.loadKDString("修改人",
                            "CheckHelper_40", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "modifytime":
                    name = ResManager.loadKDString("修改时间",
                            "CheckHelper_41", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "mark":
                    name = ResManager.loadKDString("备注",
                            "CheckHelper_42", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "entryocmoney":
                    name = ResManager.loadKDString("原币金额",
                            "CheckHelper_46", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "difftype":
                    name = ResManager.loadKDString("差异类型",
                            "CheckHelper_45", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "ocdiffmoney":
                    name = ResManager.loadKDString("原币差异",
                            "CheckHelper_52", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "entrydim1":
                case "entrydim2":
                case "entrydim3":
                case "entrydim4":
                case "entrydim5":
                case "entrydim6":
                    // Looks up the name of the model dimension mapped to this field, from the map
                    // built by getColumnConfigBySortedSign.
                    name = dimMap.get(sign);
                    break;
                default:
                    break;
            }
        }
        // Only entry dimension columns get a side label: prefix my gives the own label, and any
        // other prefix gives the opposite label. So my_entryaccount becomes the own label plus the
        // account title, while my_entryecmoney keeps its plain title.
        if (!StringUtils.isEmpty(prefix) && dimNums.contains(sign)) {
            name = ("my".equals(prefix) ? ResManager.loadKDString("本方",
                    "CheckHelper_50", "fi-bcm-formplugin", new Object[0])
                    : ResManager.loadKDString("对方",
                    "CheckHelper_51", "fi-bcm-formplugin", new Object[0])) + name;
        }
        return name;
    }

    /**
     * Whether the data period and the entry period are open for all organizations of the records.
     *
     * @param ids
     * @return
     */
    public static boolean isStatusAllOpen(List<Long> ids, AbstractBaseFormPlugin plugin, Long modelId) {
        // Throws when none of the ids still exists.
        DynamicObjectCollection myentitys = QueryServiceHelper.query("bcm_checkrecord", "entity.number,scene.id,year.id,period.id", new QFilter[]{new QFilter("id", "in", ids)});
        if (CollectionUtils.isEmpty(myentitys)) {
            throw new KDBizException(ResManager.loadKDString("选中记录已删除，请刷新。", "CheckMainPagePlugin_27",
                    "fi-bcm-formplugin", new Object[0]));
        }
        // Scenario, year and period are taken from the first record, so all ids are expected to
        // share them.
        Long scene = myentitys.get(0).getLong("scene.id");
        Long period = myentitys.get(0).getLong("period.id");
        Long year = myentitys.get(0).getLong("year.id");
        Set<String> orgNumSet = myentitys.stream().map(e -> e.getString("entity.number")).collect(Collectors.toSet());
        // First check: the data period status of every organization number among the records; any
        // failing organization stops with a tip and false.
        Set<String> periodStatusOpen = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, orgNumSet, scene, year, period, "datastatus");
        Set<String> periodNoOpen = orgNumSet.stream().filter(e -> !periodStatusOpen.contains(e)).collect(Collectors.toSet());
        if (!CollectionUtils.isEmpty(periodNoOpen)) {
            plugin.getView().showTipNotification(String.format(ResManager.loadKDString("%s 组织没有开启数据期间，操作失败。", "CheckMainPagePlugin_25",
                    "fi-bcm-formplugin", new Object[0]), Arrays.toString(periodNoOpen.toArray()))
            );
            return false;
        }

        // The second check runs only when every organization passed the first. It tests the entry
        // period status, and any failing organization again stops with a tip and false.
        Set<String> entryStatusOpen = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, periodStatusOpen, scene, year, period, "entrystatus");
        Set<String> entryNoOpen = periodStatusOpen.stream().filter(e -> !entryStatusOpen.contains(e)).collect(Collectors.toSet());
        if (!CollectionUtils.isEmpty(entryNoOpen)) {
            plugin.getView().showTipNotification(String.format(ResManager.loadKDString("%s 组织没有开启调整分录期间，操作失败。", "CheckMainPagePlugin_26",
                                    "fi-bcm-formplugin", new Object[0]), Arrays.toString(entryNoOpen.toArray()))
            );
            return false;
        }
        return true;
    }

    /**
     * Builds the two header rows of the spread and returns the column index of each sign.
     *
     * @param modelId
     */
    public static Map<String, Integer> buildTableHead(Long modelId, kd.fi.bcm.spread.domain.view.Sheet sheet,
                                                      Map<Integer, Pair<String, String>> indexSignConfig, SpreadEasyInvoker spreadEasyInvoker) {
        // Writes column titles into row 1 and group titles into row 0, and returns the inverse map
        // from sign to column index. Each row-1 cell also stores its (sign, title) pair as a user
        // object under key.
        Map<String, Integer> signIndexConfig = new LinkedHashMap<>(16);
        for (Map.Entry<Integer, Pair<String, String>> entry : indexSignConfig.entrySet()) {
            int columnIndex = entry.getKey();
            String colName = indexSignConfig.get(columnIndex).p2;
            // Amount and organization columns get generic row-1 titles, because row 0 carries the
            // own or opposite group title above them.
            if (entry.getValue().p1.contains("entrycvtmoney")) {
                colName = ResManager.loadKDString("对账金额", "CheckDetailPlugin_3", "fi-bcm-formplugin", new Object[0]);
            } else if (entry.getValue().p1.contains("entryelimmoney")) {
                colName = ResManager.loadKDString("抵销金额", "CheckDetailPlugin_4", "fi-bcm-formplugin", new Object[0]);
            } else if (entry.getValue().p1.contains("myentity")) {
                colName = ResManager.loadKDString("组织/我方组织", "CheckDetailPlugin_5", "fi-bcm-formplugin", new Object[0]);
            } else if (entry.getValue().p1.contains("oppositeentity")) {
                colName = ResManager.loadKDString("往来组织", "CheckDetailPlugin_6", "fi-bcm-formplugin", new Object[0]);
            }
            spreadEasyInvoker.updataValue(1, columnIndex, colName);
            kd.fi.bcm.spread.domain.Cell cell = sheet.getCell(1, columnIndex);
            cell.setUserObject("key", indexSignConfig.get(columnIndex));
            signIndexConfig.put(indexSignConfig.get(columnIndex).p1, columnIndex);
        }
        // Signs whose single title covers both header rows.
        Set<String> header1 = Sets.newHashSet("checktmpl", "entity", "entryaccount", "entryaudittrail", "entrychangetype",
                "adjustnumber", "diffmode", "diffmethod", "difftype", "status", "modifier", "modifytime",
                "mark", "isautoelim", "ocdiffmoney");
        header1 = new HashSet<>(header1);
        // Custom dimension columns also get a single title covering both rows.
        QFilter query = new QFilter("model", "=", modelId);
        QFilter query2 = new QFilter("issysdimension", "=", "0");
        DynamicObjectCollection dimensionCollection = QueryServiceHelper.query("bcm_dimension",
                "id,name,number,fieldmapped", new QFilter[]{query, query2}, "fieldmapped");
        for (DynamicObject dynamicObject : dimensionCollection) {
            header1.add("entry" + dynamicObject.getString("fieldmapped"));
        }
        // header2 marks check currency columns and header3 marks elimination currency columns. The
        // op_ prefix splits them into own groups (l1, l2) and opposite groups (l3, l4).
        Set<String> header2 = Sets.newHashSet("entryecmoney", "entrycvtpath", "entrycvtmoney", "entrydebit", "entrycredit",
                "entryocmoney");
        Set<String> header3 = Sets.newHashSet("entryelimmoney", "entrydebelimval", "entrycreelimval");
        // column indexes of own/opposite check and elimination currency groups
        List<Integer> l1 = new ArrayList<>(16);
        List<Integer> l2 = new ArrayList<>(16);
        List<Integer> l3 = new ArrayList<>(16);
        List<Integer> l4 = new ArrayList<>(16);

        for (Map.Entry<String, Integer> entry : signIndexConfig.entrySet()) {
            String key = entry.getKey();
            // The prefix is stripped only for classification; the original key still decides the
            // own or opposite side.
            if (key.contains("_")) {
                String[] s = key.split("_");
                key = s[1];
            }
            // Single-title columns repeat their title in row 0 and span two rows, so one cell
            // covers both header rows.
            if (header1.contains(key)) {
                spreadEasyInvoker.updataValue(0, entry.getValue(), indexSignConfig.get(entry.getValue()).p2);
                spreadEasyInvoker.setSpan(0, entry.getValue(), 2, 1);
            }
            // Organization and difference columns get a row-0 title above their row-1 subtitle
            // instead of a span.
            if ("myentity".equalsIgnoreCase(key)) {
                spreadEasyInvoker.updataValue(0, entry.getValue(), ResManager.loadKDString("本方单位", "CheckDetailPlugin_7", "fi-bcm-formplugin", new Object[0]));
            } else if ("oppositeentity".equalsIgnoreCase(key)) {
                spreadEasyInvoker.updataValue(0, entry.getValue(), ResManager.loadKDString("对方单位", "CheckDetailPlugin_8", "fi-bcm-formplugin", new Object[0]));
            } else if ("cvtdifmoney".equalsIgnoreCase(key)) {
                spreadEasyInvoker.updataValue(0, entry.getValue(), ResManager.loadKDString("对账差异", "CheckDetailPlugin_9", "fi-bcm-formplugin", new Object[0]));
                spreadEasyInvoker.updataValue(1, entry.getValue(), ResManager.loadKDString("对账金额", "CheckDetailPlugin_10", "fi-bcm-formplugin", new Object[0]));
            }
            // A non-opposite check currency column goes to l1 and skips the elimination test,
            // since the two sets share no sign.
            if (header2.contains(key)) {
                if (entry.getKey().startsWith("op_")) {
                    l3.add(entry.getValue());
                } else {
                    l1.add(entry.getValue());
                    continue;
                }
            }
            if (header3.contains(key)) {
                if (entry.getKey().startsWith("op_")) {
                    l4.add(entry.getValue());
                } else {
                    l2.add(entry.getValue());
                }
            }
        }
        // Without opposite columns, as in the multi-line layout, the group titles carry no side;
        // otherwise each of the four groups gets its side-specific title.
        if (CollectionUtils.isEmpty(l3) && CollectionUtils.isEmpty(l4)) {
            if (!CollectionUtils.isEmpty(l1)) {
                spreadEasyInvoker.updataValue(0, getMinValueFromList(l1), ResManager.loadKDString("对账货币", "CheckDetailPlugin_11", "fi-bcm-formplugin", new Object[0]));
                // The group title is written at the group's lowest column and spans the group only
                // when its columns are contiguous; otherwise it stays in that first cell alone.
                if (isAdjacentList(l1)) {
                    spreadEasyInvoker.setSpan(0, getMinValueFromList(l1), 1, l1.size());
                }
            }
            if (!CollectionUtils.isEmpty(l2)) {
                spreadEasyInvoker.updataValue(0, getMinValueFromList(l2), ResManager.loadKDString("抵销货币", "CheckDetailPlugin_12", "fi-bcm-formplugin", new Object[0]));
                if (isAdjacentList(l2)) {
                    spreadEasyInvoker.setSpan(0, getMinValueFromList(l2), 1, l2.size());
                }
            }
        } else {
            if (!CollectionUtils.isEmpty(l1)) {
                spreadEasyInvoker.updataValue(0, getMinValueFromList(l1), ResManager.loadKDString("本方对账货币", "CheckDetailPlugin_13", "fi-bcm-formplugin", new Object[0]));
                if (isAdjacentList(l1)) {
                    spreadEasyInvoker.setSpan(0, getMinValueFromList(l1), 1, l1.size());
                }
            }
            if (!CollectionUtils.isEmpty(l2)) {
                spreadEasyInvoker.updataValue(0, getMinValueFromList(l2), ResManager.loadKDString("本方抵销货币", "CheckDetailPlugin_14", "fi-bcm-formplugin", new Object[0]));
                if (isAdjacentList(l2)) {
                    spreadEasyInvoker.setSpan(0, getMinValueFromList(l2), 1, l2.size());
                }
            }
            if (!CollectionUtils.isEmpty(l3)) {
                spreadEasyInvoker.updataValue(0, getMinValueFromList(l3), ResManager.loadKDString("对方对账货币", "CheckDetailPlugin_15", "fi-bcm-formplugin", new Object[0]));
                if (isAdjacentList(l3)) {
                    spreadEasyInvoker.setSpan(0, getMinValueFromList(l3), 1, l3.size());
                }
            }
            if (!CollectionUtils.isEmpty(l4)) {
                spreadEasyInvoker.updataValue(0, getMinValueFromList(l4), ResManager.loadKDString("对方抵销货币", "CheckDetailPlugin_16", "fi-bcm-formplugin", new Object[0]));
                if (isAdjacentList(l4)) {
                    spreadEasyInvoker.setSpan(0, getMinValueFromList(l4), 1, l4.size());
                }
            }
        }
        // Border, background type 1 and centered alignment are applied to both header rows across
        // all configured columns.
        setSpreadBorder(0, 0, 2, indexSignConfig.size(), spreadEasyInvoker);
        setSpreadBgColor(0, 0, 2, indexSignConfig.size(), "1", spreadEasyInvoker);
        setSpreadCenter(0, 0, 2, indexSignConfig.size(), true, true, spreadEasyInvoker);
        return signIndexConfig;
    }

    /**
     * Contiguity test assuming distinct values: [4, 5, 6] gives 6 - 4 + 1 = 3, equal to the size,
     * while [4, 6] gives 3 against a size of 2.
     */
    private static boolean isAdjacentList(List<Integer> l1) {
        return (getMaxValueFromList(l1) - getMinValueFromList(l1) + 1) == l1.size();
    }

    /**
     * Smallest value of the list, or 0 when empty.
     *
     * @return
     */
    private static Integer getMinValueFromList(List<Integer> list) {
        // buildTableHead checks for an empty list before calling, so the fallback 0 is never used
        // there as a column.
        Optional<Integer> min = list.stream().min(Integer::compareTo);
        if (min.isPresent()) {
            return min.get();
        }
        return 0;
    }

    /**
     * Largest value of the list, or 0 when empty.
     *
     * @return
     */
    private static Integer getMaxValueFromList(List<Integer> list) {
        Optional<Integer> max = list.stream().max(Integer::compareTo);
        if (max.isPresent()) {
            return max.get();
        }
        return 0;
    }

    /**
     * Sets a thin grey border on the range.
     */
    public static void setSpreadBorder(int r, int c, int rc, int cc, SpreadEasyInvoker spreadEasyInvoker) {
        // Applies a thin #c0c0c0 border to the range, which is passed unchanged to
        // spreadEasyInvoker.setStyle; color and style are each given as one-element lists.
        Map<String, Object> style = new HashMap<>(16);
        ArrayList<Object> borderColor = new ArrayList<>(10);
        borderColor.add("#c0c0c0");
        ArrayList<Object> borderStyle = new ArrayList<>(10);
        borderStyle.add("thin");
        HashMap<Object, Object> hash = new HashMap<>(16);
        hash.put(SpreadProperties.SetCellStyleMethod.BORDERCOLOR.k(), borderColor);
        hash.put(SpreadProperties.SetCellStyleMethod.BORDERSTYLE.k(), borderStyle);
        style.put(SpreadProperties.SetCellStyleMethod.BORDER.k(), hash);
        spreadEasyInvoker.setStyle(r, c, rc, cc, style);
    }

    /**
     * Sets the background color of the range.
     *
     * @param type color type
     */
    public static void setSpreadBgColor(int r, int c, int rc, int cc, String type, SpreadEasyInvoker spreadEasyInvoker) {
        Map<String, Object> styleMap = getColorStyleMap(type);
        spreadEasyInvoker.setStyle(r, c, rc, cc, styleMap);
    }

    /**
     * Background color style for the given color type.
     *
     * @return
     */
    public static Map<String, Object> getColorStyleMap(String type) {
        Map<String, Object> styleMap = new HashMap<>(16);
        // An unknown or null type falls back to #f4f4f4; buildTableHead uses type 1, which is
        // #dfdfdf.
        String color = "#f4f4f4";
        if ("1".equals(type)) {
            color = "#dfdfdf";
        } else if ("2".equals(type)) {
            color = "#fff";
        } else if ("3".equals(type)) {
            color = "#d9d9d9";
        } else if ("4".equals(type)) {
            color = "#ffffff";
        } else if ("5".equals(type)) {
            color = "#d9e1f2";
        } else if ("6".equals(type)) {
            color = "#c2c2c2";
        }
        styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), color);
        return styleMap;
    }

    /**
     * Sets the alignment of the range.
     */
    public static void setSpreadCenter(int r, int c, int rc, int cc, boolean isHeader, boolean isCenter, SpreadEasyInvoker spreadEasyInvoker) {
        Map<String, Object> styleMap = getCenterStyleMap(isHeader, isCenter);
        spreadEasyInvoker.setStyle(r, c, rc, cc, styleMap);
    }

    /**
     * Alignment style: horizontally centered or not, vertically centered for headers.
     *
     * @return
     */
    public static Map<String, Object> getCenterStyleMap(boolean isHeader, boolean isCenter) {
        Map<String, Object> styleMap = new HashMap<>(16);
        // Horizontal alignment value 1 is used when centered and 2 otherwise; the direction value
        // 1 is added only for header ranges.
        if (isCenter) {
            styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 1);
        } else {
            styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 2);
        }
        if (isHeader) {
            styleMap.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);
        }
        return styleMap;
    }


    /**
     * Whether original currency is enabled for the model.
     *
     * @param modle
     * @return
     */
    public static boolean isOpenOC(Long modle) {
        // Reads the model's boolean parameter CM031; insertionUsing and isNeedUpdateOCColum use it
        // to add or require the original currency columns.
        return ConfigServiceHelper.getBoolParam(modle, "CM031");
    }

    /**
     * Checks that the template does not overlap with other templates assigned to the same organizations.
     *
     * @param modelId               model id
     * @param dyObj                 check template being saved
     * @return
     */
    public static Pair<Boolean, String> checkAssign(long modelId, DynamicObject dyObj) {
        // An unsaved template (id 0) has no assignments yet and passes.
        long tempId = dyObj.getLong("id");
        if(tempId == 0L){
            return Pair.onePair(true, "");
        }
        // The template cache is cleared first, so the comparison works on stored templates rather
        // than stale cached copies.
        SaveServiceHelper.clearDataEntityCache("bcm_checktmpl");
        Map<Object, DynamicObject> tmplMap = BusinessDataServiceHelper.loadFromCache("bcm_checktmpl",
                new QFilter[]{new QFilter("model.id", "=", modelId)});

        // templates sharing a scenario with the current one
        Map<String, Set<Pair<Long,String>>> membRangeItemCache = new HashMap<>(16);
        // Only templates sharing at least one scenario number can clash; the cache keeps scenario
        // ranges from being expanded twice.
        Set<Long> filterScenarioTmplsIds = filterScenario(modelId, dyObj, tmplMap.values(), membRangeItemCache);
        // The current id is added so that its own assignments are loaded and supply the
        // organization set the others are compared against.
        filterScenarioTmplsIds.add(tempId);

        // templates assigned to the same organizations as the current one
        Multimap<Long, String> assignMap = selectOldAssignTmpls(modelId, filterScenarioTmplsIds, tempId);
        // The candidates are templates that share a scenario and at least one assigned
        // organization with the current one.
        Set<DynamicObject> checkTmplDys = tmplMap.values().stream()
                .filter(e -> assignMap.keySet().contains(e.getLong("id"))).collect(Collectors.toSet());

        // All years and periods of the model form the universe for effective rules that name no
        // year or period.
        List<Long> allYearIds = DimensionServiceHelper.getYearIdsByModel(modelId);
        Set<Long> allPeriodIds = MemberReader.getAllNodeFromCache("bcm_periodmembertree", modelId).keySet();
        DynamicObjectCollection col = (DynamicObjectCollection) dyObj.get("entryentity");
        for (DynamicObject checkTmpl : checkTmplDys) {
            DynamicObjectCollection checkTmplEntries = checkTmpl.getDynamicObjectCollection("entryentity");
            // Templates whose effective periods do not overlap cannot clash and are skipped.
            if (!checkPeriod(checkTmpl, dyObj, allYearIds, allPeriodIds)) {
                continue;
            }
            for (DynamicObject checkTmplEntry : checkTmplEntries) {
                for (DynamicObject dyn : col) {
                    // difference item entries are not compared
                    if (checkDiffitem(checkTmplEntry, dyn)) {
                        continue;
                    }

                    // Two entries clash when datasort, multigaap, changetype and mycompany match
                    // or are unset on either side, they share an account, and every detail scope
                    // overlaps. The first clash ends the check with a message naming both
                    // templates and the shared organizations.
                    if (checkDim(checkTmplEntry, dyn, "datasort")
                            && checkDim(checkTmplEntry, dyn, "multigaap")
                            && checkDim(checkTmplEntry, dyn, "changetype")
                            && checkDim(checkTmplEntry, dyn, "mycompany")
                            && checkAccount(checkTmplEntry, dyn)
                            && checkDetailscope(checkTmplEntry, dyn, modelId)) {
                        return Pair.onePair(false, getErrorNotification(assignMap.get(checkTmpl.getLong("id")), checkTmpl, dyObj));
                    }
                }
            }
        }
        return Pair.onePair(true, "");
    }

    /**
     * For every other template in the set, returns the organization numbers it shares with the
     * current template. The first pass expands the current template's assignments into
     * organization ids. The second pass expands every other assignment and records the matching
     * numbers, which HashMultimap deduplicates.
     */
    private static Multimap<Long, String> selectOldAssignTmpls(long modelId, Set<Long> sameScenetempIds, long tempId) {
        Multimap<Long, String> result = HashMultimap.create();
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", modelId);
        qf.add("template.model.id", "=", modelId);
        qf.add("template.id", "in", sameScenetempIds);
        String selectFields = "entity.id, entity.number, template.id, template.number, property.id, property.number, propertyvalue.id, propertyvalue.number, range";
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_checktmplassignentry", selectFields, qf.toArray());
        Set<String> orgIdSet = new HashSet<>(16);
        // Expansions are cached by range key, so identical assignment ranges are matched only once
        // across both passes.
        Map<String, List<SimpleItem>> membRangeItemCache = new HashMap<>(16);
        for (DynamicObject d : doc) {
            if (tempId == d.getLong("template.id")) {
                List<SimpleItem> simpleItemList = getOrgList(modelId, d, membRangeItemCache);
                simpleItemList.forEach(e -> orgIdSet.add(e.id.toString()));
            }
        }
        for (DynamicObject d : doc) {
            if (tempId == d.getLong("template.id")) {
                continue;
            }
            List<SimpleItem> simpleItemList = getOrgList(modelId, d, membRangeItemCache);
            simpleItemList.forEach(e -> {
                if (orgIdSet.contains(e.id.toString())) {
                    result.put(d.getLong("template.id"), e.getNumber());
                }
            });
        }
        return result;
    }

    /**
     * An assignment names either a property value or an entity; a non-zero property value id
     * selects the custom form. The member is expanded by its range on the entity member tree, and
     * the result list is cached under the item's key.
     */
    private static List<SimpleItem> getOrgList(long modelId, DynamicObject d, Map<String, List<SimpleItem>> membRangeItemCache) {
        boolean isCustom;
        long mId;
        String mnumber;
        if (d.getLong("propertyvalue.id") != 0L) {
            isCustom = true;
            mId = d.getLong("propertyvalue.id");
            mnumber = d.getString("propertyvalue.number");
        } else {
            isCustom = false;
            mId = d.getLong("entity.id");
            mnumber = d.getString("entity.number");
        }
        RangeEnum range = RangeEnum.getRangeByVal(d.getInt("range"));
        MembRangeItem item = new MembRangeItem("bcm_entitymembertree", mId,
                mnumber, range, isCustom, modelId);
        String key = item.genKey("");
        return membRangeItemCache.computeIfAbsent(key, v -> {
            List<SimpleItem> itemList = new ArrayList<>(16);
            item.matchItems(e -> itemList.add(e));
            return itemList;
        });
    }

    /**
     * Returns ids of other templates whose scenario numbers intersect the current template's;
     * comparing by id keeps the current template out. The shared cache holds scenario range
     * expansions across calls.
     */
    public static Set<Long> filterScenario(long modelId, DynamicObject currentTmpl, Collection<DynamicObject> allTemplates, Map<String, Set<Pair<Long, String>>> membRangeItemCache) {
        Set<Long> result = new HashSet<>(16);
        Set<String> sceneNums = CheckUtil.analyzingScenariosPair(modelId, currentTmpl.getDynamicObjectCollection("scenarios"), membRangeItemCache, "").stream()
                .map(p -> p.p2).collect(Collectors.toSet());
        allTemplates.forEach(t -> {
            // The intersection runs on a copy, so sceneNums stays intact for the next template.
            if (currentTmpl.getLong("id") != t.getLong("id")) {
                Set<String> sceneTemp = CheckUtil.analyzingScenariosPair(modelId, t.getDynamicObjectCollection("scenarios"), membRangeItemCache, "").stream()
                        .map(p -> p.p2).collect(Collectors.toSet());
                Set<String> set = new HashSet<>(sceneNums);
                set.retainAll(sceneTemp);
                if (!set.isEmpty()) {
                    result.add(t.getLong("id"));
                }
            }
        });
        return result;
    }

    /**
     * True when either entry is a difference item; such pairs are never treated as clashing.
     */
    private static boolean checkDiffitem(DynamicObject dnDiffitem, DynamicObject dyDiffitem) {
        return (dnDiffitem.getBoolean("diffitem") || dyDiffitem.getBoolean("diffitem"));
    }

    /**
     * Only detail scopes signed accounttree count, and member ids are compared as stored, without
     * range expansion. The entries overlap when any account id appears in both, so an entry
     * without accounts never overlaps.
     */
    private static boolean checkAccount(DynamicObject entry1, DynamicObject entry2) {
        DynamicObjectCollection scope1 = entry1.getDynamicObjectCollection("detailscope");
        DynamicObjectCollection scope2 = entry2.getDynamicObjectCollection("detailscope");
        Set<Long> number1Set = new HashSet<>(16);
        for (DynamicObject account1Tmp : scope1) {
            if (!"accounttree".equals(account1Tmp.getString("sign"))) {
                continue;
            }
            number1Set.add(account1Tmp.getLong("memberid"));
        }
        for (DynamicObject account2Tmp : scope2) {
            if (!"accounttree".equals(account2Tmp.getString("sign"))) {
                continue;
            }
            Long number2 = account2Tmp.getLong("memberid");
            if (number1Set.contains(number2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two entries agree on a dimension when their ids are equal or when either side leaves it
     * unset.
     */
    private static boolean checkDim(DynamicObject entry1, DynamicObject entry2, String dim) {
        DynamicObject changetype1 = entry1.getDynamicObject(dim);
        DynamicObject changetype2 = entry2.getDynamicObject(dim);
        if (changetype1 != null && changetype2 != null) {
            if (changetype1.getLong("id") != changetype2.getLong("id")) {
                return false;
            }
        }
        return true;
    }


    /**
     * Whether the effective periods of the two templates overlap.
     *
     * @param temp1
     * @param temp2
     * @return
     */
    public static Boolean checkPeriod(DynamicObject temp1, DynamicObject temp2, List<Long> allYearIds, Set<Long> allPeriodIds) {
        // Tests overlap of the year&period key sets that each template applies to.
        DynamicObjectCollection oppEffective = temp1.getDynamicObjectCollection("effective");
        DynamicObjectCollection locaEffective = temp2.getDynamicObjectCollection("effective");
        // A template with no effective rows applies everywhere, so it always overlaps.
        if (oppEffective.size() > 0 && locaEffective.size() > 0) {
            Set<String> oppEffectiveKey = analyzingEffective(oppEffective, allYearIds, allPeriodIds);
            Set<String> locaEffectiveKey = analyzingEffective(locaEffective, allYearIds, allPeriodIds);
            Set<String> result = new HashSet<>(16);
            result.addAll(oppEffectiveKey);
            result.retainAll(locaEffectiveKey);
            return !result.isEmpty();

        }
        return Boolean.TRUE;
    }

    /**
     * Builds the year&period keys a template applies to. With no include rule (applytype 1), the
     * start set is every year and period. Include rules add keys and all other rules exclude them.
     * Exclusions accumulate and are removed after each rule, so a key stays out even if a later
     * include adds it. For example, years {Y1, Y2}, periods {P1, P2} and one exclude rule with
     * period P1 and no year give {Y1&P2, Y2&P2}.
     */
    private static Set<String> analyzingEffective(DynamicObjectCollection effectives, List<Long> allYearIds, Set<Long> allPeriodIds) {
        Set<String> keys = new HashSet<>(16);
        Set<String> needRemoveKeys = new HashSet<>(16);

        if (!effectives.stream().anyMatch(e -> "1".equals(e.getString("applytype")))) {
            allYearIds.forEach(y -> allPeriodIds.forEach(p -> keys.add(String.join("&", y.toString(), p.toString()))));
        }
        for (DynamicObject edy : effectives) {
            String applytype = edy.getString("applytype");
            String yearscope = edy.getString("yearscope");
            // A missing year means all years; otherwise the years come from the selected year and
            // its year scope. A missing period means all periods; otherwise only that one.
            Set<Long> years = edy.get("effectiveyear") == null ? new HashSet<>(allYearIds) : ConvertDifferenceHandle.getEffectiveYears(edy.getLong("effectiveyear.id"), yearscope, allYearIds);
            Set<Long> periods = edy.get("effectiveperiod") == null ? allPeriodIds : Sets.newHashSet(edy.getLong("effectiveperiod.id"));
            years.forEach(y -> periods.forEach(p -> {
                if ("1".equals(applytype)) {
                    keys.add(String.join("&", y.toString(), p.toString()));
                } else {
                    needRemoveKeys.add(String.join("&", y.toString(), p.toString()));
                }
            }));
            keys.removeAll(needRemoveKeys);
        }
        return keys;
    }

    /**
     * Entries overlap only when the audit trail scope, the six custom dimension scopes and the
     * company scope all overlap, each checked on its own member tree.
     */
    private static boolean checkDetailscope(DynamicObject entry1, DynamicObject entry2, long modelId) {
        DynamicObjectCollection scope1 = entry1.getDynamicObjectCollection("detailscope");
        DynamicObjectCollection scope2 = entry2.getDynamicObjectCollection("detailscope");

        if (checkDetailscope(scope1, scope2, "audittrail", "bcm_audittrialmembertree", modelId) && checkDetailscope(scope1, scope2, "dim1", "bcm_userdefinedmembertree", modelId)
                && checkDetailscope(scope1, scope2, "dim2", "bcm_userdefinedmembertree", modelId) && checkDetailscope(scope1, scope2, "dim3", "bcm_userdefinedmembertree", modelId)
                && checkDetailscope(scope1, scope2, "dim4", "bcm_userdefinedmembertree", modelId) && checkDetailscope(scope1, scope2, "dim5", "bcm_userdefinedmembertree", modelId)
                && checkDetailscope(scope1, scope2, "dim6", "bcm_userdefinedmembertree", modelId)
                && checkDetailscope(scope1, scope2, "company", "bcm_icmembertree", modelId))
            return true;
        return false;
    }

    /**
     * Picks the last scope row with the sign on each side. If either side lacks one, the dimension
     * is unrestricted and counts as overlapping. Otherwise both members are expanded by their
     * range, and the result is true on any shared id.
     */
    private static boolean checkDetailscope(DynamicObjectCollection detailscope1, DynamicObjectCollection detailscope2, String sign, String entity, long modelId) {
        DynamicObject audittrail1 = null;
        for (DynamicObject scope : detailscope1) {
            if (sign.equals(scope.getString("sign")))
                audittrail1 = scope;
        }
        DynamicObject audittrail2 = null;
        for (DynamicObject scope : detailscope2) {
            if (sign.equals(scope.getString("sign")))
                audittrail2 = scope;
        }
        if (null == audittrail1 || null == audittrail2)
            return true;
        Set<Long> member1 = new HashSet<>(16);
        {
            long mId = audittrail1.getLong("memberid");
            RangeEnum range = RangeEnum.getRangeByVal(audittrail1.getInt("scope"));
            new MembRangeItem(entity, mId, null, range, false, modelId)
                    .matchItems(e -> member1.add(Long.valueOf(e.id.toString())));
        }
        Set<Long> member2 = new HashSet<>(16);
        {
            long mId = audittrail2.getLong("memberid");
            RangeEnum range = RangeEnum.getRangeByVal(audittrail2.getInt("scope"));
            new MembRangeItem(entity, mId, null, range, false, modelId)
                    .matchItems(e -> member2.add(Long.valueOf(e.id.toString())));
        }
        for (Long member : member1) {
            if (member2.contains(member)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Formats the clash message with both template numbers and the organization list; when there
     * are no organizations, it returns the null from getOrgNotice.
     */
    private static String getErrorNotification(Collection<String> orgNumbers, DynamicObject temp1, DynamicObject temp2) {
        String notice = getOrgNotice(orgNumbers);
        if (notice != null && notice.length() > 0) {
            notice = String.format(ResManager.loadKDString("模板%1$s和%2$s有重复维度组合，不能分配给同一组织：%3$s。",
                    "CheckTmplEditPlugin_56", "fi-bcm-formplugin", new Object[0]),
                    temp1.getString("number"), temp2.getString("number"), notice);
        }
        return notice;
    }

    /**
     * Lists up to four organization numbers joined by full-width commas, adding an ellipsis entry
     * when there are more, and returns null for an empty collection.
     */
    private static String getOrgNotice(Collection<String> orgNumbers) {
        if (!CollectionUtils.isEmpty(orgNumbers)) {
            if (orgNumbers.size() > 4) {
                orgNumbers = orgNumbers.stream().limit(4).collect(Collectors.toSet());
                orgNumbers.add("……");
            }
            return kd.bos.dataentity.utils.StringUtils.join(orgNumbers.toArray(), "，");
        }
        return null;
    }

    /**
     * Shows and logs the result of a background check task.
     *
     * @param taskInfo
     */
    public static void handleCheckResult(IFormView parentView, TaskInfo taskInfo) {
        // Blank task data means there is nothing to show or log.
        String data = taskInfo.getData();
        if (org.apache.commons.lang3.StringUtils.isNotBlank(data)) {
            JSONObject dataObj = (JSONObject) JSONObject.parse(data);
            Long modelId = LongUtil.toLong(dataObj.get("modelId"));
            // The task type chooses the operation name used in every message and log entry below.
            OpNameMultiLangEnumBridge jobName = getTaskName(dataObj.getString("taskType"));

            // On failure, the task's message is shown and logged. On success, every reported
            // problem is gathered into one message, with a log entry for each category.
            if (dataObj.getBoolean("success")) {
                StringBuilder sb = new StringBuilder(16);
                List<String> oneSubmittedOrg = new ArrayList<>(16);
                List<String> entryUnOpenOrg = new ArrayList<>(16);
                List<String> noTmpls = new ArrayList<>(16);
                List<String> quoteLocked = new ArrayList<>(16);
                // executeCheckRes is a serialized map: errorInfo aborts with that text,
                // lockAdjustInfo holds locked stage names, and every other key is an organization
                // whose value is a set of control flags.
                if (dataObj.containsKey("executeCheckRes") && org.apache.commons.lang3.StringUtils.isNotEmpty(dataObj.getString("executeCheckRes"))) {
                    Map<String, Object> executeCheckRes = (Map<String, Object>) ObjectSerialUtil.deSerializedBytes(dataObj.getString("executeCheckRes"));
                    if (executeCheckRes.containsKey("errorInfo")) {
                        String errorInfo = (String) executeCheckRes.get("errorInfo");
                        parentView.showMessage(errorInfo);
                        writeMultiLangLog(jobName, OPDescMultiLangEnumBridge.genUnTransBridge(errorInfo), modelId,
                                "bcm_checkmainpage");
                        return;
                    }
                    for (Map.Entry<String, Object> entry : executeCheckRes.entrySet()) {
                        String entity = entry.getKey();
                        if ("lockAdjustInfo".equals(entity)) {
                            Set<String> flag = (Set<String>) entry.getValue();
                            // Up to 10 locked stages are listed; beyond that, the first 10 in the
                            // set's iteration order are listed, followed by an ellipsis.
                            String notification = flag.size() <= 10 ? Joiner.on(",").join(flag) : Joiner.on(",").join(new ArrayList<>(flag).subList(0, 10)) + "......";
                            String msg = String.format(ResManager.loadKDString("如下阶段已锁定，分录数据不允许修改或生成：%s",
                                    "CheckHelper_54", "fi-bcm-formplugin", new Object[0]), notification);
                            sb.append(msg).append("\n");
                            writeMultiLangLog(jobName, new OPDescMultiLangEnumBridge("如下阶段已锁定，分录数据不允许修改或生成：%s",
                                    "CheckHelper_54", "fi-bcm-formplugin",
                                    OPDescMultiLangEnumBridge.genBridgeArgs(notification)), modelId, "bcm_checkmainpage");
                        } else {
                            Set<Long> flag = (Set<Long>) entry.getValue();
                            if (flag.size() > 0) {
                                // Each flag puts the organization into a category, and one
                                // organization can land in several categories.
                                if (flag.stream().anyMatch(e -> e.intValue() == CheckConstant.CHECKCONTEXT_CONTROL_ALLINONESUBMIT.longValue())) {
                                    oneSubmittedOrg.add(entity);
                                }
                                if (flag.stream().anyMatch(e -> e.intValue() == CheckConstant.CHECKCONTEXT_CONTROL_ENTRYSTATUS.longValue())) {
                                    entryUnOpenOrg.add(entity);
                                }
                                if (flag.stream().anyMatch(e -> e.intValue() == CheckConstant.CHECKCONTEXT_CONTROL_NOTEMPLATE.longValue())) {
                                    noTmpls.add(entity);
                                }
                                if (flag.stream().anyMatch(e -> e.intValue() == CheckConstant.CHECKCONTEXT_CONTROL_SCENEVERSION.longValue())) {
                                    quoteLocked.add(entity);
                                }
                            }
                        }
                    }
                }
                if (dataObj.containsKey("permInfo") && org.apache.commons.lang3.StringUtils.isNotEmpty(dataObj.getString("permInfo"))) {
                    sb.append(dataObj.getString("permInfo")).append("\n");
                    writeMultiLangLog(jobName, OPDescMultiLangEnumBridge.genUnTransBridge(dataObj.getString("permInfo")), modelId,
                            "bcm_checkmainpage");
                }
                if (dataObj.containsKey("unOpenPeriodOrg") && org.apache.commons.lang3.StringUtils.isNotEmpty(dataObj.getString("unOpenPeriodOrg"))) {
                    List<String> unOpenPeriodOrg = (List<String>) ObjectSerialUtil.deSerializedBytes(dataObj.getString("unOpenPeriodOrg"));
                    if (unOpenPeriodOrg.size() > 0) {
                        // Organization lists are capped at five names plus an ellipsis, here and
                        // for every category below.
                        String notification = unOpenPeriodOrg.size() <= 5 ? Joiner.on(",").join(unOpenPeriodOrg) : Joiner.on(",").join(unOpenPeriodOrg.subList(0, 5)) + "......";
                        String msg = String.format(ResManager.loadKDString("如下组织没有开启数据期间,已跳过执行对账： %s",
                                "CheckMainPagePlugin_10", "fi-bcm-formplugin", new Object[0]), notification);
                        sb.append(msg).append("\n");
                        writeMultiLangLog(jobName, new OPDescMultiLangEnumBridge("如下组织没有开启数据期间,已跳过执行对账： %s",
                                "CheckMainPagePlugin_10", "fi-bcm-formplugin",
                                OPDescMultiLangEnumBridge.genBridgeArgs(notification)), modelId, "bcm_checkmainpage");
                    }
                }
                if (oneSubmittedOrg.size() > 0) {
                    String notification = oneSubmittedOrg.size() <= 5 ?
                            Joiner.on(",").join(oneSubmittedOrg) : Joiner.on(",").join(oneSubmittedOrg.subList(0, 5)) + "......";
                    String msg = String.format(ResManager.loadKDString("如下合并节点智能合并默认币流程状态已提交，不允许生成对账数据：%s",
                            "CheckMainPagePlugin_47", "fi-bcm-formplugin", new Object[0]), notification);
                    sb.append(msg).append("\n");
                    writeMultiLangLog(jobName, new OPDescMultiLangEnumBridge("如下合并节点智能合并默认币流程状态已提交，不允许生成对账数据：%s",
                            "CheckMainPagePlugin_47", "fi-bcm-formplugin",
                            OPDescMultiLangEnumBridge.genBridgeArgs(notification)), modelId, "bcm_checkmainpage");
                }
                if (entryUnOpenOrg.size() > 0) {
                    String notification = entryUnOpenOrg.size() <= 5 ?
                            Joiner.on(",").join(entryUnOpenOrg) : Joiner.on(",").join(entryUnOpenOrg.subList(0, 5)) + "......";
                    String msg = String.format(ResManager.loadKDString("如下组织分录数据期间未开启,已跳过执行对账：%s",
                            "CheckMainPagePlugin_68", "fi-bcm-formplugin", new Object[0]), notification);
                    sb.append(msg).append("\n");
                    writeMultiLangLog(jobName, new OPDescMultiLangEnumBridge("如下组织分录数据期间未开启,已跳过执行对账：%s",
                            "CheckMainPagePlugin_68", "fi-bcm-formplugin",
                            OPDescMultiLangEnumBridge.genBridgeArgs(notification)), modelId, "bcm_checkmainpage");
                }
                if (noTmpls.size() > 0) {
                    String notification = noTmpls.size() <= 5 ?
                            Joiner.on(",").join(noTmpls) : Joiner.on(",").join(noTmpls.subList(0, 5)) + "......";
                    String msg = String.format(ResManager.loadKDString("如下组织没有分配已启用且适用当前有效期间的对账模板：%s",
                            "CheckMainPagePlugin_83", "fi-bcm-formplugin", new Object[0]), notification);
                    sb.append(msg).append("\n");
                    writeMultiLangLog(jobName, new OPDescMultiLangEnumBridge("如下组织没有分配已启用且适用当前有效期间的对账模板：%s",
                            "CheckMainPagePlugin_83", "fi-bcm-formplugin",
                            OPDescMultiLangEnumBridge.genBridgeArgs(notification)), modelId, "bcm_checkmainpage");
                }
                if (quoteLocked.size() > 0) {
                    String notification = quoteLocked.size() <= 5 ?
                            Joiner.on(",").join(quoteLocked) : Joiner.on(",").join(quoteLocked.subList(0, 5)) + "......";
                    String msg = String.format(ResManager.loadKDString("操作失败，如下记录的合并节点在新情景下未开启组织版本化：%s",
                            "CheckMainPagePlugin_94", "fi-bcm-formplugin", new Object[0]), notification);
                    sb.append(msg).append("\n");
                    writeMultiLangLog(jobName, new OPDescMultiLangEnumBridge("操作失败，如下记录的合并节点在新情景下未开启组织版本化：%s",
                            "CheckMainPagePlugin_94", "fi-bcm-formplugin",
                            OPDescMultiLangEnumBridge.genBridgeArgs(notification)), modelId, "bcm_checkmainpage");
                }
                // Without any problem text, the plain completion message is shown and logged
                // instead.
                if (sb.length() > 0) {
                    parentView.showMessage("", sb.toString(), MessageTypes.Default);
                } else {
                    String msg = String.format(ResManager.loadKDString("%s任务已执行完成。",
                            "CheckMainPagePlugin_12", "fi-bcm-formplugin", new Object[0]), jobName.loadKDString());
                    parentView.showMessage(msg);
                    writeMultiLangLog(jobName, new OPDescMultiLangEnumBridge("%s任务已执行完成。",
                            "CheckMainPagePlugin_12", "fi-bcm-formplugin",
                            OPDescMultiLangEnumBridge.genBridgeArgs(jobName.loadKDString())), modelId, "bcm_checkmainpage");
                }
            } else {
                parentView.showMessage(dataObj.getString("message"));
                writeMultiLangLog(jobName, OPDescMultiLangEnumBridge.genUnTransBridge(dataObj.getString("message")), modelId,
                        "bcm_checkmainpage");
            }

        }
    }

    /**
     * Task type 1 gives the check-and-eliminate operation name and 2 gives difference processing;
     * 0, empty or any other value gives plain check.
     */
    private static OpNameMultiLangEnumBridge getTaskName(String taskType) {
        OpNameMultiLangEnumBridge name = new OpNameMultiLangEnumBridge("对账", "CheckMainPagePlugin_13", "fi-bcm-formplugin", "check");
        if (StringUtils.isEmpty(taskType)) {
            return new OpNameMultiLangEnumBridge("对账", "CheckMainPagePlugin_13", "fi-bcm-formplugin", "check");
        }
        switch (taskType) {
            case "0":
                name = new OpNameMultiLangEnumBridge("对账", "CheckMainPagePlugin_13", "fi-bcm-formplugin", "check");
                break;
            case "1":
                name = new OpNameMultiLangEnumBridge("对账并抵销", "CheckMainPagePlugin_88", "fi-bcm-formplugin", "checkAdjust");
                break;
            case "2":
                name = new OpNameMultiLangEnumBridge("差异处理", "CheckMainPagePlugin_99", "fi-bcm-formplugin", "differenceDisposal");
                break;
        }
        return name;
    }

    /**
     * Groups the records by merge node and un-confirms those allowed; returns the ids that failed.
     *
     * @param plugin
     * @param dos
     * @return
     */
    public static List<String> groupAndUnAuditRecords(AbstractBaseFormPlugin plugin, DynamicObjectCollection dos, CheckParam checkparam) {
        // Records are grouped by merge node (entity id and number), because template availability
        // and quote locking are decided per node.
        Map<Pair<Long, String>, List<DynamicObject>> orgGroupDocs = dos.stream()
                .collect(Collectors.groupingBy(e -> Pair.onePair(e.getLong("entity.id"), e.getString("entity.number"))));
        List<Long> newIds = new ArrayList<>(10);
        List<String> errIds = new ArrayList<>(10);
        List<String> isNotManualList = new ArrayList<>(10);
        List<String> isUnConfirmedList = new ArrayList<>(10);
        List<String> isQuoteLockedList = new ArrayList<>(10);
        HashMultimap<String, String> disableTmpls = HashMultimap.create();
        for (Map.Entry<Pair<Long, String>, List<DynamicObject>> entry : orgGroupDocs.entrySet()) {
            // Takes the templates assigned to this node in the scenario and used by its records,
            // then narrows them to those effective in the year and period.
            Set<Long> orgDispensedTmpls = CheckUtil.queryDispensedTmpls(plugin.getModelId(), checkparam.getScene().p1,
                    entry.getValue().stream().map(e -> e.getLong("checktmpl.id")).collect(Collectors.toSet()), null,
                    Sets.newHashSet(entry.getKey().p2));
            Set<Long> tmplIdSet = CheckUtil.queryEffectiveTmpls(checkparam.getModel().p1,
                    checkparam.getYear().p1, checkparam.getPeriod().p1, orgDispensedTmpls);
            // A quote-locked node is skipped whole: its records are neither un-confirmed nor added
            // to errIds.
            boolean isQuoteLocked = MergeControlHelper.isQuoteLocked(checkparam.getModel().p1, checkparam.getScene().p1,
                    checkparam.getYear().p1, checkparam.getPeriod().p1, entry.getKey().p1);
            if (isQuoteLocked) {
                isQuoteLockedList.add(entry.getKey().p2);
                continue;
            }
            for (DynamicObject d : entry.getValue()) {
                // Records with isautoelim 2 are refused whatever their status.
                if ("2".equals(d.getString("isautoelim"))) {
                    isNotManualList.add(d.getString("number"));
                    errIds.add(d.getString("id"));
                } else {
                    // Confirmed records (status 2) are un-confirmed only when their template is
                    // still available for the node. Status 1 records are refused, and other
                    // statuses are ignored.
                    if (d.getInt("status") == 2) {
                        if (tmplIdSet.contains(d.getLong("checktmpl.id"))) {
                            newIds.add(d.getLong("id"));
                        } else {
                            disableTmpls.put(entry.getKey().p2, d.getString("checktmpl.number"));
                            errIds.add(d.getString("id"));
                        }

                    } else if (d.getInt("status") == 1) {
                        isUnConfirmedList.add(d.getString("number"));
                        errIds.add(d.getString("id"));
                    }
                }
            }
        }

        StringBuilder msg = new StringBuilder();
        OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("反确认", "CheckMainPagePlugin_31", "fi-bcm-formplugin", "unConfirm");
        // Scenario, year and period names prefix the log text of the lock-related failures.
        String logPrefix = String.join(" ", checkparam.getScene().p2, checkparam.getYear().p2, checkparam.getPeriod().p2);
        if (newIds.size() > 0) {
            // Un-confirms in one batch. The result map carries failure categories with their
            // description in p2, which are reported below; these failures are not added to errIds.
            Map<String, Pair<Set<Long>, String>> unAuditBatch = CheckUtil.unAuditBatch(newIds,
                    plugin.getBizEntityNumber(), checkparam);
            if (unAuditBatch.containsKey("adjuststagelock")) {
                String infoStr = String.format(ResManager.loadKDString("如下阶段已锁定，分录数据不允许删除，对应的对账记录反确认失败：%s。",
                        "CheckBalanceProcessPlugin_34", "fi-bcm-formplugin", new Object[0]),
                        unAuditBatch.get("adjuststagelock").p2);
                msg.append(infoStr).append("\n");
                writeMultiLangLog(opName, new OPDescMultiLangEnumBridge("%1$s 如下阶段已锁定，分录数据不允许删除，对应的对账记录反确认失败：%2$s。",
                        "CheckBalanceProcessPlugin_log_34", "fi-bcm-formplugin",
                        OPDescMultiLangEnumBridge.genBridgeArgs(logPrefix, unAuditBatch.get("adjuststagelock").p2)),
                        checkparam.getModel().p1, plugin.getBizEntityNumber());
            }
            if (unAuditBatch.containsKey("adjustsharelock")) {
                String infoStr = String.format(ResManager.loadKDString("如下分录数据存在共享分录，对应的对账记录反确认失败：%s。",
                        "CheckBalanceProcessPlugin_35", "fi-bcm-formplugin", new Object[0]),
                        unAuditBatch.get("adjustsharelock").p2);
                msg.append(infoStr).append("\n");
                writeMultiLangLog(opName, new OPDescMultiLangEnumBridge("%1$s 如下分录数据存在共享分录，对应的对账记录反确认失败：%2$s。",
                        "CheckBalanceProcessPlugin_log_35", "fi-bcm-formplugin",
                        OPDescMultiLangEnumBridge.genBridgeArgs(logPrefix, unAuditBatch.get("adjustsharelock").p2)),
                        checkparam.getModel().p1, plugin.getBizEntityNumber());
            }
            if (unAuditBatch.containsKey("adjustunautolock")) {
                String infoStr = String.format(ResManager.loadKDString("如下分录数据已被手工修改，对应的对账记录反确认失败：%s。",
                        "CheckBalanceProcessPlugin_36", "fi-bcm-formplugin", new Object[0]),
                        unAuditBatch.get("adjustunautolock").p2);
                msg.append(infoStr).append("\n");
                writeMultiLangLog(opName, new OPDescMultiLangEnumBridge("%1$s 如下分录数据已被手工修改，对应的对账记录反确认失败：%2$s。",
                        "CheckBalanceProcessPlugin_log_36", "fi-bcm-formplugin",
                        OPDescMultiLangEnumBridge.genBridgeArgs(logPrefix, unAuditBatch.get("adjustunautolock").p2)),
                        checkparam.getModel().p1, plugin.getBizEntityNumber());
            }
        }

        // Each refusal category adds one line to a single message and writes one log entry.
        if (isNotManualList.size() > 0) {
            String infoStr = String.format(ResManager.loadKDString("编号为%s的对账记录为汇总报告确认，不允许反确认。",
                    "CheckMainPagePlugin_29", "fi-bcm-formplugin", new Object[0]), String.join(", ", isNotManualList));
            msg.append(infoStr).append("\n");
            writeMultiLangLog(opName, new OPDescMultiLangEnumBridge("编号为%s的对账记录为汇总报告确认，不允许反确认。",
                    "CheckBalanceProcessPlugin_20", "fi-bcm-formplugin",
                    OPDescMultiLangEnumBridge.genBridgeArgs(String.join(", ", isNotManualList))), checkparam.getModel().p1, plugin.getBizEntityNumber());
        }
        if (isUnConfirmedList.size() > 0) {
            String infoStr = String.format(ResManager.loadKDString("编号为%s的对账记录状态为未确认，不允许反确认。",
                    "CheckMainPagePlugin_30", "fi-bcm-formplugin", new Object[0]), String.join(", ", isUnConfirmedList));
            msg.append(infoStr).append("\n");
            writeMultiLangLog(opName, new OPDescMultiLangEnumBridge("编号为%s的对账记录状态为未确认，不允许反确认。",
                            "CheckBalanceProcessPlugin_21", "fi-bcm-formplugin",
                            OPDescMultiLangEnumBridge.genBridgeArgs(String.join(", ", isUnConfirmedList))),
                    checkparam.getModel().p1, plugin.getBizEntityNumber());
        }
        // Unavailable templates are reported per merge node, with their template numbers joined by
        // commas.
        if (disableTmpls.size() > 0) {
            disableTmpls.keySet().forEach(entityNum -> {
                String infoStr = String.format(ResManager.loadKDString("合并节点 %1$s 对账模板 %2$s 不可用，对应的对账记录不允许反确认。",
                        "CheckMainPagePlugin_82", "fi-bcm-formplugin", new Object[0]), entityNum, String.join(",", disableTmpls.get(entityNum)));
                msg.append(infoStr).append("\n");
                writeMultiLangLog(opName, new OPDescMultiLangEnumBridge("合并节点 %1$s 对账模板 %2$s 不可用，对应的对账记录不允许反确认。",
                        "CheckMainPagePlugin_82", "fi-bcm-formplugin",
                        OPDescMultiLangEnumBridge.genBridgeArgs(entityNum, String.join(",", disableTmpls.get(entityNum)))), checkparam.getModel().p1, plugin.getBizEntityNumber());
            });
        }
        if (isQuoteLockedList.size() > 0) {
            String notification = isQuoteLockedList.size() <= 5 ? Joiner.on(",").join(isQuoteLockedList) : Joiner.on(",").join(isQuoteLockedList.subList(0, 5)) + "......";
            String infoStr = String.format(ResManager.loadKDString("如下合并组织在新情景下未开启组织版本化，对应的对账记录不能反确认：%s",
                    "CheckMainPagePlugin_95", "fi-bcm-formplugin", new Object[0]), notification);
            msg.append(infoStr).append("\n");
            writeMultiLangLog(opName,
                    new OPDescMultiLangEnumBridge("如下合并组织在新情景下未开启组织版本化，对应的对账记录不能反确认：%s",
                            "CheckMainPagePlugin_95", "fi-bcm-formplugin",
                            OPDescMultiLangEnumBridge.genBridgeArgs(notification)), checkparam.getModel().p1, plugin.getBizEntityNumber());
        }
        // The success notice appears only when no category produced any text.
        if (msg.length() > 0) {
            plugin.getView().showMessage("", msg.toString(), MessageTypes.Default);
        } else {
            String infoStr = ResManager.loadKDString("反确认成功。", "CheckMainPagePlugin_33", "fi-bcm-formplugin", new Object[0]);
            plugin.getView().showSuccessNotification(infoStr);
            writeMultiLangLog(opName, new OPDescMultiLangEnumBridge("反确认成功。",
                    "CheckBalanceProcessPlugin_22", "fi-bcm-formplugin", null),
                    checkparam.getModel().p1, plugin.getBizEntityNumber());
        }
        // Returns only the ids refused before the batch call.
        return errIds;
    }

    /**
     * Opens the notice settings page for the selected check records.
     *
     * @param modelId
     * @param checkId
     * @param view
     * @param plugin
     */
    public static void openCheckSmartNoticePage(Long modelId, List<Long> checkId, IFormView view, IFormPlugin plugin) {
        // A null or empty selection opens nothing.
        if (!CollectionUtils.isEmpty(checkId)) {
            // At most 10 records can be sent to the notice page; more only show a tip.
            if (checkId.size() > 10) {
                view.showTipNotification(ResManager.loadKDString("请选择不超过10条对账记录进行通知操作。",
                        "CheckHelper_48", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            FormShowParameter param = new FormShowParameter();
            param.setFormId("bcm_checksmartnotice");
            param.getOpenStyle().setShowType(ShowType.Modal);
            // The page is rooted at the parent view's page when there is a parent view.
            if (view.getParentView() != null) {
                param.setRootPageId(view.getParentView().getPageId());
            }
            param.setCaption(ResManager.loadKDString("通知设置",
                    "CheckHelper_49", "fi-bcm-formplugin", new Object[0]));
            param.setCustomParam("KEY_MODEL_ID", modelId);
            param.setCustomParam("ids", checkId);
            // Closing the page calls back the given plugin with action key smart_notice.
            CloseCallBack closeCallBack = new CloseCallBack(plugin, "smart_notice");
            param.setCloseCallBack(closeCallBack);
            view.showForm(param);
        }
    }

    /**
     * Whether the string consists only of letters, digits and underscores.
     *
     * @param str
     * @return
     */
    public static boolean isLetterDigit(String str) {
        // Accepts one or more ASCII letters, digits or underscores, so an empty string returns
        // false.
        String regex = "^[a-z0-9A-Z_]+$";
        return str.matches(regex);
    }


    private static void writeMultiLangLog(OpNameMultiLangEnumBridge opNameBridge, OPDescMultiLangEnumBridge opDescBridge,
                                          Long modelId, String bizEntityNumber) {
        // Resolves the log service, builds the entry from the operation and description bridges,
        // the model and the entity number, then adds it.
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opNameBridge, opDescBridge, modelId, bizEntityNumber);
        logService.addLog(logInfo);
    }

    /**
     * Rebuilds the difference button with the configured drop-down items.
     *
     * @param modelId
     * @param view
     * @param barItemAp
     * @param isDirect  whether item 8 is offered
     */
    public static void initDiffButton(Long modelId, IFormView view, BarItemAp barItemAp, boolean isDirect, int pos) {
        // Rebuilds the difference drop-down from the model default's diffsetting, a list of item
        // keys separated by "#". It falls back to CheckUtil.DEFEULTDIFFSETTING when there is no
        // default layout or no value.
        Toolbar toolbarap = view.getControl("toolbarap");
        List<Map<String, Object>> items = new ArrayList<>();
        List<DropdownItem> dropdownItems = barItemAp.getDropdownItems();
        String oldValue = CheckUtil.DEFEULTDIFFSETTING;
        Map<String, String> diffItems = CheckUtil.getDiffItems(modelId);
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and(new QFilter("user", "=", 0L));
        DynamicObject diffSettingDyn = QueryServiceHelper.queryOne("bcm_checktmpllayout",
                "id,model,user,diffsetting", qf.toArray());
        if (diffSettingDyn != null && org.apache.commons.lang3.StringUtils.isNotEmpty(diffSettingDyn.getString("diffsetting"))) {
            oldValue = diffSettingDyn.getString("diffsetting");
        }
        // Item 8 is kept only when isDirect is true.
        Set<String> dbValues = Arrays.stream(oldValue.split("#"))
                .filter(e -> isDirect || !e.equals("8")).collect(Collectors.toSet());
        // Items follow the iteration order of getDiffItems. Each gets key and id btn_aobo plus its
        // item key, the form that getDiffPairByBinSign parses.
        diffItems.forEach((key, name) -> {
            if (dbValues.contains(key)) {
                DropdownItem dropdownItem = new DropdownItem();
                dropdownItem.setKey("btn_aobo" + key);
                dropdownItem.setId("btn_aobo" + key);
                dropdownItem.setTitle(new LocaleString(name));
                dropdownItems.add(dropdownItem);
            }
        });
        // replace the old button with the rebuilt one
        items.add(barItemAp.createControl());
        // The control is recreated from barItemAp, the old control is removed by key, and the new
        // one is inserted at pos.
        toolbarap.deleteControls(new String[]{barItemAp.getKey()});
        toolbarap.insertControls(pos, items);
    }

    /**
     * Difference mode and method from a difference button key.
     *
     * @param key
     * @return
     */
    public static Pair<DiffModeEnum, DiffMethodEnum> getDiffPairByBinSign(String key) {
        // Strips btn_aobo and splits on dots: "3" gives mode 3 with an empty method, and "3.2"
        // gives mode 3 with method 2. Non-numeric parts make parseInt throw NumberFormatException.
        if (!StringUtils.isEmpty(key)) {
            String[] split = key.replace("btn_aobo", "").split("\\.");
            if (split.length == 1) {
                return Pair.onePair(DiffModeEnum.getEnum(Integer.parseInt(split[0])), DiffMethodEnum.EMPTY);
            } else if (split.length == 2) {
                return Pair.onePair(DiffModeEnum.getEnum(Integer.parseInt(split[0])), DiffMethodEnum.getEnum(Integer.parseInt(split[1])));
            }
        }
        // An empty key, or one with more than two parts, falls back to BIG with DIFFITEM.
        return Pair.onePair(DiffModeEnum.BIG, DiffMethodEnum.DIFFITEM);
    }

    /**
     * Throws when the stage lock of the scenario, year and period is archived.
     *
     * @param modelId
     * @param sceneNum
     * @param fyNum
     * @param periodNum
     */
    public static void isExistArchiving(Long modelId, String sceneNum, String fyNum, String periodNum) {
        // Throws with the scenario, year and period numbers when LockScopeServiceHelper reports
        // archiving for them; otherwise it returns normally.
        if (LockScopeServiceHelper.isExistArchiving(modelId, sceneNum, fyNum, periodNum)) {
            throw new KDBizException(String.format(ResManager.loadKDString("当前情景财年期间%1$s_%2$s_%3$s的分阶段锁定已在智能合并归档，请反归档后再操作。"
                            , "CheckHelper_55", "fi-bcm-formplugin", new Object[0])
                    , sceneNum, fyNum, periodNum));
        }
    }
}
