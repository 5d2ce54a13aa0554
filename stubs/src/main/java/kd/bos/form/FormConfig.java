// Stand-in for the platform's FormConfig (kd.bos.form): a form's layout settings (size, entity type).
package kd.bos.form;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String entityTypeId;
    private LocaleString height;

    public FormConfig(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public LocaleString getHeight() {
        return height;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }
}
