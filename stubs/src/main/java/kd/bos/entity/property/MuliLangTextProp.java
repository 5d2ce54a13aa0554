// Stand-in for the platform's MuliLangTextProp (kd.bos.entity.property): a multi-language text field (value: OrmLocaleValue).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.ILocaleString;

public class MuliLangTextProp extends TextProp {

    public MuliLangTextProp() {
        setPropertyType(ILocaleString.class);
        setDefaultValue(null);
    }
}
