// Stand-in for the platform's PermissionControlType (kd.bos.entity): the apps an entity's permission items are published to.
package kd.bos.entity;

import java.util.List;

public class PermissionControlType {

    private List<String> publishApps;

    public List<String> getPublishApps() {
        return publishApps;
    }

    public void setPublishApps(List<String> publishApps) {
        this.publishApps = publishApps;
    }
}
