package kd.fi.bcm.formplugin.report.cache;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DataTypeEnum;

/**
 * The data types (amount, text, date, enum...) of the members of one data-type dimension (the account or a
 * user-defined dimension whose members carry a data type), loaded once and kept in the page cache.
 */
public class DataTypeAcctCacheInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final long modelId;
    private final String entityNum;
    private final String dimNumber;
    /** member number → data type index ({@link DataTypeEnum#getOIndex()}); only members not of the default type. */
    private final Map<String, String> member2Type = new HashMap<>(16);

    public DataTypeAcctCacheInfo(long modelId, String entityNum, String dimNumber) {
        this.modelId = modelId;
        this.entityNum = entityNum;
        this.dimNumber = dimNumber;
        QFilter filter = new QFilter("model", "=", modelId);
        // Members of the user-defined entity are also filtered by dimension number; other entities
        // are filtered by model only.
        if ("bcm_userdefinedmembertree".equals(entityNum)) {
            filter.and("dimension.number", "=", dimNumber);
        }
        for (DynamicObject row : QueryServiceHelper.query(entityNum, "number,datatype", filter.toArray())) {
            String type = row.getString("datatype");
            // Members with an empty or default type are not stored, so lookups for them fall
            // through to DEFAULT. If a number appears twice, the later row wins.
            if (type != null && !type.isEmpty() && !DataTypeEnum.DEFAULT.getOIndex().equals(type)) {
                member2Type.put(row.getString("number"), type);
            }
        }
    }

    /** The data type of a member; {@link DataTypeEnum#DEFAULT} when it has none. */
    public DataTypeEnum getDataType(String memberNumber) {
        // A stored index that matches no enum constant also yields DEFAULT.
        String type = member2Type.get(memberNumber);
        if (type != null) {
            for (DataTypeEnum e : DataTypeEnum.values()) {
                if (e.getOIndex().equals(type)) {
                    return e;
                }
            }
        }
        return DataTypeEnum.DEFAULT;
    }

    public long getModelId() {
        return modelId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public String getDimNumber() {
        return dimNumber;
    }
}
