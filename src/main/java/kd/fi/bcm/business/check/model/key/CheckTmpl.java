/*
 * Carries the fields of one check template as a serializable value: every field is set once by the
 * constructor and afterwards only read through getters. ICheckContext maps organization numbers to
 * lists of these.
 */
package kd.fi.bcm.business.check.model.key;

import java.io.Serializable;

/**
 * 对账模板的关键信息
 */
public class CheckTmpl implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;
    /**
     * diffMode and diffMethod are kept as raw integer codes; nothing here maps them to enums.
     */
    private int diffMode;
    private int diffMethod;
    private String checkConfig;
    private boolean autoElim;

    public CheckTmpl(long id, String number, String name, int diffMode, int diffMethod, String checkConfig, boolean autoElim) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.diffMode = diffMode;
        this.diffMethod = diffMethod;
        this.checkConfig = checkConfig;
        this.autoElim = autoElim;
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

    public int getDiffMode() {
        return diffMode;
    }

    public int getDiffMethod() {
        return diffMethod;
    }

    public String getCheckConfig() {
        return checkConfig;
    }

    public boolean isAutoElim() {
        return autoElim;
    }
}
