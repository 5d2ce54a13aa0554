/*
 * Lists the operations a dispatch scheme can run, each with a stored value and a multilanguage
 * bridge for its name. A lookup resolves stored values back to operations and returns null for
 * unknown ones. getName resolves the text through the bridge on every call instead of holding a
 * fixed string.
 */
package kd.fi.bcm.common.enums;

/**
 * 调度方案的执行操作类型
 */
public enum DispatchTypeEnum {

    /**
     * The key strings match each stored value ("DispatchTypeEnum_1" for "1"), so reordering the
     * constants leaves every key unchanged.
     */
    MERGEFLOW("1", new MultiLangEnumBridge("合并流程", "DispatchTypeEnum_1", "fi-bcm-common")),
    CONTINUE_ENTRY("2", new MultiLangEnumBridge("连续调整分录", "DispatchTypeEnum_2", "fi-bcm-common")),
    COPYINVEST("3", new MultiLangEnumBridge("复制投资", "DispatchTypeEnum_3", "fi-bcm-common")),
    SHAREHOLDINGCALC("4", new MultiLangEnumBridge("持股比例计算", "DispatchTypeEnum_4", "fi-bcm-common")),
    CREATE_AUTO_ADJUST("5", new MultiLangEnumBridge("生成自动调整分录", "DispatchTypeEnum_5", "fi-bcm-common")),
    INTEGRATION("6", new MultiLangEnumBridge("数据集成", "DispatchTypeEnum_6", "fi-bcm-common")),
    DATA_EXTRACTION("7", new MultiLangEnumBridge("数据抽取", "DispatchTypeEnum_7", "fi-bcm-common")),
    MERGE("8", new MultiLangEnumBridge("智能合并", "DispatchTypeEnum_8", "fi-bcm-common")),
    PERIODMANAGE("9", new MultiLangEnumBridge("期间管理", "DispatchTypeEnum_9", "fi-bcm-common")),
    CALCULATE("10", new MultiLangEnumBridge("规则计算", "DispatchTypeEnum_10", "fi-bcm-common")),
    FOMULAR("11", new MultiLangEnumBridge("公式取数", "DispatchTypeEnum_11", "fi-bcm-common")),
    BEGIN_YEAR_CARRY("12", new MultiLangEnumBridge("年初结转", "DispatchTypeEnum_12", "fi-bcm-common")),
    BASEDATA("13", new MultiLangEnumBridge("基础资料导入", "DispatchTypeEnum_13", "fi-bcm-common")),
    MERGETASK("14", new MultiLangEnumBridge("勾稽检查", "DispatchTypeEnum_14", "fi-bcm-common"));

    private final String value;
    private final MultiLangEnumBridge nameBridge;

    DispatchTypeEnum(String value, MultiLangEnumBridge nameBridge) {
        this.value = value;
        this.nameBridge = nameBridge;
    }

    public String getValue() {
        return value;
    }

    public MultiLangEnumBridge getNameBridge() {
        return nameBridge;
    }

    public String getName() {
        return nameBridge.loadKDString();
    }

    /**
     * 未知类型返回null
     */
    public static DispatchTypeEnum getDispatchTypeEnum(String value) {
        for (DispatchTypeEnum type : values()) {
            // Stored values are compared as exact strings: "14" gives MERGETASK, while "01", "15"
            // or null give null.
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
