// Stand-in for the sibling base library's OlapTraceResult (kd.epm.epbs.business.log.olap): the writes found for a cell, or an error.
package kd.epm.epbs.business.log.olap;

import java.util.ArrayList;
import java.util.List;

public class OlapTraceResult {
    private final List<TransactionTraceInfo> infoList = new ArrayList<>();
    private String error;

    public List<TransactionTraceInfo> getInfoList() {
        return infoList;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
