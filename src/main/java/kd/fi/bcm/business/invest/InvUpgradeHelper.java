/*
 * After a model import, adds every preset shareholding relation type from InvRelaTypeEnum that the
 * model does not have yet. It reads the model's existing type numbers, builds new enabled records
 * only for the missing enum constants, and saves them in one batch.
 */
package kd.fi.bcm.business.invest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;

/**
 * 投资模块的升级处理
 */
public class InvUpgradeHelper {

    private InvUpgradeHelper() {
    }

    /**
     * 体系导入后：补齐体系缺少的预置静态持股关系类型（InvRelaTypeEnum，启用，按枚举顺序排序）
     */
    public static void upgradeAfterImportModel(long modelId) {
        // Existing numbers are collected first, so a second run creates nothing. The match is by
        // number only, so an existing record with a matching number is left as it is.
        Set<String> exists = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(InvRelationTypeConstant.ENTITY, "number",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            exists.add(row.getString("number"));
        }
        List<DynamicObject> added = new ArrayList<>();
        for (InvRelaTypeEnum type : InvRelaTypeEnum.values()) {
            if (exists.contains(type.getType())) {
                continue;
            }
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(InvRelationTypeConstant.ENTITY);
            dy.set("model", modelId);
            dy.set("number", type.getType());
            dy.set("name", type.getName());
            dy.set("categorized", InvRelationTypeConstant.CatalogEnum.relation.getCode());
            dy.set("status", InvRelationTypeConstant.StatusEnum.ENABLE.getCode());
            // The sequence follows enum order starting at 1, so the third constant always gets 3.
            dy.set("seqfield", type.ordinal() + 1);
            added.add(dy);
        }
        // The save is skipped when nothing is missing.
        if (!added.isEmpty()) {
            SaveServiceHelper.save(added.toArray(new DynamicObject[0]));
        }
    }
}
