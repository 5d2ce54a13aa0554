// Stand-in for the platform's OrmLocaleValue (kd.bos.dataentity.entity): the value a multi-language property holds in a DynamicObject.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }
}
