// Stand-in for the platform's SubEntryType (kd.bos.entity): the row type of an entry inside an entry.
package kd.bos.entity;

public class SubEntryType extends EntryType {

    public SubEntryType() {
    }

    public SubEntryType(String name) {
        super(name);
    }
}
