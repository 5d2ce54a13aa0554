/*
 * Decides whether an organisation is translated automatically, from a model parameter and a
 * comparison of currencies.
 */
package kd.fi.bcm.business.convert.query;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;

/**
 * 折算查询
 */
public class ExchangeQueryHelper {

    private ExchangeQueryHelper() {
    }

    /**
     * 组织是否自动折算：体系开启了自动折算参数(autoconvert)，且组织本位币与上级组织本位币不同（需要折算）
     */
    public static boolean getAutoConvert(Long modelId, Long sceneId, Long yearId, Long periodId, SimpleVo org) {
        // When the parameter is off, no currency lookup is made.
        if (!ConfigServiceHelper.getBoolParam(modelId, "autoconvert")) {
            return false;
        }
        DynamicObject own = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(org.getId(), yearId, periodId);
        DynamicObject parent = OrgCurrencyServiceHelper.getParentCurrencyDynByIdThrow(org.getId(), yearId, periodId);
        // Currencies are compared by id. If either lookup returns null, the answer is false.
        return own != null && parent != null && !Objects.equals(own.getLong("id"), parent.getLong("id"));
    }
}
