// Stand-in for the platform's ValidateResultCollection (kd.bos.entity.validate): the validation errors of an operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * Success means no error was added; getErrorPkIds collects the distinct non-null pk values across
 * the errors.
 */
public class ValidateResultCollection implements java.io.Serializable {

    private int billCount;
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public boolean isSuccess() {
        return allErrorInfo.isEmpty();
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        allErrorInfo.add(info);
    }

    public HashSet<Object> getErrorPkIds() {
        HashSet<Object> pks = new HashSet<>();
        for (OperateErrorInfo e : allErrorInfo) {
            if (e.getPkValue() != null) {
                pks.add(e.getPkValue());
            }
        }
        return pks;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }
}
