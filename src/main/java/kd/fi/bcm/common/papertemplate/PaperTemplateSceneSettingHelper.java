/*
 * Turns paper template scenario rows into one display string and a list of plain maps.
 * getItemAndNameByDyn reads each row's member, scope and except flag. It formats each row through
 * formateDisplay and joins the texts with ";", while it collects id, scope and isexcept for each
 * row in the same order.
 */
package kd.fi.bcm.common.papertemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.MapInitHelper;

/**
 * 模板适用情景的显示：每个情景显示为“编码 名称(范围)”，不适用的加“[不适用]”，多个以“;”分隔
 */
public class PaperTemplateSceneSettingHelper {

    private PaperTemplateSceneSettingHelper() {
    }

    public static String formateDisplay(String number, String name, String scope, String isexcept) {
        StringBuilder sb = new StringBuilder();
        // scope must be decimal integer text; null or non-numeric text makes parseInt throw
        // NumberFormatException.
        sb.append(number).append(' ').append(name).append('(')
                .append(RangeEnum.getRangeByVal(Integer.parseInt(scope)).getName()).append(')');
        // Comparing from the constant side means a null isexcept counts as applicable and gets no
        // suffix.
        if (PaperTemplateScenarioSettingConstant.ExceptEnum.NOT_APPLICABLE.getCode().equals(isexcept)) {
            sb.append(ResManager.loadKDString("[不适用]", "PaperTemplateSceneSettingHelper_0", "fi-bcm-common", new Object[0]));
        }
        return sb.toString();
    }

    /**
     * 情景分录（scenariomeb、scenarioscope、isexcept）的显示文字与各情景（id、scope、isexcept）
     */
    public static Pair<String, List<Map<String, Object>>> getItemAndNameByDyn(DynamicObjectCollection scenarios) {
        StringJoiner name = new StringJoiner(";");
        // Sized for every row, but rows without a member are skipped, so the list can be shorter.
        List<Map<String, Object>> items = new ArrayList<>(scenarios.size());
        for (DynamicObject row : scenarios) {
            DynamicObject member = row.getDynamicObject("scenariomeb");
            if (member == null) {
                // A row without a member is left out of both the text and the item list, which
                // keeps the two aligned.
                continue;
            }
            String scope = row.getString("scenarioscope");
            String isexcept = row.getString("isexcept");
            name.add(formateDisplay(member.getString("number"), member.getString("name"), scope, isexcept));
            items.add(MapInitHelper.ofMap("id", member.getLong("id"), "scope", scope, "isexcept", isexcept));
        }
        // With no usable rows the text is empty and the list is empty.
        return Pair.onePair(name.toString(), items);
    }
}
