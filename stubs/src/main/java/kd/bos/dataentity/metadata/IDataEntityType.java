// Stand-in for the platform's IDataEntityType (kd.bos.dataentity.metadata): an entity type with its properties and table.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends IMetadata {

    DataEntityPropertyCollection getProperties();

    ISimpleProperty getPrimaryKey();

    /** The table name. */
    String getAlias();

    IDataEntityType getParent();

    String getExtendName();
}
