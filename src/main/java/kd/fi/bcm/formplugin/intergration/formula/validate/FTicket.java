/*
 * Holds one formula-wizard parameter as data: the entity it takes values from, its display name,
 * an optional validator, enable and visible flags, and whether input is required. check combines
 * the validator and the name into the message shown when a value is rejected. The F7 filter string
 * is the only field that can change after construction.
 */
package kd.fi.bcm.formplugin.intergration.formula.validate;

import java.io.Serializable;

/**
 * 公式向导中一个参数：取值的实体、名称、校验、是否可编辑、是否可见、是否必录，以及 F7 过滤条件
 */
public class FTicket<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String entity;
    private final String name;
    private final IValidate<T> validate;
    private final boolean isEnable;
    private final boolean isVisable;
    private final boolean mustInput;
    private String filterString;

    public FTicket(String entity, String name, IValidate<T> validate, boolean isEnable, boolean isVisable) {
        // Without the extra flag a ticket is not required.
        this(entity, name, validate, isEnable, isVisable, false);
    }

    public FTicket(String entity, String name, IValidate<T> validate, boolean isEnable, boolean isVisable, boolean mustInput) {
        this.entity = entity;
        this.name = name;
        this.validate = validate;
        this.isEnable = isEnable;
        this.isVisable = isVisable;
        this.mustInput = mustInput;
    }

    public String getEntity() {
        return entity;
    }

    public String getName() {
        return name;
    }

    public IValidate<T> getValidate() {
        return validate;
    }

    public boolean isEnable() {
        return isEnable;
    }

    public boolean isVisable() {
        return isVisable;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public String getFilterString() {
        return filterString;
    }

    public void setFilterString(String filterString) {
        this.filterString = filterString;
    }

    /**
     * 没有校验或校验通过时为 null，否则为提示
     */
    public String check(T value) {
        // With no validator every value passes, null included; otherwise a rejected value yields
        // the validator's message built from this ticket's name.
        if (validate == null || validate.validate(value)) {
            return null;
        }
        return validate.getMessage(name);
    }
}
