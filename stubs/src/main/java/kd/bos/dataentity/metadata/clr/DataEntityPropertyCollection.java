// Stand-in for the platform's DataEntityPropertyCollection (kd.bos.dataentity.metadata.clr): properties in order, found by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;

    /** Adds the property, replacing one of the same name. */
    @Override
    public boolean add(IDataEntityProperty p) {
        IDataEntityProperty old = get(p.getName());
        if (old != null) {
            super.remove(old);
        }
        return super.add(p);
    }

    public IDataEntityProperty get(String name) {
        if (name == null) {
            return null;
        }
        for (IDataEntityProperty p : this) {
            if (name.equals(p.getName())) {
                return p;
            }
        }
        // As on the platform, property names are not case sensitive.
        for (IDataEntityProperty p : this) {
            if (name.equalsIgnoreCase(p.getName())) {
                return p;
            }
        }
        return null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }
}
