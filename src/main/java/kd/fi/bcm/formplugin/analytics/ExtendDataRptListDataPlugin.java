/*
 * Supplies the rows of a report list that shows extend-model data for the chosen entities,
 * scenarios, years, periods, currencies, process and audit trail. query reads the model and the
 * member selections from the report's custom params. buildQueryCommand turns them into an
 * EdQueryComInfo with one filter per dimension and a column list that leaves out every column
 * hidden in the saved grid config of bcm_dataqueryanalytics/reportlistap. The query service runs
 * that command. The row count is put in ThreadCache under "amount", and the columns are renamed to
 * the report's keys. When there is no entity or no column to select, an empty dataset is returned
 * instead.
 */
package kd.fi.bcm.formplugin.analytics;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.userconfig.GridConfigDAO;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.extdata.ExtDataQueryFactory;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.collections.CollectionUtils;

public class ExtendDataRptListDataPlugin extends AbstractReportListDataPlugin {

    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ExtendDataRptListDataPlugin.class);
    public static final String MODEL = "model";
    public static final String MUL_ENTITY = "mulentity";
    public static final String MUL_SCENARIO = "mulscenario";
    public static final String MUL_YEAR = "mulyear";
    public static final String MUL_PERIOD = "mulperiod";
    public static final String MUL_CURRENCY = "mulcurrency";
    public static final String PROCESS_F7 = "process";
    public static final String AUDITTRAIL_F7 = "audittrail";
    /**
     * Report column keys for scenario, year, period and currency are the dimension sign plus this
     * suffix; the hide check in buildQueryCommand uses the same suffixed keys.
     */
    public static final String FIX = "_fix";
    /**
     * Signs of the four system dimensions, used both to add them to the select list and to rename
     * them in the result.
     */
    private final static List<String> DIM_KEYS = Lists.newArrayList(SysDimensionEnum.Scenario.getSign(), SysDimensionEnum.Year.getSign(), SysDimensionEnum.Period.getSign(), SysDimensionEnum.Currency.getSign());


    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        Map<String, Object> customParam = reportQueryParam.getCustomParam();
        List<QFilter> qFilters = reportQueryParam.getFilter().getQFilters();
        QFilter commonFilter = null;
        // Only the first QFilter is passed on as the custom filter; any further ones are not used.
        if (qFilters.size() > 0) {
            commonFilter = qFilters.get(0);
        }
        String modelNumber = ((DynamicObject) customParam.get(MODEL)).getString("shownumber");
        long modelId = ((DynamicObject) customParam.get(MODEL)).getLong("id");
        List<String> entities = new ArrayList<>(10);
        Map<String, List<Long>> entityNumMap = new HashMap<>(16);
        // The entity selection maps member id to a string. Ids sharing the same string are
        // grouped; for example, {1:"A", 2:"A", 3:"B"} gives entities ["1","2","3"] and
        // entityNumMap {A:[1,2], B:[3]}.
        Map<String, Object> dim2Mems = (Map<String, Object>) customParam.get("dim2Mems");
        ((Map<Long, String>) dim2Mems.get(MUL_ENTITY)).forEach((k, v) -> {
            entities.add(String.valueOf(k));
            List<Long> ids = entityNumMap.computeIfAbsent(v, value -> new ArrayList<Long>(10));
            ids.add(k);
        });
        List<String> scenarios = (List<String>) dim2Mems.get(MUL_SCENARIO);
        List<String> years = (List<String>) dim2Mems.get(MUL_YEAR);
        List<String> periods = (List<String>) dim2Mems.get(MUL_PERIOD);
        List<String> currencies = (List<String>) dim2Mems.get(MUL_CURRENCY);
        String processNumber = (String) dim2Mems.get(PROCESS_F7);
        String auditNumber = (String) dim2Mems.get(AUDITTRAIL_F7);

        // 处理查询语句dimFilter条件
        EdQueryComInfo edQueryComInfo = buildQueryCommand(modelId, modelNumber, entities, processNumber, scenarios, years, periods, currencies, auditNumber, entityNumMap);
        // The service is called only when at least one entity is selected and at least one
        // dimension or extension column survived the hide filtering.
        if (!entities.isEmpty() && (edQueryComInfo.getDimselects() != null || edQueryComInfo.getExtselects() != null)) {
            if (commonFilter != null) {
                edQueryComInfo.setCustomFilter(commonFilter);
            }
            edQueryComInfo.setMultiOrg(true);
            // query by eddata service
            try {
                DataSet rows = ExtDataQueryFactory.getQueryService(edQueryComInfo).queryNewDataSet(edQueryComInfo);
                // The copy is the one iterated for counting, while rows is the dataset that is
                // selected and returned.
                DataSet res = rows.copy();
                RowMeta rowMeta = res.getRowMeta();
                // The count is cleared first and then always rewritten: the number of rows, or 0
                // when there are no fields or no rows.
                ThreadCache.remove("amount");
                if (rowMeta.getFields().length > 0 && !res.isEmpty()) {
                    int count = 0;
                    for (Row re : res) {
                        count++;
                    }
                    ThreadCache.put("amount", count);
                } else {
                    ThreadCache.put("amount", 0);
                }

                // Builds a select list of "alias newName" pairs. For example, aliases entity, org
                // and x become "entity src_entity,org,x", and a DIM_KEYS alias k becomes "k
                // k_fix".
                StringJoiner stringJoiner = new StringJoiner(",");
                for (Field field : rowMeta.getFields()) {
                    if (field.getAlias().equals("entity")) {
                        stringJoiner.add("entity src_entity");
                    } else if (field.getAlias().equals("org")) {
                        stringJoiner.add("org");
                    } else if (DIM_KEYS.contains(field.getAlias())) {
                        stringJoiner.add(field.getAlias() + " " + field.getAlias() + FIX);
                    } else {
                        stringJoiner.add(field.getAlias());
                    }
                }

                return rows.select(stringJoiner.toString());
            } catch (Exception e) {
                log.error(e);
                throw new KDBizException(ResManager.loadKDString("模型查询出现异常。", "ExtendDataRptListDataPlugin_1", "fi-bcm-formplugin", new Object[]{}));
            }
        } else {
            // A zero-row dataset holding only "id", read from bcm_extenddata when the group type
            // is COMMON and from bcm_extenddata_bus otherwise; "1 != 1" matches no row.
            String extendEntity = ExtendDimGroupType.COMMON.getIndex().equals(edQueryComInfo.getGrouptype()) ? "bcm_extenddata" : "bcm_extenddata_bus";
            return QueryServiceHelper.queryDataSet("bcm_ext", extendEntity, "id", new QFilter("1", "!=", 1).toArray(), null);
        }
    }

    private EdQueryComInfo buildQueryCommand(long modelId, String modelShowNum, List<String> entities, String processNumber, List<String> scenarios, List<String> years, List<String> periods, List<String> currencies, String auditNumber, Map<String, List<Long>> entityNumMap) {
        // The extends model must be present in the custom params under "extendsModel".
        ExtendsModel extendsModel = (ExtendsModel) this.getQueryParam().getCustomParam().get("extendsModel");
        EdQueryComInfo queryComInfo = new EdQueryComInfo(modelShowNum, extendsModel.getExtendsGroupNumber(), extendsModel.getNumber());
        // Entity ids are turned back into member numbers through MemberReader, because the filter
        // takes numbers.
        queryComInfo.addDimFilter(DimTypesEnum.ENTITY.getNumber(), entities.stream().map(ent -> MemberReader.findEntityMemberById(modelId, LongUtil.toLong(ent)).getNumber()).toArray(String[]::new));
        queryComInfo.addDimFilter(DimTypesEnum.SCENARIO.getNumber(), scenarios.toArray(new String[0]));
        queryComInfo.addDimFilter(DimTypesEnum.YEAR.getNumber(), years.toArray(new String[0]));
        queryComInfo.addDimFilter(DimTypesEnum.PERIOD.getNumber(), periods.toArray(new String[0]));
        // Process and audit trail each filter on a single value, which is null when nothing was
        // passed.
        queryComInfo.addDimFilter(DimTypesEnum.PROCESS.getNumber(), new String[]{processNumber});
        queryComInfo.addDimFilter(DimTypesEnum.CURRENCY.getNumber(), currencies.toArray(new String[0]));
        queryComInfo.addDimFilter(DimTypesEnum.AUDITTRIAL.getNumber(), new String[]{auditNumber});
        queryComInfo.setMulOrgNumMap(entityNumMap);

        GridConfigDAO gridConfigDAO = new GridConfigDAO();
        // Collects the keys of every column marked hidden in the saved grid configuration of this
        // report list.
        List<GridConfigurationRow> gridConfigs = gridConfigDAO.getGridConfig("bcm_dataqueryanalytics", "reportlistap");
        Set<String> hideFields = new HashSet<>();
        if (CollectionUtils.isNotEmpty(gridConfigs)) {
            for (GridConfigurationRow gridConfig : gridConfigs) {
                String fieldKey = gridConfig.getFieldKey();
                boolean hide = gridConfig.isHide();
                if (hide) {
                    hideFields.add(fieldKey);
                }
            }
        }
        // Any hidden column sets the needSum flag on the command.
        if (!hideFields.isEmpty()) {
            queryComInfo.setNeedSum(true);
        }
        Map<String, String> fieldToColumn = new HashMap<>(8);
        // Maps extension field number to its mapped column; if a number repeats, the later entry
        // wins.
        extendsModel.getExtFieldEntry().stream().forEach(ext -> {
            final String s = fieldToColumn.put(ext.getExtField().getNumber(), ext.getExtField().getMapped());
        });
        if (!fieldToColumn.isEmpty()) {
            List<String> extList = new ArrayList<>(fieldToColumn.keySet());
            if (!hideFields.isEmpty()) {
                // 去除被隐藏的
                extList.removeIf(ext -> hideFields.contains(fieldToColumn.get(ext)));
            }
            if (!extList.isEmpty()) {
                queryComInfo.setExtselects(extList.toArray(new String[0]));
            }
        }
        List<String> dimList = (List<String>) extendsModel.getDimFieldEntry().stream().map(ext -> ext.getDimension().getNumber()).collect(Collectors.toList());
        // A system dimension is added unless its "_fix" key is hidden; org and entity are checked
        // against "org" and "src_entity" below.
        for (String dimKey : DIM_KEYS) {
            if (!hideFields.contains(dimKey + FIX)) {
                SysDimensionEnum dimEnum = SysDimensionEnum.getEnumByLowerCaseNumber(dimKey);
                if (dimEnum != null) {
                    dimList.add(dimEnum.getNumber());
                }
            }
        }
        if (!hideFields.contains("org")) {
            dimList.add("org");
        }
        if (!hideFields.contains("src_entity")) {
            dimList.add(DimTypesEnum.ENTITY.getNumber());
        }
        if (CollectionUtils.isNotEmpty(dimList)) {
            Map<String, String> dimFieldMapped = getDimFieldMapped();
            // Drops dimensions whose mapped field is hidden. A dimension missing from the map
            // looks up null, which is never in hideFields, so it is kept.
            dimList.removeIf(dim -> hideFields.contains(dimFieldMapped.get(dim)));
            if (!dimList.isEmpty()) {
                queryComInfo.setDimselects(dimList.toArray(new String[0]));
            }
        }
        return queryComInfo;
    }


    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Columns pass through unchanged.
        return super.getColumns(columns);
    }


    /**
     * Maps each dimension number of the model to its fieldmapped value, falling back to the system
     * dimension sign when that value is blank. requireNonNull throws if the number is not a system
     * dimension, and toMap throws if a number repeats.
     */
    private Map<String, String> getDimFieldMapped() {
        long modelId = ((DynamicObject) this.getQueryParam().getCustomParam().get("model")).getLong("id");
        Map<String, String> fieldMapped = Maps.newLinkedHashMap();

        QFilter filter = new QFilter(MODEL, "=", modelId);
        Map<String, String> dimsLoadMap = Arrays.stream(BusinessDataServiceHelper.load("bcm_dimension", "number, fieldmapped", new QFilter[]{filter}))
                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"),
                        dynamicObject -> dynamicObject.getString("fieldmapped")));

        dimsLoadMap.forEach((k, v) -> {
            String mapped = v;
            if (StringUtils.isEmpty(v)) {
                mapped = Objects.requireNonNull(SysDimensionEnum.getEnumByNumber(k)).getSign();
            }
            fieldMapped.put(k, mapped);
        });

        return fieldMapped;
    }

}
