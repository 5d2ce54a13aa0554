/*
 * Holds the result of deciding whether the period must move into rows and columns. It keeps a flag
 * plus three maps from dimension number to member number: all fixed members, those still fixed
 * after the move, and those moved in. The put methods merge with putAll, so a later map overwrites
 * an earlier member for the same dimension, and the getters hand out the live maps.
 */
package kd.fi.bcm.formplugin.report.style;

import java.util.HashMap;
import java.util.Map;

/**
 * 查状态时公共维度移入行列的情况：视点上有期间、没有财年，而行列上有上年（LastYear）成员时，期间要随单元格移入行列
 * （上年同期按 CM056 换期间）。记下全部固定成员、移走后的固定成员和移入行列的成员。
 */
public class DimMoveRCModel {

    private boolean needPutPeriodInRC;
    private final Map<String, String> allDim2Membs = new HashMap<>(16);
    private final Map<String, String> dim2Membs = new HashMap<>(16);
    private final Map<String, String> fixDim2RCMembs = new HashMap<>(4);

    public boolean isNeedPutPeriodInRC() {
        return needPutPeriodInRC;
    }

    public void setNeedPutPeriodInRC(boolean needPutPeriodInRC) {
        this.needPutPeriodInRC = needPutPeriodInRC;
    }

    /** 移入行列前的全部固定成员：维度编码 -> 成员编码 */
    public Map<String, String> getAllDim2Membs() {
        return allDim2Membs;
    }

    public void putAllDim2Membs(Map<String, String> members) {
        allDim2Membs.putAll(members);
    }

    /** 移走后仍固定的成员 */
    public Map<String, String> getDim2Membs() {
        return dim2Membs;
    }

    public void putDim2Membs(Map<String, String> members) {
        dim2Membs.putAll(members);
    }

    /** 移入行列的成员 */
    public Map<String, String> getFixDim2RCMembs() {
        return fixDim2RCMembs;
    }

    public void putFixDim2RCMembs(Map<String, String> members) {
        fixDim2RCMembs.putAll(members);
    }
}
