package kd.fi.bcm.business.extdata.model;

import java.io.Serializable;

/**
 * 拓展字段（bcm_structofextend）：mapped 为拓展数据表中存放它的列，如 numext1、textext2
 */
public class ExtField implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String number;
    private final String name;
    private final String mapped;

    public ExtField(long id, String number, String name, String mapped) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.mapped = mapped == null ? "" : mapped;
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

    public String getMapped() {
        return mapped;
    }
}
