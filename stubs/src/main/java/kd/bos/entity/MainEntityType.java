// Stand-in for the platform's MainEntityType (kd.bos.entity): the header type of an entity (form id), kept in its table.
package kd.bos.entity;

public class MainEntityType extends EntityType {

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public String getEntityId() {
        return getName();
    }

    public String getEntityTypeId() {
        return getName();
    }

    /**
     * Both values below are fixed for every entity here, while on the platform each entity gives
     * its own app and route.
     */
    public String getAppId() {
        return "bcm";
    }

    public String getDBRouteKey() {
        return "bcm";
    }
}
