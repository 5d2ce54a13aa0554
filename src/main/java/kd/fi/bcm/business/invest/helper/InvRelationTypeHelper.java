/*
 * Handles three jobs on relation types: checking ids against enabled types, filtering types by
 * category, and reading or editing a model's static relation types. The static types are loaded in
 * seqfield, number order into a map keyed by number, so both consumers and updaters see that
 * order. After the updater runs, a Boolean status is turned into a status code and every object in
 * the map is saved.
 */
package kd.fi.bcm.business.invest.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.invest.function.QuadraConsumer;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;

/**
 * 股比关系类型(bcm_invrelatype)的查询与维护
 */
public class InvRelationTypeHelper {

    private static final String ENTITY = InvRelationTypeConstant.ENTITY;

    private InvRelationTypeHelper() {
    }

    /**
     * 所有 id 都对应一个启用的关系类型
     */
    public static boolean allPkExists(Set<?> ids) {
        // A null or empty id set counts as valid, so callers get true without any query.
        if (ids == null || ids.isEmpty()) {
            return true;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "id", new QFilter[]{
                new QFilter("id", "in", ids),
                new QFilter("status", "=", InvRelationTypeConstant.StatusEnum.ENABLE.getCode())});
        // Example: for ids {1, 2} where only 1 is enabled, found is {1}, containsAll fails and the
        // method returns false.
        Set<Long> found = rows.stream().map(row -> row.getLong("id")).collect(Collectors.toSet());
        return found.containsAll(ids);
    }

    /**
     * 给定对象中(idGetter 取出关系类型 id)属于分类 catalog 的关系类型，按排序号、编码排序
     */
    public static DynamicObjectCollection categorizedRelationDysInIds(Collection<DynamicObject> dys,
            InvRelationTypeConstant.CatalogEnum catalog, Function<DynamicObject, Long> idGetter) {
        // Duplicate ids from several objects collapse into one set entry, so the result holds one
        // row per matching type, not one per input object.
        Set<Long> ids = dys.stream().map(idGetter).collect(Collectors.toSet());
        return QueryServiceHelper.query(ENTITY, "id,number,name,categorized", new QFilter[]{
                new QFilter("id", "in", ids),
                new QFilter("categorized", "=", catalog.getCode())}, "seqfield,number");
    }

    /**
     * 依次把体系下的静态股比类型(编码、名称、是否启用、行号)交给 consumer
     */
    public static void consumeStaticRelationsType(Long modelId, QuadraConsumer<String, Object, Boolean, Integer> consumer) {
        // row counts from zero in iteration order, that is seqfield then number.
        int row = 0;
        for (DynamicObject type : loadStaticRelationTypes(modelId).values()) {
            consumer.accept(type.getString("number"), type.get("name"),
                    InvRelationTypeConstant.StatusEnum.ENABLE.getCode().equals(type.getString("status")), row++);
        }
    }

    /**
     * 加载体系下的静态股比类型(编码 -> 对象)，由 updater 修改后保存
     */
    public static void updateStaticRelationsType(long modelId, Consumer<Map<String, DynamicObject>> updater) {
        Map<String, DynamicObject> number2Dy = loadStaticRelationTypes(modelId);
        // The updater works on the very objects saved afterwards, so its changes are persisted,
        // and any entries it adds to the map are saved too.
        updater.accept(number2Dy);
        // 启用标记以布尔值回写时转成状态码
        for (DynamicObject type : number2Dy.values()) {
            Object status = type.get("status");
            // Only a Boolean status is converted; a status that already holds a code string is
            // left as it is.
            if (status instanceof Boolean) {
                type.set("status", (Boolean) status ? InvRelationTypeConstant.StatusEnum.ENABLE.getCode()
                        : InvRelationTypeConstant.StatusEnum.DISABLE.getCode());
            }
        }
        SaveServiceHelper.save(number2Dy.values().toArray(new DynamicObject[0]));
    }

    private static Map<String, DynamicObject> loadStaticRelationTypes(long modelId) {
        DynamicObject[] types = BusinessDataServiceHelper.load(ENTITY, "id,number,name,status,categorized,seqfield",
                new QFilter[]{new QFilter("model", "=", modelId),
                        new QFilter("categorized", "=", InvRelationTypeConstant.CatalogEnum.relation.getCode())},
                "seqfield,number");
        // LinkedHashMap keeps the query's sort order; a repeated number keeps its first position
        // but holds the later object.
        Map<String, DynamicObject> result = new LinkedHashMap<>(types.length);
        for (DynamicObject type : types) {
            result.put(type.getString("number"), type);
        }
        return result;
    }
}
