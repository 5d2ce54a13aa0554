/*
 * Maps a relative period name to a concrete period for one fixed export period; any name other
 * than the two keywords passes through unchanged, so absolute period numbers also work.
 */
package kd.fi.bcm.business.olap;

import kd.fi.bcm.common.util.PeriodUtils;

/**
 * 报表取数的相对期间：本期（CurrentPeriod）为导出的期间，上期（LastPeriod）为其上一期间（跨年），其他期间原样
 */
public class PeriodRelaMembSupplier implements IRelaMembSupplier<String, String> {

    private final String cube;
    private final String fyNumber;
    private final String periodNumber;
    private final String sceneNumber;

    public PeriodRelaMembSupplier(String cube, String fyNumber, String periodNumber, String sceneNumber) {
        this.cube = cube;
        this.fyNumber = fyNumber;
        this.periodNumber = periodNumber;
        this.sceneNumber = sceneNumber;
    }

    @Override
    public String get(String period) {
        if ("CurrentPeriod".equals(period)) {
            return periodNumber;
        }
        if ("LastPeriod".equals(period)) {
            // When PeriodUtils finds no earlier period, the result falls back to the current
            // period rather than null.
            return PeriodUtils.getLastPeriod(cube, periodNumber, true).orElse(periodNumber);
        }
        return period;
    }
}
