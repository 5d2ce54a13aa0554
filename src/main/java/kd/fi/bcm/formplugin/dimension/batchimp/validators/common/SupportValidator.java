/*
 * Rejects rows the current import context cannot take, checked in this order. Share rows are
 * rejected when the member entity lacks a copyfrom property. Rows whose number equals the
 * dimension number are rejected unless the import type is NEW. Numbers containing an underscore
 * are rejected when the entity is bcm_entitymembertree. The first rule that fails decides the
 * message.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.Optional;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 当前维度是否支持该行：成员实体没有共享来源字段（copyfrom）的维度不能引入共享成员；
 * 维度根成员（编码即维度编码）不能覆盖；组织编码不能含下划线（下划线用于多维库中“上级_组织”的派生成员）
 */
public class SupportValidator extends AbstractDimensionImportValidator {

    @Override
    public int getWeight() {
        return 1050;
    }

    @Override
    public Optional<String> validate(ImportBillData bill) {
        DimensionImportContext context = ImportContextHolder.getImportContext();
        String number = bill.getData().get("number").toString().trim();
        if (ImportHelper.isShareType(bill.getData())
                && !EntityMetadataCache.getDataEntityType(context.getEntityName()).getProperties().containsKey("copyfrom")) {
            return Optional.of(ImportMsgUtils.curDimensionNotSupportShareMem());
        }
        String dimNumber = ImportHelper.getNumber(context.getImportDimension());
        // The comparison ignores case; in a NEW import a row with the root number is not stopped
        // here.
        if (ImportOperateType.NEW != context.getImportType() && number.equalsIgnoreCase(dimNumber)) {
            return Optional.of(ImportMsgUtils.rootNodeNotSupportOverrideImport());
        }
        // Only the bcm_entitymembertree entity is checked; other entities accept underscores.
        if ("bcm_entitymembertree".equals(context.getEntityName()) && number.contains("_")) {
            return Optional.of(ImportMsgUtils.prohibitNumberWithUnderline());
        }
        return Optional.empty();
    }
}
