/*
 * Turns an RPA scheme's saved naming rules into two strings of rule codes joined by their
 * connectors, one for the file name and one for the sheet name. Each part falls back to its own
 * defaults when its serialized rule is empty.
 */
package kd.fi.bcm.formplugin.intergration.vo;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * RPA 导出文件的命名：RPA 方案在导出文件命名规则（bcm_exportfilenamerule，plan 为方案 id）中保存的文件名、页签名规则
 */
public class RpaFileModel {

    /**
     * With the defaults, the file part is "yearname_periodname_orgnumber" and the sheet part is
     * "reportname".
     */
    private static final List<String> FILE_DEFAULT = Arrays.asList("yearname", "periodname", "orgnumber");
    private static final List<String> SHEET_DEFAULT = Arrays.asList("reportname");

    private RpaFileModel() {
    }

    /**
     * @return 文件名规则、页签名规则（规则项编码以连接符连接；未保存时为默认规则）
     */
    public static Pair<String, String> getCodeStr(Long rpaSchemeId) {
        DynamicObject rule = QueryServiceHelper.queryOne("bcm_exportfilenamerule",
                "filerule,sheetrule,connectstr,sheetconnectstr", new QFilter[]{new QFilter("plan", "=", rpaSchemeId)});
        // With no rule record for the scheme, both parts take the defaults, which gives the same
        // result as join would for empty rules.
        if (rule == null) {
            return Pair.onePair(String.join("_", FILE_DEFAULT), String.join("", SHEET_DEFAULT));
        }
        return Pair.onePair(join(rule.getString("filerule"), rule.getString("connectstr"), FILE_DEFAULT, "_"),
                join(rule.getString("sheetrule"), rule.getString("sheetconnectstr"), SHEET_DEFAULT, ""));
    }

    /**
     * Decodes the serialized list of codes and joins it with the saved connector; a null connector
     * joins with nothing, so [a, b] becomes "ab".
     */
    private static String join(String serialRule, String joiner, List<String> defaults, String defaultJoiner) {
        if (StringUtils.isEmpty(serialRule)) {
            // The default connector applies only when the rule itself is empty; a saved rule
            // always uses the saved connector, even when that connector is null.
            return String.join(defaultJoiner, defaults);
        }
        List<String> rules = ObjectSerialUtil.deSerializedBytes(serialRule);
        return String.join(joiner == null ? "" : joiner, rules);
    }
}
