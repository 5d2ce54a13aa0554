// Stand-in for the platform's IMetadata (kd.bos.dataentity.metadata): anything with a name.
package kd.bos.dataentity.metadata;

public interface IMetadata {

    String getName();
}
