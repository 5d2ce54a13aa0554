/*
 * Runs an analytics query over an extended-data model as a scheduled task and returns the result
 * through custom feedback data. execute deserializes the chosen solution from the task parameters.
 * It collects page-dimension members into per-dimension lists and row and column settings into
 * select lists. It then asks buildQueryCommand for the base query and setCustomerFilter for a
 * QFilter built from page entries and the solution's filter rows; condition strings are parsed by
 * getFilterFromCondition and getValueWithOutCondition. The query result is cached and its key,
 * fields and layout flags are packed into an AnalysisTaskResult, which is serialized and sent back
 * with a success flag and message whether the query succeeds or fails.
 */
package kd.fi.bcm.formplugin.analytics;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.chkcheck.task.ChkCheckTask;
import kd.fi.bcm.business.extdata.ExtDataQueryFactory;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.db.DataSetUtil;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.NumberUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSolutionService;
import kd.fi.bcm.formplugin.analytics.vo.AnalysisTaskResult;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class AnalysisTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(ChkCheckTask.class);
    /**
     * Signs of Scenario, Year, Period and Currency; buildQueryCommand resolves each through
     * getEnumByLowerCaseNumber and appends the dimension number to its select list, skipping any
     * sign that resolves to null.
     */
    private static final List<String> DIM_KEYS = Lists.newArrayList(SysDimensionEnum.Scenario.getSign(), SysDimensionEnum.Year.getSign(), SysDimensionEnum.Period.getSign(), SysDimensionEnum.Currency.getSign());


    /**
     * Only delegates to the superclass handler.
     */
    @Override
    public MessageHandler getMessageHandle(){
        return super.getMessageHandle();
    }

    /**
     * Validates parameters, builds and runs the query, then reports a map with solutionname,
     * success, message and the serialized AnalysisTaskResult. Every exception inside the outer try
     * is caught and turned into success=false with the exception message, so the caller always
     * receives a result map rather than a thrown error.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // Progress starts at 0 here; the finally block reports 100 whether or not the query
        // worked.
        feedbackProgress(0, ResManager.loadKDString("正在查询数据……", "AdjustBatchExportTask_2", "fi-bcm-formplugin", new Object[0]), null);
        AnalysisTaskResult taskResult = new AnalysisTaskResult();
        Map<String, Object> result = new HashMap<>(16);
        String message = "";
        Boolean success =Boolean.TRUE;
        try {
            //中断处理
            if(isStop()) {
                stop();
            }
            // The solution arrives as a serialized string and must deserialize to a DynamicObject;
            // a missing or empty value raises the "reselect solution" error, which the outer catch
            // turns into the returned message.
            Object solution = params.get("solution");
            if (solution == null || StringUtils.isEmpty(solution.toString())) {
                throw new KDBizException(ResManager.loadKDString("重新选择方案。", "QueryAnalysisPlugin_5", "fi-bcm-formplugin", new Object[0]));
            }
            DynamicObject so = (DynamicObject) ObjectSerialUtil.deSerializedBytes(solution.toString());
            String solutionName = so.getString("solutionname");
            result.put("solutionname", solutionName);
            Object modelIdObj = params.get("modelId");
            // modelId must be a boxed Long; any other type, including an Integer, is rejected with
            // the same error as a missing solution.
            if (!(modelIdObj instanceof Long)) {
                throw new KDBizException(ResManager.loadKDString("重新选择方案。", "QueryAnalysisPlugin_5", "fi-bcm-formplugin", new Object[0]));
            }
            long modelId = (Long) params.get("modelId");
            DynamicObjectCollection pageDimList = so.getDynamicObjectCollection("pagedim");
            DynamicObjectCollection rowDimList = so.getDynamicObjectCollection("rowdim");
            DynamicObjectCollection colDimList = so.getDynamicObjectCollection("coldim");
            // Rows and columns must each have at least one entry, while the page list may be
            // empty.
            if (CollectionUtils.isEmpty(rowDimList) || CollectionUtils.isEmpty(colDimList)) {
                throw new KDBizException(ResManager.loadKDString("请给行列维选择维度成员。", "QueryAnalysisPlugin_1", "fi-bcm-formplugin", new Object[0]));
            }
            ThreadCache.put("from_btn_refresh", true);

            // Process and AuditTrail keep only the last page member found; buildQueryCommand
            // always adds both as single-value filters, even when no page entry set them.
            String processNumber = "";
            String auditNumber = "";
            // 聚合维度
            List<String> scenarios = new ArrayList<String>(8);
            List<String> entities = new ArrayList<String>(16);
            List<String> years = new ArrayList<String>(16);
            List<String> periods = new ArrayList<String>(16);
            List<String> currencies = new ArrayList<String>(16);
            //货币实体标识
            Map<String,List<Long>> entityNumMap = new HashMap<>(16);
            List<String> fmoneyNums = new ArrayList<>(16);
            // Placement flags for the measure. The last entry processed wins: a page measure sets
            // fmoneyInPage, a later row measure switches to fmoneyInRow, and a column measure
            // clears both, so both false means the measure sits in the columns or is absent.
            boolean fmoneyInPage = false;
            boolean fmoneyInRow = false;
            boolean resourceOrgInCol = false;
            boolean resourceOrgInRow = false;

            long extModelid = so.getLong("extmodel.id");
            for (DynamicObject dy : pageDimList) {
                //页维度的部分
                String type = dy.getString("datatype");
                // Page datatype "1" is a measure entry, whose extdimid must be a DynamicObject or
                // the task fails with "measure cannot be empty".
                if ("1".equals(type)) {
                    //参见界面选择	度量，读取 extdimid
                    Object extDim = dy.get("extdimid");
                    if (extDim instanceof DynamicObject) {
                        fmoneyNums.add(((DynamicObject) extDim).getString("number"));
                    } else {
                        throw new KDBizException(ResManager.loadKDString("度量不能为空。", "QueryAnalysisPlugin_2", "fi-bcm-formplugin", new Object[0]));
                    }
                    fmoneyInPage = true;
                    fmoneyInRow = false;
                }
                // A dimid on the same entry is handled independently of the datatype check above.
                DynamicObject dim = dy.getDynamicObject("dimid");
                if (dim != null) {
                    //普通维度的部分
                    long memberid = dy.getLong("menberid");
                    String dimNum = dim.getString("number");
                    // Dimensions listed in ExtDataUtil.fixDims must have a member selected on the
                    // page; a member id of 0 aborts the task.
                    if(ExtDataUtil.fixDims.contains(dimNum) && memberid == 0){
                        throw new KDBizException(ResManager.loadKDString("固定页面维度不能为空。", "QueryAnalysisPlugin_3", "fi-bcm-formplugin", new Object[0]));
                    }
                    IDNumberTreeNode member = MemberReader.findMemberById(modelId, DimEntityNumEnum.getEntieyNumByNumber(dimNum), memberid );
                    // Scenario, Period, Year and Currency accumulate member numbers, while Entity
                    // stores the member id as a string that buildQueryCommand converts back to an
                    // entity number. Page dimensions not named here get no list; setCustomerFilter
                    // turns them into field filters instead.
                    if("Process".equals(dimNum)){
                        processNumber = member.getNumber();
                    }else if("Scenario".equals(dimNum)){
                        scenarios.add(member.getNumber());
                    }else if("AuditTrail".equals(dimNum)){
                        auditNumber = member.getNumber();
                    }else if("Period".equals(dimNum)){
                        periods.add(member.getNumber());
                    }else if("Year".equals(dimNum)){
                        years.add(member.getNumber());
                    }else if("Currency".equals(dimNum)){
                        currencies.add(member.getNumber());
                    }else if("Entity".equals(dimNum)){
                        entities.add(member.getId().toString());
                    }
                }
            }

            //不包含 维度成员也不包含度量的属性列/仅含汇总维度的汇总字段
            List<String> selects = new ArrayList<String>(16);
            //行列维
            List<String> rowExtSelects = new ArrayList<String>(16);
            List<String> rowDimSelects = new ArrayList<String>(16);
            List<String> colExtSelects = new ArrayList<String>(16);
            List<String> colDimSelects = new ArrayList<String>(16);
            // Each row entry is one of four kinds. A dimension adds its number, with Entity
            // renamed to "org". Type "1" is a measure list, type "2" is the source organization
            // and adds "Entity", and anything else is an extended attribute.
            for (DynamicObject row : rowDimList) {
                //维度的部分
                String number = "";
                DynamicObject dim = row.getDynamicObject("rowdimid");
                if (dim != null) {
                    number = dim.getString("number");
                    if(number.equals("Entity")) {
                        rowDimSelects.add("org");
                    }else{
                        rowDimSelects.add(number);
                    }
                }
                else {
                    String type = row.getString("rowdatatype");
                    if ("1".equals(type)) {
                        String fmoneyIdStr = row.getString("rowextdims");
                        if(StringUtils.isEmpty(fmoneyIdStr)){
                            throw new KDBizException(ResManager.loadKDString("度量不能为空。", "QueryAnalysisPlugin_2", "fi-bcm-formplugin", new Object[0]));
                        }
                        // rowextdims holds a JSON array of measure ids whose numbers are read from
                        // bcm_structofextend. An empty string or empty array aborts, while ids
                        // with no matching record just add nothing.
                        List<Long> fmoneyIds = (List<Long>)JSON.parseObject(fmoneyIdStr,List.class);
                        if(CollectionUtils.isNotEmpty(fmoneyIds)){
                            DynamicObjectCollection fmoneyDys = QueryServiceHelper.query("bcm_structofextend", "number",new QFilter[]{ new QFilter("id","in",fmoneyIds) });
                            if(CollectionUtils.isNotEmpty(fmoneyDys)){
                                List<String> fmoneyNumbers = fmoneyDys.stream().map(fmoneyDy -> fmoneyDy.getString("number")).collect(Collectors.toList());
                                fmoneyNums.addAll(fmoneyNumbers);
                            }
                        }else{
                            throw new KDBizException(ResManager.loadKDString("度量不能为空。", "QueryAnalysisPlugin_2", "fi-bcm-formplugin", new Object[0]));
                        }
                        fmoneyInPage = false;
                        fmoneyInRow = true;
                    }else if("2".equals(type)){
                        resourceOrgInRow = true;
                        rowDimSelects.add("Entity");
                    }else{
                        DynamicObject extDim = row.getDynamicObject("rowextdimid");
                        if (extDim != null) {
                            number = extDim.getString("number");
                        }
                        if (StringUtils.isNotEmpty(number)) {
                            rowExtSelects.add(number);
                            selects.add(number);
                        }
                    }
                }
            }
            // Columns follow the same rules as rows, using the column field names, except that a
            // column measure clears both placement flags.
            for (DynamicObject col : colDimList) {
                String number = "";
                DynamicObject dim = col.getDynamicObject("columndimid");
                if (dim != null) {
                    number = dim.getString("number");
                    if(number.equals("Entity")) {
                        colDimSelects.add("org");
                    }else{
                        colDimSelects.add(number);
                    }
                }
                else {
                    String type = col.getString("coldatatype");
                    if ("1".equals(type)) {
                        String fmoneyIdStr = col.getString("colextdims");
                        if(StringUtils.isEmpty(fmoneyIdStr)){
                            throw new KDBizException(ResManager.loadKDString("度量不能为空。", "QueryAnalysisPlugin_2", "fi-bcm-formplugin", new Object[0]));
                        }
                        List<Long> fmoneyIds = (List<Long>)JSON.parseObject(fmoneyIdStr,List.class);
                        if(CollectionUtils.isNotEmpty(fmoneyIds)){
                            DynamicObjectCollection fmoneyDys = QueryServiceHelper.query("bcm_structofextend", "number",new QFilter[]{ new QFilter("id","in",fmoneyIds) });
                            if(CollectionUtils.isNotEmpty(fmoneyDys)){
                                List<String> fmoneyNumbers = fmoneyDys.stream().map(fmoneyDy -> fmoneyDy.getString("number")).collect(Collectors.toList());
                                fmoneyNums.addAll(fmoneyNumbers);
                            }
                        }else{
                            throw new KDBizException(ResManager.loadKDString("度量不能为空。", "QueryAnalysisPlugin_2", "fi-bcm-formplugin", new Object[0]));
                        }
                        fmoneyInPage = false;
                        fmoneyInRow = false;
                    }else if("2".equals(type)){
                        resourceOrgInCol = true;
                        colDimSelects.add("Entity");
                    }else{
                        DynamicObject extDim = col.getDynamicObject("columnextdimid");
                        if (extDim != null) {
                            number = extDim.getString("number");
                        }
                        if (StringUtils.isNotEmpty(number)) {
                            selects.add(number);
                            colExtSelects.add(number);
                        }
                    }
                }
            }

            //度量+属性
            selects.addAll(fmoneyNums);
            //行列维度
            List<String> dimSelects = new ArrayList<String>(16);
            dimSelects.addAll(rowDimSelects);
            dimSelects.addAll(colDimSelects);

            // buildQueryCommand sets its own dimension select list, which the next two lines
            // replace, so the query selects only the row and column dimensions plus the extended
            // selects.
            EdQueryComInfo edQueryComInfo = buildQueryCommand(modelId, entities, processNumber, scenarios, years, periods, currencies, auditNumber, entityNumMap, extModelid);
            edQueryComInfo.setExtselects(selects.toArray(new String[]{}));
            edQueryComInfo.setDimselects(dimSelects.toArray(new String[]{}));
            ExtendsModel extendsModel = new ExtendsModel().getExtendsModel(extModelid);
            Map<String , DynaEntityObject> rowCols = new LinkedHashMap<>(16);
            Set<String> dimFields = new HashSet<>(16);
            Set<String> extFields = new HashSet<>(16);
            Map<String, String> dimFields2name = new HashMap<>(16);
            Map<String, String> extdimFields2name = new HashMap<>(16);
            // collectFields fills the field sets and name maps from the extended model; only
            // dimFields and extFields are used further here, to get the physical column mappings.
            AnalyticsSolutionService.getAnalyticsSolutionService().collectFields(extendsModel, rowCols, dimFields, extFields, dimFields2name, extdimFields2name);

            String extendsgroup = extendsModel.getExtendsGroupNumber();
            ExtFieldMappedService fieldMappedService = new ExtFieldMappedService(modelId, extendsgroup);
            // These maps translate model field numbers into physical column names, and
            // setCustomerFilter needs them to build field-level conditions.
            Map<String, String> colsFieldMapped = fieldMappedService.getColsFieldMapped(extFields.toArray(new String[]{}));
            Map<String, String> dimsFieldMapped = fieldMappedService.getDimsFieldMapped(dimFields.toArray(new String[]{}));

            DynamicObjectCollection filters = so.getDynamicObjectCollection("filter");
            setCustomerFilter(edQueryComInfo, pageDimList, filters, colsFieldMapped, dimsFieldMapped, modelId);
            // The DataSet is cached, and the returned key is all the caller gets to reach the
            // rows; try-with-resources closes the DataSet when the block ends.
            try (DataSet rows = ExtDataQueryFactory.getQueryService(edQueryComInfo).queryNewDataSet(edQueryComInfo)){
                String dataKey = DataSetUtil.cacheDataSet(rows);
                taskResult.setCacheId(dataKey);
                RowMeta rowMeta = rows.getRowMeta();
                Field[] fields = rowMeta.getFields();
                // Field aliases are taken in the DataSet's column order, so the caller can index
                // the cached rows by position.
                List<String> fieldList = Arrays.stream(fields).map(field -> field.getAlias()).collect(Collectors.toList());
                taskResult.setFieldList(fieldList);
                taskResult.setRowDimSelects(rowDimSelects);
                taskResult.setColDimSelects(colDimSelects);
                taskResult.setColsFieldMapped(colsFieldMapped);
                taskResult.setDimsFieldMapped(dimsFieldMapped);
                taskResult.setRowExtSelects(rowExtSelects);
                taskResult.setColExtSelects(colExtSelects);
                taskResult.setFmoneyNums(fmoneyNums);
                taskResult.setFmoneyInPage(fmoneyInPage);
                taskResult.setFmoneyInRow(fmoneyInRow);
                taskResult.setResourceOrgInCol(resourceOrgInCol);
                taskResult.setResourceOrgInRow(resourceOrgInRow);
            } catch (Exception e) {
                log.error(e);
                throw new KDBizException(ResManager.loadKDString("模型查询出现异常。", "QueryAnalysisPlugin_4", "fi-bcm-formplugin", new Object[0]));
            } 
        } catch (Exception e) {
            // On failure, taskResult is still serialized below with whatever was set before the
            // error, which is nothing when validation failed early.
            message = e.getMessage();
            success =Boolean.FALSE;
            log.error(e);
        }finally {
            feedbackProgress(100, ResManager.loadKDString("正在查询数据……", "AdjustBatchExportTask_2", "fi-bcm-formplugin", new Object[0]), null);
        }
        result.put("success", success);
        result.put("message", message);
        result.put("result", ObjectSerialUtil.toByteSerialized(taskResult));
        feedbackCustomdata(result);
    }

    /**
     * Creates the query from the model's show number and the extended model's group and number. It
     * adds dimension filters from the page selections and sets a default dimension select list,
     * which execute later overwrites.
     */
    private EdQueryComInfo buildQueryCommand(long modelId,
                                             List<String> entities, String processNumber, List<String> scenarios,List<String> years, List<String> periods,
                                             List<String> currencies,String auditNumber,Map<String,List<Long>> entityNumMap, long extModelId) {
        ExtendsModel extendsModel = new ExtendsModel().getExtendsModel(extModelId);
        String modelShowNum = MemberReader.findModelSNumberById(modelId);
        EdQueryComInfo queryComInfo = new EdQueryComInfo(modelShowNum, extendsModel.getExtendsGroupNumber(), extendsModel.getNumber());
        if (CollectionUtils.isNotEmpty(entities)) {
            // Entity ids collected by execute are mapped back to entity member numbers for the
            // filter.
            queryComInfo.addDimFilter(DimTypesEnum.ENTITY.getNumber(),
                    entities.stream().map(ent->{
                        return MemberReader.findEntityMemberById(modelId, LongUtil.toLong(ent)).getNumber();
                    }).toArray(String[]::new));
        }
        // Scenario is added even when the list is empty, while Year, Period and Currency are added
        // only when at least one member was chosen.
        queryComInfo.addDimFilter(DimTypesEnum.SCENARIO.getNumber(), scenarios.toArray(new String[]{}));
        if(CollectionUtils.isNotEmpty(years)) {
            queryComInfo.addDimFilter(DimTypesEnum.YEAR.getNumber(), years.toArray(new String[] {}));
        }
        if(CollectionUtils.isNotEmpty(periods)) {
            queryComInfo.addDimFilter(DimTypesEnum.PERIOD.getNumber(), periods.toArray(new String[] {}));
        }
        if(CollectionUtils.isNotEmpty(currencies)) {
            queryComInfo.addDimFilter(DimTypesEnum.CURRENCY.getNumber(), currencies.toArray(new String[] {}));
        }
        queryComInfo.addDimFilter(DimTypesEnum.PROCESS.getNumber(), new String[] {processNumber });
        queryComInfo.addDimFilter(DimTypesEnum.AUDITTRIAL.getNumber(), new String[] {auditNumber });
        queryComInfo.setMulOrgNumMap(entityNumMap);
        // needSum is set to false here but set to true again before returning, so the query ends
        // with needSum true.
        queryComInfo.setNeedSum(false);

        // The default select list is the model's dimension fields plus the resolved DIM_KEYS,
        // "org" and the Entity number. Because "org" and Entity are always appended, the non-empty
        // check below always passes.
        List<String> dimList = extendsModel.getDimFieldEntry().stream().map(ext -> ext.getDimension().getNumber()).collect(Collectors.toList());
        for(String dimKey : DIM_KEYS) {
            SysDimensionEnum dimEnum = SysDimensionEnum.getEnumByLowerCaseNumber(dimKey);
            if(dimEnum != null) {
                dimList.add(dimEnum.getNumber());
            }
        }
        dimList.add("org");
        dimList.add(DimTypesEnum.ENTITY.getNumber());
        if(CollectionUtils.isNotEmpty(dimList)){
            queryComInfo.setDimselects(dimList.toArray(new String[]{}));
        }

        queryComInfo.setMultiOrg(true);
        queryComInfo.setNeedSum(true);
        return queryComInfo;
    }

    /**
     * Builds a custom QFilter in three passes and then fills any fixed dimension that still has no
     * filter. The first pass reads the page entries, the second reads the solution's filter rows,
     * and the last adds fixed-dimension defaults.
     */
    private void setCustomerFilter(EdQueryComInfo edQueryComInfo,
                                   DynamicObjectCollection pageDimList,
                                   DynamicObjectCollection filters,
                                   Map<String, String> colsFieldMapped,
                                   Map<String, String> dimsFieldMapped,long modelId) {
        // The filter starts as "1 = 1" so that every condition can simply be added with and(); if
        // nothing is added, it matches all rows.
        QFilter qf = new QFilter("1", "=", 1);
        for (DynamicObject pageDim : pageDimList) {
            //页维度的部分
            String type = pageDim.getString("datatype");
            // Measure entries are skipped, and source-organization entries (type "2") filter the
            // "entity" field by member number only when a member id other than 0 is set.
            if ("1".equals(type)) {
                continue;
            }else if("2".equals(type)){
                long sourceOrgId = pageDim.getLong("menberid");
                if(sourceOrgId != 0L) {
                    qf.and("entity", "=", MemberReader.findEntityMemberById(modelId, sourceOrgId).getNumber());
                }
                continue;
            }
            DynamicObject dimDy = pageDim.getDynamicObject("dimid");
            if (dimDy != null) {
                String dimNum = dimDy.getString("number");
                //普通维度的部分
                if(ExtDataUtil.fixDims.contains(dimNum)){
                    continue;
                }
                long memberid = pageDim.getLong("menberid");
                IDNumberTreeNode member = MemberReader.findMemberById(modelId, DimEntityNumEnum.getEntieyNumByNumber(dimNum), memberid);
                String dimField = dimsFieldMapped.get(dimNum);
                // Nothing is added when the dimension has no mapped physical field or its member
                // was not found.
                if(StringUtils.isNotEmpty(dimField) && member != IDNumberTreeNode.NotFoundTreeNode){
                    qf.and(dimField, "=", member.getNumber());
                }
            } else {
                // An extended attribute page entry compares its field to the typed value of
                // "dimmem", read with no operator prefix. It is skipped when the field is
                // unmapped, the value is empty, or the conversion returns null.
                DynamicObject extDimDy = pageDim.getDynamicObject("extdimid");
                if (extDimDy != null) {
                    String value = pageDim.getString("dimmem");
                    String extdimNum = extDimDy.getString("number");
                    String extField = colsFieldMapped.get(extdimNum);
                    if (StringUtils.isNotEmpty(extField)) {
                        if (StringUtils.isNotEmpty(value)) {
                            Object v = getValueWithOutCondition(extField, value, "");
                            if(v != null) {
                                qf.and(extField, "=", v);
                            }
                        }
                    }
                }
            }
        }

        // A filter number ending in "|ext" is a measure or attribute condition, except
        // "resourceorg|ext", which is treated as a filter on the Entity dimension applied to the
        // source-organization field.
        String resourceOrgSign = "resourceorg|ext";
        for (DynamicObject filter : filters) {
            // 过滤字段
            String fieldNumSign = filter.getString("number");
            String conditonValue = filter.getString("condition");
            if (StringUtils.isEmpty(conditonValue)) {
                continue;
            }
            //包含|ext为度量过滤
            if(fieldNumSign.endsWith("|ext") && !resourceOrgSign.equals(fieldNumSign)){
                // The field number is the part before the first "|ext"; for example, "amount|ext"
                // gives "amount", which is then looked up in colsFieldMapped.
                String fieldNum = fieldNumSign.substring(0,fieldNumSign.indexOf("|ext"));
                String extField = colsFieldMapped.get(fieldNum);
                if(StringUtils.isNotEmpty(extField)) {
                    QFilter filterFromCondition = getFilterFromCondition(extField, conditonValue);
                    qf.and(filterFromCondition);
                }
            }
            else{
                //维度过滤
                boolean isResourceOrg = resourceOrgSign.equals(fieldNumSign);
                if(isResourceOrg){
                    fieldNumSign="Entity";
                }
                // The condition text is resolved to dimension members, and a row that matches no
                // members is ignored rather than filtering everything out.
                List<IDNumberTreeNode> resultCol = AnalyticsDimMemService.getDimInfoFromDB("rowdimid", modelId, null, false, conditonValue, fieldNumSign);
                List<String> nums = resultCol.stream().map(e->e.getNumber()).collect(Collectors.toList());
                if(CollectionUtils.isEmpty(nums)){
                    continue;
                }
                //页维度不能覆盖
                if(!isResourceOrg && ExtDataUtil.fixDims.contains(fieldNumSign)&&edQueryComInfo.getDimFilter().get(fieldNumSign)==null){
                    edQueryComInfo.addDimFilter(fieldNumSign, nums.toArray(new String[]{}));
                }else{
                    String dimNum = dimsFieldMapped.get(fieldNumSign);
                    // A source-org filter row compares against the source-org field instead of the
                    // field mapped for the Entity dimension.
                    if(isResourceOrg){
                        dimNum = "entity";
                    }
                    if(StringUtils.isNotEmpty(dimNum)){
                        qf.and(dimNum, "in", nums);
                    }
                }
            }
        }

        //固定维度 都需有值
        for(String fixDim : ExtDataUtil.fixDims){
            if(edQueryComInfo.getDimFilter().get(fixDim) == null){
                List<IDNumberTreeNode> resultCol = AnalyticsDimMemService.getDimInfoFromDB("", modelId, null, false, "", fixDim);
                List<String> nums = resultCol.stream().map(e->e.getNumber()).collect(Collectors.toList());
                edQueryComInfo.addDimFilter(fixDim, nums.toArray(new String[]{}));
            }
        }
        // The custom filter is attached only after all three passes have added their conditions.
        edQueryComInfo.setCustomFilter(qf);

    }

    /**
     * Strips the operator prefix qcp from v and converts the rest by the physical field's prefix.
     * Fields starting with "numext" give a BigDecimal when the rest is numeric, "date" gives a
     * parsed Date, and "text" gives the raw string; anything else gives null. For example, field
     * "numext1", v ">=100" and qcp ">=" give BigDecimal 100.
     */
    private Object getValueWithOutCondition(String field,String v,String qcp) {
        // If nothing remains after the prefix, for example v "=" with qcp "=", the case is logged
        // and null is returned, and callers then skip that term.
        if (v.length()<=qcp.length()) {
            log.error(String.format(ResManager.loadKDString("'%s'条件请设置具体值。", "FormulaConditionPlugin_0" , "fi-bcm-formplugin", new Object[0]),v));
            return null;
        }
        String value = v.substring(qcp.length());
        if (field.startsWith("numext") && NumberUtils.isNumber(value)) {
            return new BigDecimal(value);
        } else if (field.startsWith("date")) {
            try {
                Date date = null;
                // An eight-character value is parsed as yyyyMMdd, and any other length goes to
                // parseStrDate2; a parse failure is logged and the method returns null.
                if(value.length()==8){
                    date = DateTimeUtils.parseDate(value, "yyyyMMdd");
                }else{
                    date = DateTimeUtils.parseStrDate2(value);
                }
                return date;
            } catch (ParseException e) {
               log.error(e);
            }
        } else if (field.startsWith("text")) {
            return value;
        }
        return null;
    }
    /**
     * Turns a comma-separated condition into OR-ed terms on one field. It starts from "1 != 1" so
     * that only the added terms can match, and an empty condition, or one whose terms all fail
     * conversion, matches no rows.
     */
    private QFilter getFilterFromCondition(String field,String condition) {
        QFilter qfBuilder = new QFilter("1", "!=", 1);
        if(StringUtils.isEmpty(condition)){
            return qfBuilder;
        }
        String[] split = condition.split(",");
        List<Object> values = new ArrayList<>(16);
        for (String s : split) {
            // Two-character operators are tested before ">" and "<", so ">=5" is not read as ">"
            // followed by "=5".
            if (s.startsWith("=")) {
                Object value = getValueWithOutCondition(field,s,"=");
                if(value!=null){
                    qfBuilder.or(field, "=", value);
                }
            } else if (s.startsWith(">=")) {
                Object value = getValueWithOutCondition(field,s,">=");
                if(value!=null){
                    qfBuilder.or(field, ">=", value);
                }
            } else if (s.startsWith("<=")) {
                Object value = getValueWithOutCondition(field,s,"<=");
                if(value!=null){
                    qfBuilder.or(field, "<=", value);
                }
            } else if(s.startsWith(">")) {
                Object value = getValueWithOutCondition(field,s,">");
                if(value!=null){
                    qfBuilder.or(field, ">", value);
                }
            } else if(s.startsWith("<")) {
                Object value = getValueWithOutCondition(field,s,"<");
                if(value!=null){
                    qfBuilder.or(field, "<", value);
                }
            } else if(s.startsWith("%")) {
                Object value = getValueWithOutCondition(field,s,"%");
                if(value!=null){
                    // A "%" term becomes a contains match, so "%abc" on a text field gives like
                    // "%abc%".
                    qfBuilder.or(field, "like", "%" + value+ "%");
                }
            } else {
                // Terms with no operator are collected and combined into one "in" term. For
                // example, "=5,>10,7,8" on a numext field gives 1!=1 OR f=5 OR f>10 OR f in (7,8).
                Object value = getValueWithOutCondition(field,s,"");
                if(value!=null){
                    values.add(value);
                }

            }
        }
        if (values.size() > 0) {
            qfBuilder.or(field, "in", values);
        }

        return qfBuilder;
    }
}
