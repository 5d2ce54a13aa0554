/*
 * Checks the extended areas of a template sheet against the extension models they reference in a
 * model. Both checks take the areas that carry an extension setting from extAreas. Each referenced
 * model is looked up by model id and number through findExtModel. One check lists required fields
 * that an area does not map to a column; the other reports the first area whose model is unset,
 * absent or disabled. An empty string means no problem.
 */
package kd.fi.bcm.formplugin.template.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

/**
 * 模板上扩展区域与所引用拓展模型的校验
 */
public class TemplateExtendModelRefUtil {

    /**
     * Resource bundle name for every message loaded here.
     */
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    private TemplateExtendModelRefUtil() {
    }

    /**
     * 扩展区域所引用拓展模型的必录字段没有设为区域的列时的提示；都已设置（或没有扩展区域）时为空串。
     * allAreas 为 false 时只提示第一个缺字段的区域
     */
    public static String showNotSetMustInputColFieldMessage(boolean allAreas, SpreadManager sm, long modelId) {
        // Messages for several areas are appended back to back with no separator.
        StringBuilder message = new StringBuilder();
        for (PositionInfo position : extAreas(sm)) {
            DynamicObject extModel = findExtModel(modelId, position.getExtendInfo().getExtModelNumber());
            if (extModel == null) {
                // An area whose model is not found adds nothing here; showExtDataModelValidMessage
                // reports such areas.
                continue;
            }
            List<String> missing = new ArrayList<>(4);
            for (ExtFieldEntry field : new ExtendsModel(extModel.getLong("id")).getExtFieldEntry()) {
                // A required field counts as set only if its number is one of the values in the
                // area's column field map.
                if (field.getIsNecessary() && !position.getExtendInfo().getColFields().containsValue(field.getNumber())) {
                    missing.add(field.getNumber());
                }
            }
            if (!missing.isEmpty()) {
                message.append(String.format(ResManager.loadKDString("扩展区域%1$s未设置拓展模型%2$s的必录字段：%3$s。",
                        "TemplateExtendModelRefUtil_0", FI_BCM_FORMPLUGIN), position.getAreaRange(),
                        extModel.getString("number"), String.join(",", missing)));
                // With allAreas false the loop stops after the first area that lacks fields, so
                // two such areas give only the first message.
                if (!allAreas) {
                    break;
                }
            }
        }
        return message.toString();
    }

    /**
     * 扩展区域须引用本体系中已启用的拓展模型；有不符合的区域时为提示（第一个），否则为空串
     */
    public static String showExtDataModelValidMessage(SpreadManager sm, long modelId, TemplateModel template) {
        for (PositionInfo position : extAreas(sm)) {
            String number = position.getExtendInfo().getExtModelNumber();
            // Checks run in the order unset, missing, disabled, and the first failing area returns
            // at once.
            if (number == null || number.isEmpty()) {
                return String.format(ResManager.loadKDString("模板%1$s的扩展区域%2$s未设置拓展模型。",
                        "TemplateExtendModelRefUtil_1", FI_BCM_FORMPLUGIN), template.getNumber(), position.getAreaRange());
            }
            DynamicObject extModel = findExtModel(modelId, number);
            if (extModel == null) {
                return String.format(ResManager.loadKDString("模板%1$s的扩展区域%2$s引用的拓展模型%3$s在当前体系中不存在。",
                        "TemplateExtendModelRefUtil_2", FI_BCM_FORMPLUGIN), template.getNumber(), position.getAreaRange(), number);
            }
            if (!extModel.getBoolean("enable")) {
                return String.format(ResManager.loadKDString("模板%1$s的扩展区域%2$s引用的拓展模型%3$s已禁用。",
                        "TemplateExtendModelRefUtil_3", FI_BCM_FORMPLUGIN), template.getNumber(), position.getAreaRange(), number);
            }
        }
        return "";
    }

    /**
     * A null SpreadManager gives an empty list, so both checks then return an empty string.
     */
    private static List<PositionInfo> extAreas(SpreadManager sm) {
        List<PositionInfo> areas = new ArrayList<>(2);
        if (sm != null) {
            for (PositionInfo position : sm.getPositionInfos()) {
                if (position.getExtendInfo() != null) {
                    areas.add(position);
                }
            }
        }
        return areas;
    }

    private static DynamicObject findExtModel(long modelId, String number) {
        // Returns null when no extension model with this number exists in the model.
        return QueryServiceHelper.queryOne("bcm_extendsmodel", "id,number,enable",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
    }
}
