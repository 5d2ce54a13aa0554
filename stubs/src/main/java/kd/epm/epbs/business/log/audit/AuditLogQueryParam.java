// Stand-in for the sibling base library's AuditLogQueryParam (kd.epm.epbs.business.log.audit): the conditions of an OLAP log search.
package kd.epm.epbs.business.log.audit;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AuditLogQueryParam {
    private String cubeNumber;
    private Map<String, Set<String>> memberMap = new HashMap<>();
    private Set<String> opTypes = new HashSet<>();
    private Date startTime;
    private Date endTime;
    private boolean history;
    private String transactionTag;

    public String getCubeNumber() {
        return cubeNumber;
    }

    public void setCubeNumber(String cubeNumber) {
        this.cubeNumber = cubeNumber;
    }

    public Map<String, Set<String>> getMemberMap() {
        return memberMap;
    }

    public void setMemberMap(Map<String, Set<String>> memberMap) {
        this.memberMap = memberMap;
    }

    public Set<String> getOpTypes() {
        return opTypes;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public boolean isHistory() {
        return history;
    }

    public void setHistory(boolean history) {
        this.history = history;
    }

    public String getTransactionTag() {
        return transactionTag;
    }

    public void setTransactionTag(String transactionTag) {
        this.transactionTag = transactionTag;
    }
}
