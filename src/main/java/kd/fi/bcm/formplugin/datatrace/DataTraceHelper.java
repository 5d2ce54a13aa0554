/*
 * Static helpers behind the data-trace and linked-query actions of a report spreadsheet. They
 * decide which Process members a row can expand into, fetch the members an expansion inserts,
 * collapse an expansion, and open the trace, link-data, source-detail or external-data form for a
 * selection. Expansion rests on an unfold map from getUnfoldMapForProcess, keyed by process,
 * currency and sometimes audit-trail numbers joined with underscores; the lookup methods rebuild
 * those keys from a row's Process, Currency and AuditTrail cells, found through a column-index
 * map. The open methods turn selected cells into dimension-to-member maps, apply member
 * permissions unless the user is a model administrator, check year, period and scenario, then fill
 * a FormShowParameter and show it. Some of them rewrite the caller's page dimension map along the
 * way.
 */
package kd.fi.bcm.formplugin.datatrace;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.query.BaseConvertFormula;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromService;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.linkquery.LinkFormulaUtil;
import kd.fi.bcm.business.linkquery.LinkQueryService;
import kd.fi.bcm.business.linkquery.LinkQueryUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTraceSourceEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.analytics.MDQADataQueryHelper;
import kd.fi.bcm.formplugin.intergration.util.LinkExtDataUtil;
import kd.fi.bcm.formplugin.intergration.util.OlapUtil;
import kd.fi.bcm.formplugin.linkdata.util.LinkDataTraceHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.HeadObject;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static methods and static lookup tables, so no instance state is shared between
 * calls; the lists below are returned to callers as they are.
 */
public class DataTraceHelper {

    /**
     * Child process numbers that an EIRpt or IRpt row expands into. The same fixed-size list
     * object is placed under several unfold keys and is also used as the value of an "in" query
     * filter.
     */
    protected static final List<String> unfoldToProcess = Arrays.asList("CSTE", "SRPT", "ADJT", "EJET");
    /**
     * Child process numbers for an ERpt row whose audit trail is ATTotal; getUnfoldMapForProcess
     * only registers this when the difference flag is set.
     */
    protected static final List<String> unfoldToERpt = Arrays.asList("DIF", "Rpt");
    /**
     * Processes that each unfold into the process named by the rest of their number after the
     * first letter, and that isLeafNodeData always treats as non-leaf data.
     */
    protected static final List<String> canUnfoldProcessList = Arrays.asList("SRPT", "SADJ", "SCADJ", "SCCADJ", "SEJE");

    /**
     * The stripped form of SRPT; getUnfoldMapForProcess compares against it so that this one entry
     * maps to the mixed-case member Rpt instead of RPT.
     */
    private static final String PROCESS_RPT = "RPT";

    /**
     * Returns an empty map when convertFormula is null; otherwise every currency value in
     * orgCurrencyMap adds its own keys, and repeated currencies simply overwrite the same entries.
     * isDif is unboxed, so it must not be null once a formula is given. Example with currency CNY
     * and isExistAT true: EIRpt_CNY_EntityInput and IRpt_CNY_EntityInput map to unfoldToProcess,
     * SRPT_CNY maps to [Rpt], SADJ_CNY to [ADJ], SCADJ_CNY to [CADJ], SCCADJ_CNY to [CCADJ],
     * SEJE_CNY to [EJE], and with isDif also ERpt_CNY_ATTotal maps to unfoldToERpt.
     */
    public static Map<String, List<String>> getUnfoldMapForProcess(Map<String, String> orgCurrencyMap, BaseConvertFormula convertFormula, boolean isExistAT, Boolean isDif) {
        Map<String, List<String>> unfoldMap = new HashMap<>(16);
        if (null != convertFormula) {
            for (String currency : orgCurrencyMap.values()) {
                // When the model has an audit-trail dimension, the EIRpt and IRpt keys get the
                // EntityInput suffix, so lookups have to supply that audit member (or ignoreAT) to
                // find them.
                if (isExistAT) {
                    unfoldMap.put("EIRpt_" + currency + "_" + "EntityInput", unfoldToProcess);
                    unfoldMap.put("IRpt_" + currency + "_" + "EntityInput", unfoldToProcess);
                } else {
                    unfoldMap.put("EIRpt_" + currency, unfoldToProcess);
                    unfoldMap.put("IRpt_" + currency, unfoldToProcess);
                }
                for (String pro : canUnfoldProcessList) {
                    // Drops the leading letter: SRPT becomes RPT, which is rewritten to Rpt, while
                    // SADJ simply becomes ADJ. Each entry holds a single-element list.
                    unfoldMap.put(pro + "_" + currency, Collections.singletonList(PROCESS_RPT.equals(pro.substring(1)) ? "Rpt": pro.substring(1)));
                }
                // Added once per currency inside the loop, so every org currency gets its own
                // ATTotal key.
                if (isDif) {
                        unfoldMap.put("ERpt_" + currency + "_ATTotal", unfoldToERpt);
                }
            }
        }
        return unfoldMap;
    }


    /**
     * Needs Process and Currency entries in columnIndexMap and a number user object on both cells.
     * The plain process_currency key is tried first, then the key with an audit suffix; ignoreAT
     * forces that suffix to EntityInput, matching the keys written when isExistAT was true.
     * Example: process EIRpt and currency CNY try EIRpt_CNY, then EIRpt_CNY_EntityInput (with
     * ignoreAT). Returns null when neither key is present.
     */
    public static List<String> getProcessForUnfold(Sheet sheet, int rowNum, Map<String, List<String>> unfoldMap, Map<String, Integer> columnIndexMap, Boolean ignoreAT) {
        Cell processCell = sheet.getCell(rowNum,columnIndexMap.get("Process"));
        Cell currencyCell = sheet.getCell(rowNum,columnIndexMap.get("Currency"));
        // Starts as an empty Cell instead of null, so the audit-suffixed lookup below is still
        // attempted when the sheet has no AuditTrail column.
        Cell audiCell = new Cell();
        if (columnIndexMap.containsKey("AuditTrail")) {
            audiCell = sheet.getCell(rowNum,columnIndexMap.get("AuditTrail"));
        }
        String processNumber = processCell.getUserObject("number").toString();
        String currencyNumber = currencyCell.getUserObject("number").toString();
        // The plain key wins even when an audit-suffixed entry for the same process and currency
        // also exists.
        if (unfoldMap.get(processNumber + "_" + currencyNumber) != null) {
            return unfoldMap.get(processNumber + "_" + currencyNumber);
        } else if (audiCell != null && unfoldMap.get(processNumber + "_" + currencyNumber + "_" + (ignoreAT ? "EntityInput" : audiCell.getUserObject("number"))) != null) {
            return unfoldMap.get(processNumber + "_" + currencyNumber + "_" + (ignoreAT ? "EntityInput" : audiCell.getUserObject("number")));
        }
        return null;
    }

    /**
     * Loads both Process members of the model by number and returns true when number2's long
     * number begins with number1's, that is, when number1 lies on number2's long-number path. The
     * test is a plain string prefix, so two equal numbers also give true.
     */
    public static boolean getParentNumber(String number1, String number2, Long modelId) {
        boolean flag = false;
        QFBuilder myqfBuilder = new QFBuilder();
        myqfBuilder.and("model", "=", modelId);
        QFBuilder my = new QFBuilder("number", "=", number1);
        QFBuilder my2 = new QFBuilder("number", "=", number2);
        // The model filter builder is ANDed into both number filters, so each lookup is limited to
        // the given model.
        DynamicObject one = BusinessDataServiceHelper.loadSingle(DimEntityNumEnum.getEntieyNumByNumber("Process"), "id,longnumber", my.and(myqfBuilder).toArray());
        DynamicObject two = BusinessDataServiceHelper.loadSingle(DimEntityNumEnum.getEntieyNumByNumber("Process"), "id,longnumber", my2.and(myqfBuilder).toArray());
        if (two.getString("longnumber").startsWith(one.getString("longnumber")))
            return true;
        else {
            return false;
        }
    }

    /**
     * Same two-step key lookup as getProcessForUnfold, but the process and currency numbers and
     * the audit cell come from the caller instead of a sheet row. A null audiCell leaves only the
     * plain process_currency key.
     */
    public static List<String> getProcessForAllUnfold(String processNumber, String currencyNumber, Map<String, List<String>> unfoldMap, Map<String, Integer> columnIndexMap, Cell audiCell, Boolean ignoreAT) {
        if (unfoldMap.get(processNumber + "_" + currencyNumber) != null) {
            return unfoldMap.get(processNumber + "_" + currencyNumber);
        } else if (audiCell != null && unfoldMap.get(processNumber + "_" + currencyNumber + "_" + (ignoreAT ? "EntityInput" : audiCell.getUserObject("number"))) != null) {
            return unfoldMap.get(processNumber + "_" + currencyNumber + "_" + (ignoreAT ? "EntityInput" : audiCell.getUserObject("number")));
        }
        return null;
    }

    /**
     * Appends to result and returns the same collection. When extenddim is Process and the unfold
     * map lists members for this process, it adds those members and recurses into each of them.
     * Otherwise it adds the direct children of processid from the extenddim member table. Example
     * with CNY: EIRpt adds CSTE, SRPT, ADJT and EJET; SRPT then adds Rpt through its SRPT_CNY
     * entry; Rpt, CSTE and the others have no entry, so each adds its own direct children. Entries
     * in the unfold map must not lead back to themselves, or the recursion does not end.
     */
    public static DynamicObjectCollection getAllChildrenNodes(String extenddim, String processNumber, Long processid, String currencyNumber, Map<String, List<String>> unfoldMap, Map<String, Integer> columnIndexMap, DynamicObjectCollection result, long modelId, Cell audiCell, Boolean ignoreAT) {
        if (Objects.equals(extenddim, "Process") && getProcessForAllUnfold(processNumber, currencyNumber, unfoldMap, columnIndexMap, audiCell, ignoreAT) != null) {
            QFBuilder myqfBuilder = new QFBuilder();
            List<String> specialprocess = getProcessForAllUnfold(processNumber, currencyNumber, unfoldMap, columnIndexMap, audiCell, ignoreAT);
            myqfBuilder.and("model", "=", modelId);
            // Members stored as shared are left out of unfolded lists; the direct-children branch
            // below has no such filter.
            myqfBuilder.and("storagetype", "!=", StorageTypeEnum.SHARE.index);
            myqfBuilder.and("number", "in", specialprocess);
            // Ordered by dseq, so the appended rows follow the dimension's display sequence and
            // not the order of the unfold list.
            DynamicObjectCollection process = QueryServiceHelper.query(DimEntityNumEnum.getEntieyNumByNumber("Process"), "id,name,number,isleaf,level,storagetype,longnumber", myqfBuilder.toArray(), "dseq asc");
            result.addAll(process);
            for (DynamicObject pro : process) {
                // The recursive call appends directly to the same result collection it was handed.
                getAllChildrenNodes("Process", pro.getString("number"), pro.getLong("id"), currencyNumber, unfoldMap, columnIndexMap, result, modelId, audiCell, ignoreAT);
            }
        } else {
            QFBuilder myqfBuilder = new QFBuilder();
            myqfBuilder.and("model", "=", modelId);
            // Only one level is fetched here: direct children of the given parent id, with no
            // further recursion.
            myqfBuilder.and("parent.id", "=", processid);
            DynamicObjectCollection process = QueryServiceHelper.query(DimEntityNumEnum.getEntieyNumByNumber(extenddim), "id,name,number,isleaf,level,storagetype,longnumber", myqfBuilder.toArray(), "dseq asc");
            result.addAll(process);
        }
        return result;
    }

    /**
     * True only when the sheet has an AuditTrail column and the key process_currency_audit exists
     * in the unfold map. The only suffixed keys getUnfoldMapForProcess writes end in EntityInput
     * or ATTotal. Example: IRpt with CNY and audit member EntityInput gives true when the map was
     * built with isExistAT, but false when it was built without it.
     */
    public static boolean isIRptEC(Sheet sheet, int rowNumber, Map<String, Integer> columnIndexMap, Map<String, List<String>> unfoldMap) {
        boolean result = false;
        Cell processCell = sheet.getCell(rowNumber, columnIndexMap.get("Process"));
        Cell currencyCell = sheet.getCell(rowNumber, columnIndexMap.get("Currency"));
        Cell audiCell = null;
        if (columnIndexMap.containsKey("AuditTrail")) {
            audiCell = sheet.getCell(rowNumber, columnIndexMap.get("AuditTrail"));
        }
        String processNumber = processCell.getUserObject("number").toString();
        String currencyNumber = currencyCell.getUserObject("number").toString();
        if (audiCell != null && unfoldMap.get(processNumber + "_" + currencyNumber + "_" + audiCell.getUserObject("number")) != null) {
            result = true;
        }
        return result;
    }

    /**
     * True when the plain process_currency key exists, or when the process is exactly ERpt and its
     * ATTotal key exists. The row's own audit-trail member is not read, so any ERpt row in that
     * currency passes once the difference flag added the key.
     */
    public static boolean isCanUnfoldProcessEC(Sheet sheet, int rowNumber, Map<String, Integer> columnIndexMap, Map<String, List<String>> unfoldMap) {
        boolean result = false;
        Cell processCell = sheet.getCell(rowNumber, columnIndexMap.get("Process"));
        Cell currencyCell = sheet.getCell(rowNumber, columnIndexMap.get("Currency"));
        String processNumber = processCell.getUserObject("number").toString();
        String currencyNumber = currencyCell.getUserObject("number").toString();
        if (unfoldMap.get(processNumber + "_" + currencyNumber) != null) {
            result = true;
        } else if ((Objects.equals(processNumber, "ERpt")) && unfoldMap.get(processNumber + "_" + currencyNumber + "_" + "ATTotal") != null) {
            result = true;
        }
        return result;
    }

    /**
     * Looks up the row entity's currency in orgCurrencyMap by the Entity cell's number and
     * compares it with the row currency, ignoring case. When the entity has no entry, the
     * comparison is against null and fails, so an EIRpt or IRpt row still gives true. The process
     * test also ignores case.
     */
    public static boolean isIRptNotEC(Sheet sheet, int rowNumber, Map<String, Integer> columnIndexMap, Map<String, String> orgCurrencyMap) {
        boolean result = false;
        Cell processCell = sheet.getCell(rowNumber, columnIndexMap.get("Process"));
        Cell currencyCell = sheet.getCell(rowNumber, columnIndexMap.get("Currency"));
        String processNumber = processCell.getUserObject("number").toString();
        String currencyNumber = currencyCell.getUserObject("number").toString();
        Cell orgCell = sheet.getCell(rowNumber, columnIndexMap.get("Entity"));
        if (("EIRpt".equalsIgnoreCase(processNumber) || ("IRpt").equalsIgnoreCase(processNumber)) && !currencyNumber.equalsIgnoreCase(orgCurrencyMap.get(orgCell.getUserObject("number").toString()))) {
            result = true;
        }
        return result;
    }

    /**
     * 非本位币的IRpt行，其审计线索与折算公式的审计线索一致时返回true
     */
    public static boolean needChangeAudiForIRptNotEC(Sheet sheet, int rowNumber, Map<String, Integer> columnIndexMap, Map<String, String> orgCurrencyMap, BaseConvertFormula convertFormula) {
        boolean result = false;
        if (columnIndexMap.containsKey("AuditTrail") && isIRptNotEC(sheet, rowNumber, columnIndexMap, orgCurrencyMap)) {
            Cell audiCell = sheet.getCell(rowNumber, columnIndexMap.get("AuditTrail"));
            if (null != convertFormula && null != convertFormula.getConvertAudittrial() && convertFormula.getConvertAudittrial().equalsIgnoreCase(audiCell.getUserObject("number").toString())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Keeps collection order; an empty collection gives an empty array.
     */
    public static String[] getMembersFromCollection(DynamicObjectCollection collection) {
        String[] memNumbers = new String[collection.size()];
        for (int j = 0; j < collection.size(); ++j) {
            memNumbers[j] = collection.get(j).getString("number");
        }
        return memNumbers;
    }

    /**
     * 收起行或列
     */
    public static int packUpRowOrCol(IClientViewProxy view, String spreadKey, int rowNumber, int colNumber, Sheet sheet,
                                     Cell cell, boolean isH, boolean isCN) {
        if (cell.getUserObject("openCount") == null) {
            return 0;
        }
        // openCount must be stored as an Integer; the cast fails for any other type.
        int openCount = (int) cell.getUserObject("openCount");
        int jumpCount = 1;// 从哪删除
        if (openCount > 0) {
            LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
            map.put("status", true);
            List<Integer> delNumberList = new ArrayList<>(10);
            if (isH) {
                // Each deletion shifts the following columns left, so deleting the same index
                // openCount times removes one contiguous block. Example: column 4 with openCount 3
                // deletes column 5 three times and sends [5, 5, 5] to the client, which replays
                // the deletions in the same way.
                for (int i = 0; i < openCount; i++) {
                    delNumberList.add(colNumber + jumpCount);
                    sheet.delColumn(colNumber + jumpCount);
                }
                map.put("data", delNumberList);
                SpreadClientInvoker.invokeDelCol(view, spreadKey, map);
            } else {
                // Same shifting rule for rows: row 5 with openCount 2 deletes row 6 twice and
                // sends [6, 6].
                for (int i = 0; i < openCount; i++) {
                    delNumberList.add(rowNumber + jumpCount);
                    sheet.delRow(rowNumber + jumpCount);
                }
                map.put("data", delNumberList);
                SpreadClientInvoker.invokeDelRow(view, spreadKey, map);

            }
        }
        List<Map<String, Object>> cellValues = new ArrayList<>(10);
        // Switches the expanded marker ▽ back to the collapsed ▶. Text without the marker is left
        // as it is, but cell.getValue must not be null.
        String newCellValue = cell.getValue().toString().replace("▽ ", "▶ ");
        if (isCN) {
            newCellValue = cell.getValue().toString().replace("▽ ", "▶ ");
        }
        // For a merged header cell, the visible value sits mergeCount rows or columns before the
        // clicked position. Example: row mode at row 7 with mergeCount 2 updates row 5.
        int mergeCount = (int) (cell.getUserObject("mergeCount") == null ? 0
                : cell.getUserObject("mergeCount"));
        if (isH) {
            cellValues.add(packedUpdateCellMap(rowNumber, colNumber - mergeCount, newCellValue));
        } else {
            cellValues.add(packedUpdateCellMap(rowNumber - mergeCount, colNumber, newCellValue));
        }
        cell.setValue(newCellValue);
        SpreadClientInvoker.invokeUpdataValueMethod(view, spreadKey, Lists.newArrayList(cellValues));
        return openCount;
    }

    /**
     * Builds one update entry with the row, column and value keys the client update method reads.
     */
    private static Map<String, Object> packedUpdateCellMap(int r, int c, Object value) {
        Map<String, Object> valMap = new HashMap<>(16);
        valMap.put(SpreadProperties.UpdataValueMethod.R.k(), r);
        valMap.put(SpreadProperties.UpdataValueMethod.C.k(), c);
        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
        return valMap;
    }

    /**
     * Returns true when either argument is null, and false for the letter-prefixed processes in
     * canUnfoldProcessList. Otherwise it is true when the audit member is the one paired with the
     * process in isNotNormalDataMap (ignoring case), or when both members are leaves of their
     * dimension trees. Example: ADJ with RptDS gives true whether or not either member is a leaf.
     * The process lookups are case-sensitive; each call reads the full Process and AuditTrail
     * member trees of the model.
     */
    public static boolean isLeafNodeData(String processDim, String auditDim, long model) {
        if(processDim==null||auditDim==null){
            return true;
        }
        if (canUnfoldProcessList.contains(processDim)) {
            return false;
        }
        String modelNum = MemberReader.findModelNumberById(model);
        Set<String> leafProcessSet = MemberReader.getAllNodeByDimNum("Process", modelNum)
                .stream().filter(IDNumberTreeNode::isLeaf).map(IDNumberTreeNode::getNumber).collect(Collectors.toSet());
        Set<String> leafAuditSet = MemberReader.getAllNodeByDimNum("AuditTrail", modelNum)
                .stream().filter(IDNumberTreeNode::isLeaf).map(IDNumberTreeNode::getNumber).collect(Collectors.toSet());
        // A process without a pairing yields null from the map, and equalsIgnoreCase(null) is
        // false, so only the leaf test decides. Because && binds tighter than ||, the leaf test
        // needs both memberships.
        return auditDim.equalsIgnoreCase(isNotNormalDataMap.get(processDim)) || leafProcessSet.contains(processDim) && leafAuditSet
                .contains(auditDim);
    }

    /**
     * Filled once in the static block below: process number mapped to the single audit-trail
     * number that isLeafNodeData accepts for it regardless of leaf status.
     */
    private static Map<String, String> isNotNormalDataMap = new HashMap<>(4);

    static {
        isNotNormalDataMap.put("ADJ", "RptDS");
        isNotNormalDataMap.put("ERAdj", "RptDS");
        isNotNormalDataMap.put("EIRpt", "ADJE");
        isNotNormalDataMap.put("IRpt", "ADJE");
    }

    /**
     * 判断值是否为0
     */
    public static boolean checkZero(Object value) {
        Boolean money = Boolean.FALSE;
        if (value instanceof BigDecimal) {
            money = BigDecimal.ZERO.compareTo((BigDecimal) value) == 0;
        } else {
            BigDecimal result = ExtDataServiceHelper.getBigDecimal(value);
            if (result != null && BigDecimal.ZERO.compareTo(result) == 0) {
                money = Boolean.TRUE;
            }
        }
        return money;
    }

    /**
     * Returns true once a form has been shown and false after showing a tip. It can put a
     * translated currency into pageDimMap, add the Entity number, and remove Currency again, and
     * the caller sees all of these changes. With the new-link setting on and exactly one cell
     * selected, it may open a linked query instead of the bcm_datatrace form.
     */
    public static boolean openDataTraceFromHeaderMode(long modelId, Sheet sheet, IFormView view,
                                                      Map<String, DynamicObject> pageDimDyoMap, Map<String, String> pageDimMap, SpreadSelector selector, String caption, RangeModel rangeModel, Map<String, Pair<String, String>> specialYear) {
        Header rHeader = sheet.getRowHeader();
        Header cHeader = sheet.getColHeader();
        String modelNumber = MemberReader.findModelNumberById(modelId);
        List<Map<String, Object>> selectDimCell = new ArrayList<>(10);
        String realCurrency = pageDimMap.get(PresetConstant.CURRENCY_DIM);
        boolean isPExitPage = pageDimMap.containsKey(PresetConstant.PROCESS_DIM);
        boolean isEExitPage = pageDimMap.containsKey(PresetConstant.ENTITY_DIM);
        // DC and EC are currency members that must be resolved to a real currency through the
        // entity and process.
        boolean isNeedExcCurrency = "DC".equals(realCurrency) || "EC".equals(realCurrency);
        // The currency can only be resolved once for the whole page when both entity and process
        // are fixed on the page; the result then replaces Currency in the caller's map. An empty
        // result leaves DC or EC in place.
        if (isNeedExcCurrency && isEExitPage && isPExitPage) {
            String orgNum = pageDimMap.get(PresetConstant.ENTITY_DIM);
            String processNum = pageDimMap.get(PresetConstant.PROCESS_DIM);
            Pair<String, String> pair = TransMemberUtil.getTransOrgAndCurbyOrgId(BcmThreadCache
                    .findMemberByNum(modelNumber, PresetConstant.ENTITY_DIM, orgNum), modelId, processNum, realCurrency);
            if(StringUtils.isNotEmpty(pair.p2)){
                pageDimMap.put(PresetConstant.CURRENCY_DIM, pair.p2);
            }
        }
        // Only row and column header dimensions are copied into each cell map; page members travel
        // separately as commonMemberList.
        List<String> dimNums = new ArrayList<>(rHeader.getDimNums());
        dimNums.addAll(cHeader.getDimNums());
        Set<String> noPermMembers = new LinkedHashSet<>(16);
        boolean modelManage = MemberPermHelper.isModelAdmin(modelId);
        boolean isRemoveCur = false;
        // The selector's end row and column are inclusive.
        for (int i = selector.getStartRow(); i < selector.getEndRow() + 1; i++) {
            for (int j = selector.getStartCol(); j < selector.getEndCol() + 1; j++) {
                Map<String, String> memberMap =
                        MDQADataQueryHelper.getCellDimMemberMap(modelId, rHeader, cHeader, i, j, pageDimMap, rangeModel, specialYear);
                // Positions that do not resolve to dimension members, such as blank headers, are
                // skipped and never count toward the size limits below.
                if (memberMap == null || memberMap.isEmpty()) {
                    continue;
                }
                Cell cell = sheet.getCell(i, j, false);
                Map<String, Object> map = new HashMap<>(16);
                // When the page currency cannot be resolved up front, Currency is added to the
                // per-cell dimensions and later removed from the page map. The add repeats for
                // each cell, which is harmless because dimNums is only read with contains.
                if(isNeedExcCurrency && (!isPExitPage || !isEExitPage)){
                    dimNums.add(PresetConstant.CURRENCY_DIM);
                    isRemoveCur = true;
                }
                memberMap.forEach((k, v) -> {
                    if (dimNums.contains(k)) {
                        map.put(k, v);
                    }
                });
                Object value = cell == null ? null : cell.getValue();
                if (modelManage) {// 模型管理员，直接添加单元格信息
                    map.put("cellValue", value);
                    selectDimCell.add(map);
                } else {
                    // A cell is dropped if any of its members has NOPERM on either the member
                    // check or the member-class check, and each denied member number is recorded.
                    // cellValue is put only after the loop, so it is never checked.
                    Boolean noPermCellflag = Boolean.TRUE;
                    for (Map.Entry<String, Object> entry : map.entrySet()) {
                        if (PermEnum.NOPERM == IntegrationUtil.getMemePerm(modelId, entry.getKey(),
                                entry.getValue().toString())) {
                            noPermMembers.add(entry.getValue().toString());
                            noPermCellflag = false;
                        }
                        if (PermEnum.NOPERM == IntegrationUtil.getMemeClassPerm(modelId, entry.getKey(),
                                entry.getValue().toString())) {
                            noPermMembers.add(entry.getValue().toString());
                            noPermCellflag = false;
                        }
                    }
                    map.put("cellValue", value);
                    if (noPermCellflag) {
                        selectDimCell.add(map);
                    }
                }
            }
        }
        int size = selectDimCell.size();
        // More than 200 usable cells are refused. Cells dropped for permission do not count.
        if (size > 200) {
            view.showTipNotification(ResManager.loadKDString("本次查询超过了200单元格，请重新选择。", "DataDetailPlugin_13",
                    "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // When every usable cell was dropped for permission, the message names the first denied
        // member; the LinkedHashSet keeps insertion order.
        if (size < 1 && !noPermMembers.isEmpty()) {
            String message = String.format(
                    ResManager.loadKDString("当前用户对%s成员无权，因此无权联查该成员的数据。", "MultiDimQueryAnalysisPlugin_46", "fi-bcm-formplugin",
                            new Object[0]),
                    noPermMembers.iterator().next());
            view.showTipNotification(message);
            return false;
        }
        if (size < 1) {
            view.showTipNotification(ResManager.loadKDString("请选择有效的单元格。", "MultiDimQueryAnalysisPlugin_38",
                    "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        Map<String, Long> orgNumberIdMap = new HashMap<>();// 组织id
        // Must run before Currency is removed, and it may overwrite the page Entity number with
        // the number of the page entity object.
        buildOrgIdNumberMap(pageDimMap, selectDimCell, orgNumberIdMap, modelId, pageDimDyoMap);
        if(isRemoveCur){
            pageDimMap.remove("Currency");
        }
        // Page members are checked as well: the first page member with NOPERM on either check
        // stops the trace, even when every selected cell passed.
        if (!modelManage) {
            String commonDimNoPerm = null;
            for (Map.Entry<String, String> entry : pageDimMap.entrySet()) {
                if (PermEnum.NOPERM == IntegrationUtil.getMemePerm(modelId, entry.getKey(), entry.getValue())) {
                    commonDimNoPerm = entry.getValue();
                    break;
                }
                if (PermEnum.NOPERM == IntegrationUtil.getMemeClassPerm(modelId, entry.getKey(), entry.getValue())) {
                    commonDimNoPerm = entry.getValue();
                    break;
                }
            }
            if (commonDimNoPerm != null) {
                String message = String.format(
                        ResManager.loadKDString("当前用户对%s成员无权，因此无权联查该成员的数据。", "MultiDimQueryAnalysisPlugin_46",
                                "fi-bcm-formplugin", new Object[0]),
                        commonDimNoPerm);
                view.showTipNotification(message);
                return false;

            }
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("model", modelId);
        // Passed on from the opening form's own schemeId custom parameter, defaulting to 0.
        long schemeId = getClsSchemeId(view);
        showParameter.setCustomParam("schemeId", schemeId);
        List<String> massage = new ArrayList<>(1);
        // Each call either sets the year, period or scenario id on the form, or adds one message
        // and returns false. The first failure is shown and stops the method.
        if( !dealYearPeriodScenario(selectDimCell, pageDimMap, showParameter, SysDimensionEnum.Year.getNumber(), modelId, pageDimDyoMap, massage)){
            view.showTipNotification(massage.get(0));
            return false;
        }
        if( !dealYearPeriodScenario(selectDimCell, pageDimMap, showParameter, SysDimensionEnum.Period.getNumber(), modelId, pageDimDyoMap, massage)){
            view.showTipNotification(massage.get(0));
            return false;
        }
        if( !dealYearPeriodScenario(selectDimCell, pageDimMap, showParameter, SysDimensionEnum.Scenario.getNumber(), modelId, pageDimDyoMap, massage)){
            view.showTipNotification(massage.get(0));
            return false;
        }
        showParameter.setCustomParam("orgNumberIdMap", orgNumberIdMap);
        showParameter.setCustomParam("selectDimCell", selectDimCell);
        showParameter.setCustomParam("commonMemberList", pageDimMap);
        showParameter.setCaption(caption);
        showParameter.setFormId("bcm_datatrace");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 是否支持新联查
        boolean supportNewLink = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SUPPORT_NEWLINK.getNumber());
        // For a single cell, page members and the cell's members (without cellValue) are merged
        // into one map. If OlapUtil reports no mark status and a trace origin is found, a
        // DI-output origin goes to LinkQueryService and any other origin opens the link-query form
        // built from the origin's JSON. When no origin record exists, the code falls through to
        // the bcm_datatrace form.
        if(supportNewLink && size == 1){
            Map<String, String> memberMap = new HashMap<>(pageDimMap);
            selectDimCell.get(0).forEach((k, v) -> {
                if (!"cellValue".equals(k)) {
                    memberMap.put(k, v.toString());
                }
            });
            Set<String> dims = memberMap.keySet();
            String modelNum = MemberReader.findModelNumberById(modelId);
            Boolean isMMark = OlapUtil.getMMarkStatus(modelNum, dims, memberMap);
            if (!isMMark) {
                DataTrace2FromService service = new DataTrace2FromService(modelId, 0L);
                DataTraceFrom dtf = service.queryDataTraceFrom(memberMap);
                if (dtf != null) {
                    if(DataTraceSourceEnum.DI_OUTPUT.getCode().equals(dtf.getF())){
                        new LinkQueryService(modelId, view).linkDiByDataTrace(dtf, memberMap);
                    } else{
                        Map<String, Object> commonParamId = getCommonParamId(MemberReader.findModelNumberById(modelId), memberMap);
                        String traceInfo = LinkQueryUtil.createDimMember(memberMap, modelId);
                        showParameter = LinkFormulaUtil.getLinkQueryParameter(JacksonUtils.toJson(dtf),
                                memberMap.get("Entity"), memberMap.get("Year"), memberMap.get("Period"), commonParamId, traceInfo);
                        view.showForm(showParameter);
                    }
                    return true;
                }
            }
        }

        view.showForm(showParameter);
        return true;
    }

    /**
     * Returns 0 when the current form was opened without a schemeId parameter.
     */
    private static long getClsSchemeId(IFormView view) {
        long schemeId = 0L;
        if (view.getFormShowParameter().getCustomParam("schemeId") != null) {
            schemeId = LongUtil.toLong(view.getFormShowParameter().getCustomParam("schemeId").toString());
        }
        return schemeId;
    }

    /**
     * Follows the same selection and currency steps as openDataTraceFromHeaderMode, but with no
     * 200-cell limit. Permissions are applied per dimension through
     * LinkDataTraceHelper.getNoPermMap after the cells are collected. Cells with any denied member
     * are dropped, and the denied dimension|member pairs are joined for the message shown when
     * none remain. The scheme id comes from the selected entities, and the form finally opened is
     * bcm_linkdata.
     */
    public static boolean openLinkData(long modelId, Sheet sheet, IFormView view,
                                       Map<String, DynamicObject> pageDimDyoMap, Map<String, String> pageDimMap, SpreadSelector selector,
                                       String caption, RangeModel rangeModel) {
        Header rHeader = sheet.getRowHeader();
        Header cHeader = sheet.getColHeader();
        String modelNumber = MemberReader.findModelNumberById(modelId);
        List<Map<String, Object>> selectDimCell = new ArrayList<>(10);
        String realCurrency = pageDimMap.get(PresetConstant.CURRENCY_DIM);
        boolean isPExitPage = pageDimMap.containsKey(PresetConstant.PROCESS_DIM);
        boolean isEExitPage = pageDimMap.containsKey(PresetConstant.ENTITY_DIM);
        boolean isNeedExcCurrency = "DC".equals(realCurrency) || "EC".equals(realCurrency);
        if (isNeedExcCurrency && isEExitPage && isPExitPage) {
            String orgNum = pageDimMap.get(PresetConstant.ENTITY_DIM);
            String processNum = pageDimMap.get(PresetConstant.PROCESS_DIM);
            Pair<String, String> pair = TransMemberUtil.getTransOrgAndCurbyOrgId(BcmThreadCache
                    .findMemberByNum(modelNumber, PresetConstant.ENTITY_DIM, orgNum), modelId, processNum, realCurrency);
            if(StringUtils.isNotEmpty(pair.p2)){
                pageDimMap.put(PresetConstant.CURRENCY_DIM, pair.p2);
            }
        }
        List<String> dimNums = new ArrayList<>(rHeader.getDimNums());
        dimNums.addAll(cHeader.getDimNums());
        boolean isRemoveCur = false;
        for (int i = selector.getStartRow(); i < selector.getEndRow() + 1; i++) {
            for (int j = selector.getStartCol(); j < selector.getEndCol() + 1; j++) {
                Map<String, String> memberMap =
                        MDQADataQueryHelper.getCellDimMemberMap(modelId, rHeader, cHeader, i, j, pageDimMap, rangeModel, null);
                if (memberMap == null || memberMap.isEmpty()) {
                    continue;
                }
                Cell cell = sheet.getCell(i, j, false);
                Map<String, Object> map = new HashMap<>(16);
                if(isNeedExcCurrency && (!isPExitPage || !isEExitPage)){
                    dimNums.add(PresetConstant.CURRENCY_DIM);
                    isRemoveCur = true;
                }
                memberMap.forEach((k, v) -> {
                    if (dimNums.contains(k)) {
                        map.put(k, v);
                    }
                });
                Object value = cell == null ? null : cell.getValue();
                map.put("cellValue", value);
                selectDimCell.add(map);
            }
        }
        int size = selectDimCell.size();
        if (size < 1) {
            view.showTipNotification(ResManager.loadKDString("请选择有效的单元格。", "MultiDimQueryAnalysisPlugin_38",
                    "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        Map<String, Long> orgNumberIdMap = new HashMap<>();// 组织id
        buildOrgIdNumberMap(pageDimMap, selectDimCell, orgNumberIdMap, modelId,pageDimDyoMap);
        if(isRemoveCur){
            pageDimMap.remove("Currency");
        }
        if (selectDimCell.isEmpty()) {
            view.showTipNotification(
                    ResManager.loadKDString("请选择有效的单元格。", "AbstractMultiReportPlugin_5", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // Depends on getNoPermMap returning a set for every dimension key present in the cell
        // maps; get on a missing key would give null here.
        Map<String, Set<String>> noPermMap = LinkDataTraceHelper.getNoPermMap(modelId, selectDimCell);
        boolean modelManage = MemberPermHelper.isModelAdmin(modelId);
        List<Map<String, Object>> newSelectCell = new ArrayList<>(10);
        StringJoiner sj = new StringJoiner(",");
        if (modelManage) {
            newSelectCell.addAll(selectDimCell);
        } else {
            selectDimCell.forEach(cell -> {
                boolean havePerm = true;
                for(Map.Entry<String, Object> entry1 : cell.entrySet()){
                    if (!"cellValue".equals(entry1.getKey()) && noPermMap.get(entry1.getKey()).contains(entry1.getValue().toString())) {
                        havePerm = false;
                        sj.add(entry1.getKey() + "|" + entry1.getValue());
                    }
                }
                if (havePerm) {
                    newSelectCell.add(cell);
                }
            });
        }

        if (newSelectCell.isEmpty()) {
            String message = String.format(
                    ResManager.loadKDString("当前用户对%s成员无权，无法对该单元格进行底稿式追溯。", "AbstractMultiReportPlugin_849",
                            "fi-bcm-formplugin", new Object[0]),
                    sj);
            view.showTipNotification(message);
            return false;

        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("model", modelId);
        // Taken from the consolidation scheme of the first entity found in the cache, not from the
        // opening form.
        long schemeId = getSchemeId(orgNumberIdMap, modelNumber);
        showParameter.setCustomParam("schemeId", schemeId);
        List<String> massage = new ArrayList<>(1);
        dealYearPeriodScenario(selectDimCell, pageDimMap, showParameter, SysDimensionEnum.Year.getNumber(), modelId, pageDimDyoMap, massage);
        dealYearPeriodScenario(selectDimCell, pageDimMap, showParameter, SysDimensionEnum.Period.getNumber(), modelId, pageDimDyoMap, massage);
        dealYearPeriodScenario(selectDimCell, pageDimMap, showParameter, SysDimensionEnum.Scenario.getNumber(), modelId, pageDimDyoMap, massage);

        showParameter.setCustomParam("orgNumberIdMap", orgNumberIdMap);
        showParameter.setCustomParam("selectDimCell", newSelectCell);
        showParameter.setCustomParam("commonMemberList", pageDimMap);
        showParameter.setCaption(caption);
        showParameter.setFormId("bcm_datatrace");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Id and number pairs of the page members for the link-data form. Currency is read from
        // pageDimMap, which may hold the translated currency, when that map still has it;
        // otherwise the page's own DynamicObject is used.
        Map<String, Pair<Long, String>> pageMemberMap = new LinkedHashMap<>(10);
        for(Map.Entry<String, DynamicObject> entry : pageDimDyoMap.entrySet()){
            if(entry.getKey().equals(SysDimensionEnum.Currency.getNumber()) && pageDimMap.containsKey(SysDimensionEnum.Currency.getNumber())){
                IDNumberTreeNode node = MemberReader.findCurrencyMemberByNum(modelNumber, pageDimMap.get(SysDimensionEnum.Currency.getNumber()));
                pageMemberMap.put(entry.getKey(), Pair.onePair(node.getId(), node.getNumber()));
            }else {
                pageMemberMap.put(entry.getKey(), Pair.onePair(entry.getValue().getLong("id"), entry.getValue().getString("number")));
            }
        }
        showParameter.setCustomParam("pageMemberMap", pageMemberMap);
        showParameter.setCustomParam("hideMemberMap", Collections.emptyMap());
        // Replaces the bcm_datatrace form id set a few lines earlier, so bcm_linkdata is the form
        // that opens.
        showParameter.setFormId("bcm_linkdata");
        view.showForm(showParameter);
        return true;
    }

    /**
     * 底稿式追溯数据来源
     */
    public static void openLinkDataSource(long modelId, Sheet sheet, IFormView view, Map<String, DynamicObject> dimMemDyoMap, Map<String, String> dimMap, SpreadSelector selector, String caption, RangeModel rangeModel,
                                          Map<String, Pair<String, String>> specialYear) {
        int r = selector.getStartRow();
        int c = selector.getStartCol();
        if (selector.getEndRow() - r != 0 || selector.getEndCol() - c != 0) {
            view.showTipNotification(ResManager.loadKDString("联查明细数据来源仅支持单一单元格。", "LinkDataTracePlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
        Cell cell = sheet.getCell(r, c);
        Map<String, Pair<Long, String>> pageDimMap = new LinkedHashMap<>(16);
        // Page members come first; the loop below adds only dimensions the page does not already
        // fix, looked up by number in the model's member cache.
        for (Map.Entry<String, DynamicObject> entry : dimMemDyoMap.entrySet()) {
            pageDimMap.put(entry.getKey(), Pair.onePair(entry.getValue().getLong("id"), entry.getValue().getString("number")));
        }
        Map<String, String> memberMap =
                MDQADataQueryHelper.getCellDimMemberMap(modelId, sheet.getRowHeader(), sheet.getColHeader(), r, c, dimMap, rangeModel,specialYear);
        if (memberMap == null || memberMap.isEmpty()) {
            view.showTipNotification(
                    ResManager.loadKDString("请选择有效的单元格。", "MultiDimQueryAnalysisPlugin_38", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        for (Map.Entry<String, String> entry : memberMap.entrySet()) {
            if (!pageDimMap.containsKey(entry.getKey())) {
                IDNumberTreeNode node =
                        MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), entry.getKey(), entry.getValue());
                pageDimMap.put(entry.getKey(), Pair.onePair(node.getId(),
                        node.getNumber()));
            }
        }

        // Column members override row members, and the page pairs override both.
        Map<String, Pair<Long, String>> cellInfo = getCelInfo(sheet, pageDimMap, r, c);
        if (showLinkTips(view, modelId, cellInfo)) {
            return;
        }
        // A DC or EC currency is resolved through the entity id, process number, year id and
        // period id into a real currency, and its cache node replaces the pair. Entity, Process,
        // Year and Period must all be present in cellInfo.
        if("DC".equals(cellInfo.get(SysDimensionEnum.Currency.getNumber()).p2) || "EC".equals(cellInfo.get(SysDimensionEnum.Currency.getNumber()).p2)){
            String cur = TransMemberUtil.transOrgAndCurbyOrgId(modelId, cellInfo.get(SysDimensionEnum.Entity.getNumber()).p1, cellInfo.get(SysDimensionEnum.Process.getNumber()).p2,
                    cellInfo.get(SysDimensionEnum.Currency.getNumber()).p2, cellInfo.get(SysDimensionEnum.Year.getNumber()).p1, cellInfo.get(SysDimensionEnum.Period.getNumber()).p1).p2;
            Pair<Long, String> pair = cellInfo.get(SysDimensionEnum.Currency.getNumber());
            IDNumberTreeNode node = MemberReader.findCurrencyMemberByNum(MemberReader.findModelNumberById(modelId), cur);
            cellInfo.put(SysDimensionEnum.Currency.getNumber(), Pair.onePair(node.getId(), node.getNumber()));
        }
        Map<String, Object> params = new HashMap<>(16);
        params.put("model", modelId);
        // The raw cell value is passed as redata; cell must exist at the start position.
        params.put("redata", cell.getValue());
        params.putAll(cellInfo);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_sourcedetail");
        parameter.setCustomParams(params);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCaption(caption);
        view.showForm(parameter);
    }

    /**
     * Returns true when the caller should stop. An empty cell map gives a tip asking for a valid
     * multidimensional cell. Otherwise every dimension except Entity is looked up by id, and at
     * least one must have dynamic storage; the first dynamic member ends the search.
     */
    private static boolean showLinkTips(IFormView view, long modelId, Map<String, Pair<Long, String>> cellInfo) {
        boolean isBreak = false;
        String modelNum = MemberReader.findModelNumberById(modelId);
        if (!cellInfo.isEmpty()) {
            boolean isDynamic = false;
            for (Map.Entry<String, Pair<Long, String>> entry : cellInfo.entrySet()) {
                if (DimEntityNumEnum.ENTITY.getNumber().equals(entry.getKey())) {
                    continue;
                }
                IDNumberTreeNode node =
                        MemberReader.findMemberById(modelId, MemberReader.getEntityNumberByDim(modelNum, entry.getKey()), entry.getValue().p1);
                if (node.getStorageType() == StorageTypeEnum.DYNAMIC) {
                    isDynamic = true;
                    break;
                }
            }
            if (!isDynamic) {
                view.showTipNotification(ResManager.loadKDString("联查明细数据来源仅支持动态计算的维度组合。", "LinkDataTracePlugin_3",
                        "fi-bcm-formplugin", new Object[0]));
                isBreak = true;
            }
            return isBreak;
        }
        isBreak = true;
        view.showTipNotification(ResManager.loadKDString("请选择有效的多维数据单元格后再试。", "LinkDataTracePlugin_1",
                "fi-bcm-formplugin", new Object[0]));
        return isBreak;
    }


    /**
     * Returns an empty map when either header has no entry at the position. Member maps are cast
     * to Long ids and String numbers, so header objects must store them with those types.
     */
    private static Map<String, Pair<Long, String>> getCelInfo(Sheet sheet, Map<String, Pair<Long, String>> pageDimMap, int r,
                                                              int c) {
        Map<String, Pair<Long, String>> cellInfo = new LinkedHashMap<>();
        HeadObject rowHead = sheet.getRowHeader().get(r, false);
        HeadObject colHead = sheet.getColHeader().get(c, false);
        if(rowHead==null || colHead==null){
            return cellInfo;
        }
        for (Map.Entry<String, Map<String, Object>> entry : rowHead.getAllMemberMap().entrySet()) {
            cellInfo.put(entry.getKey(), Pair.onePair((Long) entry.getValue().get("id"), (String) entry.getValue().get("number")));
        }
        for (Map.Entry<String, Map<String, Object>> entry : colHead.getAllMemberMap().entrySet()) {
            cellInfo.put(entry.getKey(), Pair.onePair((Long) entry.getValue().get("id"), (String) entry.getValue().get("number")));
        }
        cellInfo.putAll(pageDimMap);
        return cellInfo;
    }

    /**
     * Resolves the entity, scenario, year, period and currency numbers in memberMap to member ids
     * for the link-query parameter, together with the model id and the member map itself. Each of
     * those five dimensions must be present in memberMap.
     */
    private static Map<String, Object> getCommonParamId(String modelNum, Map<String, String> memberMap) {
        Map<String, Object> result = new HashMap<>();
        result.put("model", MemberReader.findModelIdByNum(modelNum));
        result.put(DimTypesEnum.ENTITY.getNumber(),
                MemberReader.findEntityMemberByNum(modelNum, memberMap.get(DimTypesEnum.ENTITY.getNumber())).getId());
        result.put(DimTypesEnum.SCENARIO.getNumber(),
                MemberReader.findScenaMemberByNum(modelNum, memberMap.get(DimTypesEnum.SCENARIO.getNumber())).getId());
        result.put(DimTypesEnum.YEAR.getNumber(),
                MemberReader.findFyMemberByNum(modelNum, memberMap.get(DimTypesEnum.YEAR.getNumber())).getId());
        result.put(DimTypesEnum.PERIOD.getNumber(),
                MemberReader.findPeriodMemberByNum(modelNum, memberMap.get(DimTypesEnum.PERIOD.getNumber())).getId());
        result.put(DimTypesEnum.CURRENCY.getNumber(), MemberReader.findCurrencyMemberByNum(modelNum, memberMap.get(DimTypesEnum.CURRENCY.getNumber())).getId());
        result.put("memberMap", memberMap);
        return result;
    }

    /**
     * When Entity is fixed on the page, only the page entity object is recorded, and the page
     * map's Entity number is reset to that object's number; the cells are not read. Otherwise each
     * selected cell must carry an Entity, and every distinct entity found adds one number-to-id
     * entry.
     */
    private static void buildOrgIdNumberMap(Map<String, String> commonMemberMap, List<Map<String, Object>> selectDimCell,
                                            Map<String, Long> orgNumberIdMap, long modelId, Map<String, DynamicObject> pageDimDyoMap) {
        if (commonMemberMap.get(SysDimensionEnum.Entity.getNumber()) != null) {
            DynamicObject org = pageDimDyoMap.get(SysDimensionEnum.Entity.getNumber());
            if (org != null) {
                orgNumberIdMap.put(org.getString("number"), org.getLong("id"));
                commonMemberMap.put(SysDimensionEnum.Entity.getNumber(), org.getString("number"));
            }
            return;
        }
        String modelNumber = MemberReader.findModelNumberById(modelId);
        for (Map<String, Object> map : selectDimCell) {
            Object entity = map.get("Entity");
            IDNumberTreeNode entityMember =
                    MemberReader.findMemberByNumber(modelNumber, "Entity", entity.toString());
            orgNumberIdMap.put(entityMember.getNumber(), entityMember.getId());
        }
    }

    /**
     * When the dimension is not on the page, all selected cells that carry it must use the same
     * member, compared ignoring case; cells without it are ignored. The first member is loaded by
     * number from the model and its id is set under the lower-case dimension name, such as year. A
     * year must sit directly under AllYear. When the dimension is on the page, the page object's
     * id is used instead. Example: periods P1, P1, P2 set the P1 id, then fail on P2 with the
     * one-period message and return false.
     */
    private static boolean dealYearPeriodScenario(List<Map<String, Object>> selectDimCell, Map<String, String> commonMemberMap,
                                               FormShowParameter showParameter, String dimNum, long modelId,
                                               Map<String, DynamicObject> pageDimDyoMap, List<String> massage) {
        // yearNum only marks whether a first member has been seen, for all three dimensions;
        // memberNum holds the number read back from the database.
        String yearNum = "";
        String memberNum = "";
        if (commonMemberMap.get(dimNum) == null) {
            for (Map<String, Object> dimCell : selectDimCell) {
                if (dimCell.get(dimNum) != null) {
                    if (yearNum.length() == 0) {
                        yearNum = (String) dimCell.get(dimNum);
                        QFilter qFilter = new QFilter("model", "=", modelId);
                        qFilter.and("number", "=", yearNum);
                        DynamicObject obj = QueryServiceHelper.queryOne(
                                DimEntityNumEnum.getEntieyNumByNumber(dimNum), "id,number,parent", new QFilter[] {qFilter});
                        if(SysDimensionEnum.Year.getNumber().equals(dimNum) && !"AllYear"
                                .equals(MemberReader.findFyMemberById(modelId, obj.getLong("parent")).getNumber())){
                            massage.add(String.format(ResManager.loadKDString("请检查系统是否存在该财年。", "AbstractMultiReportPlugin_252",
                                            "fi-bcm-formplugin", new Object[0])));
                            return false;
                        }
                        memberNum = obj.getString("number");
                        showParameter.setCustomParam(dimNum.toLowerCase(Locale.ENGLISH), obj.getLong("id"));
                    } else {
                        if (memberNum.equalsIgnoreCase((String) dimCell.get(dimNum))) {
                            continue;
                        } else {
                            if (SysDimensionEnum.Year.getNumber().equals(dimNum)) {
                                massage.add(ResManager.loadKDString("财年只能选一个，请重新选择。", "AbstractMultiReportPlugin_84", "fi-bcm-formplugin",
                                        new Object[0]));
                            } else if (SysDimensionEnum.Period.getNumber().equals(dimNum)) {
                                massage.add(ResManager.loadKDString("期间只能选一个，请重新选择。", "AbstractMultiReportPlugin_85", "fi-bcm-formplugin",
                                        new Object[0]));
                            } else if (SysDimensionEnum.Scenario.getNumber().equals(dimNum)) {
                                massage.add(ResManager.loadKDString("情景只能选一个，请重新选择。", "AbstractMultiReportPlugin_86", "fi-bcm-formplugin",
                                        new Object[0]));
                            }
                            return false;
                        }
                    }
                }
            }
        } else {
            DynamicObject dynamicObject = pageDimDyoMap.get(dimNum);
            if (dynamicObject != null) {
                showParameter.setCustomParam(dimNum.toLowerCase(Locale.ENGLISH), dynamicObject.getLong("id"));
            }
        }
        return true;
    }

    /**
     * orgNumberIdMap is a HashMap, so with several entities the one whose scheme is used follows
     * map iteration order. Returns 0 when none of the ids is found in the cache.
     */
    private static long getSchemeId(Map<String, Long> orgNumberIdMap, String modelNum) {
        for (Map.Entry<String, Long> entry : orgNumberIdMap.entrySet()) {
            IDNumberTreeNode node =
                    BcmThreadCache.findNodeById(modelNum, DimTypesEnum.ENTITY.getNumber(), entry.getValue());
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                return (Long) node.getProperty("cslscheme.id");
            }
        }
        return 0L;
    }

    /**
     * Handles a single cell only. With no selections list, the selector must not be in
     * multi-select mode; with a list, it must hold one selection of exactly one row and one
     * column. Returns true only when external data exists for the cell's dimension string and its
     * form has been shown.
     */
    public static boolean openExtDataTrace(long modelId, Sheet sheet, IFormView view,
                                           Map<String, DynamicObject> pageDimDyoMap, Map<String, String> pageDimMap, SpreadSelector selector,
                                           String caption, RangeModel rangeModel, Map<String, Pair<String, String>> specialYear) {
        List<Map<String, Integer>> selections = selector.getSelections();
        if ((!selector.isMultiSelectCells() || selections != null) && (selections == null || selections.size() == 1)) {
            int r;
            int c;
            if (selections != null) {
                Map<String, Integer> map = selections.get(0);
                if (map.get("rowCount") != 1 || map.get("colCount") != 1) {
                    return false;
                }
                r = map.get("row");
                c = map.get("col");
            } else {
                r = selector.getStartRow();
                c = selector.getStartCol();
            }
            Map<String, String> selectCellDimMap = null;
            try {
                // Any exception while reading the cell is caught and leaves selectCellDimMap null,
                // which returns false just below.
                Map<String, Object> cellInfo =
                        MDQADataQueryHelper.getCellInfo(modelId, sheet.getRowHeader(),
                                sheet.getColHeader(), r, c, pageDimMap,
                                false, null, null, false, false, rangeModel,specialYear);
                if (cellInfo != null) {
                    if (cellInfo.isEmpty()) {
                        return false;
                    }
                    selectCellDimMap = MDQADataQueryHelper.getValue(cellInfo, "dimNumber2MembNumber", new HashMap<>());
                }
            } catch (Exception e) {
                // 取单元格信息失败时按无可联查数据处理
            }
            if (selectCellDimMap == null || selectCellDimMap.isEmpty()) {
                return false;
            }
            // For processes listed in LinkExtDataUtil.processByAdj, the cell's Entity is replaced
            // with the value parent2ChildEntity derives from the page entity's id. This only
            // happens when Entity is fixed on the page.
            if(LinkExtDataUtil.processByAdj.contains(selectCellDimMap.get("Process"))
                && pageDimMap.containsKey(SysDimensionEnum.Entity.getNumber())){
                DynamicObject org = pageDimDyoMap.get(SysDimensionEnum.Entity.getNumber());
                selectCellDimMap.put(SysDimensionEnum.Entity.getNumber(), LinkExtDataUtil.parent2ChildEntity(modelId, org.getLong("id")));
            }
            // The dimension string built here is used both for the existence check and for the
            // form parameters, so both see the same member combination.
            String dimStr = LinkExtDataUtil.getTotalDimStr(selectCellDimMap, modelId);
            if(LinkExtDataUtil.existExtData(dimStr, modelId)){
                FormShowParameter parameter = LinkExtDataUtil.getLinkExtDataParameter(modelId, selectCellDimMap, dimStr);
                view.showForm(parameter);
                return true;
            }
            return false;
        }
        return false;
    }
}
