/*
 * Imports drill-through scheme records. Only entry rows are changed here: each entry's commembid
 * member id is replaced through replaceMemberIdProp2, using comdimension_id and pid.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * @title: AnalyticsSchemeInputComponent
 * @description: 穿透方案导入组件
 *
 */
@TransferComponent(entityNumber = "bcm_analyticsscheme_base")
public class AnalyticsSchemeInputComponent extends CommonBillInputComponent {

    public AnalyticsSchemeInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityNonPKProps() {
        // Header rows get no processing here. The superclass version is not called for either kind
        // of row, so this replacement is the only non-key update.
        if (entityName.isBillEntry()) {
            // 穿透交易对手
            iteratorBatchProcess(item -> replaceMemberIdProp2((DynamicObject) item, "commembid","comdimension_id","pid"));
        }
    }
}
