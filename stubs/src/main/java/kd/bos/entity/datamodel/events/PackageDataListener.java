// Stand-in for the platform's PackageDataListener (kd.bos.entity.datamodel.events): hears list cells being packed for the client.
package kd.bos.entity.datamodel.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
