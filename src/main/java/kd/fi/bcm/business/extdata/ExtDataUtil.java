package kd.fi.bcm.business.extdata;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 拓展数据
 */
public class ExtDataUtil {

    /** 拓展数据固定带有的维度：每条拓展数据都按这些维度成员存放 */
    public static final List<String> fixDims = Collections.unmodifiableList(Arrays.asList(
            "Entity", "Scenario", "Year", "Period", "Currency", "Process", "AuditTrail"));

    private ExtDataUtil() {
    }
}
