/*
 * Constants for trace schemes: the process member numbers at which an expansion path ends.
 */
package kd.fi.bcm.formplugin.linkdata;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 底稿式追溯穿透方案常量
 */
public class DataTraceSchemeConstant {

    private DataTraceSchemeConstant() {
    }

    /**
     * 不可再设置展开路径的过程成员：展开路径的末端过程（调整、抵销、折算等直接出数的过程）
     */
    public static final Set<String> canNotExpandNumberSet = Collections.unmodifiableSet(new HashSet<String>() {
        // The anonymous HashSet subclass is Serializable, hence its own serialVersionUID.
        private static final long serialVersionUID = 1L;
        {
            // Lookups are case-sensitive, so "RAdj" and "EOther" must be matched with this exact
            // casing.
            add("CCADJ");
            add("CADJ");
            add("ADJ");
            add("DADJ");
            add("RAdj");
            add("ERAdj");
            add("CSTE");
            add("EJE");
            add("DEJE");
            add("EICA");
            add("EIT");
            add("EOE");
            add("ECF");
            add("EOther");
        }
    });
}
