package kd.fi.bcm.business.dimension.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DataTypeEnum;

/**
 * 拓展维（bcm_structofextend）查询
 */
public class ExtDimensionHelper {

    private ExtDimensionHelper() {
    }

    /**
     * 枚举类型的拓展维成员：编码 -> 行（number, fieldmapped, enumitem）；拓展维或 extGroup 未设分组时不按分组过滤
     */
    public static Map<String, DynamicObject> getExtMemberForEnumType(Long modelId, String extGroup, List<String> numbers) {
        Map<String, DynamicObject> result = new HashMap<>(8);
        if (numbers == null || numbers.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("model", "=", modelId).and("number", "in", numbers)
                .and("datatype", "=", DataTypeEnum.ENUMTP.getOIndex());
        for (DynamicObject row : QueryServiceHelper.query("bcm_structofextend", "number,fieldmapped,enumitem,grouptype", filter.toArray())) {
            String group = row.getString("grouptype");
            if (extGroup == null || extGroup.isEmpty() || group == null || group.isEmpty() || extGroup.equals(group)) {
                result.put(row.getString("number"), row);
            }
        }
        return result;
    }
}
