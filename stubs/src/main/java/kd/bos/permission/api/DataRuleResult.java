// Stand-in for the platform's DataRuleResult (kd.bos.permission.api): the data rules of a user on an entity, with or without dimension (organisation) control.
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DataRuleResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean needDimCtrl = true;
    private final List<DataRuleSingleResult> singleResultList = new ArrayList<>();

    public boolean isNeedDimCtrl() {
        return needDimCtrl;
    }

    public void setNeedDimCtrl(boolean needDimCtrl) {
        this.needDimCtrl = needDimCtrl;
    }

    public List<DataRuleSingleResult> getSingleResultList() {
        return singleResultList;
    }
}
