/*
 * Checks a form's data model for text fields whose current value is longer than the field's
 * maximum length, and turns the first such field into a localized message; an empty Optional means
 * every text field fits.
 */
package kd.fi.bcm.common.util;

import java.util.Optional;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.TextProp;

/**
 * 界面字段值校验：文本字段的值不能超过字段的最大长度
 */
public class ControlPropValidateUtil {

    private ControlPropValidateUtil() {
    }

    /**
     * 有不合格的字段时返回提示，否则为空
     */
    public static Optional<String> validateData(IDataModel model) {
        // Fields are visited in the entity type's property order, and the loop returns at the
        // first one that is too long, so only one message comes back even when several fields
        // exceed their limit; fields that are not text fields are skipped.
        for (IDataEntityProperty prop : model.getDataEntityType().getProperties()) {
            if (!(prop instanceof TextProp)) {
                continue;
            }
            Object value = model.getValue(prop.getName());
            int maxLen = ((TextProp) prop).getMaxLenth();
            // A maximum of zero or less counts as no limit; with a maximum of 10, a 12-character
            // value produces the message.
            if (value != null && maxLen > 0 && value.toString().length() > maxLen) {
                // Falls back to the field key when the field has no display name.
                String name = prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString();
                return Optional.of(String.format(ResManager.loadKDString("“%1$s”的长度不能超过%2$s。",
                        "ControlPropValidateUtil_0", "fi-bcm-common"), name, maxLen));
            }
        }
        return Optional.empty();
    }
}
