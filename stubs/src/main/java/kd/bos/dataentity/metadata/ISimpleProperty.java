// Stand-in for the platform's ISimpleProperty (kd.bos.dataentity.metadata): a property held in one column.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
