/*
 * Turns the plain properties of a member entity's metadata into maps shaped like member-list rows.
 * This lets the fields be shown as a flat list under root 0.
 */
package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * 公共字段：成员树实体上可选作字段的普通属性，按成员列表的格式(id、number、name、parentid)给出，挂在根(0)下
 */
public class CreateCommonFieldUtil {

    private CreateCommonFieldUtil() {
    }

    public static List<Map<String, String>> getMembList(String memberModel) {
        List<Map<String, String>> list = new ArrayList<>(16);
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(memberModel).getProperties()) {
            // Entry, basedata and id properties are skipped, so only simple fields remain.
            if (property instanceof EntryProp || property instanceof BasedataProp || "id".equals(property.getName())) {
                continue;
            }
            Map<String, String> field = new HashMap<>(8);
            field.put("id", property.getName());
            field.put("number", property.getName());
            // The name falls back to the property name when there is no display name. storagetype
            // is put as null so each map carries the same keys as a member row.
            field.put("name", property.getDisplayName() == null ? property.getName() : property.getDisplayName().getLocaleValue());
            field.put("parentid", "0");
            field.put("storagetype", null);
            list.add(field);
        }
        return list;
    }
}
