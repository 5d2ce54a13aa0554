package kd.fi.bcm.business.dimension.datalock;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.LockScopeTypeEnum;

/**
 * 锁定范围（bcm_lockscope，情景/财年/期间按编码保存）
 */
public class LockScopeServiceHelper {

    private LockScopeServiceHelper() {
    }

    /**
     * 情景、财年、期间是否已有归档锁定
     */
    public static boolean isExistArchiving(long modelId, String sceneNum, String yearNum, String periodNum) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("scene", "=", sceneNum);
        filter.and("year", "=", yearNum);
        filter.and("period", "=", periodNum);
        filter.and("type", "=", LockScopeTypeEnum.ARCHIVING.getValue());
        return QueryServiceHelper.exists("bcm_lockscope", filter.toArray());
    }
}
