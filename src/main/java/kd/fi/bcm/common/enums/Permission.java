/*
 * Groups two permission enums under a holder class whose private constructor prevents instances.
 */
package kd.fi.bcm.common.enums;

/**
 * 权限
 */
public class Permission {

    private Permission() {
    }

    /**
     * 数据权限类型（权限类 bcm_permclassdata.permtype）：1 无权限，2 只读，3 可写
     */
    public enum DataTypeEnum {
        /**
         * These codes start at "1" for no permission, while PermEnum uses 0 for it, so the two
         * sets must not be mixed.
         */
        NO("1"),
        READ("2"),
        WRITEIN("3");

        private final String index;

        DataTypeEnum(String index) {
            this.index = index;
        }

        public String getIndex() {
            return index;
        }
    }

    /**
     * 权限的授予对象类型：用户
     */
    public enum UserTypeEnum {
        USER(1);

        private final int index;

        UserTypeEnum(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }
}
