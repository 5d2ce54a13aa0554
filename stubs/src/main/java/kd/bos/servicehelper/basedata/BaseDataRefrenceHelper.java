// Stand-in for the platform's BaseDataRefrenceHelper (kd.bos.servicehelper.basedata): whether a basedata record is referenced by another declared entity.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataRefrenceHelper {

    private BaseDataRefrenceHelper() {
    }

    /** True when a head reference field of any declared entity points at this record. */
    public static boolean isRefrenced(BasedataEntityType type, Object pk) {
        if (pk == null) {
            return false;
        }
        for (String entity : EntityMetadataCache.declaredEntities()) {
            MainEntityType t = EntityMetadataCache.getDataEntityType(entity);
            for (IDataEntityProperty p : t.getProperties()) {
                if (p instanceof BasedataProp && type.getName().equals(((BasedataProp) p).getBaseEntityId())
                        && QueryServiceHelper.exists(entity, new QFilter[]{new QFilter(p.getName(), "=", pk)})) {
                    return true;
                }
            }
        }
        return false;
    }
}
