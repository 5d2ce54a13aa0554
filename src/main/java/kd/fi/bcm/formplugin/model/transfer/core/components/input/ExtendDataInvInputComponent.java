/*
 * Imports investment extended data. It sets every row's modelnumber to the target model's show
 * number and fills an empty merge value from org. The override does not call the superclass
 * version.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * @title: ExtendDataInvInputComponent
 * @description: 投资体系导入扩展数据导入组件
 *
 */
@TransferComponent(entityNumber = "bcm_extenddata_inv")
public class ExtendDataInvInputComponent extends CommonBillInputComponent {
    public ExtendDataInvInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    /**
     * 投资体系数据模型字段是字符串，且投资体系没有绑定对应关系的，模型修改为当前环境模型
     * 另：投资体系的主表公司、抵销方公司字段为字符，此处不处理
     */
    @Override
    public void updateEntityNonPKProps() {
        // The show number is read once before the loop, so every row receives the same value.
        String targetModelShowNumber = getTransferContext().getTargetModelShowNumber();
        iteratorBatchProcess(item -> {
            DynamicObject entity = (DynamicObject) item;
            // 数据模型
            entity.set("modelnumber", targetModelShowNumber);
            // 投资企业 空时为 融资企业
            if (StringUtils.isEmpty(entity.getString("merge"))) {
                // A row whose merge is empty takes its org value, for example org "A" gives merge
                // "A". A non-empty merge is left as it is.
                entity.set("merge", entity.get("org"));
            }
        });
    }
}
