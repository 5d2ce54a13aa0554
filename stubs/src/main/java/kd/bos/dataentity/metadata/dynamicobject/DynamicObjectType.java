// Stand-in for the platform's DynamicObjectType (kd.bos.dataentity.metadata.dynamicobject): an entity type (name, table, properties).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Cloneable, java.io.Serializable {

    private String name;
    private String alias;
    private String extendName;
    private IDataEntityType parent;
    private ISimpleProperty primaryKey;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public String getExtendName() {
        return extendName == null ? name : extendName;
    }

    public void setExtendName(String extendName) {
        this.extendName = extendName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return new kd.bos.dataentity.entity.LocaleString(name);
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    /** Adds a property (its ordinal and parent are set here); a simple property marked primary key becomes the key. */
    public <T extends DynamicProperty> T addProperty(T p) {
        p.setOrdinal(properties.size());
        p.setParent(this);
        properties.add(p);
        if (p instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) p).isPrimaryKey()) {
            primaryKey = (DynamicSimpleProperty) p;
        }
        return p;
    }

    public DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty p) {
        return addProperty(p);
    }

    public DynamicProperty registerProperty(DynamicProperty p) {
        return addProperty(p);
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    /** A copy with its own property list (the properties themselves are shared), so properties can be added to it alone. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new DataEntityPropertyCollection();
        copy.properties.addAll(properties);
        return copy;
    }

    @Override
    public String toString() {
        return name;
    }
}
