/*
 * Converts spreadsheet content between Apache POI workbooks, copying cells, rows and whole sheets
 * either into another XLSX (XSSF) workbook or into a legacy XLS (HSSF) workbook. copySheet is the
 * entry point: it copies merged regions, column widths and the freeze pane, then walks the rows
 * through copyRow or copyRowByIndex, which hand each cell to copyCell or copyCellByIndex. Those
 * methods reuse target styles through a caller-supplied map from a style key to a target style
 * index, so equal source styles share one target style. For HSSF targets, styles are rebuilt field
 * by field and colors are mapped into the workbook's custom palette, whose per-thread state lives
 * in ThreadCache. A thread-cached "issmall" configuration value selects which style key is used.
 */
package kd.fi.bcm.formplugin.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.report.ReportMultiExportTask;
import kd.fi.bcm.formplugin.report.export.SheetInfo;

import org.apache.poi.hssf.record.PaletteRecord;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.helpers.RowShifter;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Static helpers only; apart from the arguments, the state they use is the ThreadCache entries
 * read by getColorIndex and the cached "issmall" parameter.
 */
public class POIUtil {
    /**
     * Shared logger, registered under the ReportMultiExportTask class, used for copy warnings and
     * for errors that are caught and swallowed while copying cells and sheets.
     */
    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true,ReportMultiExportTask.class);

    /**
     * Percent suffix: getCellDataFontAddr returns it for formats that start with "0" and end with
     * it.
     */
    public static final String PROPROTION = "%";

    /**
     * 拷贝工作簿中的样式 由xlsx中样式到 xssf的样式
     */
    public static void copyCellStyle(XSSFCellStyle fromStyle, XSSFCellStyle toStyle) {
        // For a same-format copy, cloneStyleFrom takes every attribute of the source style in one
        // call, unlike the field-by-field HSSF path in transform.
        toStyle.cloneStyleFrom(fromStyle);
    }
    
    /**
     * Alias of transform for the XSSF-to-HSSF case, so the HSSF copy methods can keep the
     * copyCellStyle name.
     */
    public static void copyCellStyle(XSSFWorkbook xwb,HSSFWorkbook hwb,XSSFCellStyle fromStyle, HSSFCellStyle toStyle) {
        transform(xwb,hwb,fromStyle, toStyle);
    }

    /**
     * 拷贝工作簿中的样式 由xlsx中样式到 hssf的样式
     */
    public static void transform(XSSFWorkbook workbookOld, HSSFWorkbook workbookNew, XSSFCellStyle styleOld,
                                 HSSFCellStyle styleNew) {
        // Each attribute is copied separately because an XSSF style cannot be cloned into an HSSF
        // workbook; the data format and font are recreated inside workbookNew, and colors are
        // mapped into its palette last.
        styleNew.setAlignment(styleOld.getAlignment());
        // 边框
        styleNew.setBorderBottom(styleOld.getBorderBottom());
        styleNew.setBorderLeft(styleOld.getBorderLeft());
        styleNew.setBorderRight(styleOld.getBorderRight());
        styleNew.setBorderTop(styleOld.getBorderTop());
        // Numeric format indexes differ between workbooks, so the format string is looked up in
        // the source and registered again in the target.
        styleNew.setDataFormat(transform(workbookOld, workbookNew, styleOld.getDataFormat()));
        // 填充
        styleNew.setFillPattern(styleOld.getFillPattern());
        // A fresh HSSF font is created on every call, so each converted style owns its own font;
        // this must run before dealCellColor, which sets the color on this font.
        styleNew.setFont(transform(workbookNew, styleOld.getFont()));
        styleNew.setHidden(styleOld.getHidden());
        styleNew.setIndention(styleOld.getIndention());// 首行缩进
        styleNew.setLocked(styleOld.getLocked());
        styleNew.setVerticalAlignment(styleOld.getVerticalAlignment());
        styleNew.setWrapText(styleOld.getWrapText());
        // Colors go last because dealCellFontColor reads the font assigned just above.
        dealCellColor(workbookNew, styleOld, styleNew);
    }


    /**
     * Each of the four steps maps an XSSF RGB color to an HSSF palette index via getColorIndex, so
     * all colors of one target workbook share one palette allocation.
     */
    public static void dealCellColor(HSSFWorkbook workbookNew, XSSFCellStyle styleOld, HSSFCellStyle styleNew) {
        dealBorderColor(workbookNew, styleOld, styleNew);
        dealFillBgdColor(workbookNew, styleOld, styleNew);
        dealFillFgdColor(workbookNew, styleOld, styleNew);
        dealCellFontColor(workbookNew, styleOld, styleNew);
    }

    public static void dealBorderColor(HSSFWorkbook workbookNew, XSSFCellStyle styleOld, HSSFCellStyle styleNew) {
        // Opaque black (ARGB FF000000) is not mapped, which leaves the border color the new style
        // already has and saves a palette slot; any other non-null border color, such as FFFF0000,
        // takes an index the first time it is seen.
        String black = "FF000000";
        if (styleOld.getBottomBorderXSSFColor() != null 
                && !black.equalsIgnoreCase(styleOld.getBottomBorderXSSFColor().getARGBHex())) {
                byte[] rgb = styleOld.getBottomBorderXSSFColor().getRGB();
            short colorIndex = getColorIndex(workbookNew, rgb);
            styleNew.setBottomBorderColor(colorIndex);
        }

        if (styleOld.getTopBorderXSSFColor() != null 
                && !black.equalsIgnoreCase(styleOld.getTopBorderXSSFColor().getARGBHex())) {
            byte[] rgb = styleOld.getTopBorderXSSFColor().getRGB();
            short colorIndex = getColorIndex(workbookNew, rgb);
            styleNew.setTopBorderColor(colorIndex);
        }


        if (styleOld.getLeftBorderXSSFColor() != null 
                && !black.equalsIgnoreCase(styleOld.getLeftBorderXSSFColor().getARGBHex())) {
            byte[] rgb = styleOld.getLeftBorderXSSFColor().getRGB();
            short colorIndex = getColorIndex(workbookNew, rgb);
            styleNew.setLeftBorderColor(colorIndex);
        }


        if (styleOld.getRightBorderXSSFColor() != null 
                && !black.equalsIgnoreCase(styleOld.getRightBorderXSSFColor().getARGBHex())) {
            byte[] rgb = styleOld.getRightBorderXSSFColor().getRGB();
            short colorIndex = getColorIndex(workbookNew, rgb);
            styleNew.setRightBorderColor(colorIndex);
        }
    }


    /**
     * Only a non-null background color is mapped; with no color the new style keeps its current
     * background index.
     */
    public static void dealFillBgdColor(HSSFWorkbook workbookNew, XSSFCellStyle styleOld, HSSFCellStyle styleNew) {
        if (styleOld.getFillBackgroundColorColor() != null) {
            byte[] rgb = styleOld.getFillBackgroundColorColor().getRGB();
            short colorIndex = getColorIndex(workbookNew, rgb);
            styleNew.setFillBackgroundColor(colorIndex);
        }


    }

    /**
     * Same rule as for the background: with no foreground color the new style's foreground index
     * is left as it is.
     */
    public static void dealFillFgdColor(HSSFWorkbook workbookNew, XSSFCellStyle styleOld, HSSFCellStyle styleNew) {
        if (styleOld.getFillForegroundXSSFColor() != null) {
            byte[] rgb = styleOld.getFillForegroundColorColor().getRGB();
            short colorIndex = getColorIndex(workbookNew, rgb);
            styleNew.setFillForegroundColor(colorIndex);
        }

    }


    /**
     * Works on the font returned for the new style, which is the one transform just created for
     * it, so the color lands on a font owned by this style alone.
     */
    public static void dealCellFontColor(HSSFWorkbook workbookNew, XSSFCellStyle styleOld, HSSFCellStyle styleNew) {
        // Both fonts must exist; a source font without an XSSF color leaves the new font's color
        // unchanged.
        if (styleOld.getFont() != null && styleNew.getFont(workbookNew) != null) {
            XSSFFont fontOld = styleOld.getFont();
            HSSFFont fontNew = styleNew.getFont(workbookNew);
            if (fontOld.getXSSFColor() != null) {
                byte[] rgb = fontOld.getXSSFColor().getRGB();
                short colorIndex = getColorIndex(workbookNew, rgb);
                fontNew.setColor(colorIndex);
            }
        }
    }


    /**
     * 获取对应颜色在workbookNew的颜色索引，如果没有，生成索引
     */
    private static short getColorIndex(HSSFWorkbook workbookNew, byte[] rgb) {
        // The text form of the byte array, for example "[-1, 0, 0]" for pure red, is the key that
        // lets the same RGB reuse one palette index.
        String rgbKey = Arrays.toString(rgb);
        // The map and the slot counter live in the thread cache and start again whenever another
        // target workbook is converted on the thread. The counter is set to 9 so the first slot is 10.
        if (ThreadCache.get("colorIndexWorkbook") != workbookNew) {
            // The comparison is by reference, so each new target workbook object gets a fresh map
            // and counter.
            ThreadCache.put("colorIndexWorkbook", workbookNew);
            ThreadCache.put("colorIndexMap", new HashMap<String, Short>());
            ThreadCache.put("colorIndex", (short) 9);
        }
        // This empty map is used only when the cache entry is absent; normally the map stored by
        // the reset above is taken.
        Map<String, Short> colorIndexMap = new HashMap<String, Short>();
        // The map persists across calls for the same target workbook.
        if (ThreadCache.exists("colorIndexMap")) {
            colorIndexMap = (Map<String, Short>) ThreadCache.get("colorIndexMap");
        } else {
            ThreadCache.put("colorIndexMap", colorIndexMap);
        }

        // On a cache hit, an RGB already placed in this workbook's palette returns its earlier
        // index without touching the palette.
        if (colorIndexMap.get(rgbKey) != null) {
            return colorIndexMap.get(rgbKey);
        }

        // The custom palette of the target HSSF workbook; its standard slots start at
        // PaletteRecord.FIRST_COLOR_INDEX (8) and there are STANDARD_PALETTE_SIZE (56) of them.
        HSSFPalette customPalette = workbookNew.getCustomPalette();
        // The first palette slot handed out for a workbook is 10. Each later new color takes the
        // previous cached index plus one, so slots never repeat within a workbook.
        short colorIndex = 10;
        if (ThreadCache.exists("colorIndex")) {
            // The counter advances only for colors not seen before; after the reset to 9 the first
            // new color gets 10, the next 11, and so on.
            colorIndex = (short) ((short) ThreadCache.get("colorIndex") + 1);
            ThreadCache.put("colorIndex", colorIndex);
        } else {
            ThreadCache.put("colorIndex", colorIndex);
        }
        // The bound is 8 + 56 = 64, so slots 10 through 63 can be assigned, which gives 54
        // distinct colors per workbook; from the 55th new color on, the counter keeps growing but
        // only the similar-color lookup is used.
        if (colorIndex >= PaletteRecord.FIRST_COLOR_INDEX + PaletteRecord.STANDARD_PALETTE_SIZE) {
            // The custom palette is full, so the closest color already in it is used.
            short similarIndex = customPalette.findSimilarColor(rgb[0], rgb[1], rgb[2]).getIndex();
            // The similar index is cached, so later requests for the same RGB skip the search.
            colorIndexMap.put(rgbKey, similarIndex);
            return similarIndex;
        }
        // Writes the exact RGB into the slot, replacing the standard color that index held in this
        // workbook.
        customPalette.setColorAtIndex(colorIndex, rgb[0], rgb[1], rgb[2]);
        colorIndexMap.put(rgbKey, colorIndex);
        return colorIndex;
    }

    /**
     * 拷贝DataFormat
     */
    public static short transform(XSSFWorkbook workbookOld, HSSFWorkbook workbookNew, short index) {
        // createDataFormat gives each workbook's format table; getFormat(short) reads the source
        // string and getFormat(String) returns the target index, adding the string when it is
        // absent, so "0.00%" maps to whatever index the target holds for it.
        DataFormat formatOld = workbookOld.createDataFormat();
        DataFormat formatNew = workbookNew.createDataFormat();
        return formatNew.getFormat(formatOld.getFormat(index));
    }

    /**
     * 拷贝字体
     */
    public static HSSFFont transform(HSSFWorkbook workbookNew, XSSFFont fontOld) {
        // Copies only the listed attributes; color is applied later by dealCellFontColor. Every
        // call adds a new font to workbookNew.
        HSSFFont fontNew = workbookNew.createFont();
        fontNew.setBold(fontOld.getBold());
        fontNew.setCharSet(fontOld.getCharSet());
        fontNew.setFontName(fontOld.getFontName());
        fontNew.setFontHeight(fontOld.getFontHeight());
        fontNew.setItalic(fontOld.getItalic());
        fontNew.setStrikeout(fontOld.getStrikeout());
        fontNew.setTypeOffset(fontOld.getTypeOffset());
        fontNew.setUnderline(fontOld.getUnderline());
        return fontNew;
    }


    /**
     * 复制合并区域，跳过单个单元格的区域
     */
    public static void mergeSheetAllRegion(XSSFSheet fromSheet, XSSFSheet toSheet) {
        // Regions are read by position from 0 to num-1 and added to the target with the same
        // coordinates.
        int num = fromSheet.getNumMergedRegions();
        CellRangeAddress cellR = null;
        for (int i = 0; i < num; i++) {
            cellR = fromSheet.getMergedRegion(i);
            // A region that covers one cell is not a real merge, so it is skipped;
            // addMergedRegionUnsafe adds the others without the overlap checks that
            // addMergedRegion performs.
            if(cellR.getNumberOfCells()>=2) {
                toSheet.addMergedRegionUnsafe(cellR);
            }
        }
    }

    /**
     * 复制合并区域，跳过单个单元格的区域
     */
    public static void mergeSheetAllRegion(XSSFSheet fromSheet, HSSFSheet toSheet) {
        int num = fromSheet.getNumMergedRegions();
        CellRangeAddress cellR = null;
        for (int i = 0; i < num; i++) {
            cellR = fromSheet.getMergedRegion(i);
            if(cellR.getNumberOfCells() >= 2){
                // The HSSF target follows the same rule: single-cell regions are dropped and the
                // rest are added without overlap validation.
                toSheet.addMergedRegionUnsafe(cellR);
            }
        }
    }

    /**
     * 校验行移动参数是否合法
     */
    public static boolean validateRowShiftParameters(int firstShiftColumnIndex, int lastShiftColumnIndex, int step) {
        // Delegates to POI's RowShifter check, which throws IllegalArgumentException for invalid
        // bounds or step; the exception is logged and becomes false instead of propagating.
        try {
            RowShifter.validateShiftParameters(firstShiftColumnIndex, lastShiftColumnIndex, step);
        } catch (IllegalArgumentException e) {
            log.error(e);
            return false;
        }
        return true;
    }

    /**
     * Builds a string fingerprint of a cell style so the copy methods can reuse one target style
     * for sources that look the same. Font name, sizes, bold and color, fill colors and pattern,
     * alignment, border kinds and colors, data format and indent are joined in a fixed order.
     * Missing colors and patterns contribute an empty string.
     */
    public static String getCellStyleKey(XSSFCell cell) {
        XSSFCellStyle cellStyle = cell.getCellStyle();

        // This is the format text, such as "#,##0.00", so styles whose format text is equal match
        // even when their format indexes differ.
        String dataFormatStr = cellStyle.getDataFormatString();
        // 获取颜色
        XSSFColor backgroundColorColor = cellStyle.getFillBackgroundColorColor();
        String backgroundColorColorKey = backgroundColorColor != null ? backgroundColorColor.getARGBHex() : "";
        XSSFColor fillForegroundColor = cellStyle.getFillForegroundColorColor();
        String fillForegroundColorKey = fillForegroundColor != null ? fillForegroundColor.getARGBHex() : "";

        // 获取填充
        FillPatternType fillPattern = cellStyle.getFillPattern();
        String fillcode = fillPattern == null ? "" : "" + fillPattern.getCode();

        // 获取对齐和边框
        short alignment = cellStyle.getAlignment().getCode();
        short topcode = cellStyle.getBorderTop().getCode();
        short bottomcode = cellStyle.getBorderBottom().getCode();
        short leftcode = cellStyle.getBorderLeft().getCode();
        short rightcode = cellStyle.getBorderRight().getCode();

        short indention = cellStyle.getIndention();

        // 边框颜色
        String topBorderColor = cellStyle.getTopBorderXSSFColor() == null ? ""
                : cellStyle.getTopBorderXSSFColor().getARGBHex();

        String bottomBorderColor = cellStyle.getBottomBorderXSSFColor() == null ? ""
                : cellStyle.getBottomBorderXSSFColor().getARGBHex();

        String leftBorderColor = cellStyle.getLeftBorderXSSFColor() == null ? ""
                : cellStyle.getLeftBorderXSSFColor().getARGBHex();

        String rightBorderColor = cellStyle.getRightBorderXSSFColor() == null ? ""
                : cellStyle.getRightBorderXSSFColor().getARGBHex();

        // Each side is tagged by a letter; a thin black top border, for example, gives
        // "t1FF000000", followed by the bottom, left and right parts.
        String borderKey = "t" + topcode + topBorderColor + "b" + bottomcode + bottomBorderColor + "l" + leftcode
                + leftBorderColor + "r" + rightcode + rightBorderColor;

        // 获取字体
        XSSFFont font = cellStyle.getFont();
        if (font != null) {
            String fontName = font.getFontName();
            short fontHeightInPoints = font.getFontHeightInPoints();
            short fontHeight = font.getFontHeight();
            boolean bold = font.getBold();
            // The font's color is converted to hex; a font without a color gives an empty part.
            String color = font.getXSSFColor() == null ? "" : font.getXSSFColor().getARGBHex();
            // The font fields come first; both branches end with the same fill, alignment, border,
            // format and indent parts, so a style without a font differs only by lacking the
            // leading font fields.
            return fontName + fontHeightInPoints + bold + fontHeight + color + fillForegroundColorKey
                    + backgroundColorColorKey + fillcode + alignment + borderKey + dataFormatStr + indention;
        } else {
            return fillForegroundColorKey + backgroundColorColorKey + fillcode + alignment + borderKey + dataFormatStr
                    + indention;
        }
    }


    /**
     * 使用index方式拷贝
     */
    public static void copyCellByIndex(XSSFWorkbook wb, XSSFCell fromCell, XSSFCell toCell,
                                       Map<Object, Short> styles) {
        //采用线程中缓存
        String issmall = (String)ThreadCache.get("issmall", () -> {
            // The lookup is wrapped in ThreadCache.get under the key "issmall", so copies on one
            // thread share the cached value instead of asking the configuration service for each
            // cell.
            return ConfigServiceHelper.getStringParamNoModel("issmall");
        });
        XSSFCellStyle newstyle;
        // Any value other than "1", including null, keys the map by the content key from
        // getCellStyleKey; "1" keys it by the source style's index, which only merges cells that
        // already share a source style.
        if (!"1".equals(issmall)) {
            String key = getCellStyleKey(fromCell);
            // When no index is cached, -32768 is passed; a null style from the lookup is what
            // triggers creating and caching a new one below.
            newstyle = wb.getCellStyleAt(styles.getOrDefault(key, (short)-32768).shortValue());
            // 第一次创建新cellstyle
            if (newstyle == null) {
                newstyle = wb.createCellStyle();
                copyCellStyle(fromCell.getCellStyle(), newstyle);
                // Records the new target index so the next cell with the same key reuses this
                // style.
                styles.put(key, newstyle.getIndex());
            }
        } else {
            // 使用index同步方式
            newstyle = wb.getCellStyleAt(styles.getOrDefault(fromCell.getCellStyle().getIndex(), (short)-32768).shortValue());
            // 第一次创建新cellstyle
            if (newstyle == null) {
                newstyle = wb.createCellStyle();
                copyCellStyle(fromCell.getCellStyle(), newstyle);
                styles.put(fromCell.getCellStyle().getIndex(), newstyle.getIndex());
            }
        }
        toCell.setCellStyle(newstyle);

        if (fromCell.getCellComment() != null) {
            toCell.setCellComment(fromCell.getCellComment());
        }
        CellType cType = fromCell.getCellType();
        // A formula source is written as a formula when the target is not one already; if that
        // throws, the text is stored as a plain value, and a second failure is only logged so one
        // bad cell does not stop the copy.
        if (cType == CellType.FORMULA && toCell.getCellType() != CellType.FORMULA) {
            try {
                // Here the formula text comes from the source cell's toString.
                toCell.setCellFormula(fromCell.toString());
            } catch (Exception e) {
                try {
                    toCell.setCellValue(fromCell.toString());
                } catch (Exception e1) {
                    log.error(fromCell.getRowIndex()+"@"+fromCell.getColumnIndex()+":dealWorkBook:"+e1);
                }
            }
        } else {
            // The other cases first get the source cell type, so the value written by the switch
            // below matches it.
            toCell.setCellType(cType);
        }
        switch (cType) {
            case STRING:
                toCell.setCellValue(fromCell.getRichStringCellValue());
                break;
            case NUMERIC:
                toCell.setCellValue(fromCell.getNumericCellValue());
                break;
            case FORMULA:
                try {
                    // For formula sources the formula text is also written as a cell value; an
                    // exception here is logged and the cell keeps what the block above set.
                    toCell.setCellValue(fromCell.getCellFormula());
                } catch (Exception e) {
                    log.error(fromCell.getRowIndex()+"@"+fromCell.getColumnIndex()+":dealWorkBook:"+e);
                }
                break;
            case BOOLEAN:
                toCell.setCellValue(fromCell.getBooleanCellValue());
                break;
            case ERROR:
                toCell.setCellValue(fromCell.getErrorCellValue());
                break;
            case BLANK:
                // setBlank clears the value but keeps the style assigned above.
                toCell.setBlank();
                break;
            default:
                toCell.setCellValue(fromCell.getRichStringCellValue());
                break;
        }
    }

    /**
     * 使用index方式拷贝
     */
    public static void copyCellByIndex(XSSFWorkbook xwb, HSSFWorkbook hwb, XSSFCell fromCell, HSSFCell toCell,
                                       Map<Object, Short> styles) {
        //采用线程中缓存
        String issmall = (String) ThreadCache.get("issmall", () -> {
            return ConfigServiceHelper.getStringParamNoModel("issmall");
        });
        // Starts as null so a missing map entry leads straight to style creation; this overload
        // checks the map with get before calling getCellStyleAt.
        HSSFCellStyle newstyle = null;
        if (!"1".equals(issmall)) {
            String key = getCellStyleKey(fromCell);
            if (styles.get(key) != null) {
                newstyle = hwb.getCellStyleAt(styles.get(key));
            }
            // 第一次创建新cellstyle
            if (newstyle == null) {
                newstyle = hwb.createCellStyle();
                // Builds the HSSF style field by field through transform, including palette color
                // mapping.
                copyCellStyle(xwb,hwb,fromCell.getCellStyle(), newstyle);
                styles.put(key, newstyle.getIndex());
            }
        } else {
            // 使用index同步方式
            if (styles.get(fromCell.getCellStyle().getIndex()) != null) {
                newstyle = hwb.getCellStyleAt(styles.get(fromCell.getCellStyle().getIndex()));
            }
            // 第一次创建新cellstyle
            if (newstyle == null) {
                newstyle = hwb.createCellStyle();
                copyCellStyle(xwb,hwb,fromCell.getCellStyle(), newstyle);
                styles.put(fromCell.getCellStyle().getIndex(), newstyle.getIndex());
            }
        }
        toCell.setCellStyle(newstyle);

        if (fromCell.getCellComment() != null) {
            toCell.setCellComment(fromCell.getCellComment());
        }

        // Value copying is shared with the HSSF copyCell through copyCellValue, which writes
        // formulas as formulas.
        copyCellValue(fromCell, toCell);
    }

    /**
     * 样式、值拷贝
     *
     * @param isCopyValue 是否拷贝值
     */
    public static void copyCell(XSSFWorkbook wb, XSSFCell fromCell, XSSFCell toCell, Map<Object, Short> styles, boolean isCopyValue) {
        //采用线程中缓存
        String issmall = (String)ThreadCache.get("issmall", () -> {
            return ConfigServiceHelper.getStringParamNoModel("issmall");
        });
        XSSFCellStyle newstyle;
        // Outside "1" mode the content key from getCellStyleKey is used, as in copyCellByIndex.
        if (!"1".equals(issmall)) {
            String key = getCellStyleKey(fromCell);
            newstyle = wb.getCellStyleAt(styles.getOrDefault(key, (short)-32768).shortValue());
            // 第一次创建新cellstyle
            if (newstyle == null) {
                newstyle = wb.createCellStyle();
                copyCellStyle(fromCell.getCellStyle(), newstyle);
                styles.put(key, newstyle.getIndex());
            }
        } else {
            // 使用xf和背景色作为样式键
            XSSFColor backgroundColorColor = fromCell.getCellStyle().getFillBackgroundColorColor();
            // In "1" mode the key is the XML text of the style's core and style XF entries plus
            // the background ARGB, so two cells with the same XF entries and background share one
            // target style.
            String key = fromCell.getCellStyle().getCoreXf().toString() + fromCell.getCellStyle().getStyleXf().toString() + (backgroundColorColor != null ? backgroundColorColor.getARGBHex() : "");
            Short idx = styles.get(key);
            // Here -32768 again stands for no cached index; a null style leads to creating one.
            newstyle = wb.getCellStyleAt(idx == null ? (short)-32768 : idx.shortValue());
            // 第一次创建新cellstyle
            if (newstyle == null) {
                newstyle = wb.createCellStyle();
                copyCellStyle(fromCell.getCellStyle(), newstyle);
                styles.put(key, newstyle.getIndex());
            }
        }

        toCell.setCellStyle(newstyle);

        if (fromCell.getCellComment() != null) {
            toCell.setCellComment(fromCell.getCellComment());
        }
        // With isCopyValue false only the style and comment are carried over, and the target's
        // value is left as it is.
        if (isCopyValue) {
            CellType cType = fromCell.getCellType();
            // The formula string is copied as a formula; if the target rejects it, the same text
            // is stored as a string value, and a second failure is logged.
            if (cType == CellType.FORMULA && toCell.getCellType() != CellType.FORMULA) {
                try {
                    toCell.setCellFormula(fromCell.getCellFormula());
                } catch (Exception e) {
                    try {
                        toCell.setCellValue(fromCell.getCellFormula());
                    } catch (Exception e1) {
                        log.error(fromCell.getRowIndex()+"@"+fromCell.getColumnIndex()+":dealWorkBook:"+e1);
                    }

                }
            } else {
                toCell.setCellType(cType);
            }
            switch (cType) {
                case STRING:
                    toCell.setCellValue(fromCell.getRichStringCellValue());
                    break;
                case NUMERIC:
                    toCell.setCellValue(fromCell.getNumericCellValue());
                    break;
                case FORMULA:
                    // Nothing more is done for FORMULA because the formula was already written
                    // above.
                    break;
                case BOOLEAN:
                    toCell.setCellValue(fromCell.getBooleanCellValue());
                    break;
                case ERROR:
                    toCell.setCellValue(fromCell.getErrorCellValue());
                    break;
                case BLANK:
                    toCell.setBlank();
                    break;
                default:
                    toCell.setCellValue(fromCell.getRichStringCellValue());
                    break;
            }
        }

    }

    /**
     * 样式、值拷贝
     *
     * @param isCopyValue 是否拷贝值
     */
    public static void copyCell(XSSFWorkbook xwb, HSSFWorkbook hwb, XSSFCell fromCell, HSSFCell toCell,
                                Map<Object, Short> styles, boolean isCopyValue) {
        //采用线程中缓存
        String issmall = (String) ThreadCache.get("issmall", () -> {
            return ConfigServiceHelper.getStringParamNoModel("issmall");
        });
        HSSFCellStyle newstyle = null;
        if (!"1".equals(issmall)) {
            String key = getCellStyleKey(fromCell);
            // A null value means no style has been built yet for this key in the target workbook.
            Short value = styles.get(key);
            if (value != null) {
                newstyle = hwb.getCellStyleAt(value);
            }
            // 第一次创建新cellstyle
            if (newstyle == null) {
                newstyle = hwb.createCellStyle();
                copyCellStyle(xwb,hwb,fromCell.getCellStyle(), newstyle);
                styles.put(key, newstyle.getIndex());
            }
        } else {
            // 使用xf和背景色作为样式键
            XSSFColor backgroundColorColor = fromCell.getCellStyle().getFillBackgroundColorColor();
            // Same XF-plus-background key as the XSSF overload, so in "1" mode styles are shared
            // the same way for both targets.
            String key = fromCell.getCellStyle().getCoreXf().toString() + fromCell.getCellStyle().getStyleXf().toString() + (backgroundColorColor != null ? backgroundColorColor.getARGBHex() : "");
            Short idx = styles.get(key);
            if(idx != null){
                newstyle = hwb.getCellStyleAt(idx);
            }
            // 第一次创建新cellstyle
            if (newstyle == null) {
                newstyle = hwb.createCellStyle();
                copyCellStyle(xwb,hwb,fromCell.getCellStyle(), newstyle);
                styles.put(key, newstyle.getIndex());
            }
        }

        toCell.setCellStyle(newstyle);

        if (fromCell.getCellComment() != null) {
            toCell.setCellComment(fromCell.getCellComment());
        }
        if (isCopyValue) {
            copyCellValue(fromCell, toCell);
        }

    }

    /**
     * Shared value copy for HSSF targets, used by copyCellByIndex and copyCell; it follows the
     * same formula fallback chain as the XSSF copyCell.
     */
    private static void copyCellValue(XSSFCell fromCell, HSSFCell toCell) {
        CellType cType = fromCell.getCellType();
        if (cType == CellType.FORMULA
                && toCell.getCellType() != CellType.FORMULA) {
            try {
                toCell.setCellFormula(fromCell.getCellFormula());
            } catch (Exception e) {
                try {
                    toCell.setCellValue(fromCell.getCellFormula());
                } catch (Exception e1) {
                    log.error(fromCell.getRowIndex()+"@"+fromCell.getColumnIndex()+":dealWorkBook:"+e1);
                }

            }
        } else {
            toCell.setCellType(cType);
        }
        switch (cType) {
            case STRING:
                // Only the plain string is copied, so formatting runs inside rich text are not
                // carried into the XLS cell; the cell style still applies.
                toCell.setCellValue(new HSSFRichTextString(fromCell.getRichStringCellValue().getString()));
                break;
            case NUMERIC:
                toCell.setCellValue(fromCell.getNumericCellValue());
                break;
            case FORMULA:
                // The formula was already set above; no cached result is copied.
                break;
            case BOOLEAN:
                toCell.setCellValue(fromCell.getBooleanCellValue());
                break;
            case ERROR:
                toCell.setCellValue(fromCell.getErrorCellValue());
                break;
            case BLANK:
                toCell.setBlank();
                break;
            default:
                toCell.setCellValue(fromCell.getRichStringCellValue());
                break;
        }
    }

    /**
     * 样式、值拷贝
     */
    public static void copyCell(XSSFWorkbook wb, XSSFCell fromCell, XSSFCell toCell, Map<Object, Short> styles) {
        // Default overload: copies the value as well as the style and comment.
        copyCell(wb, fromCell, toCell, styles, true);
    }

    /**
     * 样式、值拷贝
     */
    public static void copyCell(XSSFWorkbook xwb, HSSFWorkbook hwb, XSSFCell fromCell, HSSFCell toCell, Map<Object, Short> styles) {
        // The HSSF default also copies the value.
        copyCell(xwb, hwb, fromCell, toCell, styles, true);
    }

    /**
     * 仅拷贝样式和批注，不拷贝值
     */
    public static void copyCellWithoutValue(XSSFWorkbook wb, XSSFCell fromCell, XSSFCell toCell, Map<Object, Short> styles) {
        // Keys the map by the source style's index whatever "issmall" says, and never touches the
        // target value.
        XSSFCellStyle newstyle;
        // 使用index同步方式
        newstyle = wb.getCellStyleAt(styles.getOrDefault(fromCell.getCellStyle().getIndex(), (short) -32768));
        // 第一次创建新cellstyle
        if (newstyle == null) {
            newstyle = wb.createCellStyle();
            copyCellStyle(fromCell.getCellStyle(), newstyle);
            // Later cells with the same source style index reuse this target style.
            styles.put(fromCell.getCellStyle().getIndex(), newstyle.getIndex());
        }

        toCell.setCellStyle(newstyle);

        if (fromCell.getCellComment() != null) {
            toCell.setCellComment(fromCell.getCellComment());
        }
    }

    /**
     * Returns a prefix and suffix for a number format, and the prefix is empty in every branch.
     * Branches are tested in order: "0.00%" hits the percent case and gives "%", "#,##0.00" gives
     * "_ ", "¥#,##0.00" gives an empty suffix, and "0.00E+00" matches the "0" branch before the
     * scientific one and gives "_ ".
     */
    public static Pair<String, String> getCellDataFontAddr(String srcFormat) {
        if (srcFormat.startsWith("0") && srcFormat.endsWith(POIUtil.PROPROTION)) { // 百分比
            return Pair.onePair("", POIUtil.PROPROTION);
        } else if (srcFormat.startsWith("#") || srcFormat.startsWith("0")) { // 以#,0开头
            return Pair.onePair("", "_ ");
        } else if (srcFormat.startsWith("¥") || srcFormat.endsWith("$")) { // 以¥开头或以$结尾
            return Pair.onePair("", "");
        } else if (srcFormat.endsWith("E+00")) { // 科学计数法
            return Pair.onePair("", "E+00");
        } else {
            return Pair.onePair("", "");
        }
    }


    /**
     * Returns true only for a non-null formatter that matches one of the listed number-format
     * shapes; the argument must be a String because it is cast.
     */
    public static boolean isNeedUnitChange(Object formatter) {
        if (formatter!=null) {
            String result = (String) formatter;
            // Accepted are numeric text per StringUtils.isNumeric, accounting formats wrapped in
            // "_(" and "_)" that contain "#,##0", formats starting with "¥#,##0", "$#,##0" or
            // "#,##0", and three fixed integer formats that show negatives in parentheses or red.
            if (StringUtils.isNumeric(result)
                    || (result.startsWith("_(") && result.endsWith("* \"-\"??_);_(@_)") && result.contains("#,##0"))
                    || (result.startsWith("¥#,##0")) || result.startsWith("$#,##0")
                    || result.startsWith("#,##0") || result.equals("0_);(0)")
                    || result.equals("0_);[Red](0)") || result.equals("0;[Red]0") ) {
                return true;
            }
        }
        return false;
    }


    /**
     * Counts the '0' characters between the first and second dot: "#,##0.00_ " gives 2, "0.000%"
     * gives 3, and a format without a dot gives 0.
     */
    public static int getDataFormatStringScale(String fmt) {
        try {
            String[] fs = fmt.split("\\.");
            if (fs.length <= 1) {
                return 0;
            }
            int scale = 0;
            for (char c : fs[1].toCharArray()) {
                if ('0'==c) {
                    scale++;
                }
            }
            return scale;
        } catch (Exception e) {
            // Any failure, such as a null fmt, is logged at debug level and treated as 2 decimal
            // places.
            log.debug(e.toString());
            return 2;
        }
    }

    /**
     * Rebuilds a number format with a new decimal part: the text before the first dot is kept,
     * newscaleStr is appended, then the suffix from getCellDataFontAddr; "#,##0.00_ " with ".000"
     * becomes "#,##0.000_ ".
     */
    public static String dealforceValueFont(String fmt, String newscaleStr) {
        Pair<String, String> addr = POIUtil.getCellDataFontAddr(fmt);
        String[] fs = fmt.split("\\.");
        // split returns an empty array only when fmt consists of dots alone, and then the whole
        // fmt is used as the prefix.
        String prex = fs.length > 0 ?  fs[0] : fmt;
        String newformat = prex + newscaleStr +  addr.p2;
        // Currency formats get a leading yen sign and a second section for negatives: "¥#,##0.00"
        // with ".0" gives "¥#,##0.0;¥-#,##0.0".
        if(fmt.startsWith("¥")|| fmt.endsWith("$")) {
            String cyFormat = "¥"+newformat.substring(1)+";¥-"+newformat.substring(1);
            newformat = cyFormat;
        }
        // "General" has no decimal part, so the result is "0" followed by newscaleStr, such as
        // "0.00"; this replaces any earlier result.
        if(fmt.startsWith("General")) {
            String cyFormat = "0"+newscaleStr;
            newformat = cyFormat;
        }
        
        return newformat;
    }

    /**
     * 按照行复制，包含单元格样式、值
     */
    public static void copyRow(XSSFWorkbook wb, XSSFRow oldRow, XSSFRow toRow, int maxCol,
                               Map<Object, Short> styles) {
        // A missing source row is only logged; the target row is left as it was created.
        if (oldRow == null) {
            log.warn("copy sourcerow is null");
            return;
        }

        // 设置行高
        toRow.setHeight(oldRow.getHeight());
        // Raw Iterator; null entries are skipped and every other entry is cast to XSSFCell.
        Iterator cellIt = oldRow.cellIterator();// 获得个行单元格遍历器
        while (cellIt.hasNext()) {
            Object next = cellIt.next();
            if (next == null) {
                continue;
            }
            XSSFCell tmpCell = (XSSFCell) next; // 获得老的单元格
            // Returning here ends the whole row at the first cell past maxCol instead of skipping
            // only that cell.
            if (tmpCell.getColumnIndex() > maxCol) {
                return;
            }
            if (tmpCell.getCellStyle() != null) {
                // Blank cells whose style has no font are not copied, so no target cell or style
                // is created for them.
                if (tmpCell.getCellType() == CellType.BLANK && tmpCell.getCellStyle().getFont() == null) { // 边框和填充

                    continue;
                }
            } else {
                // A cell without a style is only logged and is still copied.
                log.info("dd");
            }

            XSSFCell newCell = toRow.createCell(tmpCell.getColumnIndex());// 创建新单元格
            // The four-argument copyCell copies the value as well as the style.
            copyCell(wb, tmpCell, newCell, styles); // 使用新的单元格复制老单元格样式和值
        }
    }

    /**
     * 按照行复制，行复制 包含单元格样式、值
     */
    public static void copyRow(XSSFWorkbook xwb, HSSFWorkbook hwb, XSSFRow oldRow, HSSFRow toRow, int maxCol,
                               Map<Object, Short> styles) {
        // Same steps as the XSSF copyRow, except that HSSF cells are created and styles are
        // converted.
        if (oldRow == null) {
            log.warn("copy sourcerow is null");
            return;
        }

        // 设置行高
        toRow.setHeight(oldRow.getHeight());
        Iterator cellIt = oldRow.cellIterator();// 获得个行单元格遍历器
        while (cellIt.hasNext()) {
            Object next = cellIt.next();
            if (next == null) {
                continue;
            }
            XSSFCell tmpCell = (XSSFCell) next; // 获得老的单元格
            if (tmpCell.getColumnIndex() > maxCol) {
                return;
            }
            if (tmpCell.getCellStyle() != null) {
                if (tmpCell.getCellType() == CellType.BLANK && tmpCell.getCellStyle().getFont() == null) { // 边框和填充

                    continue;
                }
            } else {
                log.info("dd");
            }

            HSSFCell newCell = toRow.createCell(tmpCell.getColumnIndex());// 创建新单元格
            copyCell(xwb, hwb,tmpCell, newCell, styles); // 使用新的单元格复制老单元格样式和值
        }
    }

    /**
     * 按照行复制，新格式使用索引复制
     */
    public static void copyRowByIndex(XSSFWorkbook wb, XSSFRow oldRow, XSSFRow toRow, int maxCol,
                                      Map<Object, Short> styles) {
        if (oldRow == null) {
            log.warn("copy sourcerow is null");
            return;
        }

        // 设置行高
        toRow.setHeight(oldRow.getHeight());
        Iterator cellIt = oldRow.cellIterator();// 获得个行单元格遍历器
        while (cellIt.hasNext()) {

            XSSFCell tmpCell = (XSSFCell) cellIt.next(); // 获得老的单元格
            if (tmpCell.getColumnIndex() > maxCol) {
                return;
            }
            // Same rule as copyRow: a blank cell whose style has no font is skipped.
            if (tmpCell.getCellType() == CellType.BLANK && tmpCell.getCellStyle().getFont() == null) { // 边框和填充

                continue;
            }
            XSSFCell newCell = toRow.createCell(tmpCell.getColumnIndex());// 创建新单元格
            // copyCellByIndex writes the value in every case; there is no style-only mode on this
            // path.
            copyCellByIndex(wb, tmpCell, newCell, styles); // 使用新的单元格复制老单元格样式和值
        }
    }

    /**
     * 按照行复制，旧格式使用索引复制
     */
    public static void copyRowByIndex(XSSFWorkbook xwb,HSSFWorkbook hwb, XSSFRow oldRow, HSSFRow toRow, int maxCol,
                                      Map<Object, Short> styles) {
        if (oldRow == null) {
            log.warn("copy sourcerow is null");
            return;
        }

        // 设置行高
        toRow.setHeight(oldRow.getHeight());
        Iterator cellIt = oldRow.cellIterator();// 获得个行单元格遍历器
        while (cellIt.hasNext()) {

            XSSFCell tmpCell = (XSSFCell) cellIt.next(); // 获得老的单元格
            if (tmpCell.getColumnIndex() > maxCol) {
                return;
            }
            if (tmpCell.getCellType() == CellType.BLANK && tmpCell.getCellStyle().getFont() == null) { // 边框和填充

                continue;
            }
            HSSFCell newCell = toRow.createCell(tmpCell.getColumnIndex());// 创建新单元格
            // The HSSF by-index variant copies style, comment and value through the HSSF
            // copyCellByIndex.
            copyCellByIndex(xwb, hwb,tmpCell, newCell, styles); // 使用新的单元格复制老单元格样式和值
        }
    }

    /**
     * 按照行复制sheet，包含合并区域、列宽、冻结窗格、样式和值
     */
    public static void copySheet(XSSFWorkbook wb, XSSFSheet fromSheet, XSSFSheet toSheet, SheetInfo sheetInfo,
                                 Map<Object, Short> stylesByWB) {
        // Merged regions are copied first and without limits, including regions beyond sheetInfo's
        // maximum row or column.
        mergeSheetAllRegion(fromSheet, toSheet);
        // 复制列宽
        int firstRowNum = fromSheet.getFirstRowNum();
        // The guard skips the width loop when getFirstRowNum reports a negative row number, so no
        // missing first row is read.
        if (firstRowNum >= 0) {
            // Widths are copied for columns 0 through the first row's getLastCellNum inclusive;
            // since that value is one past the last cell index, a first row ending at column index
            // 4 copies widths for columns 0 to 5.
            for (int i = 0; i <= fromSheet.getRow(firstRowNum).getLastCellNum(); i++) {
                toSheet.setColumnWidth(i, fromSheet.getColumnWidth(i));
            }
        }
        log.info("reportSize:" + sheetInfo.getMaxRow() + "*" + sheetInfo.getMaxCol());
        // 复制cellstyle
        Map<Object, Short> styles;
        // A null map selects copyRowByIndex with a map local to this sheet; otherwise the caller's
        // map is reused across calls and copyRow is used.
        if (stylesByWB == null) {
            styles = new HashMap<Object, Short>(16);
        } else {
            styles = stylesByWB;
        }
        // The source pane's left column and top row become the target's column and row split.
        if (fromSheet.getPaneInformation() != null) {
            toSheet.createFreezePane(fromSheet.getPaneInformation().getVerticalSplitLeftColumn(),
                    fromSheet.getPaneInformation().getHorizontalSplitTopRow());
        }
        Iterator rowIt = fromSheet.rowIterator();

        // 先创建行
        while (rowIt.hasNext()) {
            // The first pass creates an empty target row for every source row number, including
            // rows past maxRow, before any cell is copied.
            Object next = rowIt.next();
            if (next == null) {
                continue;
            }
            XSSFRow oldRow = (XSSFRow) next;
            toSheet.createRow(oldRow.getRowNum());
        }

        // 拷贝行内容
        rowIt = fromSheet.rowIterator();
        while (rowIt.hasNext()) {
            Object next = rowIt.next();
            if (next == null) {
                continue;
            }
            XSSFRow oldRow = (XSSFRow) next;
            // Returning here stops the copy at the first row beyond sheetInfo's maximum row.
            if (oldRow.getRowNum() > sheetInfo.getMaxRow()) {
                return;
            }
            XSSFRow newRow = toSheet.getRow(oldRow.getRowNum());
            // Guards the lookup, though the first pass created a row for each source row number.
            if (newRow == null) {
                continue;
            }

            if (stylesByWB == null) {
                copyRowByIndex(wb, oldRow, newRow, sheetInfo.getMaxCol(), styles);
            } else {
                // On the shared-map path an exception in any row is logged and ends the sheet
                // copy, so later rows keep no cells; the by-index path has no such catch.
                try {
                    copyRow(wb, oldRow, newRow, sheetInfo.getMaxCol(), styles);
                } catch (Exception e) {
                    log.error(e);
                    return;
                }
            }
        }
    }

    /**
     * 到hssf的sheet仅支持按照 行复制 即支持行样式和格式
     */
    public static void copySheet(HSSFWorkbook hwb, XSSFWorkbook xwb, XSSFSheet fromSheet, HSSFSheet toSheet, SheetInfo sheetInfo,
                                 Map<Object, Short> stylesByWB) {
        // HSSF variant of copySheet with the same order of steps; styles go through transform and
        // colors through the target workbook's custom palette.
        mergeSheetAllRegion(fromSheet, toSheet);
        // 复制列宽
        int firstRowNum = fromSheet.getFirstRowNum();
        if (firstRowNum >= 0) {
            for (int i = 0; i <= fromSheet.getRow(firstRowNum).getLastCellNum(); i++) {
                toSheet.setColumnWidth(i, fromSheet.getColumnWidth(i));
            }
        }
        log.info("reportSize:" + sheetInfo.getMaxRow() + "*" + sheetInfo.getMaxCol());
        // 复制cellstyle
        Map<Object, Short> styles;
        // Same choice as the XSSF overload: a null map means a map local to this sheet and the
        // by-index row copy.
        if (stylesByWB == null) {
            styles = new HashMap<Object, Short>(16);
        } else {
            styles = stylesByWB;
        }
        if (fromSheet.getPaneInformation() != null) {
            toSheet.createFreezePane(fromSheet.getPaneInformation().getVerticalSplitLeftColumn(),
                    fromSheet.getPaneInformation().getHorizontalSplitTopRow());
        }
        Iterator rowIt = fromSheet.rowIterator();

        // 先创建行
        while (rowIt.hasNext()) {
            Object next = rowIt.next();
            if (next == null) {
                continue;
            }
            XSSFRow oldRow = (XSSFRow) next;
            toSheet.createRow(oldRow.getRowNum());
        }

        // 拷贝行内容
        rowIt = fromSheet.rowIterator();
        while (rowIt.hasNext()) {
            Object next = rowIt.next();
            if (next == null) {
                continue;
            }
            XSSFRow oldRow = (XSSFRow) next;
            if (oldRow.getRowNum() > sheetInfo.getMaxRow()) {
                return;
            }
            HSSFRow newRow = toSheet.getRow(oldRow.getRowNum());
            if (newRow == null) {
                continue;
            }

            if (stylesByWB == null) {
                copyRowByIndex(xwb, hwb, oldRow, newRow, sheetInfo.getMaxCol(), styles);
            } else {
                try {
                    copyRow(xwb, hwb, oldRow, newRow, sheetInfo.getMaxCol(), styles);
                } catch (Exception e) {
                    log.error(e);
                    return;
                }
            }
        }
    }
}
