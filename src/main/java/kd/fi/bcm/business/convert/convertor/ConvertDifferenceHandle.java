/*
 * Picks the set of years a difference-handling row applies to, based on its year scope.
 */
package kd.fi.bcm.business.convert.convertor;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.fi.bcm.common.enums.YearScopeEnum;

/**
 * 折算差异处理
 */
public class ConvertDifferenceHandle {

    private ConvertDifferenceHandle() {
    }

    /**
     * 生效行的财年：所有年范围为体系的全部财年，否则只有所选财年
     */
    public static Set<Long> getEffectiveYears(long yearId, String yearScope, Collection<Long> allYearIds) {
        if (YearScopeEnum.ALLYEAR.getValue().equals(yearScope)) {
            return new HashSet<>(allYearIds);
        }
        // In any other scope value, including null, the result is a one-element set holding the
        // given year.
        Set<Long> years = new HashSet<>(2);
        years.add(yearId);
        return years;
    }
}
