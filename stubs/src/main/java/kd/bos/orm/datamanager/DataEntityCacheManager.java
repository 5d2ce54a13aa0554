// Stand-in for the platform's DataEntityCacheManager (kd.bos.orm.datamanager): the stand-in keeps no entity cache, so there is nothing to clear.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityCacheManager {

    private final IDataEntityType type;

    public DataEntityCacheManager(IDataEntityType type) {
        this.type = type;
    }

    public void removeByDt() {
    }

    public IDataEntityType getDataEntityType() {
        return type;
    }
}
