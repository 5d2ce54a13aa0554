// Stand-in for the platform's BeforePackageDataListener (kd.bos.entity.datamodel.events): hears a page of list rows about to be packed.
package kd.bos.entity.datamodel.events;

public interface BeforePackageDataListener {
    void beforePackageData(BeforePackageDataEvent e);
}
