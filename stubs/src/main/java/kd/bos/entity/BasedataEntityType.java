// Stand-in for the platform's BasedataEntityType (kd.bos.entity): a base-data entity (number and name properties).
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() {
        return "number";
    }

    public String getNameProperty() {
        return "name";
    }
}
