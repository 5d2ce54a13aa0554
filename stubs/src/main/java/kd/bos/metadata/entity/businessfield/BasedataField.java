// Stand-in for the platform's BasedataField (kd.bos.metadata.entity.businessfield): a reference field to a basedata entity.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field {

    public void setBaseEntityId(String entityId) {
        props.put("baseEntityId", entityId);
    }

    public void setViewDetail(boolean viewDetail) {
        props.put("viewDetail", viewDetail);
    }

    public void setDisplayProp(String displayProp) {
        props.put("displayProp", displayProp);
    }
}
