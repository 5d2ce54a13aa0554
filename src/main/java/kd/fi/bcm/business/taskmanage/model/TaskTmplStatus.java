/*
 * Counters for the report progress of one user task: a fixed total plus three tallies, kept once
 * for the organization itself and once per shared member id. Callers feed in one report at a time
 * through TmplCount.add and read the tallies back. The class loads nothing itself.
 */
package kd.fi.bcm.business.taskmanage.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 一个用户任务的报表进度：任务报表数（total），组织本身的报表计数（ecCount），
 * 及组织的各共享成员（按成员 id）的报表计数（pcStatusMap）
 */
public class TaskTmplStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int total;
    private final TmplCount ecCount = new TmplCount();
    /**
     * Callers create the entries; a member has no entry until one is put here.
     */
    private final Map<Long, TmplCount> pcStatusMap = new HashMap<>(4);

    public TaskTmplStatus(int total) {
        this.total = total;
    }

    public int getTotal() {
        return total;
    }

    public TmplCount getEcCount() {
        return ecCount;
    }

    public Map<Long, TmplCount> getPcStatusMap() {
        return pcStatusMap;
    }

    /** 编制完成、已上报、勾稽通过的报表数 */
    public static class TmplCount implements Serializable {

        private static final long serialVersionUID = 1L;

        private int complete;
        private int commit;
        private int chkup;

        public int getComplete() {
            return complete;
        }

        public int getCommit() {
            return commit;
        }

        public int getChkup() {
            return chkup;
        }

        /**
         * Each flag adds 1 to its own counter, so one report can count in several. For example,
         * add(true, true, false) raises complete and commit by 1 and leaves chkup unchanged.
         */
        public void add(boolean isComplete, boolean isCommit, boolean isChkup) {
            complete += isComplete ? 1 : 0;
            commit += isCommit ? 1 : 0;
            chkup += isChkup ? 1 : 0;
        }
    }
}
