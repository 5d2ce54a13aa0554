// Stand-in for the platform's ICollectionProperty (kd.bos.dataentity.metadata): a property holding rows (entries).
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {

    IDataEntityType getItemType();
}
