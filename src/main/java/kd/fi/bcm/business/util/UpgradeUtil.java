/*
 * Checks whether period setting records exist for a model, either for one fiscal year number or
 * for any year.
 */
package kd.fi.bcm.business.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 期间信息(期间管理 bcm_periodsetting 的记录)是否已存在：存在后财年、期间维度的结构设置不再可改
 */
public class UpgradeUtil {

    private static final String PERIOD_SETTING = "bcm_periodsetting";

    private UpgradeUtil() {
    }

    public static boolean existPeriodInfo(long modelId, String fyNumber) {
        // The year is matched by its number through year.number, not by id.
        return QueryServiceHelper.exists(PERIOD_SETTING, new QFilter("model", "=", modelId).and("year.number", "=", fyNumber).toArray());
    }

    public static boolean existPeriodInfoForModel(long modelId) {
        return QueryServiceHelper.exists(PERIOD_SETTING, new QFilter("model", "=", modelId).toArray());
    }
}
