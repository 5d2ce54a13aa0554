/*
 * Resolves dimension numbers and extension field numbers to their storage columns by querying
 * fieldmapped within one model. Each call queries again with no caching, and extGroup is kept only
 * for its getter, not used in the filters.
 */
package kd.fi.bcm.business.extdata;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 拓展数据的字段映射：拓展字段、维度各存放在拓展数据表的哪一列
 */
public class ExtFieldMappedService {

    private final long modelId;
    private final String extGroup;

    public ExtFieldMappedService(long modelId, String extGroup) {
        this.modelId = modelId;
        this.extGroup = extGroup;
    }

    public String getExtGroup() {
        return extGroup;
    }

    /**
     * 拓展字段编码 -> 列（如 numext1），没有映射的字段不在结果中
     */
    public Map<String, String> getColsFieldMapped(String[] extFields) {
        return mapped("bcm_structofextend", extFields);
    }

    /**
     * 维度编码 -> 列（如 fentity）
     */
    public Map<String, String> getDimsFieldMapped(String[] dims) {
        return mapped("bcm_dimension", dims);
    }

    /**
     * A null or empty input returns an empty map with no query. Numbers that are not found, or
     * whose fieldmapped is blank, are left out, so callers must expect fewer keys than they asked
     * for.
     */
    private Map<String, String> mapped(String entity, String[] numbers) {
        Map<String, String> result = new HashMap<>(16);
        if (numbers == null || numbers.length == 0) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query(entity, "number,fieldmapped", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("number", "in", numbers)})) {
            String column = row.getString("fieldmapped");
            if (column != null && !column.isEmpty()) {
                result.put(row.getString("number"), column);
            }
        }
        return result;
    }
}
