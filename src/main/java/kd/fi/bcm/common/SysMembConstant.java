package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 预置成员编码
 */
public class SysMembConstant {

    /** 科目维度下预置的汇率科目(ExchangeRate 的下级) */
    public static final Set<String> rateNumbers = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "BOYRate", "BOYAverageRate", "BOYUserdefinedRate", "ClosingRate", "AverageRate", "UserdefinedRate")));
}
