/*
 * Carries a report translation request, the ordered currency path as id and number pairs plus a
 * scope string, in an immutable holder that can be serialized between calls.
 */
package kd.fi.bcm.common.convert;

import java.io.Serializable;
import java.util.List;

import kd.fi.bcm.common.Pair;

/**
 * 报表折算参数：折算路径（源币种、目标币种的 id 与编码）与折算范围
 */
public class ReportConvertParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Pair<Long, String>> cvtPath;
    private final String cvtScope;

    /**
     * The list is kept as passed, not copied, so later changes made by the caller show through
     * getCvtPath; serializing works only if that list and its pairs are serializable.
     */
    public ReportConvertParam(List<Pair<Long, String>> cvtPath, String cvtScope) {
        this.cvtPath = cvtPath;
        this.cvtScope = cvtScope;
    }

    public List<Pair<Long, String>> getCvtPath() {
        return cvtPath;
    }

    public String getCvtScope() {
        return cvtScope;
    }
}
