package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.enums.integration.ExportFileRuleEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.report.export.BuildSheetContext;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.FileInfo;
import kd.fi.bcm.formplugin.report.export.SheetInfo;
import kd.fi.bcm.formplugin.report.export.TempReportInfo;
import kd.fi.bcm.spread.util.GZIPUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Export state for one multi-report run: naming rules, the template-to-custom-name maps and a
 * file-name-by-org index are filled per sheet and read again by later sheets.
 */
public class ReportMultiExportService implements Serializable {
    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportMultiExportTask.class);

    protected Set<String> numbers;

    protected DynamicObject audittrial;

    protected DynamicObject process;

    protected String excelfiletype;

    protected List<FYPeriodPair> fyPeriodPairs;

    protected boolean isJQExport = false;

    protected Map<String, String> fileNm2OrgMap = new LinkedHashMap<>(16);

    /**
     * Every report number that reaches getFileSheetName needs an entry in this map and in
     * rptName2Defined, because both are read with get(...).isEmpty(); an empty entry falls back to
     * the report's own number or name.
     */
    public Map<String, String> rptNum2Defined = new HashMap<>(16);

    public Map<String, String> rptName2Defined = new HashMap<>(16);

    public Map<String, Map<String, String>> jqOrgMappingsingleMap;

    protected ReportMultiExportService.FileContext fileContext = new ReportMultiExportService.FileContext();


    protected FYPeriodPair getFyPeriodPair(List<FYPeriodPair> fyPeriodPairs, TempReportInfo tempReportInfo, FileInfo fileInfo, String number, String[] strs,
            DynamicObject temp) {
        // 同时有组织和模板，则仅输出模板和组织的对应报表分录
        // 直接从获取数据的源头判断，是否属于路由组织
        int index = getPageSourceEnum().getIndex();
        // && binds tighter than ||, so any page source other than DEFAULT and RPA always passes,
        // while those two pass only when the org is a routing org for this template.
        if (index != ExportPageSourceEnum.DEFAULT.getIndex() && index != ExportPageSourceEnum.RPA.getIndex()
                || isAllocaTpl(Long.parseLong(strs[2]), temp.getString("id"), tempReportInfo.getAllocaMap())) {
            String tempNum = temp.getString("number");

            // In mode "0" number is matched against the template number; in every other mode it is
            // matched against strs[2], the org id.
            if ("0".equals(excelfiletype)) {
                if (!tempNum.equals(number)) {
                    return null;
                }
            } else {
                if (!String.valueOf(strs[2]).equals(number)) {
                    return null;
                }
            }

            // getSheetInfo unboxes this count when the mode is not "2", so a missing entry would
            // throw there.
            fileInfo.getNum2IndexCounts().putIfAbsent(number, 0);
            // 按 财年|期间 找到对应的财年期间对
            FYPeriodPair currenctfp = null;
            // The key is built as strs[0] + "|" + strs[1]; if no pair matches, null is returned,
            // the same as a filtered-out entry.
            for (FYPeriodPair fyPeriodPair : fyPeriodPairs) {
                if (fyPeriodPair.getKey().equals(strs[0] + "|" + strs[1])) {
                    currenctfp = fyPeriodPair;
                    break;
                }
            }
            return currenctfp;
        }
        return null;
    }

    /**
     * 对应给定的模板ID,组织是否为路由组织
     */
    public boolean isAllocaTpl(Long orgId, String tempId, Map<Long, Set<Long>> map) {
        // A non-numeric tempId throws NumberFormatException; an unknown template or an empty set
        // returns false.
        Set<Long> orgIds = map.get(Long.valueOf(tempId));
        if (orgIds != null && !orgIds.isEmpty()) {
            return orgIds.contains(orgId);
        }
        return false;
    }

    //是否查询CSTE
    boolean isCsl = true;
    long modelId = 0l;

    /**
     * 初始化过程维度成员
     *
     * @param org
     */
    public void initProcessMember(DynamicObject org, Map<String, DynamicObject> map) {
        String number;
        // isCsl starts true, so CSTE is used unless a caller clears it; otherwise process must
        // already be set, since its own number is looked up again.
        if (isCsl) {
            number = "CSTE";
        } else {
            number = getRealProcess();
        }
        DynamicObject dy = map.get(number);

        // A null load result is stored too, so a missing member is queried again on the next call.
        if (dy == null) {
            QFilter filter1 = new QFilter("model", "=", modelId);
            QFilter filter2 = new QFilter("number", "=", number);
            DynamicObject memDy = BusinessDataServiceHelper.loadSingleFromCache(
                    "bcm_processmembertree", new QFilter[] { filter1, filter2 });
            map.put(number, memDy);
            process = memDy;
        } else {
            process = dy;
        }
    }

    //报表货币，从页面上取值
    DynamicObject cyObj_view = null;
    //报表gz gl adj
    String rptType = null;

    /**
     * 当前过程成员的编码
     */
    private String getRealProcess() {
        return process.getString("number");
    }

    public SheetInfo getSheetInfo(TempReportInfo tempReportInfo, FileInfo fileInfo,
            BuildSheetContext buildSheetContext) {
        Pair<String, String> p = getFileSheetName(
                getSheetKey(buildSheetContext.getTemp(), buildSheetContext.getCurrenctfp(), buildSheetContext.getCurrentOrg()),
                fileInfo.getReportDataType());
        // Only the first sheet names the file; later sheets in the same file reuse that name.
        if (fileInfo.getSheetIndex() == 0) {
            // 第一个 sheet 时，设置文件名
            fileInfo.setFileName(p.p1);
        }
        // 首先计算相同模板的相同序号，gz 管报 组织序号 + 相同模板累计个数（index）
        int index1 = 0;
        int index2 = 0;
        // The sheet position depends on the mode. In "2" it is the running sheet index. In "1" it
        // is the org's position in orgIds plus the count for this number, e.g. position 2 with
        // count 3 gives 5. Otherwise it is the template's position in numSeqList plus the count. A
        // position not found is -1.
        if ("2".equals(excelfiletype)) {
            index1 = fileInfo.getSheetIndex();
        } else if ("1".equals(excelfiletype)) {
            index2 = tempReportInfo.getOrgIds().indexOf(buildSheetContext.getCurrentOrg().getString("id"));
            index1 = index2 + fileInfo.getNum2IndexCounts().get(buildSheetContext.getNumber());
        } else {
            index2 = fileInfo.getNumSeqList().indexOf(buildSheetContext.getTemp().getString("number"));
            index1 = index2 + fileInfo.getNum2IndexCounts().get(buildSheetContext.getNumber());
        }
        // 相同 sheet 名子, 则添加 （1），(2)
        if (fileInfo.getSheetNameMap().containsKey(p.p2)) {
            // The counter lives in fileInfo, so duplicate numbering restarts for each file: "BS",
            // "BS(1)", "BS(2)".
            fileInfo.getSheetNameMap().put(p.p2, fileInfo.getSheetNameMap().get(p.p2) + 1);
        } else {
            fileInfo.getSheetNameMap().put(p.p2, 0);
        }
        // sheet 名，重复时追加序号
        String sheetName = p.p2 + (fileInfo.getSheetNameMap().get(p.p2) == 0 ? "" : "(" + fileInfo.getSheetNameMap().get(p.p2) + ")");
        // The key is orgId@fyNumber@periodNumber@reportDataType; a later sheet with the same key
        // overwrites the entry, and insertion order is kept.
        if (fileInfo.getFileName() != null && isJQExport) {
            fileNm2OrgMap.put(buildSheetContext.getCurrentOrg().getLong("id") + "@"
                    + buildSheetContext.getCurrenctfp().getFy().getString("number") + "@"
                    + buildSheetContext.getCurrenctfp().getPeriod().getString("number") + "@" + fileInfo.getReportDataType(), fileInfo.getFileName());
        }

        return new SheetInfo(index1, sheetName, fileInfo.getFileName());
    }

    /**
     * A null or empty rule selects the built-in naming for the current excelfiletype.
     */
    String fileruleStr = null;
    String sheetruleStr = null;
    String filetxt = null;
    String sheettxt = null;
    String schemeName = "";

    /**
     * 填报导出
     * <p>
     * 获取文件名，sheet名
     * key：报表编码|报表名称|组织编码|组织名称|组织编码代码|组织简称|财年编码|财年名称|期间编码|期间名称|模板目录|组织Id|模板Id
     */
    public Pair<String, String> getFileSheetName(String key, String reportDataType) {
        String sheetName = "", fileName = "";
        // Indexes follow the field order of getSheetKey, so no field may contain '|'.
        String[] keys = key.split("\\|");
        // A new formatter on each call, because SimpleDateFormat keeps mutable state and is not
        // thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        // In the rule branch, placeholders are replaced in sequence on the previous result, so
        // text inserted earlier, such as an org name, is searched again for later codes.
        // cyObj_view must be set whenever a rule is given.
        if (StringUtils.isEmpty(fileruleStr)) {
            if ("2".equals(excelfiletype)) {
                // 组织编码 + 模板名称
                fileName = keys[2] + "_" + keys[1];
            } else if ("1".equals(excelfiletype)) {
                // Fiscal-year name, period name and report name.
                fileName = keys[7] + "_" + keys[9] + "_" + keys[1];
            } else {
                // 财年名称 + 期间名称 + 组织编码
                fileName = keys[7] + "_" + keys[9] + "_" + keys[2];
            }
        } else {
            // 公司编码_公司名称_公司编码代码_公司简称_财年编码_财年名称_期间编码_期间名称_当前系统时间_币种编码_币种名称_TXT_文档目录

            // 报表编码
            fileName = fileruleStr.replace(ExportFileRuleEnum.REPORT_NUMBER.getCode(),
                    rptNum2Defined.get(keys[0]).isEmpty() ? keys[0] : rptNum2Defined.get(keys[0]));
            // 报表名称
            fileName = fileName.replace(ExportFileRuleEnum.REPORT_NAME.getCode(),
                    rptName2Defined.get(keys[0]).isEmpty() ? keys[1] : rptName2Defined.get(keys[0]));
            // 组织编码
            fileName = fileName.replace(ExportFileRuleEnum.ORG_NUMBER.getCode(), keys[2]);
            // 组织名称
            fileName = fileName.replace(ExportFileRuleEnum.ORG_NAME.getCode(), keys[3]);
            // 组织编码代码
            fileName = fileName.replace(ExportFileRuleEnum.ORG_CODE.getCode(), keys[4]);
            // 简称
            fileName = fileName.replace(ExportFileRuleEnum.ORG_SIMPLENAME.getCode(), keys[5]);
            // 财年编码
            fileName = fileName.replace(ExportFileRuleEnum.YEAR_NUMBER.getCode(), keys[6]);
            // 财年名称
            fileName = fileName.replace(ExportFileRuleEnum.YEAR_NAME.getCode(), keys[7]);
            // 期间编码
            fileName = fileName.replace(ExportFileRuleEnum.PERIOD_NUMBER.getCode(), keys[8]);
            // 期间名称
            fileName = fileName.replace(ExportFileRuleEnum.PERIOD_NAME.getCode(), keys[9]);
            // 当前系统时间
            fileName = fileName.replace(ExportFileRuleEnum.SYSTEM_TIME.getCode(), sdf.format(new Date()));
            // 币种编码
            fileName = fileName.replace(ExportFileRuleEnum.CURRENCY_NUMBER.getCode(), cyObj_view.getString("number"));
            // 币种名称
            fileName = fileName.replace(ExportFileRuleEnum.CURRENCY_NAME.getCode(), cyObj_view.getString("name"));
            // 文档txt
            fileName = fileName.replace(ExportFileRuleEnum.TXT.getCode(), StringUtils.isEmpty(filetxt) ? "" : filetxt);
            //模板目录
            fileName = fileName.replace(ExportFileRuleEnum.TEMPCATALOG.getCode(), keys[10]);
            //方案
            fileName = fileName.replace(ExportFileRuleEnum.SCHEMENAME.getCode(), schemeName);

            //组织Id
            fileName = fileName.replace("ORGID", keys[11]);

            //模板Id
            fileName = fileName.replace("TEMID", keys[12]);

            // Mapping keys are orgNumber@reportDataType. A matched mapping must hold all four
            // codes, because String.replace throws on a null replacement.
            if (MapUtils.isNotEmpty(jqOrgMappingsingleMap)) {
                String orgNumber = keys[2];
                Map<String, String> map = jqOrgMappingsingleMap.get(orgNumber + "@" + reportDataType);
                if (map != null) {
                    //集团代码
                    fileName = fileName.replace(ExportFileRuleEnum.ENTERPRISECODE.getCode(), map.get(ExportFileRuleEnum.ENTERPRISECODE.getCode()));
                    //编报单位名称变量
                    fileName = fileName.replace(ExportFileRuleEnum.COMPANY_NAME.getCode(), map.get(ExportFileRuleEnum.COMPANY_NAME.getCode()));
                    //报表类型代码变量
                    fileName = fileName.replace(ExportFileRuleEnum.REPORTTYPECODE.getCode(), map.get(ExportFileRuleEnum.REPORTTYPECODE.getCode()));
                    //调整/变形/综抵变量
                    fileName = fileName.replace(ExportFileRuleEnum.REPORTDATATYPE.getCode(), map.get(ExportFileRuleEnum.REPORTDATATYPE.getCode()));
                }
            }
        }

        // Sheet rules get no scheme, ORGID or TEMID substitution, unlike file rules. In mode "2"
        // the year name and period name are joined with no separator.
        if (StringUtils.isEmpty(sheetruleStr)) {
            if ("2".equals(excelfiletype)) {
                sheetName = keys[7] + keys[9];
            } else if ("1".equals(excelfiletype)) {
                sheetName = keys[2];
            } else {
                // 报表名称
                sheetName = rptName2Defined.get(keys[0]).isEmpty() ? keys[1] : rptName2Defined.get(keys[0]);
            }
        } else {
            // 公司编码_公司名称_公司编码代码_公司简称_财年编码_财年名称_期间编码_期间名称_当前系统时间_币种编码_币种名称_TXT_文档目录

            // 报表编码
            sheetName = sheetruleStr.replace(ExportFileRuleEnum.REPORT_NUMBER.getCode(),
                    rptNum2Defined.get(keys[0]).isEmpty() ? keys[0] : rptNum2Defined.get(keys[0]));
            // 报表名称
            sheetName = sheetName.replace(ExportFileRuleEnum.REPORT_NAME.getCode(),
                    rptName2Defined.get(keys[0]).isEmpty() ? keys[1] : rptName2Defined.get(keys[0]));
            // 组织编码
            sheetName = sheetName.replace(ExportFileRuleEnum.ORG_NUMBER.getCode(), keys[2]);
            // 组织名称
            sheetName = sheetName.replace(ExportFileRuleEnum.ORG_NAME.getCode(), keys[3]);
            // 组织编码代码
            sheetName = sheetName.replace(ExportFileRuleEnum.ORG_CODE.getCode(), keys[4]);
            // 简称
            sheetName = sheetName.replace(ExportFileRuleEnum.ORG_SIMPLENAME.getCode(), keys[5]);
            // 财年编码
            sheetName = sheetName.replace(ExportFileRuleEnum.YEAR_NUMBER.getCode(), keys[6]);
            // 财年名称
            sheetName = sheetName.replace(ExportFileRuleEnum.YEAR_NAME.getCode(), keys[7]);
            // 期间编码
            sheetName = sheetName.replace(ExportFileRuleEnum.PERIOD_NUMBER.getCode(), keys[8]);
            // 期间名称
            sheetName = sheetName.replace(ExportFileRuleEnum.PERIOD_NAME.getCode(), keys[9]);
            // 当前系统时间
            sheetName = sheetName.replace(ExportFileRuleEnum.SYSTEM_TIME.getCode(), sdf.format(new Date()));
            // 币种编码
            sheetName = sheetName.replace(ExportFileRuleEnum.CURRENCY_NUMBER.getCode(), cyObj_view.getString("number"));
            // 币种名称
            sheetName = sheetName.replace(ExportFileRuleEnum.CURRENCY_NAME.getCode(), cyObj_view.getString("name"));
            // 文档txt
            sheetName = sheetName.replace(ExportFileRuleEnum.TXT.getCode(), StringUtils.isEmpty(sheettxt) ? "" : sheettxt);
            //模板目录
            sheetName = sheetName.replace(ExportFileRuleEnum.TEMPCATALOG.getCode(), keys[10]);

            if (MapUtils.isNotEmpty(jqOrgMappingsingleMap)) {
                String orgNumber = keys[2];
                Map<String, String> map = jqOrgMappingsingleMap.get(orgNumber + "@" + reportDataType);
                if (map != null) {
                    //集团代码
                    sheetName = sheetName.replace(ExportFileRuleEnum.ENTERPRISECODE.getCode(), map.get(ExportFileRuleEnum.ENTERPRISECODE.getCode()));
                    //编报单位名称
                    sheetName = sheetName.replace(ExportFileRuleEnum.COMPANY_NAME.getCode(), map.get(ExportFileRuleEnum.COMPANY_NAME.getCode()));
                    //报表类型代码
                    sheetName = sheetName.replace(ExportFileRuleEnum.REPORTTYPECODE.getCode(), map.get(ExportFileRuleEnum.REPORTTYPECODE.getCode()));
                    //调整/变形/综抵变量
                    sheetName = sheetName.replace(ExportFileRuleEnum.REPORTDATATYPE.getCode(), map.get(ExportFileRuleEnum.REPORTDATATYPE.getCode()));
                }
            }
        }

        return Pair.onePair(fileName, sheetName);
    }

    /**
     * Thirteen '|'-separated fields; this order fixes the keys[] indexes used in getFileSheetName.
     */
    protected String getSheetKey(DynamicObject temp, FYPeriodPair currenctfp, DynamicObject currentOrg) {
        return temp.getString("number") + '|' + temp.getString("name") + '|' + currentOrg.getString("number") + '|'
                + currentOrg.getString("name") + '|' + currentOrg.getString("orgcode") + '|'
                + currentOrg.getString("simplename") + '|' + currenctfp.getFy().getString("number") + '|'
                + currenctfp.getFy().getString("name") + '|' + currenctfp.getPeriod().getString("number") + '|'
                + currenctfp.getPeriod().getString("name") + '|' + temp.getString("templatecatalog.name") + "|" + currentOrg.getString("id")+'|'+temp.getString("id");
    }

    /**
     * 把 JSON 写入到工作簿中
     *
     * @param spreadjson
     *            压缩 JSON 数据
     * @return 传入的工作簿
     */
    public synchronized SXSSFWorkbook addSheet2JSONWorkBook(SheetInfo sheetInfo, String spreadjson,
            Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues, OutputStream out,
            SXSSFWorkbook workbook) {
        // The workbook is returned untouched; output goes to out through writeJson. Any failure is
        // only logged, so the caller cannot tell a skipped sheet. synchronized makes calls on one
        // instance run one at a time.
        try {
            // JSON 解压缩
            String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(spreadjson)));
            // 返回 JSONObject（sheets:JSONObject（sheet1:JSONObject，sheet2:JSONObject））
            JSONObject obj = JSONObject.parseObject(ssjson, Feature.OrderedField);

            JSONObject sheets = (JSONObject) obj.get("sheets");
            for (Map.Entry<String, Object> k : sheets.entrySet()) {
                JSONObject sheet = (JSONObject) k.getValue();
                // The base index is added to each JSON sheet's own index, e.g. base 5 gives 5 and
                // 6 for a two-sheet JSON; every sheet also gets the same name.
                sheet.put("index", sheetInfo.getIndex() + sheet.getIntValue("index"));
                sheet.put("name", sheetInfo.getSheetName());
                setSheetValue(sheet, cellValues);
            }

            writeJson(obj, out, sheetInfo.getIndex());
        } catch (Exception e) {
            log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
        return workbook;
    }

    public HSSFWorkbook addSheet2JSONWorkBook(SheetInfo sheetInfo, String spreadjson,
            Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues, OutputStream out,
            HSSFWorkbook workbook) {
        // The same logic as the SXSSF overload, but not synchronized.
        try {
            // JSON 解压缩
            String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(spreadjson)));
            // 返回 JSONObject（sheets:JSONObject（sheet1:JSONObject，sheet2:JSONObject））
            JSONObject obj = JSONObject.parseObject(ssjson, Feature.OrderedField);

            JSONObject sheets = (JSONObject) obj.get("sheets");
            for (Map.Entry<String, Object> k : sheets.entrySet()) {
                JSONObject sheet = (JSONObject) k.getValue();
                sheet.put("index", sheetInfo.getIndex() + sheet.getIntValue("index"));
                sheet.put("name", sheetInfo.getSheetName());
                setSheetValue(sheet, cellValues);
            }
            writeJson(obj, out, sheetInfo.getIndex());
        } catch (Exception e) {
            log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
        return workbook;
    }

    /**
     * 设置单元格的值
     *
     * @param sheet
     *            Sheet 对象
     * @param values
     *            单元格的值
     */
    private void setSheetValue(JSONObject sheet, Pair<List<Map<String, Object>>, List<Map<String, Object>>> values) {
        // data->dataTable
        JSONObject data = sheet.getJSONObject("data");
        // A missing "data" node throws; only a missing dataTable is tolerated.
        JSONObject dataTable = data.getJSONObject("dataTable");
        // 没有 dataTable 时不处理
        if (dataTable == null) {
            // This early return also skips the floatarea and isFloat reset at the end.
            return;
        }
        if (fileContext.isFloat) {//浮动去除所有的value值。
            Map<String, List<String>> deleteData = floatSpreadJson(dataTable, sheet);
            // Values are cleared only when floatSpreadJson reports rows to delete.
            if (deleteData != null && !deleteData.isEmpty()) {
                for (Map.Entry<String, Object> rowEntry : dataTable.entrySet()) {
                    for (Map.Entry<String, Object> cellEntry : ((JSONObject) rowEntry.getValue()).entrySet()) {
                        ((JSONObject) cellEntry.getValue()).remove("value");
                    }
                }
            }
        }
        // audittrial must be set before any sheet is written.
        boolean isADJE = audittrial.getString("number").equals("ADJE");
        // {"index":"0","l":"0","f":"2","c":"1","rich":{"content":"<p paraId=\"e1339e1a\"><font value=\"标准版\"><span value=\"1\">标准版</span></font></p>","startIndex":"0"},"r":"0","v":"标准版"}
        for (Map<String, Object> val : values.p1) {
            // r and c must be Integer or the cast throws. p1 only updates cells the template
            // already has; missing rows or columns are skipped.
            int rowIndex = (int) val.get("r");
            int colIndex = (int) val.get("c");
            String rowKey = String.valueOf(rowIndex);
            JSONObject row = dataTable.getJSONObject(rowKey);
            if (row == null) {
                continue;
            }
            String colKey = String.valueOf(colIndex);
            JSONObject cell = row.getJSONObject(colKey);
            if (cell == null) {
                continue;
            }
            // In save-by-dim mode, ADJE writes v even when it is absent (null); other members keep
            // the template value when the key is missing.
            if(fileContext.isSaveByDim){
                if (isADJE) {
                    cell.put("value", val.get("v"));
                }else{
                    if(val.containsKey("v")){
                        cell.put("value", val.get("v"));
                    }
                }
            }else{
                cell.put("value", val.get("v"));
            }
        }

        // Unlike p1, p2 creates missing rows and cells.
        for (Map<String, Object> val : values.p2) {
            int rowIndex = (int) val.get("r");
            int colIndex = (int) val.get("c");
            String rowKey = String.valueOf(rowIndex);
            JSONObject row = dataTable.getJSONObject(rowKey);
            if (row == null) {
                row = new JSONObject();
                dataTable.put(rowKey, row);
            }
            String colKey = String.valueOf(colIndex);
            JSONObject cell = row.getJSONObject(colKey);
            if (cell == null) {
                cell = new JSONObject();
                row.put(colKey, cell);
            }
            // An equal string after trimming keeps the existing value, e.g. " Total" is not
            // replaced by "Total".
            if(val.get("v") != null && cell.get("value") instanceof String && val.get("v") instanceof String &&
                    cell.get("value").toString().trim().equals(val.get("v").toString().trim())) {
                continue;
            }
            // In save-by-dim mode a null v clears the cell; otherwise a null v leaves it
            // unchanged.
            if(fileContext.isSaveByDim){
                cell.put("value", val.get("v"));
            }else{
                if(val.get("v") != null) {
                    cell.put("value", val.get("v"));
                }
            }
        }

        // Formulas are lowercased with Locale.ENGLISH before matching, so only lowercase
        // registered numbers can match; a matching formula is removed and the cell keeps its
        // value.
        Set<String> numbers = FormulaConfig.getInstance().getFormulaNumberSet();
        Predicate<String> testIsFormula = s -> {
            for (String number : numbers) {
                if (s.contains(number)) {
                    return true;
                }
            }
            return false;
        };

        dataTable.forEach((r, p) -> {
            if (null == p)
                return;
            ((JSONObject) p).forEach((c, v) -> {
                if (null == v)
                    return;
                Object formula = ((JSONObject) v).get("formula");
                Object value = ((JSONObject) v).get("value");
                if (formula != null) {
                    if (testIsFormula.test(formula.toString().toLowerCase(Locale.ENGLISH))) {
                        ((JSONObject) v).remove("formula");
                    }
                }
                // Outside report mode an Integer 0 is removed so the cell shows blank; Long or
                // Double zeros stay.
                if(!fileContext.isReport && value instanceof Integer && (int)value == 0) {
                    ((JSONObject) v).remove("value");
                }
            });
        });

        if (fileContext.isFloat) {
            data.put("dataTable", dataTable);
        }

        // Reset after each sheet so the next one starts non-floating unless the flag is set again.
        ThreadCache.remove("floatarea");

        fileContext.isFloat = false;
    }
}
