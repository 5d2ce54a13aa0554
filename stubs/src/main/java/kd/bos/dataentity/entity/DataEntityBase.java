// Stand-in for the platform's DataEntityBase (kd.bos.dataentity.entity): base of the data objects.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase implements java.io.Serializable {

    public abstract Object getPkValue();
}
