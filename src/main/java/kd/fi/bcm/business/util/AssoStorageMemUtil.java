/*
 * Builds a table of shared-storage members for a model. For each member entity listed in
 * DimEntityNumEnum, it queries members with storage type SHARE and a positive copyfrom. It maps
 * dimension number and member number to the source member's number. getAllAssoMembersExcludeOrg
 * reduces that table to the non-entity dimensions plus one organization.
 */
package kd.fi.bcm.business.util;

import java.util.LinkedHashSet;
import java.util.Set;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * 关联存储成员：共享成员（storagetype 共享）的数据存在其来源成员（copyfrom）上，状态、取数都要重定向到来源成员
 */
public class AssoStorageMemUtil {

    private AssoStorageMemUtil() {
    }

    /** 体系中所有关联存储成员：维度编码, 成员编码 -> 来源成员编码 */
    public static Table<String, String, String> getAllAssoMembers(String modelNum) {
        Table<String, String, String> table = HashBasedTable.create();
        long modelId = MemberReader.findModelIdByNum(modelNum);
        // The set removes repeated entity numbers, so an entity shared by two enum values is
        // queried once.
        Set<String> entities = new LinkedHashSet<>();
        for (DimEntityNumEnum e : DimEntityNumEnum.values()) {
            entities.add(e.getEntityNum());
        }
        for (String entity : entities) {
            QFilter filter = new QFilter("model", "=", modelId).and("storagetype", "=", StorageTypeEnum.SHARE.index)
                    .and("copyfrom", ">", 0L);
            for (DynamicObject row : QueryServiceHelper.query(entity, "number,copyfrom.number,dimension.number", filter.toArray())) {
                String from = row.getString("copyfrom.number");
                // Rows whose source has no number are skipped. A repeated dimension and member
                // pair keeps the last source read.
                if (from != null && !from.isEmpty()) {
                    table.put(row.getString("dimension.number"), row.getString("number"), from);
                }
            }
        }
        return table;
    }

    /**
     * 组织维以外的关联存储成员；orgNum 不为空时再加上该组织自己的关联（调整时为空，只看组织维以外的）
     */
    public static Table<String, String, String> getAllAssoMembersExcludeOrg(String modelNum, String orgNum) {
        Table<String, String, String> all = getAllAssoMembers(modelNum);
        Table<String, String, String> table = HashBasedTable.create();
        String entityDim = DimEntityNumEnum.ENTITY.getNumber();
        all.cellSet().forEach(c -> {
            // A cell is kept when its dimension is not the entity dimension, or when its member
            // number equals orgNum. A null orgNum therefore drops every entity-dimension cell.
            if (!entityDim.equals(c.getRowKey()) || (orgNum != null && orgNum.equals(c.getColumnKey()))) {
                table.put(c.getRowKey(), c.getColumnKey(), c.getValue());
            }
        });
        return table;
    }
}
