/*
 * Turns an analysis scheme's saved member selections into default F7 data grouped by lowercase
 * dimension number, looking up each member in the given model.
 */
package kd.fi.bcm.formplugin.intergration.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;

/**
 * 数据查询分析方案的维度成员选择
 */
public class EADataPushUtil {

    private EADataPushUtil() {
    }

    /**
     * 方案保存的成员选择（分录 commembentry：维度、成员、范围、上级选择）按维度编码（小写）分组，
     * 每项为 id、number、name、scope、pid；成员已不存在的跳过
     */
    public static Map<String, List<Map<String, String>>> buildDefaultF7Data(DynamicObject scheme, long modelId) {
        // The linked map keeps dimensions in the order they first appear in the entries.
        Map<String, List<Map<String, String>>> result = new LinkedHashMap<>(16);
        for (DynamicObject entry : scheme.getDynamicObjectCollection("commembentry")) {
            DynamicObject dim = entry.getDynamicObject("comdimension");
            if (dim == null) {
                continue;
            }
            String dimNumber = dim.getString("number");
            // Looks up the member by id within modelId in the dimension's member entity; members
            // deleted or in another model return null and are skipped.
            DynamicObject member = QueryServiceHelper.queryOne(DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNumber), "id,number,name",
                    new QFilter[]{new QFilter("model", "=", modelId), new QFilter("id", "=", entry.getLong("commembid"))});
            if (member == null) {
                continue;
            }
            Map<String, String> item = new HashMap<>(8);
            item.put("id", member.getString("id"));
            item.put("number", member.getString("number"));
            item.put("name", member.getString("name"));
            // The entry's range is exposed under the key scope.
            item.put("scope", entry.getString("range"));
            item.put("pid", entry.getString("pid"));
            // Entries of one dimension share a list, e.g. two members of dimension "Account" both
            // land under "account".
            result.computeIfAbsent(dimNumber.toLowerCase(Locale.ENGLISH), k -> new ArrayList<>(8)).add(item);
        }
        return result;
    }
}
