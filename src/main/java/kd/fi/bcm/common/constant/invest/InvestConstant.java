/*
 * Supplies worksheet header labels through ResManager resource lookups, plus the header count for
 * each worksheet version key.
 */
package kd.fi.bcm.common.constant.invest;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 投资常量
 */
public class InvestConstant {

    /** 2.0 版底稿表头的维度设置标识 */
    public static final String DIM_SETTING_V2 = "dimSetting_V2.0";

    private InvestConstant() {
    }

    /**
     * 底稿浮动区的表头：所属组织、投资单位、被投资单位、股比类型
     */
    public static List<String> getInvSheetHead() {
        // Labels are loaded on every call by resource key, so they follow the current language.
        // Arrays.asList returns a fixed-size list.
        return Arrays.asList(
                ResManager.loadKDString("所属组织", "InvestConstant_0", "fi-bcm-common"),
                ResManager.loadKDString("投资单位", "InvestConstant_1", "fi-bcm-common"),
                ResManager.loadKDString("被投资单位", "InvestConstant_2", "fi-bcm-common"),
                ResManager.loadKDString("股比类型", "InvestConstant_3", "fi-bcm-common"));
    }

    /**
     * 底稿表头长度：2.0 版底稿有四个表头，旧版底稿没有所属组织只有三个
     */
    public static int getSheetHeadLength(String versionKey) {
        // Only the exact key "dimSetting_V2.0" gives 4; any other key, including null, gives 3.
        return DIM_SETTING_V2.equals(versionKey) ? 4 : 3;
    }
}
