/*
 * Only holds the calculation range enum; the private constructor prevents instances.
 */
package kd.fi.bcm.business.invest.invstructuretable;

/**
 * 动态股权
 */
public class InvDynamicStockService {

    private InvDynamicStockService() {
    }

    /**
     * 计算范围：仅本组织 / 含下级合并组织
     */
    public enum CalcRangeEnum {
        /**
         * getCode returns 3 or 4 here, not the ordinal 0 or 1.
         */
        onlySelf(3),
        includeSub(4);

        private final int code;

        CalcRangeEnum(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
