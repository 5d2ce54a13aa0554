/*
 * Immutable, serializable holder for one template that uses an extension-dimension model: its id,
 * number, name and internal-trade flag, all set once in the constructor and exposed only through
 * getters.
 */
package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;

/**
 * 使用某个拓展维模型（合并方数据模型）的模板：编码、名称，是否内部交易模板
 */
public class ExtTemplateDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String number;
    private final String name;
    /**
     * True marks an internal-trade template; there is no setter, so it cannot change after
     * construction.
     */
    private final boolean intr;

    public ExtTemplateDto(long id, String number, String name, boolean intr) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.intr = intr;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public boolean isIntr() {
        return intr;
    }
}
