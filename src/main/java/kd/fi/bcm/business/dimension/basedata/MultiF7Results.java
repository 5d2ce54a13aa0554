package kd.fi.bcm.business.dimension.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * 多选成员F7（bcm_mulmemberf7base_tem）返回的已选成员：每行按列位置为 编码(2)、名称(3)、成员id(4)、范围(5)、属性id(6)
 */
public class MultiF7Results {

    private final List<Map<String, String>> list;

    private MultiF7Results(List<Map<String, String>> list) {
        this.list = list;
    }

    /**
     * 返回行为null时为null
     */
    public static MultiF7Results buildParam(DynamicObjectCollection rows) {
        if (rows == null) {
            return null;
        }
        List<Map<String, String>> list = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Map<String, String> item = new HashMap<>(8);
            item.put("number", text(row.get(2)));
            item.put("name", text(row.get(3)));
            item.put("id", text(row.get(4)));
            item.put("scope", text(row.get(5)));
            item.put("pid", text(row.get(6)));
            list.add(item);
        }
        return new MultiF7Results(list);
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * 各成员：id、number、name、scope、pid
     */
    public List<Map<String, String>> toList() {
        return list;
    }

    /**
     * 显示文本：名称，非"本身"范围后加"的"与范围名，逗号分隔
     */
    public String getShowText() {
        StringBuilder text = new StringBuilder();
        for (Map<String, String> item : list) {
            if (text.length() > 0) {
                text.append(',');
            }
            text.append(item.get("name"));
            String scope = item.get("scope");
            RangeEnum range = scope.isEmpty() ? RangeEnum.VALUE_10 : RangeEnum.getRangeByVal(Integer.parseInt(scope));
            if (range != RangeEnum.VALUE_10) {
                text.append(ResManager.loadKDString("的", "BCMBaseFunction_5", "fi-bcm-formplugin")).append(range.getName());
            }
        }
        return text.toString();
    }
}
