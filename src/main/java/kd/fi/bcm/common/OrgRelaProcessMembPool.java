/*
 * Decides whether a process member stores its data on parent_child organization relation members.
 */
package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 组织关系(父子关系)上的过程成员池：这些过程的数据存在 "父_子" 组织关系成员上
 */
public class OrgRelaProcessMembPool {

    private static final Set<String> RELA_PROCESS = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("CCTotal", "CC", "CS", "CSTE", "CCADJ", "EJE", "ADJ", "CADJ", "DADJ")));

    private OrgRelaProcessMembPool() {
    }

    public static boolean isRelaProcess(String process) {
        // Null is never a relation process. Matching is case-sensitive, and any code that starts
        // with EJE, such as EJE01, passes.
        if (process == null) {
            return false;
        }
        // EJE 的下级过程(如 EJE01)也是关系过程
        return RELA_PROCESS.contains(process) || process.startsWith("EJE");
    }
}
