/*
 * Looks up one intelligent-mapping option by its number and returns its id as a plain long, so
 * callers avoid handling the query result themselves.
 */
package kd.fi.bcm.formplugin.intergration.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 集成方案维度映射的辅助方法
 */
public class SchemeDimHelper {

    private SchemeDimHelper() {
    }

    /**
     * 智能映射选项（bcm_aimappingoption，如 bcm_distance、bcm_algorithms）的 id，没有该选项时为 0
     */
    public static long getMappingOptionId(String optionNumber) {
        DynamicObject option = QueryServiceHelper.queryOne("bcm_aimappingoption", "id",
                new QFilter[]{new QFilter("number", "=", optionNumber)});
        return option == null ? 0L : option.getLong("id");
    }
}
