/*
 * Reads and maintains the import mode stored per integration scheme in bcm_isimportmode.
 * getAllReplaceImport lists a model's replace-import schemes and, as a side effect, saves a
 * merge-import row for each scheme that has none, so later reads find a row for every scheme.
 * updateImportMode creates or overwrites the row for one scheme.
 */
package kd.fi.bcm.business.integrationnew.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;

/**
 * 集成方案导入模式（bcm_isimportmode：方案、导入模式），没有记录的方案按合并导入
 */
public class ISImportModeUtil {

    private static final String ENTITY = "bcm_isimportmode";

    private ISImportModeUtil() {
    }

    /**
     * 体系下替换导入的方案；没有导入模式记录的方案先补上合并导入
     */
    public static List<Long> getAllReplaceImport(Long modelId) {
        // recorded tracks every scheme that already has a mode row, whatever its mode, so the
        // second loop only creates rows for the rest.
        Set<Long> recorded = new HashSet<>();
        List<Long> replace = new ArrayList<>();
        for (DynamicObject mode : QueryServiceHelper.query(ENTITY, "scheme,importmode",
                new QFilter[]{new QFilter("scheme.model", "=", modelId)})) {
            recorded.add(mode.getLong("scheme"));
            if (ISImpModeEnum.REPLACEIMPORT.getCode().equals(mode.getString("importmode"))) {
                replace.add(mode.getLong("scheme"));
            }
        }
        // New rows are merge imports, so they never join the returned list; e.g. schemes 1
        // (replace), 2 (merge) and 3 (no row) return [1] and save a merge row for 3.
        List<DynamicObject> added = new ArrayList<>();
        for (DynamicObject scheme : QueryServiceHelper.query("bcm_isscheme", "id",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            if (!recorded.contains(scheme.getLong("id"))) {
                DynamicObject mode = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                mode.set("scheme", scheme.getLong("id"));
                mode.set("importmode", ISImpModeEnum.MERGEIMPORT.getCode());
                added.add(mode);
            }
        }
        if (!added.isEmpty()) {
            SaveServiceHelper.save(added.toArray(new DynamicObject[0]));
        }
        return replace;
    }

    /**
     * 改方案的导入模式（方案 id、编码、名称）
     */
    public static void updateImportMode(Tuple<Long, String, String> scheme, ISImpModeEnum impMode) {
        // Looks up by scheme id; when no row exists a new one is created, so calling twice updates
        // rather than duplicates.
        DynamicObject mode = BusinessDataServiceHelper.loadSingle(ENTITY, "id,scheme,importmode",
                new QFilter[]{new QFilter("scheme", "=", scheme.p1)});
        if (mode == null) {
            mode = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            mode.set("scheme", scheme.p1);
        }
        mode.set("importmode", impMode.getCode());
        SaveServiceHelper.save(new DynamicObject[]{mode});
    }
}
