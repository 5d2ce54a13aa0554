package kd.fi.bcm.formplugin.dimension;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 成员循环检查：长编码(以 ! 分隔的祖先路径)中某编码出现两次即为循环，例如 A!B!A
 */
public class DimensionCircleCheckAlgorithm {

    private DimensionCircleCheckAlgorithm() {
    }

    /**
     * 有循环风险的成员(长编码的末级编码)
     */
    public static Collection<String> staticCheckCycle(Collection<String> longNumbers) {
        Set<String> risky = new LinkedHashSet<>(16);
        for (String longNumber : longNumbers) {
            if (longNumber == null) {
                continue;
            }
            String[] path = longNumber.split("!");
            Set<String> seen = new HashSet<>(path.length);
            for (String number : path) {
                if (!seen.add(number)) {
                    risky.add(path[path.length - 1]);
                    break;
                }
            }
        }
        return risky;
    }
}
