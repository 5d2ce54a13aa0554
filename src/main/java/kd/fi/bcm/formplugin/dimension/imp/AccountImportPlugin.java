/*
 * Maps base account type codes to consolidation account type names with getBaseAccountTypeName,
 * and maps names back to AccountType indexes with getIndexByName. Chaining the two turns base code
 * "3" into the name 资产 and then into index "1".
 */
package kd.fi.bcm.formplugin.dimension.imp;

/**
 * 科目引入：基础科目的科目类型与合并科目类型的对应
 */
public class AccountImportPlugin {

    /**
     * 合并科目类型：index 为科目成员 accounttype 的取值
     */
    public enum AccountType {
        ZC("1", "资产"),
        FZ("2", "负债"),
        QY("3", "权益"),
        SY("4", "损益"),
        XJLL("5", "现金流量"),
        QT("6", "其他");

        private final String index;
        private final String name;

        AccountType(String index, String name) {
            this.index = index;
            this.name = name;
        }

        public String getIndex() {
            return index;
        }

        /**
         * 按类型名称取 index，未知名称为"其他"
         */
        public static String getIndexByName(String name) {
            for (AccountType type : values()) {
                if (type.name.equals(name)) {
                    return type.index;
                }
            }
            // Any name matching no constant, including null, falls back to QT, index "6".
            return QT.index;
        }
    }

    /**
     * 基础科目类型编码（科目表的 accounttype：1 资产，2 负债，3 共同，4 权益，5 成本，6 损益，7 表外）对应的合并科目类型名称；
     * 共同类按资产、成本类按损益处理
     */
    public static String getBaseAccountTypeName(String baseType) {
        // A null code returns 其他 here; switching on a null String would throw
        // NullPointerException.
        if (baseType == null) {
            return AccountType.QT.name;
        }
        switch (baseType) {
            case "1":
            case "3":
                return AccountType.ZC.name;
            case "2":
                return AccountType.FZ.name;
            case "4":
                return AccountType.QY.name;
            case "5":
            case "6":
                return AccountType.SY.name;
            // Codes outside 1 to 6, including "7", give 其他.
            default:
                return AccountType.QT.name;
        }
    }
}
