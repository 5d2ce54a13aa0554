/*
 * Builds cell-to-cell mapping data between a scheme's uploaded Excel attachments and report
 * templates, and pairs cells from two maps by mutual preference. batchSheetCellMapping opens each
 * xls/xlsx attachment and finds the sheets named by the requested sheet mappings. For each one it
 * walks the grid of the template's first sheet, classifying each cell by fixed and floating areas
 * from getFloatArea. It reads the matching workbook cell, whose row is shifted by getTrueJqJ, and
 * caches it under a "row#col" key. saveMappingCell then groups the cache into ordered g_/f_ (and
 * t_) blocks, stores them as JSON in bcm_iscellmappingdata and sets the sheet mapping's status.
 * The instance methods getCouple and matchStep use instance fields to run the pairing steps as a
 * loop rather than nested calls.
 */
package kd.fi.bcm.formplugin.intergration.scheme.handle;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.intergration.util.TurnSystem26Util;
import kd.fi.bcm.formplugin.intergration.vo.CellPointModel;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;

import org.apache.commons.lang3.tuple.Triple;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class CellMappingHandle {

    /**
     * Separator between row and column in every cache key and external point, e.g. row 3, column 5
     * gives "3#5"; getCellInRange splits on the same character.
     */
    private static String KEY_SPLIT = "#";
    /**
     * Prefix of ordered groups of fixed-area cells in getOrderData; groups are numbered from 1, as
     * g_1, g_2.
     */
    private static String G_PRE = "g_";
    /**
     * Prefix of ordered groups of floating-area cells; the number after it is the 1-based index of
     * the floating area in the float list.
     */
    private static String F_PRE = "f_";
    /**
     * Logger used when the pairing loop finds a right cell with no left counterpart.
     */
    private final static WatchLogger log = BcmLogFactory.getWatchLogInstance(CellMappingHandle.class);

    /**
     * Upper bound on pairing steps; 0 means not loaded yet, and matchStep calls initMaxSize the
     * first time it sees 0.
     */
    private transient int maxCellSize=0;

    /**
     * True while getCouple is driving the loop; a nested getCouple call sees it and only records
     * the next step.
     */
    private transient boolean coupleRunning = false;
    /**
     * Set by every getCouple call to ask the running loop for one more matchStep; cleared before
     * each step.
     */
    private transient boolean couplePending = false;
    /**
     * Left cell that the next pending step starts from; null tells matchStep to take the first
     * remaining left cell.
     */
    private transient Pair<String, Map<String, Object>> pendingLeftMap;
    /**
     * Step counter handed to the next pending step and compared with maxCellSize.
     */
    private transient int pendingCount;

    public CellMappingHandle() {

    }

    /**
     * Returns the first area whose zero-based [startRow, startCol, endRow, endCol] bounds contain
     * row i and column j, inclusive on every side, or null when none does.
     */
    public static Integer[] getInFloatArea(int i, int j, List<Integer[]> floatAreaInt) {
        for (Integer[] area : floatAreaInt) {
            if (area[0] <= i && area[1] <= j && area[2] >= i && area[3] >= j) {
                return area;
            }
        }
        return null;
    }

    /**
     *  获取实体范围
     * @param area
     * @return 带字母实体范围
     */
    public static String getRealArea(Integer[] area) {
        // Inverse of getFloatAreaInt: adds 1 to each zero-based index and turns columns back into
        // letters, so {2,1,4,3} becomes a range whose rows are 3 and 5.
        return TurnSystem26Util.ToNumberSystem26(area[1]+1)
                + (area[0] + 1)
                + ":"
                + TurnSystem26Util.ToNumberSystem26(area[3]+1)
                + (area[2] + 1);
    }



    /**
     * Loads the step limit for the pairing loop from the maxMatchCountLimit parameter, through
     * ThreadCache under a fixed key; a missing or non-numeric value falls back to 10000000.
     */
    public void initMaxSize(){
        maxCellSize=ThreadCache.get("MatchCount.getMaxSize", () -> {
            try {
                String size=ConfigServiceHelper.getStringParamNoModel("maxMatchCountLimit");
                return Integer.parseInt(size);
            }catch (Exception e){
                return  10000000;
            }
        });
    }

    /**
     * Returns a ";"-joined list of sheet names that got no mapping, either because no cell data
     * was produced or because no attachment had a sheet with that name; an empty string means
     * every requested sheet mapping was filled.
     */
    public static String batchSheetCellMapping(Long schemeId,List<Long> ids) {
        QFilter idFilter = new QFilter("id", "in", ids);
        DynamicObject[] sheetMappings = BusinessDataServiceHelper.load("bcm_issheetmapping","id,sheetname,template", new QFilter[]{idFilter});
        Map<String, Long> sheetTemplateMap = new HashMap<>();
        Map<String, Long> sheetMappingMap = new HashMap<>();
        // Both maps are keyed by sheet name, so if two requested mappings share a name only the
        // later one is kept.
        List<Long> templateIds = getTemplateIdsAndMap(sheetMappings, sheetTemplateMap, sheetMappingMap);

        QFilter templateIdsFilter = new QFilter("id", "in", templateIds);
        DynamicObject[] templates = BusinessDataServiceHelper.load("bcm_templateentity","rptdata,id", new QFilter[]{templateIdsFilter});
        Map<Long, String> templateIdDataMap = getTemplateIdDataMap(templates);
        // For JQ or JQONLINE sources, cells are read only when they hold bracketed text, unless an
        // .xml attachment exists (see the check inside the cell loop).
        boolean isFromJq = isFromJq(schemeId);
        // Throws when the scheme has no attachment at all; .xml files are listed too and are
        // skipped below.
        List<String> urls = getTempUrls(schemeId, false);
        StringBuilder sb = new StringBuilder();
        boolean hasXmlAttachment = hasXmlAttachment(urls);

        for (String url:urls){
            if (url.toLowerCase(Locale.ENGLISH).endsWith(".xml")) {
                continue;
            }
            String innerSheetName;

            // Throws for any url not ending in xls or xlsx; type 1 selects HSSFWorkbook and type 2
            // XSSFWorkbook.
            int workbookType = getWorkbookType(url);
            Workbook xwb = getWorkbook(url, workbookType);
            int sheetCount = xwb.getNumberOfSheets();// 当前excel的sheet数目
            Long templateId;
            Long sheetMappingId;
            String rptData;
            SpreadManager spread;
            Map<String,Object> dataCacheMap;
            int isInFloatArea=0;
            int isInFixedArea=0;
            boolean hasMapping=false;

            for (int k =0;k<sheetCount;k++){
                if(workbookType==1){
                    //xls
                    innerSheetName=((HSSFWorkbook) xwb).getSheetName(k);
                }else{
                    //xlsx
                    innerSheetName=((XSSFWorkbook) xwb).getSheetName(k);
                }
                // Only sheets named by a requested mapping are processed; other sheets of the
                // workbook are ignored.
                if (sheetTemplateMap.containsKey(innerSheetName)) {
                    templateId = sheetTemplateMap.get(innerSheetName);
                    sheetMappingId = sheetMappingMap.get(innerSheetName);
                    rptData = templateIdDataMap.get(templateId);
                    spread = JsonSerializerUtil.toSpreadManager(rptData);
                    // The template's layout always comes from its first sheet, whatever the
                    // workbook sheet's name.
                    Sheet bcmSheet = spread.getBook().getSheet(0);   //第一个sheet
                    org.apache.poi.ss.usermodel.Sheet jqSheet=null;
                    if(workbookType==1){
                        //xls
                        jqSheet=((HSSFWorkbook) xwb).getSheet(innerSheetName);
                    }else{
                        //xlsx
                        jqSheet=((XSSFWorkbook) xwb).getSheet(innerSheetName);
                    }
                    // Both loops below use <=, so the maximum row and column indexes themselves
                    // are visited.
                    int maxRowCount = bcmSheet.getMaxRowCount();
                    int maxColumnCount = bcmSheet.getMaxColumnCount();
                    dataCacheMap = new HashMap<>();
                    String fixValue = null;
                    // Called with isImport false, so ranges with extend info are merged into
                    // "float" and "extFloat" stays empty here.
                    Map<String, List<String>> areaMap = getFloatArea(spread,false);
                    List<String> floatArea = areaMap.get("float");
                    List<String> fixedArea = areaMap.get("fixed");
                    List<String> allArea = areaMap.get("all");
                    List<Integer[]> floatAreaInt = getFloatAreaInt(floatArea);
                    List<Integer[]> fixedAreaInt = getFloatAreaInt(fixedArea);
                    List<Integer[]> allAreaInt = getFloatAreaInt(allArea);
                    Row row= null;
                    Cell jqCell;
                    int jqI = 0;
                    for(int i = 0;i<=maxRowCount;i++) {
                        for(int j = 0;j<=maxColumnCount;j++) {
                            // Two calls: the first, with the float list, gives 1 for the first row
                            // of a floating area, 2 for later rows, or 3 for any other area; the
                            // second, with the fixed list, gives 1 or 2 for a cell in a fixed
                            // area.
                            isInFloatArea = isInFloatArea(i,j,floatAreaInt,allAreaInt);
                            isInFixedArea = isInFloatArea(i,j,fixedAreaInt,allAreaInt);
                            // Keeps cells in fixed areas, cells in non-float areas, and only the
                            // first row of each floating area; later rows of a floating area are
                            // skipped because the external sheet holds one row for the whole area.
                            if(isInFixedArea == 1 || isInFixedArea == 2 || isInFloatArea == 1 || isInFloatArea ==3) {
                                // Maps the template row to the workbook row by subtracting the
                                // extra rows of floating areas above it; e.g. one float over rows
                                // 2..5 makes template row 8 read workbook row 5.
                                jqI = getTrueJqJ(i,floatAreaInt);
                                row = ((org.apache.poi.ss.usermodel.Sheet)jqSheet).getRow(jqI);
                                if(row == null) {
                                    // A missing workbook row is still cached with an empty value,
                                    // whereas a missing cell on an existing row caches nothing.
                                    caCheBcmData(i,j,jqI,j,"",dataCacheMap);
                                    continue;
                                }else {
                                    jqCell = row.getCell(j);
                                    if(jqCell == null) {
                                        continue;
                                    }
                                    if(!isFromJq||hasXmlAttachment||checkNotStandardContent(jqCell)){
                                        fixValue = getFixValue(jqCell,((org.apache.poi.ss.usermodel.Sheet)jqSheet),jqI);
                                        caCheBcmData(i,j,jqI,j,fixValue,dataCacheMap);
                                    }
                                }
                            }
                        }
                    }
                    // Writes this sheet's data even when dataCacheMap is empty, which saves an
                    // empty mapping and sets the status to 0.
                    hasMapping = saveMappingCell(dataCacheMap, sheetMappingId,schemeId, spread,floatArea,null, null);
                    if(!hasMapping){
                        sb.append(innerSheetName).append(";");
                    }
                    // Removing the name stops a later attachment with the same sheet name from
                    // being processed again, and leaves only unmatched names for the loop below.
                    sheetTemplateMap.remove(innerSheetName);
                }

            }
        }

        // Any names still here were not found in any xls/xlsx attachment and are reported as
        // unmapped.
        for (Map.Entry<String, Long> map : sheetTemplateMap.entrySet()) {
            sb.append(map.getKey()).append(";");
        }
        return sb.toString();

    }

    /**
     * True only when the cell's text starts with "[" and ends with "]"; formula, blank and error
     * cells give no text and so false.
     */
    private static boolean checkNotStandardContent(Cell jqCell) {
        String jqCellValue = getJqCellValue(jqCell);
        if(jqCellValue==null){
            return false;
        }
        if(jqCellValue.startsWith("[")&&jqCellValue.endsWith("]")){
            return true;
        }else {
            return false;
        }

    }

    /**
     * True when the scheme's source number is JQ or JQONLINE; the scheme is fully loaded just to
     * read that one field.
     */
    private static boolean isFromJq(Long schemeId) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId,"bcm_isscheme");
        String srcNumber=scheme.getString("issrc.number");
        return "JQ".equals(srcNumber)||"JQONLINE".equals(srcNumber);
    }

    /**
     * True when the scheme's source number is EXCEL; this decides whether extend areas are split
     * out in saveMappingCell.
     */
    public static boolean isFromExcel(Long schemeId) {
        QFilter filter=new QFilter("id", "=",schemeId);
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "issrc.number",filter.toArray());
        String srcNumber=scheme.getString("issrc.number");
        return "EXCEL".equals(srcNumber);
    }

    /**
     * Tests the same ".xml" suffix, case-insensitively, that the attachment loop uses to skip
     * files.
     */
    private static boolean hasXmlAttachment(List<String> urls) {
        for (String url : urls) {
            if (url.toLowerCase(Locale.ENGLISH).endsWith(".xml")) {
                return true;
            }
        }
        return false;
    }


    /**
     * 判断坐标是否在固定区域或者浮动区域内
     * @param i  行号
     * @param j  列号
     * @param floatAreaInt 浮动区域范围int
     * @param allAreaInt 所有区域
     * @return 1:浮动区域第一行，2:浮动区域非第一行，3:固定区域，4:不在区域内
     */
    public static int isInFloatArea(int i,int j,List<Integer[]> floatAreaInt,List<Integer[]> allAreaInt) {
        // Float areas are checked first, so a cell covered by both lists reports 1 or 2 rather
        // than 3.
        for (Integer[] area:floatAreaInt){
            if(area[0] <= i && area[1] <= j && area[2] >= i && area[3] >= j) {
                if(area[0] == i){
                    return 1; //浮动区域,第一行
                }else{
                    return 2; //浮动区域,非第一行
                }
            }
        }
        // Reaching this loop means no float area covers the cell; any other listed area gives 3.
        for (Integer[] area:allAreaInt){
            if(area[0] <= i && area[1] <= j && area[2] >= i && area[3] >= j) {
                return 3; //固定区域
            }
        }
        return 4;
    }



    /**
     * 获取浮动区域
     * @param spread
     * @return
     */
    public static Map<String, List<String>> getFloatArea(SpreadManager spread, boolean isImport) {
        // Always returns the four keys "float", "fixed", "all" and "extFloat", even when the
        // spread has no area info, so callers can read them without null checks.
        Map areaMap = new HashMap();
        List<String> areaRangeList = new LinkedList<String>();
        List<String> areaExtRangeList = new LinkedList<String>();
        List<String> areaFixedList = new LinkedList<String>();
        List<String> areaAllList = new LinkedList<String>();
        areaMap.put("float",areaRangeList);
        areaMap.put("fixed",areaFixedList);
        areaMap.put("all",areaAllList);
        areaMap.put("extFloat",areaExtRangeList);
        Set<PositionInfo> postionInfoSet = spread.getAreaManager().getPostionInfoSet();
        if (postionInfoSet == null || postionInfoSet.size() == 0) {
            return areaMap;
        }

        String areaRangeInner, areaRangeOut;
        Matcher matcher;
        // Column letters must be upper case to be matched; the end cell's letters become needCol,
        // the right edge applied to inner floating ranges.
        Pattern p = Pattern.compile("[A-Z]+");
        String needCol = null;
        Map<Integer, String> floatMap = new HashMap<>();
        Map<Integer, String> extFloatMap = new HashMap<>();
        List<Integer> floatIndexList = new LinkedList<>();
        List<Integer> extFloatIndexList = new LinkedList<>();
        for (PositionInfo positionInfo : postionInfoSet) {
            areaRangeOut = positionInfo.getAreaRange();
            if(areaRangeOut == null) {
                continue;
            }
            // Every named area goes into "all", whatever its kind.
            areaAllList.add(areaRangeOut);
            String str = areaRangeOut.split(":")[1];
            matcher = p.matcher(str);
            if(matcher.find()) {
                needCol = matcher.group();
            }
            // Areas with extend info are kept whole; in import mode they go to "extFloat" only,
            // otherwise they are treated as ordinary floating areas.
            if (positionInfo.getExtendInfo() != null) {
                if (isImport) {
                    addFloatRange2Map(positionInfo.getAreaRange(), needCol, extFloatMap, extFloatIndexList);
                }else {
                    addFloatRange2Map(positionInfo.getAreaRange(), needCol, floatMap, floatIndexList);
                }
                continue;
            }
            List<BasePointInfo> basePoints = positionInfo.getBasePoints();
            // Areas without base points are fixed; areas with base points contribute each base
            // point's dynamic range as a floating area.
            if(basePoints==null||basePoints.size()==0) {
                areaFixedList.add(areaRangeOut);
                continue;
            }
            for (BasePointInfo basePointInfo:basePoints) {
                areaRangeInner = basePointInfo.getDynaRange();
                addFloatRange2Map(areaRangeInner, needCol, floatMap, floatIndexList);
            }
        }
        // The float and extFloat lists are replaced by versions sorted by end row, so area indexes
        // used for f_ keys run top to bottom.
        if (floatIndexList.size() > 0) {
            areaRangeList = sortAreaRangeList(floatIndexList, floatMap);
            areaMap.put("float",areaRangeList);
        }
        if (extFloatIndexList.size() > 0) {
            areaExtRangeList = sortAreaRangeList(extFloatIndexList, extFloatMap);
            areaMap.put("extFloat",areaExtRangeList);
        }
        return areaMap;
    }

    /**
     * Stores a range keyed by its end row number with its end column widened to needCol; e.g.
     * "B5:D5" with needCol "F" gives key 5 and "B5:F5". Two ranges ending on the same row keep
     * only the later string, but the row is listed twice.
     */
    private static void addFloatRange2Map(String areaRange, String needCol, Map<Integer, String> floatMap, List<Integer> floatIndexList) {
        Matcher matcher;
        Pattern p = Pattern.compile("[A-Z]+");
        if (!StringUtils.isEmpty(areaRange)) {
            String[] split = areaRange.split(":");
            String needPre = split[0];
            matcher=p.matcher(split[1]);
            // A range whose end has no upper-case column letters is ignored.
            if(!matcher.find()){
                return;
            }
            String needRow = split[1].replace(matcher.group(), "");
            Integer needRowInt = Integer.valueOf(needRow);
            floatMap.put(needRowInt,needPre+":"+needCol+needRow);
            floatIndexList.add(needRowInt);
        }
    }

    /**
     * 对浮动区域范围进行排序
     */
    private static List<String> sortAreaRangeList(List<Integer> areaRangeList, Map<Integer, String> floatMap) {
        // Sorts the row numbers in place and looks each one up, so the result follows ascending
        // end row.
        Collections.sort(areaRangeList);
        List<String> newList = new LinkedList<String>();
        for (int i=0;i<areaRangeList.size();i++){
            newList.add(floatMap.get(areaRangeList.get(i)));
        }
        return newList;
    }

    /**
     * 批量保存excel数据
     */
    public static boolean saveMappingCell(Map<String, Object> dataCacheMap, Long id, Long schemeId, SpreadManager spread, List<String> floatArea, List<Triple<String, String, Pair<String, String>>> groupSetting, Map<String, String> areaMark) {
        // Returns true when at least one ordered group was saved; the sheet mapping's status is
        // set to 1 in that case and 0 otherwise.
        boolean hasMapping=false;
        QFilter filter = new QFilter("sheetmappingid", "=", id);
        DynamicObject[] data = BusinessDataServiceHelper.load("bcm_iscellmappingdata", "id",new QFilter[]{filter});
        DynamicObject saveData=null;
        Map<String, Object> mappingdata=new HashMap<>();
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // One mapping-data record per sheet mapping: a new one is created with scheme, sheet
        // mapping and creator, otherwise the first existing record is loaded and overwritten.
        if(data.length == 0){
            saveData = BusinessDataServiceHelper.newDynamicObject("bcm_iscellmappingdata");
            saveData.set("scheme", schemeId);
            saveData.set("sheetmappingid", id);
            saveData.set("creater", userId);
        }else {
            saveData= BusinessDataServiceHelper.loadSingle(data[0].get("id"), "bcm_iscellmappingdata");
        }
        // 构造带层级序列且有序的映射数据
        List<Map<String, Object>> orderData = getOrderData(dataCacheMap, spread, floatArea);
        // 处理扩展区域数据
        saveExtDataHandle(schemeId, spread, orderData, floatArea, mappingdata);
        // Optional parts are stored only when given, so the JSON may lack groupSetting, areaMark,
        // extendArea or extendMark.
        if(!ObjectUtils.isEmpty(groupSetting)){
            mappingdata.put("groupSetting",groupSetting);
        }
        if (!ObjectUtils.isEmpty(areaMark)) {
            List<Map<String, String>> areaMarkList = getAreaMarkList(areaMark);
            // 处理扩展区域标识
            saveAreaMarkHandle(schemeId, spread, areaMarkList, mappingdata);
            mappingdata.put("areaMark", areaMarkList);
        }
        // floatArea is stored after saveExtDataHandle, which may have removed extend areas from
        // this same list, so the saved list and the caller's list both exclude them.
        mappingdata.put("data",orderData);
        mappingdata.put("floatArea",floatArea);
        // All parts are serialized with fastjson into the single mappingjson field.
        saveData.set("mappingjson", JSONObject.toJSONString(mappingdata));
        saveData.set("modifydate", new Date());
        saveData.set("modifier", userId);

        SaveServiceHelper.save(new DynamicObject[]{saveData});

        // The status is saved in a second save call, after the mapping data.
        DynamicObject sheetMapping = BusinessDataServiceHelper.loadSingle(id, "bcm_issheetmapping");
        if (orderData.size() == 0){
            sheetMapping.set("mappingstatus",0);
        }else {
            hasMapping=true;
            sheetMapping.set("mappingstatus",1);
        }
        SaveServiceHelper.save(new DynamicObject[] {sheetMapping});
        return hasMapping;

    }

    /**
     * excel导入扩展方式下，扩展区域标识处理
     */
    private static void saveAreaMarkHandle(Long schemeId, SpreadManager spread, List<Map<String, String>> areaMarkList, Map<String, Object> mappingdata) {
        // Only for EXCEL-sourced schemes: marks whose area equals an extend area are moved out of
        // areaMarkList into "extendMark", so the list saved as "areaMark" keeps only the rest.
        Boolean isFromExcel = isFromExcel(schemeId);
        if(isFromExcel){
            Map<String, List<String>> areaMap = getFloatArea(spread, true);
            List<String> extAreaRangeList = areaMap.get("extFloat");
            if (extAreaRangeList.size() > 0) {
                List<Map<String, String>> extAreaMarkList = extAreaHandle(extAreaRangeList, areaMarkList);
                mappingdata.put("extendMark", extAreaMarkList);
            }
        }
    }

    /**
     * excel导入扩展方式下数据处理标识区域
     */
    private static void saveExtDataHandle(Long schemeId, SpreadManager spread, List<Map<String, Object>> orderData, List<String> floatArea, Map<String, Object> mappingdata) {
        // Recomputes the area lists in import mode to get the extend areas ("extFloat"), which are
        // kept separate from ordinary floats.
        Boolean isFromExcel = isFromExcel(schemeId);
        if (isFromExcel) {
            Map<String, List<String>> areaMap = getFloatArea(spread, true);
            // 扩展区域范围
            List<String> extAreaRangeList = areaMap.get("extFloat");
            // 当前是使用excel导入的方式，且存在扩展区域的情况才处理扩展区域的缓存数据&存储数据
            if (isFromExcel(schemeId) && extAreaRangeList.size() > 0) {
                // 拆分处理数据
                extDataHandle(orderData, extAreaRangeList);
                // 去除浮动区域扩展的区域
                floatArea.removeAll(extAreaRangeList);
                // Extend areas are saved apart from the remaining floating areas.
                mappingdata.put("extendArea", extAreaRangeList);
            }

        }
    }

    /**
     * 处理标识区域
     * @param extAreaRangeList
     * @param areaMarkList
     * @return
     */
    private static List<Map<String, String>> extAreaHandle(List<String> extAreaRangeList, List<Map<String, String>> areaMarkList) {
        // Moves matching entries rather than copying them, so the caller's list shrinks; the match
        // is an exact string compare of the area text.
        List<Map<String, String>> extAreaMarkList = new ArrayList<>();
        Iterator<Map<String, String>> iterator = areaMarkList.iterator();
        while (iterator.hasNext()) {
            Map<String, String> map = iterator.next();
            String area = map.get("area");
            if (extAreaRangeList.contains(area)) {
                extAreaMarkList.add(map);
                // 通过迭代器移除，避免ConcurrentModificationException
                iterator.remove();
            }
        }
        return extAreaMarkList;
    }

    /**
     * 处理数据
     * @param orderData
     * @param extAreaRangeList
     */
    private static void extDataHandle(List<Map<String, Object>> orderData, List<String> extAreaRangeList) {
        // 将区域转为直接维护到对应key-单元格
        Map<String, String> f2t = new HashMap<>(8);

        // Each ordered entry is a one-key map such as "f_2" whose value is a list of one-key cell
        // maps; the first cell's "row#col" key decides which extend area the whole group belongs
        // to.
        for (Map<String, Object> orderDatum : orderData) {
            String key = orderDatum.keySet().stream().findFirst().get();
            if (key.startsWith("f")) {
                List<HashMap<String, Object>> value = (List) orderDatum.get(key);
                String point = value.get(0).keySet().stream().findFirst().get();
                int result = getCellInRange(extAreaRangeList, point);
                if (result != -1) {
                    // A floating group inside extend area at index 0 is renamed t_1, index 1
                    // becomes t_2, and so on.
                    f2t.put(key, "t_" + (result + 1));
                }
            }
        }

        if (f2t.size() > 0) {
            // 处理key
            for (Map<String, Object> orderDatum : orderData) {
                // Renaming replaces the key inside the same map, so the group keeps its position
                // in orderData.
                String key = orderDatum.keySet().stream().findFirst().get();
                if (f2t.containsKey(key)) {
                    orderDatum.put(f2t.get(key), orderDatum.remove(key));
                }
            }
            // 重新按顺序给f_赋值
            int index = 1;
            // Renumbers the remaining f_ groups without gaps; e.g. f_1, f_2, f_3 with f_2 renamed
            // to t_1 ends as f_1, t_1, f_2.
            for (Map<String, Object> orderDatum : orderData) {
                String key = orderDatum.keySet().stream().findFirst().get();
                if (key.startsWith("f")) {
                    String indexStr = "f_" + index;
                    if (!indexStr.equals(key)) {
                        orderDatum.put("f_" + index, orderDatum.remove(key));
                    }
                    index++;
                }
            }

        }

    }

    /**
     * 获取单元格落在哪个区域
     * @param rangeList 区域列表
     * @param cellCoordinate 单元格坐标（格式：行号#列标）
     * @return 索引位置，-1表示未落在区域内
     */
    public static int getCellInRange(List<String> rangeList, String cellCoordinate) {
        // 解析单元格坐标
        String[] cellParts = cellCoordinate.split("#");
        // The coordinate is the "row#col" cache key, so both parts must be integers or parseInt
        // throws.
        int cellRow = Integer.parseInt(cellParts[0]);     // 行号
        int cellColumn = Integer.parseInt(cellParts[1]);  // 列标

        // 遍历区域列表
        for (int i = 0; i < rangeList.size(); i++) {
            // 解析区域坐标（格式：A23:C23）
            String range = rangeList.get(i);
            // RangeModel parses the range text; its y values are compared with the row and its x
            // values with the column, inclusive on both ends.
            RangeModel rm = new RangeModel(range);

            int startRow = rm.getY_start();
            int startColumn = rm.getX_start();
            int endRow = rm.getY_end();
            int endColumn = rm.getX_end();

            // 检查单元格是否在当前区域内
            if (cellRow >= startRow && cellRow <= endRow &&
                    cellColumn >= startColumn && cellColumn <= endColumn) {
                // Returns the first matching range, so overlapping ranges resolve to the lower
                // index.
                return i;
            }
        }

        // 未找到所属区域
        return -1;
    }

    /**
     * Sorts the marks in place by the zero-based start row of their area, parsing both areas on
     * every comparison; equal start rows keep their input order since the sort is stable.
     */
    public static List<Map<String, String>> getAreaMarkList(List<Map<String, String>> res) {
        Collections.sort(res, (e1, e2) -> {
            String area1 = e1.get("area");
            String area2 = e2.get("area");
            List<String> areaList = new ArrayList<>();
            areaList.add(area1);
            areaList.add(area2);
            List<Integer[]> areaInt = getFloatAreaInt(areaList);
            return areaInt.get(0)[0] - areaInt.get(1)[0];
        });
        return res;
    }

    /**
     * Turns each area-to-mark entry into a map with keys "area" and "mark", then orders them by
     * start row to match the ordering of the mapping data.
     */
    private static List<Map<String, String>> getAreaMarkList(Map<String, String> areaMark) {
        List<Map<String, String>> res = new ArrayList<>(16);
        Map<String, String> tempMap = null;
        for (Map.Entry<String, String> map : areaMark.entrySet()) {
            tempMap = new HashMap<>(16);
            tempMap.put("area", map.getKey());
            tempMap.put("mark", map.getValue());
            res.add(tempMap);
        }
        // areaMark也根据单元格进行排序，和匹配中格式一致
        res = getAreaMarkList(res);
        return res;
    }

    private static void caCheBcmData(Integer bcmSelRowInt,Integer bcmSelColInt,Integer jqSelRowInt,Integer jqSelColInt,Object cellValue,Map<String,Object> dataCacheMap) {
        // Key is the template position and the value is a two-element list [external "row#col",
        // cell value]; a second call for the same template cell replaces the first.
        String key = bcmSelRowInt +KEY_SPLIT+ bcmSelColInt;
        List<Object> value = new LinkedList<Object>();
        value.add(jqSelRowInt + KEY_SPLIT + jqSelColInt);

        value.add(cellValue);
        dataCacheMap.put(key, value);
    }

    /**
     * Groups cached cells into an ordered list of one-key maps (g_n or f_n) whose values are lists
     * of single-cell maps, scanning the template row by row and left to right.
     */
    private static List<Map<String, Object>> getOrderData(Map<String, Object> dataCacheMap,SpreadManager spreadModel,List<String> floatArea){
        Sheet sheet = spreadModel.getBook().getSheet(0);   //第一个sheet
        int maxRowCount = sheet.getMaxRowCount();
        int maxColumnCount = sheet.getMaxColumnCount();
        List<Map<String, Object>> orderList;
        orderList = new LinkedList<Map<String, Object>>();
        Map<String, Object> tempValue = null;
        // A template reporting 0 for both sizes puts every cached cell into the single group g_1,
        // in the cache's hash order.
        if(maxRowCount == 0 && maxColumnCount == 0) {
            boolean isFirst = true;
            String currentLocation = G_PRE + 1;
            for (Map.Entry<String, Object> map : dataCacheMap.entrySet()) {
                tempValue = new HashMap<>();
                tempValue.put(map.getKey(),(List<Object>)map.getValue());

                if(isFirst) {
                    setOrderValue(orderList, currentLocation, tempValue);
                    isFirst = false;
                }else{
                    setOrderValueAsPre(orderList, currentLocation, tempValue);
                }
            }
            return orderList;
        }

        String key = null;
        List<Object> value = null;
        List<Integer[]> floatAreaInt = getFloatAreaInt(floatArea);
        int fixedCurrent = 0;
        int floatCurrent = 0;
        int typeCurren = 0; //1:浮动，0：固定
        for(int i = 0;i<=maxRowCount;i++){
            for(int j = 0;j<=maxColumnCount;j++){
                key = i+KEY_SPLIT+j;
                value = (List<Object>)dataCacheMap.get(key);
                if(value != null) {
                    tempValue = new HashMap<>();
                    tempValue.put(key, (List<Object>)value);
                    // 0 means the cell is in no floating area; otherwise the value is the area's
                    // 1-based position in floatArea, used as the f_ suffix.
                    floatCurrent = getFloatIndex(i,j,floatAreaInt);
                    if(floatCurrent == 0) {
                        // The first fixed cell, or the first after a floating cell, opens a new g_
                        // group; later fixed cells join the current one. E.g. fixed cells on row
                        // 0, a float on row 2 and fixed cells on row 4 give g_1, f_1, g_2.
                        if(fixedCurrent == 0&& floatCurrent == 0) {
                            typeCurren = 0;
                            fixedCurrent++;
                            setOrderValue(orderList,G_PRE+fixedCurrent,tempValue);
                        }
                        else {
                            if(typeCurren == 0) {
                                setOrderValueAsPre(orderList,G_PRE+fixedCurrent,tempValue);
                            }
                            else if(typeCurren == 1) {
                                typeCurren = 0;
                                fixedCurrent++;
                                setOrderValue(orderList,G_PRE+fixedCurrent,tempValue);
                            }
                        }
                    }else {
                        typeCurren = 1;
                        // Cells of the same floating area always gather under one f_ key, even
                        // when fixed cells come between them in the scan.
                        setOrderValueFloat(orderList,F_PRE+floatCurrent,tempValue);
                    }

                }
            }
        }

        return orderList;
    }

    /**
     * Appends the cell to every group map holding the key; each key is created once by
     * setOrderValue, so in practice this is one group, and nothing is added if the key is absent.
     */
    private static void setOrderValueAsPre(List<Map<String, Object>> orderList, String indexKey, Map<String, Object> value) {
        Map<String, Object> indexMap = null;
        LinkedList<Map<String,Object>> mapList =null;
        for(int i = 0;i<orderList.size();i++) {
            indexMap = orderList.get(i);
            if(indexMap.containsKey(indexKey)) {
                mapList = (LinkedList<Map<String,Object>>)indexMap.get(indexKey);
                mapList.add(value);
            }
        }
    }
    /**
     * Always opens a new group at the end of the list, without checking whether the key already
     * exists.
     */
    private static void setOrderValue(List<Map<String, Object>> orderList, String indexKey, Map<String, Object> value) {
        HashMap<String, Object> indexMap = new HashMap<>();
        orderList.add(indexMap);
        LinkedList<Map<String, Object>> mapList = new LinkedList<Map<String, Object>>();
        indexMap.put(indexKey, mapList);
        mapList.add(value);
    }
    /**
     * Appends to an existing group with this key or, if there is none, opens one at the end of the
     * list.
     */
    private static void setOrderValueFloat(List<Map<String, Object>> orderList, String indexKey, Map<String, Object> value) {
        Map<String, Object> indexMap = null;
        LinkedList<Map<String, Object>> mapList = null;
        boolean isSave = false;
        for(int i = 0;i<orderList.size();i++) {
            indexMap = orderList.get(i);
            if(indexMap.containsKey(indexKey)) {
                mapList = (LinkedList<Map<String, Object>>)indexMap.get(indexKey);
                mapList.add(value);
                isSave = true;
            }
        }
        if(!isSave) {
            indexMap = new HashMap<>();
            orderList.add(indexMap);
            mapList = new LinkedList<Map<String, Object>>();
            indexMap.put(indexKey, mapList);
            mapList.add(value);
        }
    }
    /**
     * Null entries are skipped but still count toward the index, so positions stay aligned with
     * the float list.
     */
    private static int getFloatIndex(int i, int j, List<Integer[]> floatAreaInt) {
        Integer[] areaArr = null;
        for(int k = 0;k<floatAreaInt.size();k++) {
            areaArr = floatAreaInt.get(k);
            if(areaArr == null) continue;
            if(areaArr[0] <= i && areaArr[2] >= i && areaArr[1] <= j && areaArr[3] >= j) {
                return k+1;
            }
        }
        return 0;
    }

    /**
     * 将浮动区域转换为序列
     * @param floatArea
     * @return
     */
    public static List<Integer[]> getFloatAreaInt(List<String> floatArea){
        Pattern p = Pattern.compile("[A-Z]+");
        Matcher matcher = null;
        String areaStr = null;
        String[] areaArr = null;
        String startCol = null;
        String endCol = null;
        String startRow = null;
        String endRow = null;
        List<Integer[]> floatAreaIntList = new LinkedList<Integer[]>();
        Integer[] areaIntArr = null;
        for (int i = 0;i<floatArea.size();i++) {
            areaStr = floatArea.get(i);
            areaArr = areaStr.split(":");
            matcher = p.matcher(areaArr[0]);
            if(matcher.find()) {
                startCol = matcher.group();
                startRow = areaArr[0].replace(startCol, "");
            }
            matcher = p.matcher(areaArr[1]);
            if(matcher.find()) {
                endCol = matcher.group();
                endRow = areaArr[1].replace(endCol, "");
            }
            areaIntArr = new Integer[] {Integer.parseInt(startRow)-1, TurnSystem26Util.FromNumberSystem26(startCol)-1, Integer.parseInt(endRow)-1, TurnSystem26Util.FromNumberSystem26(endCol)-1};
            floatAreaIntList.add(areaIntArr);
        }
        return floatAreaIntList;
    }

    /**
     * Builds the "[row,value]" text stored for a workbook cell; e.g. a row holding "[12,x]" and a
     * cell "abc" give "[12,abc]", and a row without such a cell gives "[-1,abc]". Empty or
     * non-text cells give "".
     */
    private static String getFixValue(Cell jqCell,org.apache.poi.ss.usermodel.Sheet jqSheet,Integer row){
        CellType cellType = jqCell.getCellType();
        String jqCellValue = getJqCellValue(jqCell);
        if(jqCellValue==null||jqCellValue.trim().equals("")){
            return "";
        }
        // Text already in "[row,value]" form is kept as is; "[abc]" without a comma is unwrapped
        // to "abc" before the row search.
        if(jqCellValue.startsWith("[")&&jqCellValue.endsWith("]")){
            if(jqCellValue.contains(",")){
                return jqCellValue;
            }
            jqCellValue=jqCellValue.split("\\[")[1].split("\\]")[0];
        }
        String realRow;
        String valueToString;
        // The caller only passes rows it found non-null; POI's last cell number is one past the
        // last cell index, which makes it the loop's exclusive bound.
        int maxColumnCount = Integer.parseInt(""+jqSheet.getRow(row).getLastCellNum());
        Cell cell=null ;
        for(int i = 0;i<maxColumnCount;i++){
            cell = jqSheet.getRow(row).getCell(i);
            if(cell == null){
                continue;
            }
            cellType = cell.getCellType();
            if(CellType.NUMERIC.equals(cellType)){
                valueToString = String.valueOf(cell.getNumericCellValue());
            }
            else if(CellType.BOOLEAN.equals(cellType)){
                valueToString = String.valueOf(cell.getBooleanCellValue());
            }
            else if(CellType.STRING.equals(cellType)){
                valueToString = cell.getStringCellValue();
            }
            else {
                continue;
            }

            if(StringUtils.isEmpty(valueToString))
                continue;
            // Takes the text before the first comma of the first bracketed cell with a comma in
            // the row, without its "[", as the real row number.
            if (valueToString != null && valueToString.startsWith("[") && valueToString.endsWith("]") && valueToString.contains(",")) {
                realRow = valueToString.split(",")[0].substring(1);
                return "[" + realRow + "," + jqCellValue + "]";
            }
        }
        return "[-1,"+jqCellValue+"]";
    }

    /**
     * Returns text only for numeric, boolean and string cells, and null for other types such as
     * formula or blank; numbers use Java's double form, so 5 becomes "5.0".
     */
    private static String getJqCellValue(Cell jqCell) {
        CellType cellType = jqCell.getCellType();
        String jqCellValue = null;
        if(CellType.NUMERIC.equals(cellType)){
            jqCellValue = String.valueOf(jqCell.getNumericCellValue());
        }
        else if(CellType.BOOLEAN.equals(cellType)){
            jqCellValue = String.valueOf(jqCell.getBooleanCellValue());
        }
        else if(CellType.STRING.equals(cellType)){
            jqCellValue = jqCell.getStringCellValue();
        }
        return jqCellValue;
    }

    /**
     *
     * @param url 附件路径
     * @return 1:xls，2:xlsx
     */
    public static int getWorkbookType(String url) {
        // The suffix is matched case-insensitively; any name not ending in xls or xlsx throws the
        // attachment read error.
        int type = 0;
        if(url.toLowerCase(Locale.ENGLISH).endsWith("xls")) {
            type = 1;
        }else if(url.toLowerCase(Locale.ENGLISH).endsWith("xlsx")) {
            type = 2;
        }else {
            throw new KDBizException(ResManager.loadKDString("附件读取错误","SheetMappingPlugin_9","fi-bcm-formplugin",new Object[0]));
        }
        return type;
    }

    public static Workbook getWorkbook(String url,int type) {
        // Opens the attachment stream through the attachment file service; an IOException or an
        // unknown type becomes a KDBizException with the attachment read error text.
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        InputStream ins = fileService.getInputStream(url);
        Workbook xwb = null;
        try {
            if(type == 1) {
                xwb = new HSSFWorkbook(ins);
            } else if(type == 2) {
                xwb = new XSSFWorkbook(ins);
            }
        } catch (IOException e1) {
            throw new KDBizException(ResManager.loadKDString("附件读取错误","SheetMappingPlugin_9","fi-bcm-formplugin",new Object[0]));
        }
        if(xwb==null){
            throw new KDBizException(ResManager.loadKDString("附件读取错误","SheetMappingPlugin_9","fi-bcm-formplugin",new Object[0]));
        }
        return xwb;
    }

    public static List<String> getTempUrls(Long schemeId, boolean onlyExcel){
        // Attachments are those whose bill type is bcm_isscheme and whose inter id equals the
        // scheme id; a scheme with none throws.
        DynamicObjectCollection dynObj = QueryServiceHelper.query("bos_attachment", "fFileId", new QFilter[]{new QFilter("fbilltype", "=", "bcm_isscheme"), new QFilter("fInterID", "=", String.valueOf(schemeId))});
        if(dynObj.size() == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("方案无附件，请上传附件后再进行操作。", "SheetMappingPlugin_18", "fi-bcm-formplugin", new Object[0]), schemeId));
        }
        List<String> urls = new ArrayList<>(dynObj.size());
        for(DynamicObject dyn:dynObj){
            String fFileId = dyn.getString("fFileId");
            // File ids without an Excel suffix are resolved to their real path before the type
            // check.
            if (!(fFileId.toLowerCase(Locale.ENGLISH).endsWith(".xls") || fFileId.toLowerCase(Locale.ENGLISH).endsWith(".xlsx"))) {
                fFileId = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(fFileId);
            }
            // With onlyExcel false every resolved path is kept, including .xml files.
            if (fFileId.toLowerCase(Locale.ENGLISH).endsWith(".xls") || fFileId.toLowerCase(Locale.ENGLISH).endsWith(".xlsx") || !onlyExcel) {
                urls.add(fFileId);
            }
        }
        return urls;
    }
    /**
     * Returns the first .xml attachment path, or null when none exists; it throws like getTempUrls
     * when the scheme has no attachments.
     */
    public static String getXmlAttachment(Long schemeId){
       List<String> urls= getTempUrls(schemeId,false);
        for (String url : urls) {
            if (url.toLowerCase(Locale.ENGLISH).endsWith(".xml")) {
                return url;
            }
        }
        return null;
    }

    /**
     * Maps each template id to its rptdata text, which batchSheetCellMapping deserializes into a
     * SpreadManager.
     */
    private static Map<Long, String> getTemplateIdDataMap(DynamicObject[] templates) {
        String  rptdata = null;
        Long  id = null;
        Map<Long, String> templateIdDataMap = new HashMap<>(templates.length);
        for(DynamicObject dynamicObject:templates){
            rptdata=dynamicObject.getString("rptdata");
            id = dynamicObject.getLong("id");
            templateIdDataMap.put(id, rptdata);
        }
        return templateIdDataMap;
    }

    /**
     * Fills both maps by sheet name and returns the template ids in input order; shared templates
     * appear more than once in the returned list.
     */
    private static List<Long> getTemplateIdsAndMap(DynamicObject[] sheetMappings, Map<String, Long> sheetTemplateMap, Map<String, Long> sheetMappingMap) {
        String  sheetname = null;
        Long  templateId = null;
        Long  id = null;
        List<Long> templateIds = new ArrayList<>(sheetMappings.length);
        for(DynamicObject dynamicObject:sheetMappings){
            sheetname=dynamicObject.getString("sheetname");
            templateId=dynamicObject.getLong("template.id");
            id = dynamicObject.getLong("id");
            sheetTemplateMap.put(sheetname, templateId);
            templateIds.add(templateId);
            sheetMappingMap.put(sheetname,id);
        }
        return templateIds;
    }

    /**
     * 获取bcm系统中的行在外部系统中对应的真实行号（扣除前面浮动区域的行数）
     * @param j bcm系统的第几行
     * @param floatAreaInt 浮动区域集合
     * @return 外部系统的行号
     */
    public static int getTrueJqJ(int j, List<Integer[]> floatAreaInt) {
        // Assumes the float areas are sorted by row, as getFloatArea returns them, since it stops
        // at the first area that does not end above row j.
        Integer[] integers = null;
        int diff = 0;
        for (int i = 0;i<floatAreaInt.size();i++) {
            integers = floatAreaInt.get(i);
            if (j <= integers[2]) {
                break;
            }
            // Each float area fully above j collapses to one external row, so its extra rows (end
            // minus start) are subtracted.
            diff += integers[2]-integers[0];
        }
        return j-diff;
    }
    /**
     * Each call stores the next step's inputs and raises the pending flag; when a loop is already
     * running, the call returns at once and the outer loop runs the step. This keeps long chains
     * of steps from nesting calls.
     */
    public  void getCouple(Map<String, Map<String, Object>> leftCellMap,Pair<String, Map<String, Object>> leftMap, Map<String, Map<String, Object>> rightCellMap, Map<String, String> resMap, Set<String> hasMatchCell, int count){
        pendingLeftMap = leftMap;
        pendingCount = count;
        couplePending = true;
        if (coupleRunning) {
            return;
        }
        coupleRunning = true;
        try {
            while (couplePending) {
                couplePending = false;
                matchStep(leftCellMap, pendingLeftMap, rightCellMap, resMap, hasMatchCell, pendingCount);
            }
        } finally {
            coupleRunning = false;
            couplePending = false;
        }
    }

    /**
     * Each step pairs cells whose first choices point at each other, recording left key to right
     * key in resMap and removing both. A cell's choices are its CellPointModelList coordinates, in
     * list order.
     */
    @SuppressWarnings("unchecked")
    private void matchStep(Map<String, Map<String, Object>> leftCellMap,Pair<String, Map<String, Object>> leftMap, Map<String, Map<String, Object>> rightCellMap, Map<String, String> resMap, Set<String> hasMatchCell, int count){
        if(maxCellSize==0){
            initMaxSize();
        }
        // Stops when no left cells remain or more steps than maxCellSize have run; resMap then
        // holds only the pairs found so far.
        if(leftCellMap == null||leftCellMap.size() == 0||count>maxCellSize) {
            return;
        }
        if (leftMap == null) {
            // A new chain starts from the first entry in the left map's iteration order.
            leftMap = getLeftMap(leftCellMap);
        }
        if (leftMap == null) {
            return;
        }
        String leftKey = leftMap.p1;
        Map<String,Object> leftValue = leftMap.p2;
        List<CellPointModel>  leftCellPoint = (List<CellPointModel>) leftValue.get("CellPointModelList");

        Pair<String, Map<String, Object>> rightMap = getRightMap(leftCellPoint, rightCellMap);

        // A left cell whose candidates all point at removed or unknown right cells is dropped
        // unpaired.
        if(rightMap==null){
            leftCellMap.remove(leftKey);
            startNewMatch(leftCellMap, rightCellMap, resMap, hasMatchCell, count);
            return;
        }
        String rightKey = rightMap.p1;
        //一定注意是否有叠套影响
        if(hasMatchCell.contains(leftKey)) {
            resMap.put(leftKey, rightKey);
            leftCellMap.remove(leftKey);
            rightCellMap.remove(rightKey);
            startNewMatch(leftCellMap, rightCellMap, resMap, hasMatchCell, count);
            return;
        }
        Map<String,Object> rightValue = rightMap.p2;
        List<CellPointModel>  rightCellPoint = (List<CellPointModel>)rightValue.get("CellPointModelList");
        Pair<String, Map<String, Object>> rightCoupleMap = getRightMap(rightCellPoint, leftCellMap);
        // The right cell has no candidate left in the left map, so the current left cell is
        // dropped and an error is logged.
        if(rightCoupleMap==null){
            leftCellMap.remove(leftKey);
            startNewMatch(leftCellMap, rightCellMap, resMap, hasMatchCell, count);
            log.error("data error");
            return;
        }
        String rightCoupleKey = rightCoupleMap.p1;

        // Mutual first choice: pair them. Otherwise the chain moves to the left cell the right
        // cell prefers, marking the current left cell as visited.
        if (leftKey.equals(rightCoupleKey)) {
            resMap.put(leftKey, rightKey);
            leftCellMap.remove(leftKey);
            rightCellMap.remove(rightKey);
            startNewMatch(leftCellMap, rightCellMap, resMap, hasMatchCell, count);
        } else {
            startContinueMatch(leftCellMap, rightCoupleMap, rightCellMap, resMap, hasMatchCell, count, leftKey);
        }
    }

    /**
     * Records the left key as already visited and continues the chain from the counterpart found
     * for the right cell. It does not clear the visited set, so a chain that comes back to a
     * visited key ends in a pairing at the visited-key check in matchStep.
     */
    private void startContinueMatch(Map<String, Map<String, Object>> leftCellMap, Pair<String, Map<String, Object>> leftMap, Map<String, Map<String, Object>> rightCellMap, Map<String, String> resMap, Set<String> hasMatchCell, int count, String leftKey) {
        count++;
        hasMatchCell.add(leftKey);
        getCouple(leftCellMap, leftMap, rightCellMap, resMap, hasMatchCell, count);
    }

    /**
     * Clears the visited set because the next step starts a fresh chain from an arbitrary
     * remaining left cell; count still grows, so it bounds the total steps across chains.
     */
    private void startNewMatch(Map<String, Map<String, Object>> leftCellMap, Map<String, Map<String, Object>> rightCellMap, Map<String, String> resMap, Set<String> hasMatchCell, int count) {
        count++;
        hasMatchCell.clear();
        getCouple(leftCellMap,null, rightCellMap, resMap, hasMatchCell, count);
    }

    /**
     * Returns the first candidate coordinate, in list order, that is still a key of the target
     * map, together with its value; null when none is left.
     */
    private static Pair<String,Map<String,Object>> getRightMap(List<CellPointModel> leftCellPoint,Map<String, Map<String, Object>> rightCellMap) {
        for (CellPointModel leftCell : leftCellPoint) {
            String leftMyCouple = leftCell.getCoordinates();
            Map<String,Object> rightValue =  rightCellMap.get(leftMyCouple);
            if (rightValue != null) {
                return Pair.onePair(leftMyCouple, rightValue);
            }
        }
        return null;
    }

    /**
     * Returns the first entry in the map's iteration order, or null only when the map is empty.
     */
    private static Pair<String,Map<String,Object>> getLeftMap(Map<String, Map<String, Object>> leftCell) {
        for (Map.Entry<String, Map<String, Object>> map : leftCell.entrySet()) {
            if (map != null) {
                return Pair.onePair(map.getKey(), map.getValue());
            }
        }
        return null;
    }
}
