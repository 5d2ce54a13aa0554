/*
 * Intercompany transaction constants: organization field names, currency members excluded from
 * reports, groups of data type codes, editable report statuses and the initial template row count,
 * plus localized seller and buyer labels. The lists are read-only, so adding to them throws
 * UnsupportedOperationException.
 */
package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 内部交易常量
 */
public class IntrConstant {

    /** 卖方组织字段 */
    public static final String FIELD_ORG_NUMBER = "org";
    /** 买方(往来)组织字段 */
    public static final String FIELD_IC_NUMBER = "internalcompany";

    /** 报表中不能选的币种成员(汇总/折算类) */
    public static final List<String> CURRENCYNUM = Collections.unmodifiableList(Arrays.asList("DC", "EC", "PC", "Currency"));

    /** 数值类数据类型(拓展字段 datatype：金额、非金额数值、比例) */
    public static final List<String> DB_DIGITAL_DATA_TYPE = Collections.unmodifiableList(Arrays.asList("1", "2", "3"));
    /** 文本类数据类型(文本、枚举、日期) */
    public static final List<String> DB_TEXT_DATA_TYPE = Collections.unmodifiableList(Arrays.asList("4", "5", "6"));

    /** 可编辑的报表状态：编制中、已退回 */
    public static final List<String> RPT_EDITED_STATUS = Collections.unmodifiableList(Arrays.asList("A", "D"));

    /** 模板初始行数 */
    public static final int TMP_INIT_ROW_COUNT = 100;

    private IntrConstant() {
    }

    /**
     * Each label is looked up by its resource key in the fi-bcm-common set on every call.
     */
    public static String getSellerName() {
        return ResManager.loadKDString("卖方组织", "IntrConstant_0", "fi-bcm-common");
    }

    public static String getBuyerName() {
        return ResManager.loadKDString("买方组织", "IntrConstant_1", "fi-bcm-common");
    }
}
