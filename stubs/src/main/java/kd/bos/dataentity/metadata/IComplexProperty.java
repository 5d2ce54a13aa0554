// Stand-in for the platform's IComplexProperty (kd.bos.dataentity.metadata): a property holding one referenced object.
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {

    IDataEntityType getComplexType();
}
