/*
 * Builds, for one model, a map from "dimension number|member number" to the enum settings of each
 * member whose data type is the enum type. It walks every dimension of the model and keeps only
 * member entities that declare both an enumitem and a datatype field. For each enum-typed member
 * it loads the linked enum item and that item's values, ordered by dseq, into a MemberEnum.
 */
package kd.fi.bcm.business.dimension.enumvalue;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DataTypeEnum;

/**
 * 维度成员的枚举设置：数据类型为枚举的成员（成员实体有 enumitem 字段时）及其枚举项、枚举值
 */
public class EnumItemServiceHelper {

    private EnumItemServiceHelper() {
    }

    /**
     * 体系中枚举类型的成员：维度编码|成员编码 -> 枚举设置
     */
    public static Map<String, MemberEnum> getAllEnumDimensionMember(Long modelId) {
        Map<String, MemberEnum> result = new HashMap<>(16);
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number,membermodel",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            String entity = dim.getString("membermodel");
            // Dimensions without a member entity, or whose entity lacks either field, are skipped,
            // because the member query below filters on datatype and reads enumitem.
            if (entity == null || entity.isEmpty()
                    || !EntityMetadataCache.getDataEntityType(entity).getProperties().containsKey("enumitem")
                    || !EntityMetadataCache.getDataEntityType(entity).getProperties().containsKey("datatype")) {
                continue;
            }
            for (DynamicObject member : QueryServiceHelper.query(entity, "number,enumitem",
                    new QFilter[]{new QFilter("model", "=", modelId), new QFilter("datatype", "=", DataTypeEnum.ENUMTP.getOIndex())})) {
                long itemId = member.getLong("enumitem");
                // There is one lookup per member, and a member pointing at a missing enum item is
                // left out of the result instead of failing.
                DynamicObject item = QueryServiceHelper.queryOne("bcm_enumitem_new", "id,number,datatype",
                        new QFilter[]{new QFilter("id", "=", itemId)});
                if (item == null) {
                    continue;
                }
                MemberEnum.EnumItem enumItem = new MemberEnum.EnumItem(item.getLong("id"), item.getString("number"));
                // Sorting by dseq fixes the order of the item's value list, and dseq is also
                // stored as each value's inner number.
                for (DynamicObject v : QueryServiceHelper.query("bcm_enumvalue_new", "id,enumvalue,dseq",
                        new QFilter[]{new QFilter("enumitemid", "=", itemId)}, "dseq")) {
                    enumItem.getEnumvalues().add(new Enumvalue(v.getLong("id"), v.getString("dseq"), v.getString("enumvalue")));
                }
                // The data type comes from the enum item's datatype, not the member's, which is
                // always the enum type here.
                result.put(dim.getString("number") + "|" + member.getString("number"),
                        new MemberEnum(dataType(item.getString("datatype")), enumItem));
            }
        }
        return result;
    }

    /**
     * Maps a stored datatype index to its DataTypeEnum by comparing getOIndex. An unmatched or
     * null index yields DEFAULT.
     */
    private static DataTypeEnum dataType(String index) {
        for (DataTypeEnum e : DataTypeEnum.values()) {
            if (e.getOIndex().equals(index)) {
                return e;
            }
        }
        return DataTypeEnum.DEFAULT;
    }
}
