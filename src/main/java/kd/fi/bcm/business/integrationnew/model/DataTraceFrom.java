package kd.fi.bcm.business.integrationnew.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Trace record of one OLAP value: its source kind (f, a {@link kd.fi.bcm.common.enums.DataTraceSourceEnum} code),
 * the traced amount (m), the description of what produced it (d: a formula, a dimension tuple, or "MiddleLib")
 * and its parts (df). Stored and passed between forms as JSON with these short names.
 */
public class DataTraceFrom implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Field names are the JSON names; renaming a field or accessor changes the stored format.
     */
    private String f;
    private String m;
    private String d;
    /**
     * Starts empty, but setDf accepts null.
     */
    private List<DataTraceFromItem> df = new ArrayList<>();

    public String getF() {
        return f;
    }

    public void setF(String f) {
        this.f = f;
    }

    public String getM() {
        return m;
    }

    public void setM(String m) {
        this.m = m;
    }

    public String getD() {
        return d;
    }

    public void setD(String d) {
        this.d = d;
    }

    public List<DataTraceFromItem> getDf() {
        return df;
    }

    public void setDf(List<DataTraceFromItem> df) {
        this.df = df;
    }
}
