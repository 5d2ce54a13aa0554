/*
 * Singleton that builds one organization's merge data for a model, scene, year and period. It
 * reads the status record, looks up the organization's currency from the cached entity members,
 * and wraps both together with the requested translation currency.
 */
package kd.fi.bcm.business.mergecontrol;

import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 合并控制状态的读取
 */
public class MergeStatusService {

    private static final MergeStatusService INSTANCE = new MergeStatusService();

    private MergeStatusService() {
    }

    public static MergeStatusService getInstance() {
        return INSTANCE;
    }

    /** 组织的合并控制数据；本位币为组织的币种，currencyNumber 为折算币 */
    public MergeData getMergeDataByCurrencyNumber(long modelId, long sceneId, long yearId, long periodId, long orgId, String currencyNumber) {
        McStatus status = McStatus.getMcStatus(modelId, orgId, sceneId, yearId, periodId);
        IDNumberTreeNode org = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(modelId), orgId);
        // A missing node or the NotFoundTreeNode sentinel gives a null currency instead of an
        // exception.
        String ec = org == null || org == IDNumberTreeNode.NotFoundTreeNode ? null : org.getCurrency();
        return new MergeData(status, ec, currencyNumber);
    }
}
