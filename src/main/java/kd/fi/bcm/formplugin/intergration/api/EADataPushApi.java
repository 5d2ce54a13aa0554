/*
 * Runs a scheduled data push: it reads the scheme and its member filter, queries the model's cube
 * for the FMONEY measure across every dimension of the model, and saves one result record per
 * returned cell. It can first delete the scheme's earlier results, and it returns a message with
 * the scheme number and the record count.
 */
package kd.fi.bcm.formplugin.intergration.api;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.task.common.PlanParam;

/**
 * 数据提取：按数据提取方案(bcm_datapushscheme)从多维库取数，写入提取结果(bcm_datapushdata)
 */
public class EADataPushApi {

    private static final String MEASURE = "FMONEY";

    private EADataPushApi() {
    }

    /**
     * 调度的数据提取。参数设置为 {datapushscheme: 方案id, iscover: 是否覆盖已提取数据}；
     * 方案的 filter 形如 "Entity:C01,C02;Period:M_M01"，结果按单元格一行。返回 msg。
     */
    public static Map<String, Object> sendOlapDataToDb(PlanParam planParam) {
        // The settings JSON is read as string values; a missing datapushscheme makes parseLong
        // throw.
        Map<String, String> config = SerializationUtils.fromJsonString(planParam.getParamSetting(), Map.class);
        long schemeId = Long.parseLong(config.get("datapushscheme"));
        // Filtering by model as well means a scheme id from another model is reported as not
        // existing.
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_datapushscheme", "id,number,filter",
                new QFilter[]{new QFilter("id", "=", schemeId), new QFilter("model", "=", planParam.getModelId())});
        if (scheme == null) {
            throw new KDBizException(ResManager.loadKDString("数据提取方案不存在。", "EADataPushApi_0", "fi-bcm-formplugin"));
        }
        List<String> dims = new ArrayList<>();
        // Dimensions are taken in dseq order, and each one becomes a selected dimension of the
        // query.
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number",
                new QFilter[]{new QFilter("model", "=", planParam.getModelId())}, "dseq")) {
            dims.add(dim.getString("number"));
        }
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims(dims.toArray(new String[0]));
        select.addMeasures(MEASURE);
        String filter = scheme.getString("filter");
        if (filter != null && !filter.trim().isEmpty()) {
            // Each item has the form Dim:member1,member2; for example
            // "Entity:C01,C02;Period:M_M01" gives an Entity filter with C01 and C02 and a Period
            // filter with M_M01. Items without exactly one colon are skipped.
            for (String item : filter.split(";")) {
                String[] dimAndMembers = item.split(":");
                if (dimAndMembers.length == 2) {
                    select.addFilter(dimAndMembers[0].trim(), dimAndMembers[1].trim().split(","));
                }
            }
        }
        // Accepts true in any letter case, or the text 1.
        if (Boolean.parseBoolean(config.get("iscover")) || "1".equals(config.get("iscover"))) {
            // Deletion happens before the cube is read.
            DeleteServiceHelper.delete("bcm_datapushdata", new QFilter[]{new QFilter("scheme", "=", schemeId)});
        }
        List<Map<String, Object>> rows = new OlapCommand(MemberReader.findModelNumberById(planParam.getModelId())).executeReader(select);
        DynamicObject[] data = new DynamicObject[rows.size()];
        for (int i = 0; i < data.length; i++) {
            // TreeMap sorts by dimension number, so the key order does not depend on the cube's
            // column order; for example Period M01 and Entity C01 give "Entity:C01;Period:M01;".
            Map<String, String> members = new TreeMap<>();
            Map<String, Object> cell = rows.get(i);
            // Dimensions with no value in the cell are left out of the key, and the cast requires
            // member values to be strings.
            dims.stream().filter(d -> cell.get(d) != null).forEach(d -> members.put(d, (String) cell.get(d)));
            StringBuilder key = new StringBuilder();
            members.forEach((d, m) -> key.append(d).append(':').append(m).append(';'));
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_datapushdata");
            row.set("scheme", schemeId);
            row.set("dimkey", key.toString());
            Object value = cell.get(MEASURE);
            // A measure value that is missing or is not a BigDecimal is stored as zero.
            row.set("value", value instanceof BigDecimal ? value : BigDecimal.ZERO);
            data[i] = row;
        }
        // All rows are saved in one call, even when the query returned none.
        SaveServiceHelper.save(data);
        Map<String, Object> result = new HashMap<>(2);
        // The count is the number of records built, one for each returned cell.
        result.put("msg", String.format(ResManager.loadKDString("数据提取方案%1$s提取%2$s条数据。", "EADataPushApi_1", "fi-bcm-formplugin"),
                scheme.getString("number"), data.length));
        return result;
    }
}
