/*
 * Supplies the selectable fields for bulk entry export as ordered maps from field key to a pair of
 * localized label and default-checked flag. Each call builds a new LinkedHashMap, so a caller may
 * change its copy without affecting later calls. Iteration follows insertion order, which is the
 * order shown on screen.
 */
package kd.fi.bcm.business.adjust.model.export;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.Pair;

/**
 * 分录批量导出可选的字段：字段 -> (显示名称, 默认勾选)，按界面顺序
 */
public class AdjustExportConstant {

    private AdjustExportConstant() {
    }

    /** 分录头字段(bcm_rptadjust)；permission.number 为分录的权限类 */
    public static Map<String, Pair<String, Boolean>> getBaseFields() {
        // Labels come from ResManager by resource key within the fi-bcm-business project, so the
        // text follows the user's language. In each pair, true means checked by default.
        Map<String, Pair<String, Boolean>> fields = new LinkedHashMap<>(16);
        fields.put("number", Pair.onePair(ResManager.loadKDString("单据编号", "AdjustExportConstant_0", "fi-bcm-business"), true));
        fields.put("name", Pair.onePair(ResManager.loadKDString("名称", "AdjustExportConstant_1", "fi-bcm-business"), true));
        fields.put("bussnesstype", Pair.onePair(ResManager.loadKDString("业务场景", "AdjustExportConstant_2", "fi-bcm-business"), true));
        fields.put("journaltype", Pair.onePair(ResManager.loadKDString("分录来源", "AdjustExportConstant_3", "fi-bcm-business"), false));
        fields.put("multiplecurrency", Pair.onePair(ResManager.loadKDString("多币别", "AdjustExportConstant_4", "fi-bcm-business"), false));
        fields.put("description", Pair.onePair(ResManager.loadKDString("描述", "AdjustExportConstant_5", "fi-bcm-business"), true));
        fields.put("permission.number", Pair.onePair(ResManager.loadKDString("权限分类", "AdjustExportConstant_6", "fi-bcm-business"), false));
        return fields;
    }

    /** 金额字段：debit-credit 导出借方与贷方两列，cvtbefore 导出所选金额的折算前金额 */
    public static Map<String, Pair<String, Boolean>> getAmountFields() {
        // Not every key here is a single field: debit-credit stands for two columns, and cvtbefore
        // depends on which amount is chosen. Only debit-credit is checked by default.
        Map<String, Pair<String, Boolean>> fields = new LinkedHashMap<>(4);
        fields.put("debit-credit", Pair.onePair(ResManager.loadKDString("借方/贷方", "AdjustExportConstant_7", "fi-bcm-business"), true));
        fields.put("summoney", Pair.onePair(ResManager.loadKDString("金额", "AdjustExportConstant_8", "fi-bcm-business"), false));
        fields.put("cvtbefore", Pair.onePair(ResManager.loadKDString("折算前金额", "AdjustExportConstant_9", "fi-bcm-business"), false));
        return fields;
    }
}
