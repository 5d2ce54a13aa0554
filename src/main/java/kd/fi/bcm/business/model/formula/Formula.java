/*
 * Serializable bean that describes one formula for the formula panel. It has no logic, each
 * accessor reads or writes one field, and the parameter list is the only field with a non-null
 * default.
 */
package kd.fi.bcm.business.model.formula;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 注册到公式面板的公式：编码、名称、分类、说明、参数说明与最少参数个数
 */
public class Formula implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private String name;
    private String catalog;
    private String description;
    /**
     * Initial capacity 4 is only a sizing hint; setParam can replace the list, even with null.
     */
    private List<Map<String, Object>> param = new ArrayList<>(4);
    /**
     * Boxed, so null means no minimum was set, which differs from zero.
     */
    private Integer minArgs;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCatalog() {
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * 每个参数：number、name、value(取值实体)、mustinput、filter ...
     */
    public List<Map<String, Object>> getParam() {
        return param;
    }

    public void setParam(List<Map<String, Object>> param) {
        this.param = param;
    }

    public Integer getMinArgs() {
        return minArgs;
    }

    public void setMinArgs(Integer minArgs) {
        this.minArgs = minArgs;
    }
}
