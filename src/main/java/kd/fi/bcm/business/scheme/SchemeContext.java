/*
 * Reads one model's dimensions from bcm_dimension, querying again on every call, so no result is
 * kept between calls. getDimensions is the base for the id, field and short-number lookups and for
 * the maps, which filter its dseq-ordered list in memory. getDimensionByNumber issues its own
 * filtered query instead. getFieldMap matches the dimensions' mapped fields against the properties
 * of the bcm_rptadjustdata entity.
 */
package kd.fi.bcm.business.scheme;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 体系上下文：按编码取体系的维度
 */
public class SchemeContext {

    private final long modelId;

    public SchemeContext(long modelId) {
        this.modelId = modelId;
    }

    public static SchemeContext getInstance(long modelId) {
        return new SchemeContext(modelId);
    }

    public long getModelId() {
        return modelId;
    }

    /** 体系的模型编码 */
    public String getModelNumber() {
        return kd.fi.bcm.common.cache.MemberReader.findModelNumberById(modelId);
    }

    /**
     * 按编码取维度；不存在为null
     */
    public Dimension getDimensionByNumber(String number) {
        DynamicObject row = QueryServiceHelper.queryOne("bcm_dimension", "id,number,name,membermodel,fieldmapped,dseq,shortnumber",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
        return row == null ? null : new Dimension(row);
    }

    /** 按 id 取维度；不存在为null */
    public Dimension getDimensionById(long id) {
        // Each of these lookups reloads the whole dimension list and returns the first match in
        // dseq order.
        return getDimensions().stream().filter(d -> d.getId() == id).findFirst().orElse(null);
    }

    /** 按映射字段(如 fentity)取维度；不存在为null */
    public Dimension getDimensionByField(String field) {
        // The match is case-sensitive, and a null field argument throws NullPointerException.
        return getDimensions().stream().filter(d -> field.equals(d.getFieldmapped())).findFirst().orElse(null);
    }

    /** 按简码(如 E)取维度，不分大小写；不存在为null */
    public Dimension getDimensionByShortNum(String shortNum) {
        return getDimensions().stream().filter(d -> shortNum.equalsIgnoreCase(d.getShortnum())).findFirst().orElse(null);
    }

    /** 维度编码 -> 维度，按维度顺序 */
    public Map<String, Dimension> getNumberMap() {
        Map<String, Dimension> map = new LinkedHashMap<>();
        // A duplicate number keeps the later dimension under that key but the first one's position
        // in iteration order.
        getDimensions().forEach(d -> map.put(d.getNumber(), d));
        return map;
    }

    /**
     * 体系的全部维度，按维度顺序
     */
    public List<Dimension> getDimensions() {
        List<Dimension> dims = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_dimension", "id,number,name,membermodel,fieldmapped,dseq,shortnumber",
                new QFilter[]{new QFilter("model", "=", modelId)}, "dseq")) {
            dims.add(new Dimension(row));
        }
        return dims;
    }

    /**
     * 维度在分录行(bcm_rptadjustdata)上的字段 -> 维度，按维度顺序：字段为维度的映射字段(分录行上没有时去掉前缀 f)；
     * 分录行上都没有的维度不在其中
     */
    public Map<String, Dimension> getFieldMap() {
        Map<String, Dimension> map = new LinkedHashMap<>();
        for (Dimension dim : getDimensions()) {
            String field = dim.getFieldmapped();
            if (field == null) {
                continue;
            }
            // The f prefix is dropped only when the full name is not a property, e.g. fentity
            // becomes entity if bcm_rptadjustdata has entity but not fentity; a name found as-is
            // is kept, and one found in neither form is left out.
            if (EntityMetadataCache.getDataEntityType("bcm_rptadjustdata").getProperty(field) == null && field.startsWith("f")) {
                field = field.substring(1);
            }
            if (EntityMetadataCache.getDataEntityType("bcm_rptadjustdata").getProperty(field) != null) {
                map.put(field, dim);
            }
        }
        return map;
    }
}
